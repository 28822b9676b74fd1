/*
 * Bundles seventeen EditEntry flags, one for each editing action such as save, copy or print, and
 * creates each one enabled under a fixed AT_ name. Callers change a flag by its short key through
 * set, look an entry up by its AT_ name through map, or visit every entry in a fixed order through
 * mapEntries. The table crosses process boundaries as a Parcelable, so writeToParcel and the
 * private Parcel constructor must keep the same field order, because a parcel carries no field
 * names. cloneData copies entry references from another table, so both tables then share the same
 * EditEntry objects.
 */
package com.evtania.app.office.support.wps.params;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

@Deprecated
public class EditTable implements Parcelable, Serializable {

    /**
     * Android calls this to unparcel a table; it passes the work to the private Parcel
     * constructor.
     */
    public static final Creator<EditTable> CREATOR = new Creator<EditTable>() {
        @Override
        public EditTable createFromParcel(Parcel in) {
            return new EditTable(in);
        }

        @Override
        public EditTable[] newArray(int size) {
            return new EditTable[size];
        }
    };
    /**
     * Short keys accepted by set. They differ from the AT_ names used by map: set takes "saveAs"
     * while map takes "AT_SAVEAS".
     */
    public static final String SAVE = "save";
    public static final String SAVE_AS = "saveAs";
    public static final String COPY = "copy";
    public static final String CUT = "cut";
    public static final String PASTE = "paste";
    public static final String EDIT_TEXT = "editText";
    public static final String EDIT_PICTURE = "editPicture";
    public static final String EDIT_SHAPE = "editShape";
    public static final String EDIT_CHART = "editChart";
    public static final String SHARE = "share";
    public static final String PRINT = "print";
    public static final String SPELL_CHECK = "spellcheck";
    public static final String MULTI_DOC_CHANGE = "multiDocChange";
    public static final String QUICK_CLOSE_REVISION_MODE = "quickCloseRevisemode";
    public static final String EDIT_REVISION = "editRevision";
    public static final String CURSOR_MODEL = "cursorModel";
    public static final String CHANGE_COMMENT_USER = "changeCommentUser";

    /**
     * Every entry starts enabled, so a new table allows all actions until set turns some off. The
     * AT_ names given here are the keys that map compares against.
     */
    private EditEntry save = new EditEntry("AT_SAVE", true);
    private EditEntry saveAs = new EditEntry("AT_SAVEAS", true);
    private EditEntry copy = new EditEntry("AT_COPY", true);
    private EditEntry cut = new EditEntry("AT_CUT", true);
    private EditEntry paste = new EditEntry("AT_PASTE", true);
    private EditEntry editText = new EditEntry("AT_EDIT_TEXT", true);
    private EditEntry editPicture = new EditEntry("AT_EDIT_PICTURE", true);
    private EditEntry editShape = new EditEntry("AT_EDIT_SHAPE", true);
    private EditEntry editChart = new EditEntry("AT_EDIT_CHART", true);
    private EditEntry share = new EditEntry("AT_SHARE", true);
    private EditEntry print = new EditEntry("AT_PRINT", true);
    private EditEntry spellcheck = new EditEntry("AT_SPELLCHECK", true);

    private EditEntry multiDocChange = new EditEntry("AT_MULTIDOCCHANGE", true);

    private EditEntry quickCloseRevisemode = new EditEntry("AT_QUICK_CLOSE_REVISEMODE", true);
    /**
     * 修订
     */
    private EditEntry editRevision = new EditEntry("AT_EDIT_REVISION", true);

    /**
     * 切换光标模式
     */
    private EditEntry cursorModel = new EditEntry("AT_CURSOR_MODEL", true);

    private EditEntry changeCommentUser = new EditEntry("AT_CHANGE_COMMENT_USER", true);

    /**
     * Keeps the all-enabled defaults from the field initializers.
     */
    public EditTable() {
    }

    /**
     * Reads the entries in exactly the order writeToParcel wrote them. Adding, removing or
     * reordering a field means changing both methods together, or values end up in the wrong
     * field.
     */
    private EditTable(Parcel in) {
        save = in.readParcelable(EditEntry.class.getClassLoader());
        saveAs = in.readParcelable(EditEntry.class.getClassLoader());
        copy = in.readParcelable(EditEntry.class.getClassLoader());
        cut = in.readParcelable(EditEntry.class.getClassLoader());
        paste = in.readParcelable(EditEntry.class.getClassLoader());
        editText = in.readParcelable(EditEntry.class.getClassLoader());
        editPicture = in.readParcelable(EditEntry.class.getClassLoader());
        editShape = in.readParcelable(EditEntry.class.getClassLoader());
        editChart = in.readParcelable(EditEntry.class.getClassLoader());
        share = in.readParcelable(EditEntry.class.getClassLoader());
        print = in.readParcelable(EditEntry.class.getClassLoader());
        spellcheck = in.readParcelable(EditEntry.class.getClassLoader());
        multiDocChange = in.readParcelable(EditEntry.class.getClassLoader());
        quickCloseRevisemode = in.readParcelable(EditEntry.class.getClassLoader());
        editRevision = in.readParcelable(EditEntry.class.getClassLoader());
        cursorModel = in.readParcelable(EditEntry.class.getClassLoader());
        changeCommentUser = in.readParcelable(EditEntry.class.getClassLoader());
    }

    /**
     * Copies references, not values. After cloneData, calling set on either table changes the flag
     * that both tables see. A null argument leaves this table unchanged.
     */
    public void cloneData(EditTable editTable) {
        if (editTable != null) {
            this.save = editTable.save;
            this.saveAs = editTable.saveAs;
            this.copy = editTable.copy;
            this.cut = editTable.cut;
            this.paste = editTable.paste;
            this.editText = editTable.editText;
            this.editPicture = editTable.editPicture;
            this.editShape = editTable.editShape;
            this.editChart = editTable.editChart;
            this.share = editTable.share;
            this.print = editTable.print;
            this.spellcheck = editTable.spellcheck;
            this.multiDocChange = editTable.multiDocChange;
            this.quickCloseRevisemode = editTable.quickCloseRevisemode;
            this.editRevision = editTable.editRevision;
            this.cursorModel = editTable.cursorModel;
            this.changeCommentUser = editTable.changeCommentUser;
        }
    }

    /**
     * No file descriptors are carried, so this returns 0.
     */
    public int describeContents() {
        return 0;
    }

    public EditEntry getChangeCommentUser() {
        return changeCommentUser;
    }

    public EditEntry getCopy() {
        return copy;
    }

    public EditEntry getCursorModel() {
        return cursorModel;
    }

    public EditEntry getCut() {
        return cut;
    }

    public EditEntry getEditChart() {
        return editChart;
    }

    public EditEntry getEditPicture() {
        return editPicture;
    }

    public EditEntry getEditRevision() {
        return editRevision;
    }

    public EditEntry getEditShape() {
        return editShape;
    }

    public EditEntry getEditText() {
        return editText;
    }

    public EditEntry getMultiDocChange() {
        return multiDocChange;
    }

    public EditEntry getPaste() {
        return paste;
    }

    public EditEntry getPrint() {
        return print;
    }

    public EditEntry getQuickCloseRevisemode() {
        return quickCloseRevisemode;
    }

    public EditEntry getSave() {
        return save;
    }

    public EditEntry getSaveAs() {
        return saveAs;
    }

    public EditEntry getShare() {
        return share;
    }

    public EditEntry getSpellcheck() {
        return spellcheck;
    }

    /**
     * Callback used by mapEntries, which invokes it once for each entry.
     */
    public interface Itr {
        void callback(final EditEntry entry);
    }

    /**
     * Looks up an entry by its AT_ name with exact, case-sensitive comparison; a null name throws
     * NullPointerException. An unknown name does not fail. It returns a new enabled entry that is
     * not stored in the table, so changing that entry has no effect here. For example,
     * map("AT_SAVE") returns the save field, while map("save") falls through to the fallback.
     */
    public EditEntry map(String name) {
        if (name.equals("AT_SAVE")) {
            return save;
        }
        if (name.equals("AT_SAVEAS")) {
            return saveAs;
        }
        if (name.equals("AT_COPY")) {
            return copy;
        }
        if (name.equals("AT_CUT")) {
            return cut;
        }
        if (name.equals("AT_PASTE")) {
            return paste;
        }
        if (name.equals("AT_EDIT_TEXT")) {
            return editText;
        }
        if (name.equals("AT_EDIT_PICTURE")) {
            return editPicture;
        }
        if (name.equals("AT_EDIT_SHAPE")) {
            return editShape;
        }
        if (name.equals("AT_EDIT_CHART")) {
            return editChart;
        }
        if (name.equals("AT_SHARE")) {
            return share;
        }
        if (name.equals("AT_PRINT")) {
            return print;
        }
        if (name.equals("AT_SPELLCHECK")) {
            return spellcheck;
        }
        if (name.equals("AT_MULTIDOCCHANGE")) {
            return multiDocChange;
        }
        if (name.equals("AT_QUICK_CLOSE_REVISEMODE")) {
            return quickCloseRevisemode;
        }
        if (name.equals("AT_EDIT_REVISION")) {
            return editRevision;
        }
        if (name.equals("AT_CURSOR_MODEL")) {
            return cursorModel;
        }
        if (name.equals("AT_CHANGE_COMMENT_USER")) {
            return changeCommentUser;
        }

        // The fallback entry is built anew on each call, so two misses never return the same
        // object.
        return new EditEntry("通用开启", true);
    }

    /**
     * Calls itr 17 times, once per entry, in the same order that writeToParcel and toString use.
     */
    public void mapEntries(final Itr itr) {
        itr.callback(save);
        itr.callback(saveAs);
        itr.callback(copy);
        itr.callback(cut);
        itr.callback(paste);
        itr.callback(editText);
        itr.callback(editPicture);
        itr.callback(editShape);
        itr.callback(editChart);
        itr.callback(share);
        itr.callback(print);
        itr.callback(spellcheck);
        itr.callback(multiDocChange);
        itr.callback(quickCloseRevisemode);
        itr.callback(editRevision);
        itr.callback(cursorModel);
        itr.callback(changeCommentUser);
    }

    /**
     * Changes a flag by its short key (the constants above, not the AT_ names) and returns after
     * the first match. Entries are changed in place, so the new value also shows through earlier
     * getter results and through any table that shares entries via cloneData. For example,
     * set(PRINT, false) makes getPrint().isEnable() return false. A null name throws
     * NullPointerException.
     */
    public void set(final String name, final boolean enable) {
        if (name.equals(SAVE)) {
            save.setEnable(enable);
            return;
        }
        if (name.equals(SAVE_AS)) {
            saveAs.setEnable(enable);
            return;
        }
        if (name.equals(COPY)) {
            copy.setEnable(enable);
            return;
        }
        if (name.equals(CUT)) {
            cut.setEnable(enable);
            return;
        }
        if (name.equals(PASTE)) {
            paste.setEnable(enable);
            return;
        }
        if (name.equals(EDIT_TEXT)) {
            editText.setEnable(enable);
            return;
        }
        if (name.equals(EDIT_PICTURE)) {
            editPicture.setEnable(enable);
            return;
        }
        if (name.equals(EDIT_SHAPE)) {
            editShape.setEnable(enable);
            return;
        }
        if (name.equals(EDIT_CHART)) {
            editChart.setEnable(enable);
            return;
        }
        if (name.equals(SHARE)) {
            share.setEnable(enable);
            return;
        }
        if (name.equals(PRINT)) {
            print.setEnable(enable);
            return;
        }
        if (name.equals(SPELL_CHECK)) {
            spellcheck.setEnable(enable);
            return;
        }
        if (name.equals(MULTI_DOC_CHANGE)) {
            multiDocChange.setEnable(enable);
            return;
        }
        if (name.equals(QUICK_CLOSE_REVISION_MODE)) {
            quickCloseRevisemode.setEnable(enable);
            return;
        }
        if (name.equals(EDIT_REVISION)) {
            editRevision.setEnable(enable);
            return;
        }
        if (name.equals(CURSOR_MODEL)) {
            cursorModel.setEnable(enable);
            return;
        }
        if (name.equals(CHANGE_COMMENT_USER)) {
            changeCommentUser.setEnable(enable);
            return;
        }

        // Unlike map, set rejects an unknown key; set("AT_SAVE", true) ends up here.
        throw new IllegalArgumentException("invalid name:" + name);
    }

    @Override
    public String toString() {
        // Produces output such as EditTable{{AT_SAVE:true}, {AT_SAVEAS:true}, ...}, with entries
        // in the same order as mapEntries.
        return "EditTable{" + save + ", " + saveAs + ", " + copy + ", " + cut + ", " + paste + ", "
                + editText + ", " + editPicture + ", " + editShape + ", "
                + editChart + ", " + share + ", " + print + ", " + spellcheck + ", "
                + multiDocChange + ", " + quickCloseRevisemode + ", " + editRevision + ", " + cursorModel + ", " + changeCommentUser + "}";
    }

    /**
     * writeParcelable writes each entry's class name ahead of its own data, which the
     * constructor's readParcelable calls expect. The order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(save, 0);
        out.writeParcelable(saveAs, 0);
        out.writeParcelable(copy, 0);
        out.writeParcelable(cut, 0);
        out.writeParcelable(paste, 0);
        out.writeParcelable(editText, 0);
        out.writeParcelable(editPicture, 0);
        out.writeParcelable(editShape, 0);
        out.writeParcelable(editChart, 0);
        out.writeParcelable(share, 0);
        out.writeParcelable(print, 0);
        out.writeParcelable(spellcheck, 0);
        out.writeParcelable(multiDocChange, 0);
        out.writeParcelable(quickCloseRevisemode, 0);
        out.writeParcelable(editRevision, 0);
        out.writeParcelable(cursorModel, 0);
        out.writeParcelable(changeCommentUser, 0);
    }
}

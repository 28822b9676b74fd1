/*
 * Holds a set of on/off flags for menus and commands, each starting false, and carries them
 * between Android components through a Parcel. writeToParcel stores one byte per flag in a fixed
 * sequence, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * sequence, so the two lists must stay aligned line for line. The Names enum repeats the field
 * names so mapEntries can look each flag up by reflection and pass its name and value to an Itr
 * callback. A new flag has to be added to the fields, to Names, to the Parcel constructor and to
 * writeToParcel together, or the Parcel bytes and the reflection lookup drift apart.
 */
package com.evtania.app.office.support.wps.params;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

/**
 * Fields are public and mutable, so callers set flags directly on an instance before parcelling it
 * or iterating it; nothing here guards concurrent writes.
 */
public class WPSMenuBarViewHiddenList implements Parcelable {
    /**
     * Every flag defaults to false, so a new instance hides or disables nothing until a caller
     * sets a field to true. The field names are also matched as strings by mapEntries, so renaming
     * a field without renaming its Names constant drops that flag from iteration.
     */
    public boolean VT_MENU_FILE = false;              // 如果为true，隐藏菜单 文件
    public boolean VT_MENU_VIEW = false;              // 如果为true，隐藏菜单 视图
    public boolean VT_MENU_EDIT = false;              // 如果为true，隐藏菜单 编辑
    public boolean VT_MENU_INSERT = false;            // 如果为true，隐藏菜单 插入
    public boolean VT_MENU_REVIEW = false;            // 如果为true，隐藏菜单 审阅
    public boolean VT_MENU_PEN = false;               // 如果为true，隐藏菜单 手写
    public boolean VT_MENU_FONT = false;              // 如果为true，隐藏菜单 字体
    public boolean VT_MENU_PARAGRAPH = false;         // 如果为true，隐藏菜单 段落
    public boolean VT_MENU_STYLE = false;             // 如果为true，隐藏菜单 样式
    public boolean VT_MENU_TABLE = false;             // 如果为true，隐藏菜单 表格
    public boolean VT_MENU_SHAPE = false;             // 如果为true，隐藏菜单 图形
    public boolean VT_FILE_SAVE = false;              // 如果为true，关闭保存
    public boolean VT_FILE_SAVEAS = false;            // 如果为true，关闭文件另存为
    public boolean VT_FILE_SHARE = false;             // 如果为true，关闭文件共享
    public boolean VT_FILE_ENCRYPT = false;           // 如果为true，关闭文件加密
    public boolean VT_FILE_PRINT = false;             // 如果为true，关闭打印
    public boolean VT_FILE_FILEINFO = false;          // 如果为true，关闭文件信息
    public boolean VT_VIEW_READER = false;            // 如果为true，关闭视图中的阅读视图
    public boolean VT_VIEW_PAGELAYOUT = false;        // 如果为true，关闭视图中的页面视图
    public boolean VT_VIEW_WEBLAYOUT = false;        // 如果为true，关闭视图中的Web视图
    public boolean VT_VIEW_FIND = false;              // 如果为true，关闭视图中的查找
    public boolean VT_VIEW_ALLBOOKBARKS = false;      // 如果为true，关闭视图中的所有书签
    public boolean VT_WORDCOUNT = false;              // 如果为true，关闭视图中的字数统计
    public boolean VT_VIEW_READINGSETTINGS = false;   // 如果为true，关闭视图中的阅读设置
    public boolean VT_EDIT_COPY = false;              // 如果为true，关闭编辑中的复制
    public boolean VT_EDIT_CUT = false;               // 如果为true，关闭编辑中的剪切
    public boolean VT_EDIT_PASTE = false;             // 如果为true，关闭编辑中的粘贴
    public boolean VT_EDIT_FONT = false;              // 如果为true，关闭编辑中的字体
    public boolean VT_EDIT_PARAGRAPH = false;         // 如果为true，关闭编辑中的段落
    public boolean VT_EDIT_BULLETS = false;           // 如果为true，关闭编辑中的项目符号
    public boolean VT_EDIT_STYLE = false;             // 如果为true，关闭编辑中的样式
    public boolean VT_EDIT_PAGEBACKGROUND = false;    // 如果为true，关闭编辑中的页面背景
    public boolean VT_EDIT_PAGESETUP = false;         // 如果为true，关闭编辑中的页面设置
    public boolean VT_INSERT_PICTURE = false;         // 如果为true，关闭插入中的图片插入
    public boolean VT_INSERT_TABLE = false;           // 如果为true，关闭插入中的表格插入
    public boolean VT_INSERT_SHAPE = false;           // 如果为true，关闭插入中的形状
    public boolean VT_COMMENT = false;                // 如果为true，关闭插入中的批注
    public boolean VT_INSERT_PAGEBREAK = false;       // 如果为true，关闭插入中的分页符
    public boolean VT_INSERT_HEADERFOOTER = false;    // 如果为true，关闭插入中的页眉页脚
    public boolean VT_INSERT_FIELD = false;           // 如果为true，关闭插入中的域
    public boolean VT_INSERT_PAGENUMBER = false;      // 如果为true，关闭插入中的页码
    public boolean VT_INSERT_HYPERLINK = false;       // 如果为true，关闭插入中的超级链接
    public boolean VT_INSERT_BOOKMARK = false;        // 如果为true，关闭插入中的书签
    public boolean VT_INSERT_TEXTBOX = false;         // 如果为true，关闭插入中的文本框
    public boolean VT_INSERT_DATETIME = false;        // 如果为true，关闭插入中的日期选择
    public boolean VT_INSERT_EVERNOTE = false;        // 如果为true，关闭插入中的印象笔记
    public boolean VT_REVIEW_SPELLCHECK = false;      // 如果为true，关闭审阅中的拼写检查
    public boolean VT_REVIEW_COMMENTREVISE = false;   // 如果为true，关闭审阅中的批注修订
    public boolean VT_REVIEW_SHOW = false;       // 如果为true，关闭审阅中的显示修订
    public boolean VT_REVIEW_ENTERREVISEMODE = false; // 如果为true，关闭审阅中的进入修订模式
    public boolean VT_REVIEW_EXITREVISEMODE = false;  // 如果为true，关闭审阅中的退出修订模式
    public boolean VT_REVIEW_ACCEPTALLREVISIONS = false;  // 如果为true，关闭审阅中的接受所有修订
    public boolean VT_REVIEW_REJECTALLREVISIONS = false;  // 如果为true，关闭审阅中的拒绝所有修订
    public boolean VT_REVIEW_MODIFY_USERNAME = false;  // 如果为true，关闭批注名修改
    public boolean VT_PEN_BYFINGER = false;           // 如果为true，关闭手写中使用手指功能
    public boolean VT_PEN_PEN = false;                // 如果为true，关闭手写中画笔功能
    public boolean VT_PEN_HIGHLIGHTER = false;        // 如果为true，关闭手写中高亮功能
    public boolean VT_PEN_ERASER = false;             // 如果为true，关闭手写中橡皮功能
    public boolean VT_PEN_COLOR = false;              // 如果为true，关闭手写中笔色功能
    public boolean VT_PEN_THICKNESS = false;          // 如果为true，关闭手写中笔粗功能


    /**
     * Produces the all-false state; callers then switch on only the flags they want.
     */
    public WPSMenuBarViewHiddenList() {
    }

    /**
     * Rebuilds an instance by reading one byte per flag in exactly the order writeToParcel wrote
     * them. A Parcel carries no field tags, so inserting, removing or reordering a line here
     * shifts every later flag. Example: bytes 1, 0, 1 at the start give VT_MENU_FILE true,
     * VT_MENU_VIEW false and VT_MENU_EDIT true.
     */
    protected WPSMenuBarViewHiddenList(Parcel in) {
        // Any non-zero byte counts as true, although writeToParcel only ever emits 0 or 1.
        VT_MENU_FILE = in.readByte() != 0;
        VT_MENU_VIEW = in.readByte() != 0;
        VT_MENU_EDIT = in.readByte() != 0;
        VT_MENU_INSERT = in.readByte() != 0;
        VT_MENU_REVIEW = in.readByte() != 0;
        VT_MENU_PEN = in.readByte() != 0;
        VT_MENU_FONT = in.readByte() != 0;
        VT_MENU_PARAGRAPH = in.readByte() != 0;
        VT_MENU_STYLE = in.readByte() != 0;
        VT_MENU_TABLE = in.readByte() != 0;
        VT_MENU_SHAPE = in.readByte() != 0;
        VT_FILE_SAVE = in.readByte() != 0;
        VT_FILE_SAVEAS = in.readByte() != 0;
        VT_FILE_SHARE = in.readByte() != 0;
        VT_FILE_ENCRYPT = in.readByte() != 0;
        VT_FILE_PRINT = in.readByte() != 0;
        VT_FILE_FILEINFO = in.readByte() != 0;
        VT_VIEW_READER = in.readByte() != 0;
        VT_VIEW_PAGELAYOUT = in.readByte() != 0;
        VT_VIEW_WEBLAYOUT = in.readByte() != 0;
        VT_VIEW_FIND = in.readByte() != 0;
        VT_VIEW_ALLBOOKBARKS = in.readByte() != 0;
        VT_WORDCOUNT = in.readByte() != 0;
        VT_VIEW_READINGSETTINGS = in.readByte() != 0;
        VT_EDIT_COPY = in.readByte() != 0;
        VT_EDIT_CUT = in.readByte() != 0;
        VT_EDIT_PASTE = in.readByte() != 0;
        VT_EDIT_FONT = in.readByte() != 0;
        VT_EDIT_PARAGRAPH = in.readByte() != 0;
        VT_EDIT_BULLETS = in.readByte() != 0;
        VT_EDIT_STYLE = in.readByte() != 0;
        VT_EDIT_PAGEBACKGROUND = in.readByte() != 0;
        VT_EDIT_PAGESETUP = in.readByte() != 0;
        VT_INSERT_PICTURE = in.readByte() != 0;
        VT_INSERT_TABLE = in.readByte() != 0;
        VT_INSERT_SHAPE = in.readByte() != 0;
        VT_COMMENT = in.readByte() != 0;
        VT_INSERT_PAGEBREAK = in.readByte() != 0;
        VT_INSERT_HEADERFOOTER = in.readByte() != 0;
        VT_INSERT_FIELD = in.readByte() != 0;
        VT_INSERT_PAGENUMBER = in.readByte() != 0;
        VT_INSERT_HYPERLINK = in.readByte() != 0;
        VT_INSERT_BOOKMARK = in.readByte() != 0;
        VT_INSERT_TEXTBOX = in.readByte() != 0;
        VT_INSERT_DATETIME = in.readByte() != 0;
        VT_INSERT_EVERNOTE = in.readByte() != 0;
        VT_REVIEW_SPELLCHECK = in.readByte() != 0;
        VT_REVIEW_COMMENTREVISE = in.readByte() != 0;
        VT_REVIEW_SHOW = in.readByte() != 0;
        VT_REVIEW_ENTERREVISEMODE = in.readByte() != 0;
        VT_REVIEW_EXITREVISEMODE = in.readByte() != 0;
        VT_REVIEW_ACCEPTALLREVISIONS = in.readByte() != 0;
        VT_REVIEW_REJECTALLREVISIONS = in.readByte() != 0;
        VT_REVIEW_MODIFY_USERNAME = in.readByte() != 0;
        VT_PEN_BYFINGER = in.readByte() != 0;
        VT_PEN_PEN = in.readByte() != 0;
        VT_PEN_HIGHLIGHTER = in.readByte() != 0;
        VT_PEN_ERASER = in.readByte() != 0;
        VT_PEN_COLOR = in.readByte() != 0;
        VT_PEN_THICKNESS = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each constant is spelled exactly like a public boolean field, including
     * VT_VIEW_ALLBOOKBARKS, because mapEntries resolves fields by the constant's name(). The
     * declaration order here is the order in which mapEntries calls the callback, independent of
     * the Parcel order.
     */
    public enum Names {
        VT_MENU_FILE,
        VT_MENU_VIEW,
        VT_MENU_EDIT,
        VT_MENU_INSERT,
        VT_MENU_REVIEW,
        VT_MENU_PEN,
        VT_MENU_FONT,
        VT_MENU_PARAGRAPH,
        VT_MENU_STYLE,
        VT_MENU_TABLE,
        VT_MENU_SHAPE,
        VT_FILE_SAVE,
        VT_FILE_SAVEAS,
        VT_FILE_SHARE,
        VT_FILE_ENCRYPT,
        VT_FILE_PRINT,
        VT_FILE_FILEINFO,
        VT_VIEW_READER,
        VT_VIEW_PAGELAYOUT,
        VT_VIEW_WEBLAYOUT,
        VT_VIEW_FIND,
        VT_VIEW_ALLBOOKBARKS,
        VT_WORDCOUNT,
        VT_VIEW_READINGSETTINGS,
        VT_EDIT_COPY,
        VT_EDIT_CUT,
        VT_EDIT_PASTE,
        VT_EDIT_FONT,
        VT_EDIT_PARAGRAPH,
        VT_EDIT_BULLETS,
        VT_EDIT_STYLE,
        VT_EDIT_PAGEBACKGROUND,
        VT_EDIT_PAGESETUP,
        VT_INSERT_PICTURE,
        VT_INSERT_TABLE,
        VT_INSERT_SHAPE,
        VT_COMMENT,
        VT_INSERT_PAGEBREAK,
        VT_INSERT_HEADERFOOTER,
        VT_INSERT_FIELD,
        VT_INSERT_PAGENUMBER,
        VT_INSERT_HYPERLINK,
        VT_INSERT_BOOKMARK,
        VT_INSERT_TEXTBOX,
        VT_INSERT_DATETIME,
        VT_INSERT_EVERNOTE,
        VT_REVIEW_SPELLCHECK,
        VT_REVIEW_COMMENTREVISE,
        VT_REVIEW_SHOW,
        VT_REVIEW_ENTERREVISEMODE,
        VT_REVIEW_EXITREVISEMODE,
        VT_REVIEW_ACCEPTALLREVISIONS,
        VT_REVIEW_REJECTALLREVISIONS,
        VT_REVIEW_MODIFY_USERNAME,
        VT_PEN_BYFINGER,
        VT_PEN_PEN,
        VT_PEN_HIGHLIGHTER,
        VT_PEN_ERASER,
        VT_PEN_COLOR,
        VT_PEN_THICKNESS
    };

    /**
     * Receives the instance being walked, the field name and that field's current value, once for
     * each Names constant whose field lookup succeeds.
     */
    public interface Itr {
        void callback(WPSMenuBarViewHiddenList thiz, String key, boolean value);
    }

    /**
     * Walks Names in declaration order, finds the public field with the same name on the runtime
     * class, reads its boolean value and hands it to itr. On a freshly constructed instance the
     * first call is (this, "VT_MENU_FILE", false) and the last is (this, "VT_PEN_THICKNESS",
     * false). A null itr raises NullPointerException at the first callback, and that exception is
     * not caught here.
     */
    public void mapEntries(Itr itr) {
        Names[] items = Names.values();
        for (Names keyName : items) {
            // name() returns the constant's exact declared spelling, which must equal the field
            // name for getField to succeed.
            String key = keyName.name();
            try {
                // getField only finds public fields, including inherited ones, so a flag made
                // non-public would land in the NoSuchFieldException branch.
                Field field = this.getClass().getField(key);
                // The value is read at call time, so changes made to fields before mapEntries runs
                // are what the callback sees.
                boolean v = field.getBoolean(this);
                // Exceptions other than the two caught below, including any unchecked one thrown
                // by the callback, leave the loop and propagate to the caller.
                itr.callback(this, key, v);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one byte per flag, 1 for true and 0 for false, in the order the Parcel constructor
     * reads them back. Example: VT_MENU_FILE true and VT_MENU_VIEW false start the Parcel with
     * bytes 1, 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first byte written must correspond to the first field read in the Parcel
        // constructor; any mismatch here misassigns every flag that follows.
        dest.writeByte((byte) (VT_MENU_FILE ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_VIEW ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_EDIT ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_INSERT ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_REVIEW ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_PEN ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_FONT ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_PARAGRAPH ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_STYLE ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_TABLE ? 1 : 0));
        dest.writeByte((byte) (VT_MENU_SHAPE ? 1 : 0));
        dest.writeByte((byte) (VT_FILE_SAVE ? 1 : 0));
        dest.writeByte((byte) (VT_FILE_SAVEAS ? 1 : 0));
        dest.writeByte((byte) (VT_FILE_SHARE ? 1 : 0));
        dest.writeByte((byte) (VT_FILE_ENCRYPT ? 1 : 0));
        dest.writeByte((byte) (VT_FILE_PRINT ? 1 : 0));
        dest.writeByte((byte) (VT_FILE_FILEINFO ? 1 : 0));
        dest.writeByte((byte) (VT_VIEW_READER ? 1 : 0));
        dest.writeByte((byte) (VT_VIEW_PAGELAYOUT ? 1 : 0));
        dest.writeByte((byte) (VT_VIEW_WEBLAYOUT ? 1 : 0));
        dest.writeByte((byte) (VT_VIEW_FIND ? 1 : 0));
        dest.writeByte((byte) (VT_VIEW_ALLBOOKBARKS ? 1 : 0));
        dest.writeByte((byte) (VT_WORDCOUNT ? 1 : 0));
        dest.writeByte((byte) (VT_VIEW_READINGSETTINGS ? 1 : 0));
        dest.writeByte((byte) (VT_EDIT_COPY ? 1 : 0));
        dest.writeByte((byte) (VT_EDIT_CUT ? 1 : 0));
        dest.writeByte((byte) (VT_EDIT_PASTE ? 1 : 0));
        dest.writeByte((byte) (VT_EDIT_FONT ? 1 : 0));
        dest.writeByte((byte) (VT_EDIT_PARAGRAPH ? 1 : 0));
        dest.writeByte((byte) (VT_EDIT_BULLETS ? 1 : 0));
        dest.writeByte((byte) (VT_EDIT_STYLE ? 1 : 0));
        dest.writeByte((byte) (VT_EDIT_PAGEBACKGROUND ? 1 : 0));
        dest.writeByte((byte) (VT_EDIT_PAGESETUP ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_PICTURE ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_TABLE ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_SHAPE ? 1 : 0));
        dest.writeByte((byte) (VT_COMMENT ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_PAGEBREAK ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_HEADERFOOTER ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_FIELD ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_PAGENUMBER ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_HYPERLINK ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_BOOKMARK ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_TEXTBOX ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_DATETIME ? 1 : 0));
        dest.writeByte((byte) (VT_INSERT_EVERNOTE ? 1 : 0));
        dest.writeByte((byte) (VT_REVIEW_SPELLCHECK ? 1 : 0));
        dest.writeByte((byte) (VT_REVIEW_COMMENTREVISE ? 1 : 0));
        dest.writeByte((byte) (VT_REVIEW_SHOW ? 1 : 0));
        dest.writeByte((byte) (VT_REVIEW_ENTERREVISEMODE ? 1 : 0));
        dest.writeByte((byte) (VT_REVIEW_EXITREVISEMODE ? 1 : 0));
        dest.writeByte((byte) (VT_REVIEW_ACCEPTALLREVISIONS ? 1 : 0));
        dest.writeByte((byte) (VT_REVIEW_REJECTALLREVISIONS ? 1 : 0));
        dest.writeByte((byte) (VT_REVIEW_MODIFY_USERNAME ? 1 : 0));
        dest.writeByte((byte) (VT_PEN_BYFINGER ? 1 : 0));
        dest.writeByte((byte) (VT_PEN_PEN ? 1 : 0));
        dest.writeByte((byte) (VT_PEN_HIGHLIGHTER ? 1 : 0));
        dest.writeByte((byte) (VT_PEN_ERASER ? 1 : 0));
        dest.writeByte((byte) (VT_PEN_COLOR ? 1 : 0));
        // Last byte of the fixed sequence; a new flag appended here must also be read last in the
        // Parcel constructor.
        dest.writeByte((byte) (VT_PEN_THICKNESS ? 1 : 0));
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR field to rebuild instances of this
     * type.
     */
    public static final Creator<WPSMenuBarViewHiddenList> CREATOR = new Creator<WPSMenuBarViewHiddenList>() {
        @Override
        public WPSMenuBarViewHiddenList createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which consumes exactly one byte per
            // flag from the current Parcel position.
            return new WPSMenuBarViewHiddenList(in);
        }

        @Override
        public WPSMenuBarViewHiddenList[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the Parcel code fills when
            // reading a typed array.
            return new WPSMenuBarViewHiddenList[size];
        }
    };
}

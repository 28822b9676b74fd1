/*
 * Drives a remote office document once the bound service hands over its Document interface.
 * onCreateService stores the handle in a static field and starts a 150 ms polling loop on a
 * Handler, which waits until the document reports that it has loaded. When loading completes,
 * onDocLoaded applies the mode, ink, revision and bookmark settings from mParams, sends an open
 * event and stops the polling. After that, the protected helpers wrap single remote calls for
 * revisions, comments, saving, bookmarks, protection, pages and image export; most of them check
 * isDocumentOpened first and turn a RemoteException into a fallback value.
 * returnInternalProperties maps action strings from other components onto these helpers and
 * replies through a Messenger, using a numeric code for each action.
 */
package com.evtania.app.office.support.wps.service;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IInterface;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.wps.moffice.service.doc.Bookmark;
import cn.wps.moffice.service.doc.Bookmarks;
import cn.wps.moffice.service.doc.Comment;
import cn.wps.moffice.service.doc.Comments;
import cn.wps.moffice.service.doc.Document;
import cn.wps.moffice.service.doc.PictureFormat;
import cn.wps.moffice.service.doc.SaveFormat;
import cn.wps.moffice.service.doc.WdCollapseDirection;

import com.evtania.app.office.support.wps.params.DocumentProtectionType;
import com.evtania.app.support.BookmarkReplacement;
import com.evtania.app.support.appcompat.BookmarkList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WPSProDocumentService extends WPSProConnectionService {

    /**
     * Static, so every instance of this class shares one document handle. isDocumentOpened only
     * tests this handle for null.
     */
    private static Document mDoc = null;

    /**
     * Created on the constructing thread's Looper, so the polling runnable and its removal in
     * onDocLoaded both run on that thread.
     */
    private Handler wordLoadCheckHandler = new Handler();
    // 文档加载完成的检测线程
    private LoadCompleteCheckRunnable mDocLoadCheck = new LoadCompleteCheckRunnable();
    /**
     * 定时检测文档控件是否加载成功的线程
     */
    class LoadCompleteCheckRunnable implements Runnable {
        /**
         * Each run asks the document whether it has loaded and, if not, reposts itself 150 ms
         * later, so polling continues until isLoadOK returns true. A null mDoc or a failing remote
         * call both count as not loaded and keep the loop going. If the service is not bound, the
         * run logs and returns without reposting, and polling stays stopped until loadCheck is
         * called again.
         */
        @Override
        public void run() {
            if (!serviceBound()) {
                Log.e("示例文档组件", "错误：文档服务未就绪");
                return;
            }
            boolean isLoadOK = false;
            try {
                if (mDoc != null) {
                    isLoadOK = mDoc.isLoadOK();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For example, a document that needs about 400 ms to load is probed at roughly 0, 150,
            // 300 and 450 ms, and onDocLoaded runs after the fourth probe.
            if (!isLoadOK) {
                wordLoadCheckHandler.postDelayed(this, 150);
            } else {
                // 已经加载完成
                onDocLoaded();
            }
        }
    }

    /**
     * Applies the caller's settings once the document is ready. Only the exact string "ReadOnly"
     * selects the read-only branch. "EditMode" turns on ink with the given colour and width, and
     * any other mode closes handwritten comments. Revision and bookmark handling happen only
     * outside read-only mode, while the open event is sent in every mode as long as mParams is
     * present. The finally block removes pending checks, so polling stops whether or not the setup
     * succeeded.
     */
    private void onDocLoaded(){
        try {
            // Without parameters nothing is configured and no open event is sent; the document
            // stays in whatever state the service opened it in.
            if(mParams != null){
                if ("ReadOnly".equals(mParams.getDocMode())) {//阅读模式
                    mDoc.hiddenMenuBar();
                    mDoc.hiddenToolBar();

                    mDoc.endReview();
                    mDoc.exitReviseMode();
                    mDoc.setSaved(true);
                    mDoc.setReadOnlyRecommended(true);
                } else {//编辑批注模式
                    if (mParams.getDocMode().equals("EditMode")) {
                        mDoc.setInkColor(mParams.getInkColor());
                        mDoc.setInkThick(mParams.getInkWidth());
                        // Pen mode and finger ink are alternatives, and exactly one of them is
                        // switched on here.
                        if (mParams.isUsePenMode()) {
                            mDoc.toggleToPen();
                        } else {
                            mDoc.toggleInkFinger();
                        }
                    } else {
                        mDoc.closeHandWriteComment();
                    }
                    //是否启用修订功能
                    if (mParams.isEnterReviseMode()) {
                        // Requesting revision mode only sets the revising user's name here; it
                        // does not call enterRevisionMode.
                        setRevisionUserName(mParams.getReviseUser());
                    }else{
                        mDoc.endReview();
                        mDoc.exitReviseMode();
                    }

                    //获取替换书签及其参数
                    List<BookmarkReplacement> bookmarks = mParams.getBookmarkReplacements();
                    // 有书签需要替换
                    if (bookmarks != null && !bookmarks.isEmpty()){
                        // Replacements run in list order through setBookmarkValue. An absent name,
                        // or a null name or value, makes that call return false; the result is
                        // ignored and the loop moves on.
                        for(BookmarkReplacement replacement: bookmarks){
                            setBookmarkValue(replacement.getBookmarkName(), replacement.getReplacement());
                        }
                    }
                }

                // The raw file type is reported by its enum constant name, or as "unknown" when it
                // is null.
                sendOpenEvent(mParams.getDocType(), mParams.getRawFileType()!=null?mParams.getRawFileType().name():"unknown");
            }else{
                Log.d("示例文档组件", "无效的参数：" + mParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            wordLoadCheckHandler.removeCallbacks(mDocLoadCheck);
        }

    }

    /**
     * Accepts only these six exact, case-sensitive names, which are later passed to
     * PictureFormat.valueOf in exportImages. A null argument would throw here, so the caller
     * checks for null first.
     */
    private  boolean validPictureFormat(String format){
        return
                format.equals("JPEG") ||
                        format.equals("PNG") ||
                        format.equals("BMP24") ||
                        format.equals("BMP24GRAY") ||
                        format.equals("BMP8GRAY") ||
                        format.equals("BMP1");
    }

    /**
     * Only a Document interface is stored. It replaces the shared handle and starts load polling;
     * any other interface is ignored.
     */
    @Override
    protected void onCreateService(IInterface service) {
        if(service instanceof Document){
            mDoc = (Document) service;
            // 文档加载完成的检测
            loadCheck();
        }
    }

    /**
     * Posts the first check immediately; later checks are scheduled by the runnable itself.
     */
    void loadCheck(){
        wordLoadCheckHandler.post(mDocLoadCheck);
    }

    /**
     * Turns on revision tracking. Like the other revision helpers, it only logs when no document
     * is held or when the remote call fails.
     */
    protected void enterRevisionMode() {
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return;
        }

        try {
            mDoc.enterReviseMode();
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
    }

    protected void exitRevisionMode() {
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return;
        }

        try {
            mDoc.exitReviseMode();
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
    }

    /**
     * Rejects every tracked revision in one remote call.
     */
    protected void denyAllRevision() {
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return;
        }

        try {
            mDoc.denyAllRevision();
            Log.i("示例文档组件", "接受所有修订成功");
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
    }

    /**
     * Accepts every tracked revision in one remote call. The success message is logged only when
     * the call returns normally.
     */
    protected void acceptAllRevision(){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return;
        }

        try {
            mDoc.acceptAllRevision();
            Log.i("示例文档组件", "接受所有修订成功");
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
    }

    /**
     * Removes every comment in the document. Nothing is returned, so callers learn of a failure
     * only through the log.
     */
    protected void clearAllComments(){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return;
        }

        try {
            mDoc.clearAllComments();
            Log.i("示例文档组件", "删除所有批注成功");
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
    }

    /**
     * Always writes the copy in SaveFormat.DOC, whatever the source format. A null path falls back
     * to the external storage root directory, and the two empty strings are passed unchanged to
     * saveAs.
     */
    protected void saveAsDocument(String path){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return;
        }
        String outputPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if(path != null){
            outputPath = path;
        }
        try {
            mDoc.saveAs(outputPath, SaveFormat.DOC, "", "");
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
    }

    /**
     * Saves the document through save(false). Success is only logged, not returned.
     */
    protected void saveDocument(){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return;
        }

        try {
            mDoc.save(false);
            Log.i("示例文档组件", "保存成功");
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of the first bookmark whose name equals the argument. It returns null when
     * no document is held, the name is null, no bookmark matches or the remote call fails. Unlike
     * getBookmarks, this lookup does not skip "_GoBack".
     */
    protected String getBookmarkValue(String bookmarkName){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return null;
        }
        try {
            Bookmarks bookmarks =  mDoc.getBookmarks();
            String bookmarkValue = null;
            // The collection is one-based, so the loop index is shifted by one: with three
            // bookmarks the loop asks for items 1, 2 and 3. count() is read again on every pass.
            for(int i = 0; i < bookmarks.count(); i ++){
                Bookmark b = bookmarks.item(i+1);
                if(b != null){
                    if(bookmarkName != null && bookmarkName.equals(b.getName())){
                        bookmarkValue = b.range().getText();
                        return bookmarkValue;
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Lists bookmark names in collection order, leaving out the one named "_GoBack". With no
     * document or on a remote failure it returns an empty list rather than null, so the result can
     * always be iterated.
     */
    protected List<String> getBookmarks(){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return new ArrayList<String>();
        }
        try {
            List<String> result = new ArrayList<String>();

            Bookmarks bookmarks = mDoc.getBookmarks();

            for(int i = 0; i < bookmarks.count(); i ++){
                Bookmark b = bookmarks.item(i+1);
                if(b != null ){
                    if(!"_GoBack".equals(b.getName())) {
                        result.add(b.getName());
                    }
                }
            }

            return result;
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }

        return new ArrayList<String>();
    }

    /**
     * Replaces the text of the first bookmark with a matching name and returns true. It returns
     * false for null arguments, a document without bookmarks, no match, or a remote failure. For
     * example, with bookmarks "a" and "title", setBookmarkValue("title", "X") skips item(1),
     * matches item(2), sets its range text to "X" and returns true.
     */
    protected boolean setBookmarkValue(String bookmarkName, String bookmarkValue){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return false;
        }
        if(bookmarkName == null || bookmarkValue == null){
            Log.e("示例文档组件", "操作失败，指定了无效的书签名或者书签值");
            return false;
        }
        try {
            Bookmarks bookmarks =  mDoc.getBookmarks();
            if(bookmarks.count() == 0){
                Log.w("示例文档组件", "文档没有添加书签");
                return false;
            }
            for(int i = 0; i < bookmarks.count(); i ++){
                Bookmark b = bookmarks.item(i+1);
                if(b != null){
                    if(bookmarkName.equals(b.getName())){
                        b.range().setText(bookmarkValue);
                        return true;
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Passes the name to setUser; onDocLoaded calls this when revision mode is requested.
     */
    protected void setRevisionUserName(String userName){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return;
        }
        try {
            mDoc.setUser(userName);
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
    }

    /**
     * Maps the raw protection code to the enum: 0, 1, 3 and 7 become TRACK_CHANGES, COMMENTS,
     * READONLY and NONE. Any other code, and a failed remote call, give UNKNOWN.
     */
    protected DocumentProtectionType getProtectionType(){
        int value = -1;
        try {
            value = mDoc.getProtectionType();
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
            return DocumentProtectionType.UNKNOWN;
        }

        switch (value){
            case 0: return DocumentProtectionType.TRACK_CHANGES;
            case 1: return DocumentProtectionType.COMMENTS;
            case 3: return DocumentProtectionType.READONLY;
            case 7: return DocumentProtectionType.NONE;
        }
        return DocumentProtectionType.UNKNOWN;
    }

    /**
     * Inserts a picture at the first bookmark named bookmarkName. It collapses that bookmark's
     * range to its start, then adds the picture through the current selection's inline shapes. It
     * returns silently when the path is null, the file does not exist, no bookmark matches, or a
     * remote call fails.
     */
    protected void insertPicture(String bookmarkName, String imagePath) {
        try {
            if (imagePath == null || !new File(imagePath).exists()) {
                return;
            }
            Bookmarks bookmarks = null;
            bookmarks = mDoc.getBookmarks();
            int count = bookmarks.count();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    // 书签索引从1开始
                    Bookmark tmpBookmark = bookmarks.item(i + 1);
                    if (tmpBookmark != null && tmpBookmark.getName().equals(bookmarkName)) {
                        tmpBookmark.range().collapse(WdCollapseDirection.wdCollapseStart);
                        mDoc.getSelection().getInlineShapes().addPicture(imagePath);
                        return;
                    }
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 文档是否已经打开
     */
    @Override
    protected boolean isDocumentOpened() {
        // Only tests that a Document handle has been stored; it does not check that loading has
        // finished.
        return mDoc != null;
    }

    /**
     * 删除某条批注
     * @param index 索引号
     */
    protected void deleteComment(int index) throws RemoteException {
        // The index is passed straight to comments.item. A null collection or null comment leaves
        // the document unchanged, and a remote failure propagates to the caller.
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
        }
        Comments comments = mDoc.getComments();
        Comment comment = null;
        if(comments != null){
            comment = comments.item(index);
            if(comment != null){
                comment.Delete();
            }
        }
    }

    /**
     * Returns 0 when the comment collection is null. A RemoteException propagates to the caller,
     * here returnInternalProperties.
     */
    protected int getCommentsCount() throws RemoteException {
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
        }
        Comments comments = mDoc.getComments();
        if(comments != null){
            return comments.count();
        }
        return 0;
    }

    /**
     * Renders one page to an image file and returns the remote call's result; it returns false on
     * failure or when no document is held. A null or unlisted format, such as "GIF" or lowercase
     * "png", falls back to PNG. The width and height are read from the same page and passed along,
     * while the other numeric arguments are fixed.
     */
    protected boolean exportImages(int pageIndex, String output, String format) {
        if (!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return false;
        }
        boolean result = false;
        try {
            // 不支持的格式使用PNG
            PictureFormat pf = format != null && validPictureFormat(format) ? PictureFormat.valueOf(format) : PictureFormat.PNG;
            result = mDoc.getPage(pageIndex).saveToImage(output,
                    pf
                    , 100,
                    mDoc.getPage(pageIndex).getWidth(), mDoc.getPage(pageIndex).getHeight(),
                    100, 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns false when the query fails, so a failure looks the same as an unprotected document.
     */
    protected boolean isProtectOn(){
        boolean state = false;
        try {
            state = mDoc.isProtectOn();
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }

        return state;
    }

    /**
     * Reports its outcome as a message string instead of throwing. An already protected document
     * is left unchanged. Otherwise a null password is replaced by a fixed string, and a null type
     * becomes NONE, before protect is called with the type's value. A RemoteException leaves the
     * initial failure message as the result.
     */
    protected String protectDocument(String password, DocumentProtectionType protectionType){
        String result = "操作失败";

        try {
            if(mDoc.isProtectOn()){
                result = "文档已经被保护！";
            }else{
                if(password==null){
                    password = "11111111";
                }

                if(protectionType == null){
                    protectionType = DocumentProtectionType.NONE;
                }

                mDoc.protect(password, protectionType.value, true);

                result = "设置文档保护成功！";
            }

        } catch (RemoteException e) {
        }

        return result;
    }

    /**
     * Leaves an unprotected document alone and reports that it was not protected. Otherwise it
     * calls unprotect with the given password, and returns the success message whenever that call
     * returns without a RemoteException.
     */
    protected String unProtectDocument( String password){
        String result = "操作失败";

        try {
            if(!mDoc.isProtectOn()){
                result = "文档未加保护！";
            }else{
                mDoc.unprotect(password);
                result = "文档解保护成功！";
            }
        } catch (RemoteException e) {
        }

        return result;
    }

    /**
     * Returns the page number from getCurrentPageNum(100), or -1 when no document is held or the
     * call fails.
     */
    protected int currentPage(){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return -1;
        }
        try {
            return mDoc.getCurrentPageNum(100);
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the page count, or -1 with no document or on failure. returnInternalProperties
     * forwards this value unchanged, including -1.
     */
    protected int pages(){
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return -1;
        }
        try {
            return mDoc.getPageCount();
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns false both when nothing is open and when the query fails, so a false result does not
     * show that the document is unchanged.
     */
    protected boolean isModified() {

        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return false;
        }

        boolean modified = false;
        try {
            if(mDoc != null){
                modified = mDoc.isModified();
            }
        } catch (RemoteException e) {
            Log.e("示例文档组件", "操作失败");
            e.printStackTrace();
        }

        return modified;
    }

    /**
     * 处理内部同步事件。
     */
    @Override
    protected void returnInternalProperties(String action, Bundle extra, Messenger messenger) throws RemoteException {
        // Answers requests from other components by action name. Actions that read state reply
        // through sendMessageByInternalService with their own code: 3301 bookmark list, 3302 one
        // bookmark, 3303 replacement, 3304 comment count, 3305 for both protection actions, 3306
        // export, 3308 page count and 3309 current page. Comment deletion, the four revision
        // actions and image insertion send no reply. Unknown actions are ignored, and with no
        // document no reply is sent at all.
        if(!isDocumentOpened()) {
            Log.e("示例文档组件", "操作失败，文档未打开，请先打开或者新建文档");
            return;
        }
        Bundle extras = new Bundle();
        if(action.equals("GET_WPS_BOOKMARKS")){
            BookmarkList bl = new BookmarkList();
            bl.setList(getBookmarks());
            extras.putParcelable("WPS_BOOKMARKS", bl);
            sendMessageByInternalService(3301, extras, messenger);
        } else if(action.equals("GET_WPS_BOOKMARK")){
            // A missing name becomes null, and getBookmarkValue answers null for it, which is put
            // into the reply.
            String bName = extra.getString("WPS_BOOKMARK_NAME", null);
            String bValue = getBookmarkValue(bName);
            extras.putString("WPS_BOOKMARK", bValue);
            sendMessageByInternalService(3302, extras, messenger);
        } else if(action.equals("REPLACE_WPS_BOOKMARK")){
            String bName = extra.getString("REPLACE_WPS_BOOKMARK_NAME");
            String bValue = extra.getString("REPLACE_WPS_BOOKMARK_CONTENT");
            boolean success = setBookmarkValue(bName, bValue);
            // The reply carries only a success or failure text, not the boolean itself.
            extras.putString("MESSAGE", success?"替换成功":"替换失败");
            sendMessageByInternalService(3303, extras, messenger);
        } else if(action.equals("WPS_COMMENTS_GET_COUNT")){
            // A RemoteException from counting or deleting comments propagates out of this method
            // to its caller.
            int commentCount = getCommentsCount();
            extras.putInt("WPS_COMMENT_COUNT_RETURN_VALUE", commentCount);
            sendMessageByInternalService(3304, extras, messenger);
        } else if(action.equals("WPS_COMMENTS_DELETE_INDEX")){
            int index = extra.getInt("WPS_COMMENTS_INDEX_VALUE");
            deleteComment(index);
        } else if(action.equals("WPS_REVISIONS_ACCEPT_ALL")){
            acceptAllRevision();
        } else if(action.equals("WPS_REVISIONS_DENY_ALL")){
            denyAllRevision();
        } else if(action.equals("WPS_REVISIONS_EXIT")){
            exitRevisionMode();
        } else if(action.equals("WPS_REVISIONS_ENTER")){
            enterRevisionMode();
        } else if(action.equals("WPS_PROTECTION_ON")){

            // The type arrives as an int and is converted with DocumentProtectionType.fromValue.
            // If that conversion yields null, protectDocument falls back to NONE.
            String message = protectDocument(extra.getString("WPS_PROTECTION_PASSWORD"),
                    DocumentProtectionType.fromValue(extra.getInt("WPS_PROTECTION_TYPE")));
            extras.putString("WPS_PROTECTION_SETUP_RETURN_MESSAGE",
                    message);
            // The boolean is read after the attempt, so it reports the document's actual
            // protection state even when the message reports a failure.
            extras.putBoolean("WPS_PROTECTION_SETUP_RETURN_VALUE",
                    isProtectOn());
            sendMessageByInternalService(3305, extras, messenger);
        } else if(action.equals("WPS_PROTECTION_OFF")){
            String unMessage = unProtectDocument(extra.getString("WPS_PROTECTION_PASSWORD"));
            extras.putString("WPS_PROTECTION_SETUP_RETURN_MESSAGE",
                    unMessage);
            extras.putBoolean("WPS_PROTECTION_SETUP_RETURN_VALUE",
                    isProtectOn());
            sendMessageByInternalService(3305, extras, messenger);
        } else if(action.equals("WPS_EXPORT_IMAGE")){
            int pageIndex = extra.getInt("WPS_EXPORT_IMAGE_PAGE");
            String outPath = extra.getString("WPS_EXPORT_IMAGE_PATH");
            String format = extra.getString("WPS_EXPORT_IMAGE_FORMAT");
            boolean success = exportImages(pageIndex, outPath, format);
            extras.putBoolean("WPS_EXPORT_IMAGE_RETURN_VALUE",
                    success);
            // The page index and output path are echoed back in the reply alongside the result.
            extras.putInt("WPS_EXPORT_IMAGE_RETURN_MESSAGE1",
                    pageIndex);
            extras.putString("WPS_EXPORT_IMAGE_RETURN_MESSAGE2",
                    outPath);
            sendMessageByInternalService(3306, extras, messenger);
        } else if(action.equals("WPS_INSERT_IMAGE")){
            String bookmarkName = extra.getString("WPS_INSERT_IMAGE_BOOKMARK");
            String imagePath = extra.getString("WPS_INSERT_IMAGE_PATH");
            // The insertion result is not reported; the sender gets no reply for this action.
            insertPicture(bookmarkName, imagePath);
        } else if(action.equals("WPS_COUNT_PAGE")){
            int pageCount = pages();
            extras.putInt("WPS_COUNT_PAGE_VALUE",
                    pageCount);
            sendMessageByInternalService(3308, extras, messenger);
        } else if(action.equals("WPS_CURRENT_PAGE")){
            int currentPage = currentPage();
            extras.putInt("WPS_CURRENT_PAGE_VALUE",
                    currentPage);
            sendMessageByInternalService(3309, extras, messenger);
        }
    }

    /**
     * Logs every bookmark's name and text at debug level, including "_GoBack", and lets a
     * RemoteException propagate to the caller.
     */
    void printBookmarks() throws RemoteException {
        Bookmarks bookmarks = null;
        bookmarks = mDoc.getBookmarks();
        for(int i = 0; i < bookmarks.count(); i ++){
            Bookmark b = bookmarks.item(i+1);
            if(b != null ){
                Log.d("示例文档组件", "书签: " + b.getName() + ", 值：" + b.range().getText());
            }
        }
    }
}

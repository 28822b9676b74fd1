/*
 * Shows the bookmarked pages of one document as a grid of thumbnails and stores them in one JSON
 * file per document key. newInstance puts the key in the arguments, and onCreate reads it back.
 * onCreateView loads the list with retrieveBookmarks and, only when the list is non-empty,
 * inflates the grid layout and calls updateView. Tapping a thumbnail navigates to its page. A long
 * press offers deletion, which rewrites the file through updateBookmarkFile and reloads the list
 * from disk; if the list is then empty, a broadcast is sent instead of refreshing the adapter.
 */
package com.evtania.app.pdf.view.bookmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.evtania.app.pdf.R;
import com.evtania.app.pdf.view.thumbnails.ItemClickSupport;
import com.evtania.app.pdf.view.thumbnails.PDFNavigationThumbnailsFragment;
import com.evtania.app.pdf.view.thumbnails.ThumbnailsRecyclerViewAdapter;
import com.evtania.app.utils.SystemHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;

public class PDFNavigationBookmarksFragment extends PDFNavigationThumbnailsFragment{
    /**
     * Root view from onCreateView. updateView casts it to RecyclerView, and every Snackbar is
     * anchored on it.
     */
    private View view;
    private String fileKey;
    /**
     * In-memory bookmarks, replaced by a fresh read from disk after each successful save.
     */
    private List<BookmarkEntry> bookmarks;

    @Contract(pure = true)
    private int getPageFromTag(Object tag){
        int page = -1;
        try {
            if (tag != null) {
                page = (Integer) tag;
            }
        } catch (Exception ignored) {

        }
        return page;
    }

    @Override
    public Fragment getFragment(){
        return this;
    }

    /**
     * The key is stored under FileKey and read back in onCreate.
     */
    public static PDFNavigationBookmarksFragment newInstance(String title, String fileKey) {
        PDFNavigationBookmarksFragment fragment = new PDFNavigationBookmarksFragment();
        Bundle args = new Bundle();
        args.putString("FileKey", fileKey);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Builds bookmarks-folder/fileKey/record.json and creates both folders if they are missing, so
     * each document gets its own file. The file itself is not created here.
     */
    public static File getBookmarkStoreFile(String fileKey) {
        String bookmarksFolderPath = SystemHelper.getFolder("bookmarks");
        File bookmarksFolder = new File(bookmarksFolderPath);
        if(!bookmarksFolder.exists()){
            //noinspection ResultOfMethodCallIgnored
            bookmarksFolder.mkdirs();
        }
        File bookmarkStoreFolder = new File(bookmarksFolder, fileKey);
        if(!bookmarkStoreFolder.exists()){
            //noinspection ResultOfMethodCallIgnored
            bookmarkStoreFolder.mkdirs();
        }
        return new File(bookmarkStoreFolder, "record.json");
    }

    /**
     * 构建书签列表
     * @param fileKey 文档用于归档区分的 Key
     * @return List<BookmarkEntry>
     */
    public static List<BookmarkEntry> retrieveBookmarks(String fileKey) {
        List<BookmarkEntry> bookmarkEntries;
        File bookmarkStoreFile = getBookmarkStoreFile(fileKey);
        // A missing or zero-length file yields an empty list, as does any read or JSON parse
        // failure below.
        if(bookmarkStoreFile != null && bookmarkStoreFile.exists() && bookmarkStoreFile.length() >= 1L){
            try {
                long flen = bookmarkStoreFile.length();
                FileReader fReader = new FileReader(bookmarkStoreFile);
                // The buffer is sized by the file length in bytes and filled by a single read
                // call. The string keeps only the readChars characters actually read.
                char[] fileChars = new char[(int)flen];
                int readChars;
                try {
                    readChars = fReader.read(fileChars);
                } finally {
                    fReader.close();
                }
                if(readChars != flen){
                    Log.e("SampleViewer", "Incomplete read of bookmark file. Read chars " + readChars +
                            " of " + flen);
                }

                String jsonBookmark= new String(fileChars, 0, readChars);
                Gson gson = new Gson();
                Bookmarks bookmarks = gson.fromJson(jsonBookmark, Bookmarks.class);
                // A null or empty pages list also becomes a new empty list, so a returned list is
                // never null.
                if(bookmarks != null && bookmarks.getPages() != null && !bookmarks.getPages().isEmpty()){
                    bookmarkEntries = bookmarks.getPages();
                }
                else{
                    bookmarkEntries = new ArrayList<>();
                }
            }
            catch (IOException e) {
                Log.e("SampleViewer", "read bookmark file failed", e);
                bookmarkEntries = new ArrayList<>();
            }
            catch (JsonParseException e) {
                Log.e("SampleViewer", "parse bookmark file failed", e);
                bookmarkEntries = new ArrayList<>();
            }
        }
        else{
            bookmarkEntries = new ArrayList<>();
        }
        return bookmarkEntries;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fileKey stays null when no arguments were set.
        if (getArguments() != null) {
            fileKey = getArguments().getString("FileKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only a non-empty list gets the grid layout and updateView. Otherwise the empty-state
        // layout is shown and no adapter is set up.
        bookmarks = retrieveBookmarks(fileKey);
        if(bookmarks == null || bookmarks.isEmpty()){
            view = inflater.inflate(R.layout.pdv_navigation_bookmarks, container, false);
        }
        else{
            view = inflater.inflate(R.layout.pdv_thumbnail_bookmark_view, container, false);
            updateView();
        }
        return view;
    }

    private List<Integer> toIntArray(List<BookmarkEntry> bookmarks){
        List<Integer> intArray = new ArrayList<>();
        if(bookmarks != null && !bookmarks.isEmpty()){
            for (BookmarkEntry bookmark : bookmarks) {
                intArray.add(bookmark.getPage());
            }
        }
        return intArray;
    }

    /**
     * Writes the current list as JSON over the store file and reports success or failure in a
     * Snackbar. On failure it returns before the reload.
     */
    private void updateBookmarkFile(){
        File bookmarkStoreFile = getBookmarkStoreFile(fileKey);
        try {
            Bookmarks bookmarksToStore = new Bookmarks();
            bookmarksToStore.setPages(bookmarks);
            Gson gson = new Gson();
            String json = gson.toJson(bookmarksToStore, Bookmarks.class);
            FileWriter fWriter = new FileWriter(bookmarkStoreFile);
            try {
                fWriter.write(json);
                fWriter.flush();
            } finally {
                fWriter.close();
            }
        }
        catch (Exception e) {
            Snackbar.make(view, "写入书签信息错误！", Snackbar.LENGTH_SHORT).show();
            return;
        }
        Snackbar.make(view, "书签保存成功！", Snackbar.LENGTH_SHORT).show();
        // Reloading from disk keeps the in-memory list equal to what was stored. An empty result
        // sends the NoBookmarksRetrieved broadcast rather than updating the adapter.
        bookmarks = retrieveBookmarks(fileKey);
        if(bookmarks.isEmpty()){
            getContext().sendBroadcast(new Intent("PDFKit2.Event.NoBookmarksRetrieved"));
        }else{
            viewAdapter.setPages(toIntArray(bookmarks));
            viewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateView(){
        // The root of the bookmark layout must be a RecyclerView for this cast to succeed.
        final Context context = view.getContext();
        RecyclerView rcView = (RecyclerView) view;
        rcView.setHasFixedSize(true);
        rcView.setItemAnimator(new DefaultItemAnimator());
        // Uses one column per 300 pixels of device width, rounded down: a width of 1080 gives 3
        // columns.
        GridLayoutManager llManager = new GridLayoutManager(context, deviceWidth() / 300);
        rcView.setLayoutManager(llManager);
        // The adapter shows the bookmarked page numbers in list order, drawn by the inherited
        // pageDrawer.
        viewAdapter = new ThumbnailsRecyclerViewAdapter(pageDrawer, toIntArray(bookmarks));
        rcView.setAdapter(viewAdapter);

        ItemClickSupport.addTo(rcView)
        .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // The page comes from the item view's tag. Items without an Integer tag do
                // nothing.
                int page = getPageFromTag(v.getTag());

                if (navigationEventListener != null && page != -1) {
                    navigationEventListener.navigateToPage(page);
                }
            }
        }).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                final int page = getPageFromTag(v.getTag());
                // Returning true consumes the long press. Items without a page return false, so
                // the event is not consumed.
                if (page != -1) {
                    Snackbar.make(view, "删除选择的书签？", Snackbar.LENGTH_SHORT)
                            .setAction("删除", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removes the first entry with the chosen page and stops at
                                    // once, because continuing the for-each after remove could
                                    // make the iterator throw ConcurrentModificationException.
                                    for(BookmarkEntry entry : bookmarks){
                                        System.out.println("检索和比对 = " +
                                                entry.getPage() + " ---- " + page);
                                        if(entry.getPage() == page){
                                            bookmarks.remove(entry);
                                            updateBookmarkFile();
                                            break;
                                        }
                                    }
                                }
                            }).show();

                    return true;
                }
                return false;
            }
        });
    }
}

// Stand-in for the office app (another program): its document service as the SDK binds it, with Word documents
// kept in memory (bookmarks and their text, revisions, protection, pages, comments, pictures, saved state) and the
// saved/closed broadcasts the SDK listens for. Workbooks and presentations are only opened.
package cn.wps.moffice.standin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import cn.wps.moffice.service.OfficeService;
import cn.wps.moffice.service.doc.Bookmark;
import cn.wps.moffice.service.doc.Bookmarks;
import cn.wps.moffice.service.doc.Comment;
import cn.wps.moffice.service.doc.Comments;
import cn.wps.moffice.service.doc.Document;
import cn.wps.moffice.service.doc.Documents;
import cn.wps.moffice.service.doc.InlineShapes;
import cn.wps.moffice.service.doc.Page;
import cn.wps.moffice.service.doc.PictureFormat;
import cn.wps.moffice.service.doc.Range;
import cn.wps.moffice.service.doc.SaveFormat;
import cn.wps.moffice.service.doc.Selection;
import cn.wps.moffice.service.doc.WdCollapseDirection;
import cn.wps.moffice.service.presentation.Presentation;
import cn.wps.moffice.service.presentation.Presentations;
import cn.wps.moffice.service.spreadsheet.Workbook;
import cn.wps.moffice.service.spreadsheet.Workbooks;

public class StandInOffice extends OfficeService.Stub {
    public static final String AFTER_SAVED = "cn.wps.moffice.broadcast.AfterSaved";
    public static final String AFTER_CLOSED = "cn.wps.moffice.broadcast.AfterClosed";
    /** A4 in points. */
    static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842;

    private final Context context;
    private final List<WordDocument> documents = new ArrayList<>();
    private final List<String> openFiles = new ArrayList<>();

    public StandInOffice(Context context) {
        this.context = context;
    }

    /** Every file opened or created, in order. */
    public List<String> getOpenFiles() {
        return openFiles;
    }

    /** The Word document opened last, or null. */
    public WordDocument getActiveDocument() {
        return documents.isEmpty() ? null : documents.get(documents.size() - 1);
    }

    private void show(String path, Intent intent) {
        openFiles.add(path);
        if (intent != null) {
            try {
                context.startActivity(intent);
            } catch (RuntimeException ignored) {
                // no viewer screen on this device
            }
        }
    }

    @Override
    public Documents getDocuments() {
        return new Documents() {
            @Override
            public Document openDocument(String path, String password, Intent intent) {
                // The password is ignored, so a wrong one still opens; the office app uses it to
                // open protected files.
                WordDocument document = WordDocument.load(context, path);
                documents.add(document);
                show(path, intent);
                return document;
            }
        };
    }

    @Override
    public Workbooks getWorkbooks() {
        return new Workbooks() {
            @Override
            public Workbook openBookEx(String path, String password, Intent intent) {
                show(path, intent);
                // The file is not read, unlike the office app, which gives back the opened
                // workbook.
                return new OtherDocument();
            }
        };
    }

    @Override
    public Presentations getPresentations() {
        return new Presentations() {
            @Override
            public Presentation openPresentation(String path, String password, Intent intent) {
                show(path, intent);
                return new OtherDocument();
            }
        };
    }

    @Override
    public Document newDocument(String path, Intent intent) {
        WordDocument document = new WordDocument(context, path, new LinkedHashMap<String, String>(), 1);
        documents.add(document);
        show(path, intent);
        return document;
    }

    @Override
    public Workbook newWorkbook(String path, Intent intent) {
        show(path, intent);
        return new OtherDocument();
    }

    @Override
    public Presentation newPresentation(String path, Intent intent) {
        show(path, intent);
        return new OtherDocument();
    }

    static final class OtherDocument implements Workbook, Presentation {
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /** A Word document: its bookmarks and text, revisions, protection, pages, comments and pictures. */
    public static final class WordDocument implements Document {
        private static final Pattern BOOKMARK = Pattern.compile(
                "<w:bookmarkStart[^>]*w:name=\"([^\"]+)\"[^>]*/>(.*?)<w:bookmarkEnd", Pattern.DOTALL);
        private static final Pattern TEXT = Pattern.compile("<w:t(?: [^>]*)?>([^<]*)</w:t>");
        private static final Pattern PAGE_BREAK = Pattern.compile("<w:br [^>]*w:type=\"page\"");

        private final Context context;
        private final String path;
        private final Map<String, String> bookmarks;
        private final Map<String, String> originalTexts = new LinkedHashMap<>();
        private final List<String> comments = new ArrayList<>();
        private final List<String> pictures = new ArrayList<>();
        private final int pageCount;
        private boolean reviseMode;
        private String user;
        private boolean protectOn;
        private int protectionType = 7;
        private String password;
        private boolean saved = true;
        private String cursorBookmark;

        WordDocument(Context context, String path, Map<String, String> bookmarks, int pageCount) {
            this.context = context;
            this.path = path;
            this.bookmarks = bookmarks;
            this.pageCount = pageCount;
        }

        /** Reads the bookmarks and page breaks of a .docx file; any other file is an empty one-page document. */
        static WordDocument load(Context context, String path) {
            Map<String, String> bookmarks = new LinkedHashMap<>();
            int pages = 1;
            try (ZipFile zip = new ZipFile(path)) {
                ZipEntry entry = zip.getEntry("word/document.xml");
                if (entry != null) {
                    String xml = read(zip.getInputStream(entry));
                    Matcher mark = BOOKMARK.matcher(xml);
                    while (mark.find()) {
                        StringBuilder text = new StringBuilder();
                        Matcher run = TEXT.matcher(mark.group(2));
                        while (run.find()) text.append(run.group(1));
                        bookmarks.put(mark.group(1), text.toString());
                    }
                    // Only explicit page breaks are counted, so two breaks give 3 pages and a long
                    // text with none gives 1; the office app paginates by layout.
                    Matcher pageBreak = PAGE_BREAK.matcher(xml);
                    while (pageBreak.find()) pages++;
                }
            } catch (IOException notDocx) {
                // not a .docx: an empty document
            }
            return new WordDocument(context, path, bookmarks, pages);
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        public boolean isReviseMode() {
            return reviseMode;
        }

        public String getUser() {
            return user;
        }

        public List<String> getPictures() {
            return pictures;
        }

        public String getBookmarkText(String name) {
            return bookmarks.get(name);
        }

        /** The user closes the document in the office app. */
        public void close() {
            Intent closed = new Intent(AFTER_CLOSED);
            closed.putExtra("CurrentPath", path);
            context.sendBroadcast(closed);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isLoadOK() {
            return true;
        }

        @Override
        public void hiddenMenuBar() {
        }

        @Override
        public void hiddenToolBar() {
        }

        @Override
        public void endReview() {
        }

        @Override
        public void enterReviseMode() {
            reviseMode = true;
        }

        @Override
        public void exitReviseMode() {
            reviseMode = false;
        }

        @Override
        public void acceptAllRevision() {
            originalTexts.clear();
        }

        @Override
        public void denyAllRevision() {
            // Only bookmark text set through a range in revise mode is tracked, from before its
            // first edit: "A" set to "B" then "C" returns to "A"; the office app rejects all
            // tracked changes.
            bookmarks.putAll(originalTexts);
            originalTexts.clear();
        }

        @Override
        public void clearAllComments() {
            comments.clear();
        }

        @Override
        public void setSaved(boolean saved) {
            this.saved = saved;
        }

        @Override
        public void setReadOnlyRecommended(boolean readOnly) {
        }

        @Override
        public void setInkColor(int color) {
        }

        @Override
        public void setInkThick(float thick) {
        }

        @Override
        public void toggleToPen() {
        }

        @Override
        public void toggleInkFinger() {
        }

        @Override
        public void closeHandWriteComment() {
        }

        @Override
        public void saveAs(String path, SaveFormat format, String readPassword, String writePassword) {
            // Path, format and passwords are ignored and no copy is written, where the office app
            // saves one in the given format.
            save(false);
        }

        @Override
        public void save(boolean saveAsOriginalFormat) {
            saved = true;
            context.sendBroadcast(new Intent(AFTER_SAVED));
        }

        @Override
        public Bookmarks getBookmarks() {
            final List<String> names = new ArrayList<>(bookmarks.keySet());
            return new Bookmarks() {
                @Override
                public int count() {
                    return names.size();
                }

                @Override
                public Bookmark item(int index) {
                    return index < 1 || index > names.size() ? null : bookmark(names.get(index - 1));
                }
            };
        }

        private Bookmark bookmark(final String name) {
            return new Bookmark() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public Range range() {
                    return new Range() {
                        @Override
                        public String getText() {
                            return bookmarks.get(name);
                        }

                        @Override
                        public void setText(String text) {
                            if (reviseMode && !originalTexts.containsKey(name)) {
                                originalTexts.put(name, bookmarks.get(name));
                            }
                            bookmarks.put(name, text);
                            saved = false;
                        }

                        @Override
                        public void collapse(WdCollapseDirection direction) {
                            // The direction is ignored; the office app moves the cursor to the
                            // range's start or end.
                            cursorBookmark = name;
                        }
                    };
                }
            };
        }

        @Override
        public Comments getComments() {
            return new Comments() {
                @Override
                public int count() {
                    // No comments are read from the file or added anywhere, so this stays 0, where
                    // the office app counts the file's comments.
                    return comments.size();
                }

                @Override
                public Comment item(final int index) {
                    return index < 1 || index > comments.size() ? null : new Comment() {
                        @Override
                        public void Delete() {
                            comments.remove(index - 1);
                        }
                    };
                }
            };
        }

        @Override
        public void setUser(String userName) {
            user = userName;
        }

        @Override
        public int getProtectionType() {
            return protectOn ? protectionType : 7;
        }

        @Override
        public boolean isProtectOn() {
            return protectOn;
        }

        @Override
        public void protect(String password, int type, boolean enforce) {
            this.password = password;
            this.protectionType = type;
            this.protectOn = true;
        }

        @Override
        public void unprotect(String password) {
            if (password != null && password.equals(this.password)) {
                protectOn = false;
                protectionType = 7;
            }
        }

        @Override
        public Page getPage(final int index) {
            return new Page() {
                @Override
                public boolean saveToImage(String output, PictureFormat format, int dpi, int width, int height,
                                           int quality, int colorMode) {
                    if (index < 0 || index >= pageCount) return false;
                    // Writes a blank white page of the asked size, ignoring dpi and colour mode,
                    // and any non-JPEG format as PNG; the office app renders the page.
                    Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    page.eraseColor(Color.WHITE);
                    try (FileOutputStream out = new FileOutputStream(new File(output))) {
                        return page.compress(format == PictureFormat.JPEG ? Bitmap.CompressFormat.JPEG
                                : Bitmap.CompressFormat.PNG, quality, out);
                    } catch (IOException e) {
                        return false;
                    }
                }

                @Override
                public int getWidth() {
                    // Every page reports the same fixed size, whatever the file's page size.
                    return PAGE_WIDTH;
                }

                @Override
                public int getHeight() {
                    return PAGE_HEIGHT;
                }
            };
        }

        @Override
        public int getCurrentPageNum(int timeout) {
            // Fixed at 1, timeout unused; the office app gives the page in view.
            return 1;
        }

        @Override
        public int getPageCount() {
            return pageCount;
        }

        @Override
        public boolean isModified() {
            return !saved;
        }

        @Override
        public Selection getSelection() {
            return new Selection() {
                @Override
                public InlineShapes getInlineShapes() {
                    return new InlineShapes() {
                        @Override
                        public void addPicture(String picture) {
                            // The picture is only listed, with the bookmark last collapsed on,
                            // e.g. "sign:pic.png", or "null:pic.png" before any collapse; the
                            // office app inserts it at the cursor.
                            pictures.add(cursorBookmark + ":" + picture);
                            saved = false;
                        }
                    };
                }
            };
        }
    }
}

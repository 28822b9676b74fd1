/*
 * Builds a group portrait by tiling up to nine member portraits into one square bitmap, saves it
 * in the cache "avatar" directory and hands it to a callback. It also looks up or deletes a saved
 * group portrait. init must run first: it creates the singleton, sets the shared static context
 * and starts one background HandlerThread. assembleAvatar copies the members and posts the request
 * to that thread. There, AvatarManager starts one ImageLoader load per distinct URI, and
 * finishLoad hands each loaded bitmap to every waiting member with that URI. When all members of a
 * request have bitmaps, createPortrait sets the static layout sizes and mixtureBitmap draws the
 * grid.
 */
package cn.rongcloud.rce.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;

import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.common.FileUtils;
import io.rong.imageloader.cache.disc.DiskCache;
import io.rong.imageloader.cache.memory.MemoryCache;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageSize;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.utils.MemoryCacheUtils;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PortraitUtils {
    private static final String TAG = "PortraitUtils";
    private static final String AVATAR = "avatar";
    private static Context context;
    /**
     * Layout defaults; createPortrait overwrites all four with the requested size and dp-converted
     * pixel values before each composition, and mixtureBitmap reads them.
     */
    private static int PORTRAIT_SIZE = 48;
    private static int PORTRAIT_DIVIDER_1 = 1;
    private static int PORTRAIT_DIVIDER_2 = 2;
    private static int PORTRAIT_CORNER_2 = 2;
    private AvatarManager avatarManager = new AvatarManager();
    /**
     * Runs every request and completion on one thread, so avatarRequestList and loadingUrlList in
     * AvatarManager are only touched from that thread.
     */
    private Handler bgHandler;
    private String avatarPath;

    private static PortraitUtils sInstance;

    /**
     * The static context set here is what the static helpers below use, so they need init to have
     * run first; before that getInstance returns null.
     */
    private PortraitUtils(Context ctx) {
        context = ctx;
        avatarPath = FileUtils.getCachePath(context, AVATAR);
        HandlerThread handlerThread= new HandlerThread("BackgroundThread");
        handlerThread.start();
        bgHandler= new Handler(handlerThread.getLooper());
    }

    public static void init(Context context) {
        sInstance = new PortraitUtils(context);
    }

    public static PortraitUtils getInstance() {
        return sInstance;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; at density 1.5, 1dp gives 1.5 +
     * 0.5 = 2, and at density 2.0 it gives 2.5, truncated to 2.
     */
    public static int dip2px(Context context, int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5F);
    }

    public static String getGroupPortraitPath() {
        return FileUtils.getCachePath(context, AVATAR);
    }

    /**
     * Returns null when no portrait has been saved for this id, rather than a URI to a missing
     * file.
     */
    public static Uri getGroupPortraitUri(String groupId) {
        String cachePath = FileUtils.getCachePath(context, AVATAR);

        File file = new File(cachePath, groupId);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    public static void deleteGroupPortrait(String groupId) {
        String cachePath = FileUtils.getCachePath(context, AVATAR);
        String uri = "file://" + cachePath + "/" + groupId;

        DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
        MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
        String imageMemoryCacheKey = MemoryCacheUtils.generateKey(uri, new ImageSize(80, 80));

        File resultImage = diskCache.get(uri);
        if (resultImage != null && resultImage.exists()) {
            diskCache.remove(uri);
        }

        File file = new File(cachePath, groupId);
        if (file.exists()) {
            RceLog.d(TAG, "deleteGroupPortrait delete file " + file.getAbsolutePath());
            file.delete();
        }

        Bitmap bitmap = memoryCache.get(imageMemoryCacheKey);
        if (bitmap != null) {
            memoryCache.remove(imageMemoryCacheKey);
        }
    }

    /**
     * Returns at once; the finished bitmap and file arrive through callback.onCreated on the
     * background thread.
     */
    public void assembleAvatar(String id, int avatarSize, CreatePortraitCallback callback, List<UserInfo> list) {
        AvatarInfo avatarInfo = new AvatarInfo();
        avatarInfo.avatarId = id;
        avatarInfo.avatarSize = avatarSize;
        avatarInfo.callback = callback;
        // At most nine members are kept, matching the largest 3x3 grid mixtureBitmap lays out.
        for (int i = 0; i < 9 && i < list.size(); i++) {
            AvatarInfo.MemberAvatar memberAvatar = new AvatarInfo.MemberAvatar();
            UserInfo userInfo = list.get(i);
            memberAvatar.id = userInfo.getUserId();
            memberAvatar.name = userInfo.getName();
            memberAvatar.uri = userInfo.getPortraitUri();
            avatarInfo.memberAvatarList.add(memberAvatar);
        }
        bgHandler.post(new AvatarRequestRunnable(avatarInfo));
    }

    /**
     * One pending group request; finishCount counts the members whose bitmap has been filled, and
     * the request is complete when it equals the member list size.
     */
    static class AvatarInfo {
        static class MemberAvatar {
            Uri uri;
            String name;
            String id;
            Bitmap bitmap;
        }

        String avatarId;
        int avatarSize;
        List<MemberAvatar> memberAvatarList = new ArrayList<>();
        CreatePortraitCallback callback;
        int finishCount = 0;
    }


    private class AvatarRequestRunnable implements Runnable {

        private AvatarInfo avatarInfo;

        AvatarRequestRunnable(AvatarInfo avatarInfo) {
            this.avatarInfo = avatarInfo;
        }

        public void run() {
            for (AvatarInfo.MemberAvatar memberAvatar : avatarInfo.memberAvatarList) {
                // Null or empty URIs are replaced with the default-avatar URI string, so each
                // member has a URI to load and match. Without it, the equals call in finishLoad
                // would throw on a null URI.
                if (memberAvatar.uri == null || memberAvatar.uri.toString().equals("")) {
                    memberAvatar.uri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(memberAvatar.name, memberAvatar.id));
                }
            }
            avatarManager.loadImage(avatarInfo);
        }
    }

    private class AvatarManager {

        List<AvatarInfo> avatarRequestList = new ArrayList<AvatarInfo>();

        List<Uri> loadingUrlList = new ArrayList<>();

        /**
         * Posts to the background thread so the shared lists are changed there, even though
         * ImageLoader calls the listener elsewhere.
         */
        void finishLoad(final LoadImageTask loadImageRunnable) {
            bgHandler.post(new Runnable() {
                public void run() {
                    for (AvatarInfo avatarRequest : avatarRequestList) {
                        for (AvatarInfo.MemberAvatar memberAvatar : avatarRequest.memberAvatarList) {
                            // One loaded URI can satisfy several members across different pending
                            // requests.
                            if (memberAvatar.uri.equals(loadImageRunnable.avatarUrl)) {
                                // The null check counts each member only once, even if its URI is
                                // later loaded again.
                                if (memberAvatar.bitmap == null) {
                                    memberAvatar.bitmap = loadImageRunnable.bitmap;
                                    avatarRequest.finishCount++;
                                }
                            }
                        }
                    }

                    // Removing the URI lets a later request for it start a fresh load.
                    loadingUrlList.remove(loadImageRunnable.avatarUrl);

                    // Finished requests are collected first and removed after the loop, because
                    // removing from avatarRequestList while iterating it would throw
                    // ConcurrentModificationException.
                    List<AvatarInfo> removeList = new ArrayList<>();
                    MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
                    for (AvatarInfo avatarInfo : avatarRequestList) {
                        if (avatarInfo.finishCount == avatarInfo.memberAvatarList.size()) {
                            Bitmap[] bitmapList = new Bitmap[avatarInfo.memberAvatarList.size()];
                            for (int i = 0; i < avatarInfo.memberAvatarList.size(); i++) {
                                bitmapList[i] = avatarInfo.memberAvatarList.get(i).bitmap;
                            }
                            Bitmap targetPortrait = createPortrait(context, avatarInfo.avatarSize, bitmapList);
                            String groupAvatarUri = "file://" + avatarPath + "/" + avatarInfo.avatarId;
                            // Evicts the old 80x80 cache entry for this group URI so the newly
                            // written file is shown on the next load.
                            memoryCache.remove(MemoryCacheUtils.generateKey(groupAvatarUri, new ImageSize(80, 80)));

                            avatarInfo.callback.onCreated(targetPortrait, FileUtils.convertBitmap2File(targetPortrait, avatarPath, avatarInfo.avatarId));
                            removeList.add(avatarInfo);
                        }
                    }

                    // 生成完成的从列表中移除
                    for (AvatarInfo entity : removeList) {
                        avatarRequestList.remove(entity);
                    }
                }
            });

        }

        /**
         * The request is registered before loads start, so that finishLoad, which runs later on
         * the same thread, can find it.
         */
        void loadImage(AvatarInfo avatarInfo) {
            avatarRequestList.add(avatarInfo);
            // 只获取发送请求，结果在callback中返回。
            for (AvatarInfo.MemberAvatar memberAvatar : avatarInfo.memberAvatarList) {
                // A URI already loading is not requested again; its one completion fills every
                // member waiting on it.
                if (!loadingUrlList.contains(memberAvatar.uri)) {
                    loadingUrlList.add(memberAvatar.uri);
                    LoadImageTask task = new LoadImageTask();
                    task.avatarUrl = memberAvatar.uri;
                    task.load(memberAvatar.name, memberAvatar.id);
                }
            }
        }
    }

    private class LoadImageTask {
        private Uri avatarUrl;
        private Bitmap bitmap;

        public void load(final String name, final String id) {
            // Each of the failure, cancel and completion callbacks stores a bitmap and reports
            // through finishLoad. Failure, cancellation or a null result fall back to a generated
            // default bitmap, so the member still counts toward its request's finishCount.
            ImageLoader.getInstance().loadImage(avatarUrl.toString(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id);
                    avatarManager.finishLoad(LoadImageTask.this);
                    RceLog.d(TAG, "onLoadingFailed " + imageUri);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    bitmap = loadedImage;
                    if (null == bitmap) {
                        bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id);
                    }
                    avatarManager.finishLoad(LoadImageTask.this);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id);
                    avatarManager.finishLoad(LoadImageTask.this);
                    RceLog.d(TAG, "onLoadingCancelled : " + imageUri);
                }
            });
        }
    }

    /**
     * Lays the bitmaps out in rows on bmp, with a partial first row centred and full rows below
     * it. With size 48 at density 1 (dividers 1 and 2 px): nine images give cells of (48-4-2)/3 =
     * 14; five give two centred cells on top (left = (48-28-1)/2 = 9.5, top = (48-28-2)/2 = 9) and
     * three below; three give one centred cell of 21 above two.
     */
    private static Bitmap mixtureBitmap(Context context, Bitmap bmp, Bitmap... bitmaps) {
        int number = bitmaps.length;

        int offset = PORTRAIT_DIVIDER_2;// 左右偏移
        int itemPerLine;// 一行显示几个item
        int firstLineCount;// 第一行显示几个item
        int line;// 行数
        float itemSpace;
        float lineSpace;
        float itemWH;// 单个item宽高
        float top;

        // 根据图片的数量，确定行数、列数、偏移量
        if (number > 6) {
            line = 3;
            itemPerLine = 3;
            firstLineCount = number % itemPerLine == 0 ? itemPerLine : number % itemPerLine;
            lineSpace = PORTRAIT_DIVIDER_1;
            itemSpace = lineSpace;
            itemWH = (PORTRAIT_SIZE - PORTRAIT_DIVIDER_2 * 2 - 2 * itemSpace) / 3;
            top = PORTRAIT_DIVIDER_2;
        } else if (number <= 6 && number > 4) {
            line = 2;
            itemPerLine = 3;
            firstLineCount = number % itemPerLine == 0 ? itemPerLine : number % itemPerLine;
            itemSpace = PORTRAIT_DIVIDER_1;
            lineSpace = PORTRAIT_DIVIDER_2;
            itemWH = (PORTRAIT_SIZE - PORTRAIT_DIVIDER_2 * 2 - 2 * itemSpace) / 3;
            top = (PORTRAIT_SIZE - 2 * itemWH - lineSpace) / 2.0F;
        } else if (number <= 4 && number > 2) {
            line = 2;
            itemPerLine = 2;
            firstLineCount = number % itemPerLine == 0 ? itemPerLine : number % itemPerLine;
            lineSpace = PORTRAIT_DIVIDER_2;
            itemSpace = lineSpace;
            itemWH = (PORTRAIT_SIZE - PORTRAIT_DIVIDER_2 * 2 - 1 * lineSpace) / 2;
            top = PORTRAIT_DIVIDER_2;
        } else {
            line = 1;
            firstLineCount = number % 2 == 0 ? 2 : number % 2;
            lineSpace = PORTRAIT_DIVIDER_1;
            itemSpace = lineSpace;
            itemWH = (PORTRAIT_SIZE - PORTRAIT_DIVIDER_2 * 2 - (firstLineCount - 1) * lineSpace) / firstLineCount;
            top = (PORTRAIT_SIZE - 1 * itemWH) / 2.0F;
            itemPerLine = firstLineCount;
        }

        // 第一行不满时居中显示
        float left;
        // Only a partial first row is centred; bmp's width equals PORTRAIT_SIZE because
        // createPortrait created it at that size.
        if (firstLineCount == itemPerLine) {
            left = offset;
        } else {
            left = (bmp.getWidth() - firstLineCount * itemWH - (firstLineCount - 1) * itemSpace) / 2.0F;
        }

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Draws the light grey rounded square that shows through the gaps between cells.
        paint.setColor(Color.argb(255, 0xdd, 0xdf, 0xe1));
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, PORTRAIT_CORNER_2, PORTRAIT_CORNER_2, paint);

        int i = 0;

        int lineNum = line;
        int itemNumPerLine = firstLineCount;

        // itemNumPerLine counts down the cells left in the current row. When it reaches zero, left
        // returns to the edge offset, top moves down one cell plus lineSpace, and later rows hold
        // itemPerLine cells.
        while (lineNum > 0 && i < number) {
            itemNumPerLine--;
            // Scales and crops each image to a square of itemWH truncated to an int and replaces
            // the caller's array entry; the drawn size, not itemWH, sets the step to the next
            // cell.
            bitmaps[i] = ThumbnailUtils.extractThumbnail(bitmaps[i], (int) itemWH, (int) itemWH);
            try {
                canvas.drawBitmap(bitmaps[i], left, top, null);
            } catch (Exception e) {
                RceLog.e(TAG, "drawBitmap exception");
                // If drawing fails, the partly drawn bitmap is returned as the result.
                return bmp;
            }

            if (itemNumPerLine == 0) {
                left = offset;
                top += bitmaps[i].getHeight() + lineSpace;
                lineNum--;
                itemNumPerLine = itemPerLine;
            } else {
                left += bitmaps[i].getWidth() + itemSpace;
            }
            i++;
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bmp;
    }

    /**
     * Sets the static sizes before mixtureBitmap runs, because the layout reads them rather than
     * parameters; size is used directly in pixels while dividers and corners are converted from
     * dp.
     */
    private Bitmap createPortrait(@NonNull Context context, int size, @NonNull Bitmap... groupMemberPortraits) {
        Bitmap bitmap = null;
        PORTRAIT_SIZE = size;
        PORTRAIT_DIVIDER_1 = dip2px(context, 1);
        PORTRAIT_DIVIDER_2 = dip2px(context, 2);
        PORTRAIT_CORNER_2 = dip2px(context, 2);

        bitmap = Bitmap.createBitmap(PORTRAIT_SIZE, PORTRAIT_SIZE, Bitmap.Config.ARGB_8888);
        bitmap = mixtureBitmap(context, bitmap, groupMemberPortraits);
        return bitmap;
    }

    public interface CreatePortraitCallback {
        void onCreated(Bitmap bitmap, File file);
        void onError();
    }
}

/*
 * Feeds a ViewPager with one page per chat message and shows image messages as zoomable pictures.
 * instantiateItem inflates each page's views into one of four reusable ItemHolder slots, chosen by
 * position modulo four. bindItem then picks a thumbnail or full image URI, and loadImage2 shows it
 * from the disk cache, through the shared ImageLoader, or through ImageDownloadManager after
 * certain failures. Clicks, long clicks and player callbacks read the page position back from view
 * tags and either pass the action to an optional ActionListener or finish the hosting activity.
 */
package cn.rongcloud.rce.ui.preview.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.ui.preview.CircleProgressView;
import cn.rongcloud.rce.ui.preview.ConversationPicturesPagerActivity;
import cn.rongcloud.rce.ui.utils.Utils;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.core.listener.ImageLoadingProgressListener;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.sight.player.EasyVideoCallback;
import io.rong.sight.player.EasyVideoPlayer;
import io.rong.subscaleview.ImageSource;
import io.rong.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the click, long-click and video-player callback for every page, so the handlers tell
 * pages apart only by the position stored in each view's tag.
 */
public class ImageViewPagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnLongClickListener, EasyVideoCallback {

    private Context context;
    private ArrayList<Message> messages;
    private int initialPosition;
    private ActionListener actionListener;
    private int currentPosition;
    /**
     * Slots shared by all pages: page n uses holders[n % 4], so pages four apart overwrite each
     * other's view references (pages 1 and 5 both use holders[1]).
     */
    private ItemHolder[] holders = new ItemHolder[4];

    public ImageViewPagerAdapter(Context context, ArrayList<Message> messages, int initialPostion) {
        this.context = context;
        this.messages = messages;
        this.initialPosition = initialPostion;
        currentPosition = initialPostion;
        // Every slot is filled up front, so getHolder never returns null.
        for (int i = 0; i < 4; i++) {
            holders[i] = new ItemHolder();
        }
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {

    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
    }

    @Override
    public void onSightListRequest() {

    }

    @Override
    public void onBuffering(int percent) {

    }

    public void onPageSelected(int position) {

    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Optional receiver for page actions; each call site checks it for null, so when it is unset,
     * close, click and long-click events are simply dropped.
     */
    public interface ActionListener {
        void onClose2();

        void onLongClick2(View photoView, int position);

        void onClick2(View photoView);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and re-instantiate all
        // pages rather than keep any.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        // Page 0 is only torn down while item 2 is current, and page 1 only while item 3 is
        // current; otherwise the view stays in the container and its player is not released. For
        // example, destroying page 0 with item 2 shown proceeds, while the same call with item 1
        // shown returns here.
        if ((position == 0 && viewPager.getCurrentItem() != 2) || (position == 1 && viewPager.getCurrentItem() != 3)) {
            return;
        }
        // The player is released and its reference cleared before the view is removed from the
        // container.
        ItemHolder holder = getHolder(position);
        if (holder.videoPlayer != null) {
            holder.videoPlayer.release();
            holder.videoPlayer = null;
        }
        container.removeView(holder.itemView);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each call re-inflates the page into its slot, replacing whatever views the slot held for
        // another page. The returned view is the key that isViewFromObject compares against.
        ItemHolder holder = getHolder(position);
        initItemView(container, holder, position);
        container.addView(holder.itemView);
        return holder.itemView;
    }

    private void initItemView(ViewGroup container, final ItemHolder holder, final int position) {
        // attachToRoot is false because instantiateItem adds the view to the container itself.
        holder.itemView = LayoutInflater.from(context).inflate(R.layout.rce_photo_viewpager_item, container, false);
        holder.refreshView = (ImageView) holder.itemView.findViewById(R.id.refresh_loading);
        holder.descriptionView = (TextView) holder.itemView.findViewById(R.id.description);
        holder.progressView = (CircleProgressView) holder.itemView.findViewById(R.id.rc_progress);
        holder.playIcon = (ImageView) holder.itemView.findViewById(R.id.play_sight_message);
        holder.pictureContainer = (RelativeLayout) holder.itemView.findViewById(R.id.picture_container);
        holder.videoPlayer = (EasyVideoPlayer) holder.itemView.findViewById(R.id.playbackView);
        holder.photoView = (SubsamplingScaleImageView) holder.itemView.findViewById(R.id.rc_photoView);
        holder.countDownView = (TextView) holder.itemView.findViewById(R.id.rc_count_down);

        //init view & event
        holder.pictureContainer.setVisibility(View.VISIBLE);
        // Every page starts in picture mode with the player hidden.
        holder.videoPlayer.setVisibility(View.GONE);
        holder.refreshView.setOnClickListener(this);
        holder.pictureContainer.setOnClickListener(this);
        holder.videoPlayer.setCallback(this);
        holder.playIcon.setOnClickListener(this);
        holder.photoView.setOnClickListener(this);
        holder.photoView.setOnLongClickListener(this);
        // The page position stored in these tags is cast back to int by onClick, onLongClick and
        // onCompletion, so each view wired to this adapter needs one.
        holder.photoView.setTag(position);
        holder.refreshView.setTag(position);
        holder.playIcon.setTag(position);
        holder.videoPlayer.setTag(position);
        holder.pictureContainer.setTag(position);

        bindItem(holder, position, false);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @Override
    public void onClick(View v) {
        // The tag must hold a position that is in range for messages.
        final int position = (int) v.getTag();
        final Message message = messages.get(position);
        if (v.getId() == R.id.refresh_loading) {
            retryLoad(position);
        } else if (v.getId() == R.id.picture_container) {
            // Tapping the area around the picture closes the screen, but only when the view's
            // context is an Activity.
            if (v.getContext() != null && v.getContext() instanceof Activity) {
                Activity activity = (Activity) v.getContext();
                activity.finish();
            }
        } else if (v.getId() == R.id.rc_photoView) {
            if (actionListener != null) {
                actionListener.onClick2(v);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (actionListener != null) {
            int position = (int) v.getTag();
            actionListener.onLongClick2(v, position);
        }
        // Returning false reports the long press to the view as not consumed.
        return false;
    }


    /**
     * reloadLargeImage forces the full image even when thumbnails would otherwise be shown.
     * Messages that are null, or whose content is not an ImageMessage, leave the page with its
     * inflated defaults.
     */
    public void bindItem(final ItemHolder holder, final int position, boolean reloadLargeImage) {
        Message message = messages.get(position);
        if (message == null) {
            return;
        }

        if (message.getContent() instanceof ImageMessage) {
            holder.playIcon.setVisibility(View.GONE);
            ImageMessage content = (ImageMessage) message.getContent();
            Uri thumUri = content.getThumUri();
            Uri localUri = content.getLocalUri() == null ? content.getRemoteUri() : content.getLocalUri();

            // Both initItemView and retryLoad pass false, so here the choice rests on
            // Utils.isShowImageThumb alone.
            boolean imageSaved = Utils.isShowImageThumb(message) && !reloadLargeImage; //是否使用缩略图
            // Falls back to the thumbnail when no full URI exists. For example, with thumbnails
            // off, no local URI and a remote URI set, localUri holds the remote URI and that is
            // what gets loaded.
            Uri imageUri = imageSaved ? thumUri : localUri == null ? thumUri : localUri;
            // The async callbacks get a snapshot of the current view references, so they keep
            // updating this page's views even after the slot is refilled for a page four positions
            // away.
            final ItemHolder pageHolder = copyOf(holder);
            loadImage2(message, pageHolder, position, thumUri, imageUri, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    pageHolder.progressView.setMax(total);
                    pageHolder.progressView.setProgress(current);
                }
            });

        }
    }


    private void loadImage2(final Message message, final ItemHolder holder, final int position, final Uri thumbUri, final Uri imageUri, ImageLoadingProgressListener progressListener) {
        // The disk cache is keyed by the URI string, the same key onLoadingComplete looks up after
        // a download.
        File cacheFile = ImageLoader.getInstance().getDiskCache().get(imageUri.toString());
        Uri fileUri;
        if (cacheFile != null) {
            fileUri = Uri.fromFile(cacheFile);
            holder.refreshView.setVisibility(View.GONE);
            holder.descriptionView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);
            holder.photoView.setImage(ImageSource.uri(fileUri));
        } else {
            // Cached in memory and on disk, with no downscaling, 16-bit RGB_565 pixels without
            // alpha, and EXIF orientation applied.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.NONE)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .build();
            // No target view is passed, so results reach the page only through this listener and
            // the progress listener.
            ImageLoader.getInstance().loadImage(imageUri.toString(), null, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    // Decodes the thumbnail from its file path and shows it as a placeholder while
                    // the full image loads.
                    Bitmap bitmap = BitmapFactory.decodeFile(thumbUri.getPath()); //显示缩略图
                    holder.photoView.setBitmapFitX(bitmap);
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.refreshView.setVisibility(View.GONE);
                    holder.descriptionView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    RceLog.e("ImageViewPagerAdapter", "onLoadingFailed() failReason.getType() = " + failReason.getType() + "; imageUri:" + imageUri);
                    // One failure type, identified by ordinal 3, gets storage-permission and
                    // fallback handling; every other type just shows the retry controls.
                    if (failReason.getType().ordinal() == 3) {
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (!PermissionCheckUtil.checkPermissions(context, permissions)) {
                            // The cast requires the context to be a
                            // ConversationPicturesPagerActivity. The retry controls stay visible
                            // so the user can reload after granting.
                            PermissionCheckUtil.requestPermissions(((ConversationPicturesPagerActivity) context), permissions);
                            holder.refreshView.setVisibility(View.VISIBLE);
                            holder.descriptionView.setVisibility(View.VISIBLE);
                            holder.progressView.setVisibility(View.GONE);
                            return;
                        } else {
                            // Sets a static flag on the activity class recording that a load
                            // failed.
                            ConversationPicturesPagerActivity.imageLoadError = true;
                            final long time = System.currentTimeMillis();
                            // A local file URI is handed straight to the photo view instead of
                            // being downloaded.
                            if (imageUri.startsWith("file://")) {
                                holder.photoView.setImage(ImageSource.uri(imageUri)); //显示高清图
                                holder.refreshView.setVisibility(View.GONE);
                                holder.descriptionView.setVisibility(View.GONE);
                                holder.progressView.setVisibility(View.GONE);
                                return;
                            }
                            // Otherwise the image is fetched through ImageDownloadManager, which
                            // shows the result or the retry controls.
                            ImageDownloadManager.getInstance().downloadImage(imageUri, new ImageDownloadManager.ImageDownloadListener() {
                                @Override
                                public void onDownloadFailed(ImageDownloadManager.DownloadStatusError downloadStatusError) {
                                    holder.refreshView.setVisibility(View.VISIBLE);
                                    holder.descriptionView.setVisibility(View.VISIBLE);
                                    holder.progressView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onDownloadSuccess(String s, Bitmap bitmap) {
                                    holder.photoView.setImage(ImageSource.uri(s)); //显示高清图
                                    holder.refreshView.setVisibility(View.GONE);
                                    holder.descriptionView.setVisibility(View.GONE);
                                    holder.progressView.setVisibility(View.GONE);
                                    // Logs the time elapsed since the failure branch captured
                                    // time.
                                    Log.e(ImageDownloadManager.class.getSimpleName(), "use time : " + (System.currentTimeMillis() - time));
                                }
                            });
                        }
                    } else {
                        holder.refreshView.setVisibility(View.VISIBLE);
                        holder.descriptionView.setVisibility(View.VISIBLE);
                        holder.progressView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // The progress view is left as it was.
                    holder.refreshView.setVisibility(View.GONE);
                    holder.descriptionView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Uri fileUri;
                    // fileUri is null when the loaded image was not written to the disk cache;
                    // photoView receives it together with the bitmap.
                    File cacheFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
                    fileUri = (cacheFile != null) ? (Uri.fromFile(cacheFile)) : null;
                    holder.refreshView.setVisibility(View.GONE);
                    holder.descriptionView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.photoView.setBitmapAndFileUri(loadedImage, fileUri);
                }
            }, progressListener);
        }
    }

    /**
     * Rebinds through the slot's current views rather than a snapshot; non-image messages are
     * ignored.
     */
    private void retryLoad(int position) {
        Message message = messages.get(position);
        MessageContent content = message.getContent();
        ItemHolder holder = getHolder(position);
        if (content instanceof ImageMessage) {
            bindItem(holder, position, false);
        }
    }

    /**
     * Returns the page to picture mode after a video finishes.
     */
    private void resetAfterPlayback(int position) {
        Message message = messages.get(position);
        ItemHolder holder = getHolder(position);
        holder.playIcon.setVisibility(View.VISIBLE);
        holder.videoPlayer.setVisibility(View.GONE);
        holder.pictureContainer.setVisibility(View.VISIBLE);
    }


    public ItemHolder getHolder(int position) {
        // For example, position 6 maps to holders[2].
        return holders[position % 4];
    }

    private ItemHolder copyOf(ItemHolder holder) {
        // Copies references only, so the copy points at the same View objects as the slot did at
        // bind time.
        ItemHolder copy = new ItemHolder();
        copy.itemView = holder.itemView;
        copy.refreshView = holder.refreshView;
        copy.photoView = holder.photoView;
        copy.descriptionView = holder.descriptionView;
        copy.progressView = holder.progressView;
        copy.playIcon = holder.playIcon;
        copy.pictureContainer = holder.pictureContainer;
        copy.videoPlayer = holder.videoPlayer;
        copy.countDownView = holder.countDownView;
        return copy;
    }

    /**
     * References to one inflated page's views, filled by initItemView.
     */
    public class ItemHolder {
        View itemView;
        ImageView refreshView;
        SubsamplingScaleImageView photoView;
        TextView descriptionView;
        CircleProgressView progressView;
        ImageView playIcon;
        RelativeLayout pictureContainer;
        EasyVideoPlayer videoPlayer;
        TextView countDownView;
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {

    }

    @Override
    public void onClose() {
        if (actionListener != null) {
            actionListener.onClose2();
        }
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {

    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
        // The page position comes from the player's tag, set in initItemView.
        resetAfterPlayback((int) player.getTag());
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {

    }
}

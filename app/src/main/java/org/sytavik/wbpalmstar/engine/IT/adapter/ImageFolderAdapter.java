/*
 * Binds each ImageFolder to a recycler row built by CommonRecycleAdapter, showing the folder name,
 * its image count with a fixed suffix, and a cover thumbnail that Glide loads from the folder's
 * album path.
 */
package org.sytavik.wbpalmstar.engine.IT.adapter;

import android.content.Context;
import android.widget.ImageView;

import cn.com.scal.portal.R;

import com.bumptech.glide.Glide;

import java.util.List;

import org.sytavik.wbpalmstar.engine.IT.model.ImageFolder;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.CommonRecycleAdapter;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.CommonViewHolder;

public class ImageFolderAdapter extends CommonRecycleAdapter<ImageFolder> {
    /**
     * Kept for Glide.with, which ties each thumbnail load to this context.
     */
    private Context mContext;

    public ImageFolderAdapter(Context context, List<ImageFolder> datas, int layoutResId) {
        super(context, datas, layoutResId);
        this.mContext = context;
    }

    @Override
    protected void convert(CommonViewHolder holder, ImageFolder data, int position) {
        // The count is the size of the folder's image list, so a folder holding 12 images shows
        // "12张".
        holder.setText(R.id.tv_folder_name, data.getName())
                .setText(R.id.tv_size, data.getImages().size() + "张");
        ImageView imageView = (ImageView)holder.getView(R.id.iv_folder);

        Glide.with(mContext)
                .load(data.getAlbumPath())
                .into(imageView);

    }
    }

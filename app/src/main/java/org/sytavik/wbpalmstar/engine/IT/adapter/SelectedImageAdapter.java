/*
 * Shows the images picked so far in a recycler list, each row having a thumbnail, a delete control
 * and a tap-to-preview action. onBindViewHolder replaces the base binding: it calls convert to
 * load the thumbnail, then wires the delete view to removeData and the thumbnail to open
 * PreviewImageActivity with a one-image list. The adapter keeps the same list object that the
 * caller passed in, so a removal here also changes the caller's list.
 */
package org.sytavik.wbpalmstar.engine.IT.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import cn.com.scal.portal.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.IT.PreviewImageActivity;
import org.sytavik.wbpalmstar.engine.IT.model.Image;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.CommonRecycleAdapter;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.CommonViewHolder;

public class SelectedImageAdapter extends CommonRecycleAdapter<Image> {

    private Context mContext;
    /**
     * Same list reference that is handed to the superclass; binding positions index straight into
     * it.
     */
    private ArrayList<Image> mData;
    /**
     * Scratch list filled with the tapped image just before the preview intent is built and
     * emptied after startActivity, so each preview request starts from a single image.
     */
    private ArrayList<Image> imageshow = new ArrayList<>();
    /**
     * Optional callback set through setsubClickListener and run after a thumbnail tap has started
     * the preview; while it is null the tap only opens the preview.
     */
    private ButtonInterface buttonInterface;
    public interface ButtonInterface{
        void onclick(View view, int position);
    }

    public SelectedImageAdapter(Context context, ArrayList<Image> datas, int layoutResId) {
        super(context, datas, layoutResId);
        this.mContext = context;
        this.mData = datas;
    }

    @Override
    protected void convert(CommonViewHolder holder, Image data, int position) {
            ImageView imageView = (ImageView) holder.getView(R.id.iv_selected_image);
            Glide.with(mContext)
                    .load(data.getPath())
                    .centerCrop()
                    .into(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull CommonViewHolder holder, final int position) {
        // Loads the thumbnail for this position from mData before the click handlers are attached.
        convert(holder, mData.get(position), position);
        ImageView iv_delet = (ImageView)holder.getView(R.id.iv_delet);
        ImageView iv_selected_image = (ImageView) holder.getView(R.id.iv_selected_image);
        iv_delet.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeData(position);
            }
        });
        iv_selected_image.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        imageshow.add(mData.get(position));
                        Intent intent = new Intent(mContext, PreviewImageActivity.class);
                        intent.putParcelableArrayListExtra("preview_images", imageshow);
                        mContext.startActivity(intent);
                        imageshow.clear();
                        if (buttonInterface != null){
                            buttonInterface.onclick(view, position);
                        }
                    }
                });
    }

    public void removeData(int position) {
        mData.remove(position);
        // notifyItemRemoved animates the row away, and notifyDataSetChanged then rebinds every
        // row, so each listener gets the index the row now has; for example, after index 1 of 3 is
        // removed, the former index 2 is bound again as 1.
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public void setsubClickListener(ButtonInterface buttonInterface) {
        this.buttonInterface = buttonInterface;
    }
}

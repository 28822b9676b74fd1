package org.sytavik.wbpalmstar.engine.IT;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import cn.com.scal.portal.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.IT.model.Image;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.CommonRecycleAdapter;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.CommonViewHolder;

/**
 * Shows the images given as "preview_images" full width, one under the other; a tap closes it.
 */
public class PreviewImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image_it);
        ArrayList<Image> images = getIntent().getParcelableArrayListExtra("preview_images");
        if (images == null) {
            images = new ArrayList<>();
        }
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_preview);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new CommonRecycleAdapter<Image>(this, images, R.layout.preview_image_item_it) {
            @Override
            protected void convert(CommonViewHolder holder, Image data, int position) {
                Glide.with(PreviewImageActivity.this).load(data.getPath()).into((ImageView) holder.getView(R.id.iv_preview));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        });
    }
}

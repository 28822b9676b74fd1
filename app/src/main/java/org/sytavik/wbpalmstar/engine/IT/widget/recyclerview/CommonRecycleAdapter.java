package org.sytavik.wbpalmstar.engine.IT.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * A list shown with one row layout; subclasses fill each row in {@link #convert}.
 */
public abstract class CommonRecycleAdapter<T> extends RecyclerView.Adapter<CommonViewHolder> {

    private final LayoutInflater mInflater;
    private final List<T> mDatas;
    private final int mLayoutId;

    public CommonRecycleAdapter(Context context, List<T> datas, int layoutId) {
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
        mLayoutId = layoutId;
    }

    protected abstract void convert(CommonViewHolder holder, T data, int position);

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(mInflater.inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(CommonViewHolder holder, int position) {
        convert(holder, mDatas.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}

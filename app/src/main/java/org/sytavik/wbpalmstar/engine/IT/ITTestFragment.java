/*
 * Inflates the same tab layout as ITListFragment and writes "列表" into its title view.
 */
package org.sytavik.wbpalmstar.engine.IT;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.scal.portal.R;

public class ITTestFragment extends Fragment {

    private String mTitle;
    private TextView titleTv;

    // 设置Fragment要显示的布局
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.itfragment_tab2, container, false);
        // This id comes from the io.rong.imkit R class. If the inflated layout has no such view,
        // findViewById returns null and setText throws.
        titleTv = (TextView) view.findViewById(io.rong.imkit.R.id.tv_title);
        titleTv.setText("列表");
        return view;
    }
}

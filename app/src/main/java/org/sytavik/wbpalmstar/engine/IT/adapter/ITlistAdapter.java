/*
 * Renders each ITidea as one list row inflated from the layout passed to the constructor, filling
 * the title, apply time, status, accept time, result, plan and person text views. The status
 * decides the look of the row: when it equals "待受理" the status text is red and the later fields,
 * along with Item5, Item7, Item9 and Item11, are hidden, while any other status is drawn in a
 * green tone with every field shown.
 */
package org.sytavik.wbpalmstar.engine.IT.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.com.scal.portal.R;

import java.util.List;

import org.sytavik.wbpalmstar.engine.IT.model.ITidea;

public class ITlistAdapter extends ArrayAdapter {
    /**
     * Layout id kept from the constructor, because getView inflates the row itself rather than
     * through the superclass.
     */
    private int resourceId;

    public ITlistAdapter(@NonNull Context context, int resource, @NonNull List<ITidea> objects) {
        super(context, resource, objects);
        resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ITidea iTidea = (ITidea) getItem(position);
        // A new view is inflated on every call, so the views hidden for one pending row never
        // carry over into another row.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        TextView ItemTitle = view.findViewById(R.id.ItemTitle);
        TextView Item2 = view.findViewById(R.id.Item2);
        TextView Item4 = view.findViewById(R.id.Item4);
        TextView Item6 = view.findViewById(R.id.Item6);
        TextView Item8 = view.findViewById(R.id.Item8);
        TextView Item10 = view.findViewById(R.id.Item10);
        TextView Item12 = view.findViewById(R.id.Item12);

        TextView Item5 = view.findViewById(R.id.Item5);
        TextView Item7 = view.findViewById(R.id.Item7);
        TextView Item9 = view.findViewById(R.id.Item9);
        TextView Item11 = view.findViewById(R.id.Item11);

        // The status must match the literal exactly, character for character; any other value,
        // including one with extra spaces, takes the else branch.
        if(iTidea.getStatus().equals("待受理")) {
            Item4.setTextColor(Color.RED);
            Item6.setVisibility(View.GONE);
            Item8.setVisibility(View.GONE);
            Item10.setVisibility(View.GONE);
            Item12.setVisibility(View.GONE);

            Item5.setVisibility(View.GONE);
            Item7.setVisibility(View.GONE);
            Item9.setVisibility(View.GONE);
            Item11.setVisibility(View.GONE);
        } else {
            // RGB 64, 207, 179 is a teal green used for every status other than the pending one.
            Item4.setTextColor(Color.rgb(64, 207, 179));
        }
        ItemTitle.setText(iTidea.getTitle());
        Item2.setText(iTidea.getApplytime());
        Item4.setText(iTidea.getStatus());
        Item6.setText(iTidea.getAccepttime());
        Item8.setText(iTidea.getItResult());
        Item10.setText(iTidea.getPlan());
        Item12.setText(iTidea.getPerson());
        return view;
    }
}

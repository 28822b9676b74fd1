/*
 * Lists the document's outline as indented titles and turns a tap on an entry into a page change
 * for the navigation listener. Each onCreateView opens its own MuPDFCore on the path in the host
 * activity's intent, copies the outline entries into items and destroys that core straight away.
 */
package com.evtania.app.pdf.view.outline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtania.app.pdf.R;
import com.evtania.app.pdf.core.MuPDFCore;
import com.evtania.app.pdf.view.NavigationEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The document's outline (of the file the navigation screen was started with); a tap goes to the entry's page.
 */
public class PDFNavigationOutlineFragment extends Fragment {
    private NavigationEventListener navigationEventListener;
    private final List<MuPDFCore.OutlineItem> items = new ArrayList<>();

    public void setNavigationEventListener(NavigationEventListener listener) {
        this.navigationEventListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdv_navigation_outline, container, false);
        ListView list = (ListView) view.findViewById(R.id.outline_list);
        TextView empty = (TextView) view.findViewById(R.id.outline_empty);
        // Cleared first so that a recreated view does not list the outline twice.
        items.clear();
        String path = getActivity().getIntent().getStringExtra("FilePath");
        MuPDFCore core = null;
        try {
            core = new MuPDFCore(getContext(), path);
            for (MuPDFCore.OutlineItem item : core.getOutline()) items.add(item);
        } catch (Exception e) {
            items.clear();
        } finally {
            // Destroyed whether or not the outline was read, since this core exists only to fill
            // items.
            if (core != null) core.onDestroy();
        }
        List<String> titles = new ArrayList<>();
        for (MuPDFCore.OutlineItem item : items) {
            StringBuilder indent = new StringBuilder();
            // Four spaces per level: an entry at level 2 gets eight spaces before its title.
            for (int i = 0; i < item.level; i++) indent.append("    ");
            titles.add(indent + item.title);
        }
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
        list.setEmptyView(empty);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // titles were built from items in the same order, so the list position indexes
                // items directly.
                int page = items.get(position).page;
                // A negative page, or no listener set, makes the tap do nothing.
                if (navigationEventListener != null && page >= 0) {
                    navigationEventListener.navigateToPage(page);
                }
            }
        });
        return view;
    }
}

/*
 * Shows one category's app list, using the "categoryName" extra as both the title and the filter.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView;

import android.app.Activity;
import android.os.Bundle;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The apps of one category, named by the "categoryName" extra.
 */
public class CategoryAppListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String category = getIntent().getStringExtra("categoryName");
        setTitle(category);
        WWidgetData widgetData = getIntent().getParcelableExtra("currentWidgetData");
        // Without the extra, the category is null and AppListView lists every app.
        setContentView(new AppListView(this, widgetData, category));
    }
}

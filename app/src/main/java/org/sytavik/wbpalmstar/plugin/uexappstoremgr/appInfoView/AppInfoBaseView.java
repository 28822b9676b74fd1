package org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A page of the app detail view. rootView is what the detail view's pager shows; a page is told
 * when it becomes the visible one.
 */
public class AppInfoBaseView extends RelativeLayout {

    public View rootView;

    public AppInfoBaseView(Context context) {
        super(context);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
    }
}

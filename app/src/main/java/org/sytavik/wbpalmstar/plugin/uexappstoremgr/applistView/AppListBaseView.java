package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView;

import android.app.Dialog;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A store view put over the page. The plug-in resumes it when the host activity resumes, and the
 * download code asks it to reload its local data when an app has been installed.
 */
public class AppListBaseView extends RelativeLayout {

    protected Context mContext;
    protected Dialog progressDialog;

    public AppListBaseView(Context context) {
        super(context);
        mContext = context;
    }

    public void onResume() {
    }

    public void refreshLocalData() {
    }
}

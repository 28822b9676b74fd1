// Stand-in for the hybrid engine's Application (the engine can't be had): it sets up the lookups by name and keeps the state of the floating feedback button.
package org.sytavik.wbpalmstar.widgetone;

import android.app.Application;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class WidgetOneApplication extends Application {

    private boolean mButtonShown = true;

    @Override
    public void onCreate() {
        super.onCreate();
        EUExUtil.init(this);
    }

    public void showbutton() {
        mButtonShown = true;
    }

    public void hidebutton() {
        mButtonShown = false;
    }

    public boolean isButtonShown() {
        return mButtonShown;
    }
}

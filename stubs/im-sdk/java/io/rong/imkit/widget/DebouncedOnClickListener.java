// Stand-in for the IM SDK's UI kit: a click listener that ignores taps within half a second of the last one.
package io.rong.imkit.widget;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedOnClickListener implements View.OnClickListener {
    private long lastClick = -1000;

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClick >= 500) {
            lastClick = now;
            onDebouncedClick(v);
        }
    }
}

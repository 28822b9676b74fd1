/*
 * Shows the about screen with a hidden debug entry. `convertToDebug` keeps the last three tap
 * times and, after a confirm dialog, sets the debug-mode flag in `CacheTask`.
 * `updateDebugVisibility` then reveals the debug row, which opens `DebugActivity`. Visibility is
 * re-read from `CacheTask` on every resume and after debug mode is enabled.
 */
package cn.rongcloud.rce.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.widget.PromptDialog;

public class AboutActivity extends BaseActivity {

    private RelativeLayout debugLayout;
    private View debugDivider;

    /**
     * Holds the last three tap times (from `uptimeMillis`), oldest first, and starts as zeros.
     */
    private long[] clickTimes = new long[3];

    private void updateDebugVisibility() {
        if (CacheTask.getInstance().isDebugMode()) {
            debugLayout.setVisibility(View.VISIBLE);
            debugDivider.setVisibility(View.VISIBLE);
        } else {
            debugLayout.setVisibility(View.GONE);
            debugDivider.setVisibility(View.GONE);
        }
    }

    // Three clicks within 500 ms offer to switch on debug mode.
    public void convertToDebug(View debugView) {

        // Shifts the entries left, dropping the oldest, and stores the newest tap at the end. For
        // example, taps at 1000, 1200 and 1400 give [1000, 1200, 1400], and 1400 − 1000 = 400 ≤
        // 500 triggers the check.
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
        clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
        // The dialog is offered only while debug mode is off, so further rapid taps do nothing
        // once it is enabled.
        if (SystemClock.uptimeMillis() - clickTimes[0] <= 500
                && !CacheTask.getInstance().isDebugMode()) {

            PromptDialog dialog = PromptDialog.newInstance(
                    this,
                    "", getResources().getString(R.string.rce_about_opening_debug));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // Persists the flag first so that `updateDebugVisibility` reads the new value
                    // and shows the debug row at once.
                    CacheTask.getInstance().cacheDebugMode(true);
                    Toast.makeText(AboutActivity.this, R.string.rce_about_opened_debug, Toast.LENGTH_LONG).show();
                    updateDebugVisibility();
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_about);
        debugLayout = (RelativeLayout) findViewById(R.id.rl_rce_debug);
        debugDivider = findViewById(R.id.rce_divider_4);
        debugLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, DebugActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_me_about);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the cached flag each time the screen returns to the foreground, so the row
        // matches the current debug mode.
        updateDebugVisibility();
    }
}

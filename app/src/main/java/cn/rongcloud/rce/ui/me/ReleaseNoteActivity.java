/*
 * Shows one past release: its version name in the introduction title, its creation date as
 * year-month-day, and its release note. The release is a serializable
 * HistoryVersionInfo.AndroidBean passed in the "updateInfo" extra.
 */
package cn.rongcloud.rce.ui.me;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.internal.HistoryVersionInfo;
import cn.rongcloud.rce.ui.BaseActivity;

import java.text.SimpleDateFormat;

/**
 * 展示版本的更新日志
 */

public class ReleaseNoteActivity extends BaseActivity {

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activiy_update_introducton);
        TextView versionTitle = (TextView) findViewById(R.id.introduction_version_title);
        TextView versionTime = (TextView) findViewById(R.id.introduction_version_time);
        TextView releaseNote = (TextView) findViewById(R.id.introduction_release_note);
        HistoryVersionInfo.AndroidBean updateInfo = (HistoryVersionInfo.AndroidBean) getIntent().getSerializableExtra("updateInfo");
        // If the extra is absent, the three text views keep whatever the layout defines.
        if(updateInfo != null){
            String str = String.format(getString(R.string.rce_update_introduction), updateInfo.getVersionName());
            versionTitle.setText(str);
            // The pattern formats the creation time like 2019-03-07, using the device's default
            // locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            versionTime.setText(sdf.format(updateInfo.getCreateDt()));
            releaseNote.setText(updateInfo.getReleaseNote());
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Hides the action bar's option button, so the screen has only back and a title.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_update_introduction_txt);
    }
}

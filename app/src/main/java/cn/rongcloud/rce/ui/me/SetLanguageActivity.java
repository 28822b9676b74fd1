/*
 * Lets the user pick Chinese or US English for the app and apply it with a save button in the
 * custom action bar. The current app locale is read once, at creation, into appLocale. The user's
 * pick is kept in selectedLocale, and the save button is active only while the two differ. Saving
 * switches the IM kit locale and rebuilds the task so the main screen's third tab and the settings
 * screen open again.
 */
package cn.rongcloud.rce.ui.me;

import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.RceActivity;

import io.rong.imkit.RongConfigurationManager;

public class SetLanguageActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Null until a language is chosen, and it stays null if the app locale is neither of the two
     * supported values.
     */
    private RongConfigurationManager.RCLocale selectedLocale;
    /**
     * Captured once in onCreate; it is the baseline that decides whether saving would change
     * anything.
     */
    private RongConfigurationManager.RCLocale appLocale;
    private ImageView chineseCheckbox;
    private ImageView englishCheckbox;
    private TextView saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_language);
        findViewById(R.id.ll_chinese).setOnClickListener(this);
        findViewById(R.id.ll_english).setOnClickListener(this);
        chineseCheckbox = (ImageView) findViewById(R.id.img_chinese_checkbox);
        englishCheckbox = (ImageView) findViewById(R.id.img_english_checkbox);
        appLocale = RongConfigurationManager.getInstance().getAppLocale();
        // With any other locale, neither checkbox is marked and the save button stays disabled
        // until the user taps a language.
        if(appLocale == RongConfigurationManager.RCLocale.LOCALE_CHINA){
            selectLocale(RongConfigurationManager.RCLocale.LOCALE_CHINA);
        } else if(appLocale == RongConfigurationManager.RCLocale.LOCALE_US){
            selectLocale(RongConfigurationManager.RCLocale.LOCALE_US);
        }
        // saveButton is assigned in onCreateActionBar, which this call depends on having run
        // already.
        setSaveButtonEnabled(false);
    }

    /**
     * 通过这个方法返回到设置页面，并关闭切换动画。
     */
    private void navigateBackToSettings(){
        Intent intent = new Intent(this, RceActivity.class);
        // Index 2 is handed to RceActivity as its starting tab.
        intent.putExtra("initialTabIndex", 2);
        Intent intent1 = new Intent(this, SettingActivity.class);
        // TaskStackBuilder starts its first intent as a new, cleared task. The result is
        // RceActivity with SettingActivity on top, both created again after the locale switch.
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        builder.addNextIntent(intent);
        builder.addNextIntent(intent1);
        builder.startActivities();
        overridePendingTransition(0, 0);
    }

    private void selectLocale(RongConfigurationManager.RCLocale locale){
        if(locale == RongConfigurationManager.RCLocale.LOCALE_CHINA){
            englishCheckbox.setImageDrawable(null);
            chineseCheckbox.setImageResource(R.drawable.rce_ic_checkbox_full);
            selectedLocale = RongConfigurationManager.RCLocale.LOCALE_CHINA;
        } else if(locale == RongConfigurationManager.RCLocale.LOCALE_US){
            chineseCheckbox.setImageDrawable(null);
            englishCheckbox.setImageResource(R.drawable.rce_ic_checkbox_full);
            selectedLocale = RongConfigurationManager.RCLocale.LOCALE_US;
        }
        // Selecting the language that is already active, e.g. Chinese when appLocale is Chinese,
        // turns save back off.
        if(selectedLocale == appLocale){
            setSaveButtonEnabled(false);
        } else {
            setSaveButtonEnabled(true);
        }
    }

    private void setSaveButtonEnabled(boolean enable){
        if(enable){
            // Disabling works by dropping clickability and greying the text, not by setEnabled.
            // The button's look and its response change together.
            saveButton.setClickable(true);
            saveButton.setTextColor(getResources().getColor(R.color.color_primary));
        } else {
            saveButton.setClickable(false);
            saveButton.setTextColor(getResources().getColor(R.color.color_button_disable));
        }

    }

    @Override
    public void onCreateActionBar(final ActionBar actionBar) {
        View viewBar = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        viewBar.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without switching, even if another language is selected.
                finish();
            }
        });
        ((TextView) viewBar.findViewById(R.id.tv_custom_nav_title)).setText(R.string.rce_setting_language);
        saveButton = (TextView) viewBar.findViewById(R.id.tv_custom_nav_option);
        saveButton.setText(R.string.rce_save);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ll_chinese){
            selectLocale(RongConfigurationManager.RCLocale.LOCALE_CHINA);
        } else if(v.getId() == R.id.ll_english){
            selectLocale(RongConfigurationManager.RCLocale.LOCALE_US);
        } else if(v.getId() == R.id.tv_custom_nav_option){
            // Only the two known locales are applied. The save button is clickable only when
            // selectedLocale differs from appLocale, so it is set by then.
            if(RongConfigurationManager.RCLocale.LOCALE_CHINA == selectedLocale){
                RongConfigurationManager.getInstance().switchLocale(RongConfigurationManager.RCLocale.LOCALE_CHINA);
            }else if(RongConfigurationManager.RCLocale.LOCALE_US == selectedLocale){
                RongConfigurationManager.getInstance().switchLocale(RongConfigurationManager.RCLocale.LOCALE_US);
            }
            navigateBackToSettings();
        }
    }
}

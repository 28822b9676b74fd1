/*
 * Shows a notice about another signed-in device and lets the user sign that device out. onCreate
 * reads the device type from the launching intent and picks the hint text from it. When the IM
 * connection is up, the quit button asks for confirmation and then passes that type to
 * QRCodeTask.kickOff, closing this screen once the call reports success. Without a connection the
 * button only shows a network toast.
 */
package cn.rongcloud.rce.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.QRCodeTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class MoreDevicesManagerActivity extends BaseActivity implements View.OnClickListener {
    private TextView statusText;

    /**
     * The device type comes from the DevicesTypeInt extra and is 0 when that extra is absent. It
     * selects the hint and is also the value sent to kickOff.
     */
    private int devicesType;

    /**
     * Case 0 and case 1 set the same PC login string, and any other value leaves the text as the
     * layout set it.
     */
    private void showPlatformHint(int devicesType) {

        switch (devicesType) {
            case 0:
                this.statusText.setText(R.string.rce_qr_login_pc);
                break;
            case 1:
                this.statusText.setText(R.string.rce_qr_login_pc);
                break;
            default:
                break;
        }
    }

    /**
     * The ordinals 0, 1 and 2 are the values that onCreate compares with devicesType, and each
     * constant keeps its own label.
     */
    public enum PlatformType {
        Web("web"),
        Mac("OSX"),
        Windows("windows");

        private String label;

        PlatformType(String p) {
            this.label = p;
        }
    }

    @Override
    public void onClick(View v) {
        // Only a CONNECTED status lets the kick-off go ahead. Any other state shows the two
        // network strings joined by a comma.
        if (RongIM.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            final PromptDialog dialog = PromptDialog.newInstance(this, "", getString(R.string.rce_logout_prompt_to_pc));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    QRCodeTask.getInstance().kickOff(devicesType, new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            MoreDevicesManagerActivity.this.finish();
                        }

                        @Override
                        public void onFalseOnUiThread(RceErrorCode errorCode) {
                            super.onFalseOnUiThread(errorCode);
                        }
                    });
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            dialog.show();
        } else {
            Toast.makeText(this, getString(R.string.rce_qr_network_unavailable) + "," + getString(R.string.rce_qr_network_check), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_more_devices);


        statusText = (TextView) findViewById(R.id.qr_quit_txt);
        TextView quitTxt = (TextView) findViewById(R.id.qr_quit_btn);
        quitTxt.setOnClickListener(this);

        devicesType = getIntent().getIntExtra("DevicesTypeInt", 0);

        // Type 0 (Web) maps to hint 0, and every other value, including 2 for Windows, maps to
        // hint 1 (Mac).
        if (devicesType == MoreDevicesManagerActivity.PlatformType.Web.ordinal()) {
            showPlatformHint(MoreDevicesManagerActivity.PlatformType.Web.ordinal());
        } else {
            showPlatformHint(MoreDevicesManagerActivity.PlatformType.Mac.ordinal());
        }
    }

    /**
     * Sets the bar title to the more-devices text and hides the option item.
     */
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(getString(R.string.rce_qr_more_manager));
        actionBar.setOptionVisible(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

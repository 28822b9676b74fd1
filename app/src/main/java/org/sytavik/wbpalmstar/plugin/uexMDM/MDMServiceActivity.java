package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.com.scal.portal.R;

/**
 * The screens the MDM plug-in needs on top of the app, by the intent's "action": 1 install an app, 2 uninstall one,
 * 3 set a new screen password, 4 leave the app with the server's message, 5 and 6 ask for the verification code
 * (6 after a wrong one).
 */
public class MDMServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        switch (intent.getIntExtra("action", 0)) {
            case 1:
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(intent.getData(), intent.getType())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                finish();
                break;
            case 2:
                startActivity(new Intent(Intent.ACTION_DELETE, intent.getData()));
                finish();
                break;
            case 3:
                startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
                finish();
                break;
            case 4:
                new AlertDialog.Builder(this).setMessage(intent.getStringExtra("message")).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishAffinity();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).show();
                break;
            case 5:
            case 6:
                askVerifyCode(intent.getIntExtra("action", 5) == 6);
                break;
            default:
                finish();
                break;
        }
    }

    /** Asks for the code; the service checks it with the server and the plug-in hears the outcome. */
    private void askVerifyCode(boolean again) {
        final EditText code = new EditText(this);
        new AlertDialog.Builder(this).setTitle(again ? R.string.plugin_uexmdm_verify_code_again : R.string.plugin_uexmdm_verify_code_title)
                .setView(code).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent check = new Intent("mdmCheckVerifyCode").setClass(MDMServiceActivity.this, MDMService.class);
                        check.putExtra("verifyCode", code.getText().toString());
                        startService(check);
                        finish();
                    }
                }).show();
    }
}

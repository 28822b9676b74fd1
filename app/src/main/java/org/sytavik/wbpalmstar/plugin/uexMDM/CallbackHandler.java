/*
 * Relays internal plugin broadcasts to a Handler supplied by the caller. The constructor registers
 * one receiver on the application context for eleven action strings. Each broadcast received
 * becomes a Message whose what code identifies the action and whose arg1 and obj carry intent
 * extras, and that message is sent to the handler. clean unregisters the receiver once, and
 * isClean reports whether that has happened.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class CallbackHandler {
    /**
     * These are the what codes for the handler, one per action. The handler tells messages apart
     * only by these values, which run 0 to 10 without repeats.
     */
    public static final int WHAT_CBONCROSSCHANGED = 0; // cb_onCrossChanged
    public static final int WHAT_CBLOGIN = 1; // cb_login
    public static final int WHAT_APPEXIST = 2; // cb_exit
    public static final int WHAT_CBBACKUPCONTACTS = 3;
    public static final int WHAT_CBRESTORECONTACTS = 4;
    public static final int WHAT_CBISRESTRICTMEM = 5;
    public static final int WHAT_CBCHECKISNEEDVERIFYCODE = 6;
    public static final int WHAT_CBCHECKVERIFYCODE = 7;
    public static final int WHAT_EVENTTIRGGER = 8;
    public static final int WHAT_INIT = 9;
    public static final int WHAT_GET_HOST = 10;

    /**
     * Non-null exactly while the receiver is registered. clean nulls it, and isClean reads it.
     */
    private CallbackBroadcastReceiver reciver = null;
    private Handler handler;
    /**
     * Holds the application context, so registering and unregistering go through the same context
     * whatever the caller passed.
     */
    private Context mCtx;

    private class CallbackBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action that matches no branch sends nothing.
            String action = intent.getAction();
            LogUtils.o("CallbackBroadcastReceiver onReceive: " + action);
            Message msg = null;
            try {
                if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.cbOnCrossChanged")) {
                    msg = handler.obtainMessage(WHAT_CBONCROSSCHANGED);
                    // status must be a decimal string. A missing or non-numeric value throws, the
                    // catch logs it, and no message is sent.
                    msg.arg1 = Integer.parseInt(intent.getStringExtra("status"));
                    msg.obj = intent.getStringExtra("msg");
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.cbLogin")) {
                    msg = handler.obtainMessage(WHAT_CBLOGIN);
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.exit")) {
                    msg = handler.obtainMessage(WHAT_APPEXIST);
                    msg.obj = intent.getStringExtra("msg");
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.cbBackupContacts")) {
                    msg = handler.obtainMessage(WHAT_CBBACKUPCONTACTS);
                    // For backup, restore and checkVerifyCode, obj is the raw isSuccess string,
                    // not a parsed boolean.
                    msg.obj = intent.getStringExtra("isSuccess");
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.cbRestoreContacts")) {
                    msg = handler.obtainMessage(WHAT_CBRESTORECONTACTS);
                    msg.obj = intent.getStringExtra("isSuccess");
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.cbRestoreContacts")) {
                    msg = handler.obtainMessage(WHAT_CBRESTORECONTACTS);
                    msg.obj = intent.getStringExtra("isSuccess");
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.isRestrictMEM")) {
                    msg = handler.obtainMessage(WHAT_CBISRESTRICTMEM);
                    msg.obj = intent.getStringExtra("isRestricted");
                    msg.sendToTarget();
                } else if (action
                        .equals("org.sytavik.wbpalmstar.plugin.uexMDM.checkIsNeedVerifyCode")) {
                    msg = handler.obtainMessage(WHAT_CBCHECKISNEEDVERIFYCODE);
                    // This action also reads the isRestricted extra, just like isRestrictMEM.
                    msg.obj = intent.getStringExtra("isRestricted");
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.checkVerifyCode")) {
                    msg = handler.obtainMessage(WHAT_CBCHECKVERIFYCODE);
                    msg.obj = intent.getStringExtra("isSuccess");
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.eventTirgger")) {
                    msg = handler.obtainMessage(WHAT_EVENTTIRGGER);
                    // opId goes into arg1 as an int, so it must parse as a number, like status
                    // above.
                    msg.arg1 = Integer.parseInt(intent.getStringExtra("opId"));
                    msg.obj = intent.getStringExtra("isSuccess");
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.init")) {
                    msg = handler.obtainMessage(WHAT_INIT);
                    msg.obj = intent.getStringExtra("msg");
                    msg.sendToTarget();
                } else if (action.equals("org.sytavik.wbpalmstar.plugin.uexMDM.getHost")) {
                    msg = handler.obtainMessage(WHAT_GET_HOST);
                    msg.obj = intent.getStringExtra("msg");
                    msg.sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public CallbackHandler(Context ctx, Handler handler) {
        // The handler is assigned before the receiver is registered, so any broadcast delivered
        // after registration finds it set.
        this.handler = handler;
        // register reciver
        reciver = new CallbackBroadcastReceiver();
        mCtx = ctx.getApplicationContext();
        Log.d("mdmFlowerController", "callbackHandler create, register broadcast");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.cbOnCrossChanged");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.cbLogin");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.exit");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.cbRestoreContacts");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.cbBackupContacts");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.isRestrictMEM");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.checkIsNeedVerifyCode");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.checkVerifyCode");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.eventTirgger");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.init");
        intentFilter.addAction("org.sytavik.wbpalmstar.plugin.uexMDM.getHost");
        // On TIRAMISU and later the receiver is registered as not exported, so only this app's own
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mCtx.registerReceiver(reciver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mCtx.registerReceiver(reciver, intentFilter);
        }
    }

    public boolean isClean() {
        return reciver == null;
    }

    public void clean() {
        // A second call does nothing because reciver is already null.
        if (reciver != null) {
            mCtx.unregisterReceiver(reciver);
            reciver = null;
        }
    }
}

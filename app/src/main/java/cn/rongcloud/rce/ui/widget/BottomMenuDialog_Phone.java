package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import cn.rongcloud.rce.R;

/**
 * The bottom menu for a phone number: call it (confirm), send it a message (middle) or cancel.
 */
public class BottomMenuDialog_Phone extends BottomMenuDialog {

    public BottomMenuDialog_Phone(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_bottom_menu_confirm)).setText(R.string.call_phone_ice);
        ((TextView) findViewById(R.id.tv_bottom_menu_middle)).setText(R.string.send_message_ice);
    }
}

/*
 * Shows one message's text full screen in a single TextView; a tap on the layout closes it with a
 * fade.
 */
package cn.rongcloud.rce.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;

import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * 双击文本消息（或群公告）后全屏放大显示，单击关闭
 */
public class MessageZoomActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_message_zoom);
        // The extra "MessageAmplification" must hold a Message. When it is missing, or its content
        // is neither a TextMessage nor a GroupNoticeMessage, the view keeps the layout's text.
        Message message = getIntent().getParcelableExtra("MessageAmplification");
        TextView textView = (TextView) findViewById(R.id.rce_zoom_text);
        if (message != null && message.getContent() instanceof TextMessage) {
            textView.setText(((TextMessage) message.getContent()).getContent());
        } else if (message != null && message.getContent() instanceof GroupNoticeMessage) {
            textView.setText(((GroupNoticeMessage) message.getContent()).getContent());
        }
        findViewById(R.id.rce_zoom_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish, so the closing screen uses the fade animations
                // instead of the default transition.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }
}

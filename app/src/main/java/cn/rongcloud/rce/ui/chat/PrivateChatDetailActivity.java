/*
 * Shows the private chat detail screen by calling the parent's onCreate, loading this screen's own
 * layout, and then running the initViews setup inherited from ChatDetailActivity.
 */
package cn.rongcloud.rce.ui.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.rongcloud.rce.R;

/**
 * 单聊会话详情：置顶、免打扰、清空聊天记录、会话文件（ChatDetailActivity）
 */
public class PrivateChatDetailActivity extends ChatDetailActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_private_chat_detail);
        initViews();
    }
}

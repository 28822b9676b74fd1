/*
 * Builds the pager's pages from up to 50 messages before the tapped one in its conversation,
 * keeping only image messages. The pager opens on the tapped picture, which is the last page.
 */
package cn.rongcloud.rce.ui.preview;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.preview.adapters.ImageViewPagerAdapter;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 会话图片浏览：从点击的图片开始，左右滑动查看本会话中更早的图片
 */
public class ConversationPicturesPagerActivity extends Activity {
    /** 大图加载失败后改为单独下载（ImageViewPagerAdapter 置位） */
    public static boolean imageLoadError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_pictures_pager);
        Message message = getIntent().getParcelableExtra(Const.MESSAGE);
        ArrayList<Message> messages = new ArrayList<>();
        List<Message> older = RongIMClient.getInstance().getHistoryMessages(message.getConversationType(),
                message.getTargetId(), message.getMessageId(), 50);
        // A null history leaves only the tapped picture.
        if (older != null) {
            for (Message m : older) {
                if (m.getContent() instanceof io.rong.message.ImageMessage) {
                    messages.add(m);
                }
            }
        }
        // The fetched pictures are reversed, and the tapped message is appended after them. With
        // 12 pictures among the 50 fetched messages, there are 13 pages and the pager starts at
        // index 12.
        Collections.reverse(messages);
        messages.add(message);
        ViewPager viewPager = (ViewPager) findViewById(R.id.rce_pictures_pager);
        viewPager.setAdapter(new ImageViewPagerAdapter(this, messages, messages.size() - 1));
        viewPager.setCurrentItem(messages.size() - 1);
    }
}

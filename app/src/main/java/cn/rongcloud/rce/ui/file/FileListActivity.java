/*
 * Shows the file messages of one conversation as a list and opens a preview screen when a row is
 * tapped. Each row carries the file name, sender, send time and size. onCreate reads the
 * conversation type and target id from the intent, requests the conversation's file-message
 * history, collects the distinct sender ids and fetches their staff records. loadFileItems then
 * turns the messages into rows for the adapter, whether that lookup succeeds or fails. The
 * empty-state layout is shown when the history comes back empty or when every message is skipped.
 */
package cn.rongcloud.rce.ui.file;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imkit.utils.TimeUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.util.ArrayList;
import java.util.List;

public class FileListActivity extends BaseActivity {

    private String targetId;

    private Conversation.ConversationType conversationType;

    private LinearLayout emptyLayout;

    /**
     * Maps file-type categories to the extension strings that FileMessage types are matched
     * against when a row icon is chosen.
     */
    private enum FileFormat {

        WORD(0,"doc"),
        TXT(1,"txt"),
        MP3(2,"mp3"),
        EXCEL(3,"xlsx"),
        PDF(4,"pdf"),
        OTHER(5,"");

        private FileFormat(int code,String extension){
            this.code = code;
            this.extension = extension;
        }

        private int code;

        private String extension;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_file_list);

        Intent intent = getIntent();
        // targetId and conversationType are kept in fields because the adapter later reads them to
        // resolve group display names.
        targetId = intent.getStringExtra(Const.TARGET_ID);
        conversationType = Conversation.ConversationType.setValue(intent.getIntExtra(Const
                .CONVERSATION_TYPE, 0));

        ListView listView = (ListView) findViewById(R.id.fileList);
        emptyLayout = (LinearLayout) findViewById(R.id.rce_conversation_file_empty_layout);
        final FileListAdapter adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        // Requests file messages only, by passing the file message object name as the type filter.
        IMTask.IMLibApi.getHistoryMessages(conversationType, targetId, "RC:FileMsg",
                -1, 100, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(final List<Message> messages) {

                if (messages != null && messages.size() > 0) {

                    ArrayList<String> userIdsList = new ArrayList<>();

                    for (Message temp : messages) {
                        // Each sender id is added once, so several files from one person need a
                        // single lookup entry.
                        if (!userIdsList.contains(temp.getSenderUserId())) {
                            userIdsList.add(temp.getSenderUserId());
                        }
                    }

                    // Both callbacks run on the UI thread and both build the list. On failure the
                    // staff list is null, and rows fall back to raw user ids as sender names.
                    UserTask.getInstance().getStaffInfoList(userIdsList, new
                            SimpleResultCallback() {
                        @Override
                        public void onSuccessOnUiThread(Object result) {
                            List<StaffInfo> staffs = (List<StaffInfo>) result;
                            loadFileItems(messages, staffs, adapter);
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            super.onFailOnUiThread(errorCode);
                            loadFileItems(messages, null, adapter);
                        }
                    });
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // A failed history request is only logged, and no rows are added.
                RceLog.e(TAG, "getFileMessage Error : " + errorCode);
            }
        });
    }

    private void loadFileItems(final List<Message> messages, List<StaffInfo> staffs,
                               FileListAdapter adapter) {
        List<FileItem> items = new ArrayList<>();
        for (Message temp : messages) {

            // Canceled messages are left out, so the empty layout can appear even when the history
            // returned messages.
            if(temp.getSentStatus() == Message.SentStatus.CANCELED){
                continue;
            }

            FileItem item = new FileItem();
            item.message = temp;
            StaffInfo info = findStaff(staffs, temp.getSenderUserId());
            // Uses the staff name when the lookup found one, otherwise the sender id itself.
            item.senderName = info != null ? info.getName() : temp.getSenderUserId();
            item.senderId = temp.getSenderUserId();
            items.add(item);
        }

        if (items.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        // addItems appends rather than replaces, and here it runs once per history result.
        adapter.addItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search by user id. It returns null for a null list or when nothing matches, and the
     * caller then uses the raw id.
     */
    private StaffInfo findStaff(List<StaffInfo> staffs, String userId) {
        if (staffs != null) {
            for (StaffInfo staff : staffs) {
                if (userId.equals(staff.getUserId())) {
                    return staff;
                }
            }
        }
        return null;
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(getResources().getString(R.string.rce_file));
    }

    private static class FileItem {
        Message message;
        String senderName;
        String senderId;
    }

    private static class FileItemHolder {
        ImageView icon;
        TextView titleView;
        TextView detailView;
    }

    /**
     * Renders FileItems and reuses row views through a FileItemHolder stored as each view's tag.
     */
    private class FileListAdapter extends BaseAdapter {

        List<FileItem> items = new ArrayList<>();

        public void addItems(List<FileItem> items) {
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View contentView, final ViewGroup viewGroup) {
            FileItemHolder holder;
            if (contentView == null) {
                contentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout
                        .rce_file_list_item, null);
                holder = new FileItemHolder();
                holder.icon = (ImageView) contentView.findViewById(R.id.rce_portrait);
                holder.titleView = (TextView) contentView.findViewById(R.id.rce_title);
                holder.detailView = (TextView) contentView.findViewById(R.id.rce_detail);
                contentView.setTag(holder);
            } else {
                holder = (FileItemHolder) contentView.getTag();
            }

            FileItem item = items.get(i);

            final Message message = item.message;
            // The content is cast to FileMessage, relying on the file-message filter used in the
            // history request.
            final FileMessage fileMessage = (FileMessage) message.getContent();
            String date = TimeUtils.formatData(message.getSentTime());
            final String size = formatSize(fileMessage.getSize());
            String senderName = item.senderName;

            // In group conversations the name is resolved through GroupTask.getDisplayName with
            // the group id and sender id, and the staff-derived name is passed along as well.
            if(conversationType == Conversation.ConversationType.GROUP){
                senderName = GroupTask.getInstance().getDisplayName(targetId, item.senderId, senderName);
            }

            // Joins the sender name, the formatted send time and the size with single spaces, for
            // example a name, then the date, then 1.50 KB.
            String detail = String.format("%s %s %s", senderName, date, size);

            String fileName = fileMessage.getName();

            String type = fileMessage.getType();

            holder.titleView.setText(fileName);
            holder.detailView.setText(detail);

            if(TextUtils.isEmpty(type)){
                holder.icon.setImageResource(R.drawable.rce_ic_file);
            }else {

                // Types are compared in lower case. Word uses a prefix match, so both doc and docx
                // get the Word icon, while mp3, xlsx and pdf need an exact match. Any other type
                // gets an icon chosen from the file name.
                if(type.toLowerCase().startsWith(FileFormat.WORD.extension)){
                    holder.icon.setImageResource(R.drawable.rce_ic_word);
                } else if(type.toLowerCase().equals(FileFormat.MP3.extension)){
                    holder.icon.setImageResource(R.drawable.rce_ic_music);
                } else if(type.toLowerCase().equals(FileFormat.EXCEL.extension)){
                    holder.icon.setImageResource(R.drawable.rce_ic_excel);
                } else if(type.toLowerCase().equals(FileFormat.PDF.extension)){
                    holder.icon.setImageResource(R.drawable.rce_ic_pdf);
                } else {
                    if(!TextUtils.isEmpty(fileName)){
                        holder.icon.setImageResource(FileTypeUtils.fileTypeImageId(
                                fileMessage.getName()));
                    }

                }
            }

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes both the message and its file content to the preview screen.
                    Intent intent = new Intent(FileListActivity.this, RceFilePreviewActivity.class);
                    intent.putExtra(Const.MESSAGE, message);
                    intent.putExtra(Const.FILE_MESSAGE, fileMessage);
                    startActivity(intent);
                }
            });

            return contentView;
        }
    }

    /**
     * Uses binary units, and each tier is chosen by the first bound the size falls under. 500
     * gives 500 B, 1536 gives 1536 / 1024 = 1.50 KB, 2621440 gives 2.50 MB, and anything from
     * 1073741824 up is shown in G with two decimals.
     */
    private String formatSize(long sizeByByte) {
        long MB = 1024 * 1024;
        long GB = MB * 1024;
        if (sizeByByte < 1024) {
            return String.format("%d B", (int) sizeByByte);
        } else if (sizeByByte < MB) {
            return String.format("%.2f KB", (float) sizeByByte / 1024);
        } else if (sizeByByte < GB) {
            return String.format("%.2f MB", (float) sizeByByte / MB);
        } else {
            return String.format("%.2f G", (float) sizeByByte / GB);
        }
    }
}

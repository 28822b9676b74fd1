/*
 * Lists one PIN's attachments on the shared general list screen and opens a preview for a tapped
 * row. The PIN id and creator name come from the launching intent. The attachments are fetched
 * once through PinTask, and back on the UI thread each one becomes a row model that also keeps the
 * attachment itself for the preview.
 */
package cn.rongcloud.rce.ui.pin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.Formatter;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;

/**
 * The attachments of one PIN; a row opens its preview.
 */
public class PinAttachmentListActivity extends PinGeneralListActivity {
    /**
     * Read in onCreate before the fetch, then passed to the preview along with the tapped
     * attachment.
     */
    private String pinUid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pinUid = getIntent().getStringExtra(PinConstant.PIN_UID);
        final String creatorName = getIntent().getStringExtra(PinConstant.PIN_CREATOR_NAME);
        // Hides the top-right option, because this screen only offers viewing.
        setOptionVisibility(View.GONE);
        setItemClickListener(new OnItemClickListener() {
            @Override
            public void onListItemClickListener(ListItemModel listItemModel) {
                Intent intent = new Intent(PinAttachmentListActivity.this, PinAttachPreviewActivity.class);
                // The row model carries the attachment stored in the success callback, so a row
                // opens the same item it shows.
                intent.putExtra(PinConstant.PIN_ATTACH_INFO, listItemModel.getAttachmentInfo());
                intent.putExtra(PinConstant.PIN_UID, pinUid);
                startActivity(intent);
            }
        });
        PinTask.getInstance().getPinAttachList(pinUid, new SimpleResultCallback<List<PinAttachmentInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<PinAttachmentInfo> attachments) {
                List<ListItemModel> models = new ArrayList<>();
                for (PinAttachmentInfo attachment : attachments) {
                    ListItemModel model = new ListItemModel();
                    model.setTitle(attachment.getName());
                    String size = Formatter.formatFileSize(PinAttachmentListActivity.this, attachment.getSize());
                    // Two spaces separate the creator and the size. With no creator name in the
                    // intent, only the size is shown.
                    model.setSubtitle(creatorName == null ? size : creatorName + "  " + size);
                    model.setPortraitUrl(attachment.getAttachUrl());
                    model.setDefaultIcon(R.drawable.rce_pin_no_image_holder);
                    model.setAttachmentInfo(attachment);
                    models.add(model);
                }
                // The count in the title is the number of rows just built, one per attachment.
                setTitleView(getString(R.string.rce_pin_attachment_count, models.size()));
                notifyDataSetChange(models);
            }
        });
    }

    @Override
    public void setBackClickEvent() {
        finish();
    }
}

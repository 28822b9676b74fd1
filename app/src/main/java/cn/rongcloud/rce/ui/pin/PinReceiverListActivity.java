/*
 * Manages a PIN's receivers on the general list screen, in one of two modes set by the
 * PIN_IS_FROM_DETAIL extra. receivers holds the staff shown and receiverIds their user ids, and
 * the two are kept in step. The staff for the incoming ids are loaded once, a delete removes from
 * both lists, and picks from the member selector add to both. onActivityResult and onBackPressed
 * use the same mode flag to decide whether changes go back to the caller, and which ones.
 */
package cn.rongcloud.rce.ui.pin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.group.SelectConfig;

/**
 * The receivers of a PIN. While a PIN is being written they can be removed and added, and the
 * whole list goes back as "selectedContacts". From a sent PIN's detail only its sender may add
 * receivers, and only the added ones go back.
 */
public class PinReceiverListActivity extends PinGeneralListActivity {
    /**
     * Request code that ties the member selector's result to onActivityResult.
     */
    private static final int REQUEST_ADD_RECEIVER = 102;
    private final ArrayList<StaffInfo> receivers = new ArrayList<>();
    private ArrayList<String> receiverIds;
    private boolean fromDetail;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        fromDetail = getIntent().getBooleanExtra(PinConstant.PIN_IS_FROM_DETAIL, false);
        super.onCreate(savedInstanceState);
        receiverIds = getIntent().getStringArrayListExtra(PinConstant.RECEIVER_ID_LIST);
        // With no id list in the intent, the screen starts with no receivers.
        if (receiverIds == null) {
            receiverIds = new ArrayList<>();
        }
        setShowDeleteView(!fromDetail);
        // With no PIN_TYPE extra the default is OUTGOING, so the caller counts as the sender. The
        // option shows while writing, and from detail only for the sender; the detail of a
        // received PIN hides it.
        boolean sender = getIntent().getIntExtra(PinConstant.PIN_TYPE, PinTask.PinMessageType.OUTGOING.getValue())
                == PinTask.PinMessageType.OUTGOING.getValue();
        setOptionVisibility(!fromDetail || sender ? View.VISIBLE : View.GONE);
        UserTask.getInstance().getStaffInfoList(receiverIds, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfoList) {
                // Staff are appended in the order the lookup returns them. Then the rows and the
                // count in the title are rebuilt.
                receivers.addAll(staffInfoList);
                refresh();
            }
        });
    }

    private void refresh() {
        // Rebuilds every row from receivers, so each change only has to edit the lists and call
        // this.
        List<ListItemModel> models = new ArrayList<>();
        for (StaffInfo staffInfo : receivers) {
            ListItemModel model = new ListItemModel();
            model.setTitle(staffInfo.getName());
            model.setSubtitle(staffInfo.getDepartmentName());
            model.setPortraitUrl(staffInfo.getPortraitUrl());
            model.setDefaultIcon(R.drawable.rc_default_portrait);
            model.setStaffInfo(staffInfo);
            models.add(model);
        }
        setTitleView(getString(R.string.rce_pin_receiver_list_title, receivers.size()));
        notifyDataSetChange(models);
    }

    @Override
    public void setDeleteOnClick(ListItemModel listItemModel) {
        receivers.remove(listItemModel.getStaffInfo());
        // Both lists lose the entry, so the next time the selector opens it no longer shows this
        // person as picked.
        receiverIds.remove(listItemModel.getStaffInfo().getUserId());
        refresh();
    }

    @Override
    public void setOptionClickEvent() {
        Intent intent = new Intent(this, PinAddMemberSelectActivity.class);
        SelectConfig config = new SelectConfig();
        // The current ids go in as already selected, in a new list so the config never shares
        // receiverIds.
        config.addSelectedIds(new ArrayList<>(receiverIds));
        config.setMaxCount(PinConstant.PIN_MAX_SELECT_NUMBER);
        intent.putExtra("selectConfig", config);
        startActivityForResult(intent, REQUEST_ADD_RECEIVER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ADD_RECEIVER || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<StaffInfo> added = data.getParcelableArrayListExtra("selectedContacts");
        // From detail, the selector's result is passed on unchanged and this screen closes. Only
        // the newly picked staff reach the caller.
        if (fromDetail) {
            // The detail screen sends the new receivers to the server itself.
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // Picks that are already present are skipped by user id. Example: receivers A and B plus
        // picks B and C give A, B, C, with a title count of 3.
        for (StaffInfo staffInfo : added) {
            if (!receiverIds.contains(staffInfo.getUserId())) {
                receiverIds.add(staffInfo.getUserId());
                receivers.add(staffInfo);
            }
        }
        refresh();
    }

    @Override
    public void setBackClickEvent() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (!fromDetail) {
            Intent intent = new Intent();
            // The result must be set before super.onBackPressed finishes the activity. From detail
            // nothing is set here, so the caller gets no OK result.
            intent.putParcelableArrayListExtra("selectedContacts", new ArrayList<Parcelable>(receivers));
            // The create screen keeps this list's order when the flags say it comes from here.
            intent.setFlags(PinConstant.INTENT_FLAG_FOR_PIN_RECEIVER_LIST);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }
}

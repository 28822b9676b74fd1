/*
 * Conference-call version of the contact picker that lets phone-book numbers be chosen alongside
 * internal staff and returns both. Tapping the contact item opens PhoneContactsActivity with the
 * numbers invited earlier, the current phone picks and the numbers of the selected staff. On
 * return the phone list is replaced, the numbers are looked up as staff, and matches are moved
 * into the staff selection and dropped from the phone list. The result goes back either through
 * setResult or, when launched from the call log, by starting CallOpeningActivity with the same
 * extras.
 */
package cn.rongcloud.rce.ui.call.conference;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.call.CallOpeningActivity;
import cn.rongcloud.rce.ui.contact.SelectFriendActivity;
import cn.rongcloud.rce.ui.forward.ForwardConst;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectContactAdapter;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.utilities.PermissionCheckUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议通话选择联系人
 */
public class ConferenceCallSelectContactActivity extends SelectContactActivity implements View.OnClickListener {

    /**
     * Phone-book picks owned by this screen; replaced on each picker return and stripped of any
     * number that resolves to a staff member.
     */
    private ArrayList<PhoneContact> selectedPhoneContactList = new ArrayList<>();
    /**
     * Reloaded from the launching intent each time the picker opens and passed on as the
     * already-invited numbers.
     */
    private ArrayList<PhoneContact> initSelectedPhoneContact;


    @Override
    public void showMaxToast() {
        Toast.makeText(this, getString(R.string.rce_conference_call_maximum), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getExtraCount() {
        // Phone picks count toward the selection limit together with internal contacts, which is
        // why showMaxToast can fire from either source.
        return selectedPhoneContactList.size();

    }

    @Override
    public SelectContactAdapter createAdapter() {
        // setFriendsClickListener and setOnContactItemClickListener attach the two extra entry
        // rows this screen adds to the base picker.
        SelectContactAdapter selectContactAdapter = new CallContactAdapter(this);
        selectContactAdapter.setFriendsClickListener(new SelectContactAdapter.FriendsClickListener() {
            @Override
            public void onFriendsClick(View view) {
                Intent intent = new Intent(ConferenceCallSelectContactActivity.this, SelectFriendActivity.class);
                intent.putExtra(ForwardConst.FROM_FORWARD, false);
                intent.putExtra(ForwardConst.CREATE_NEW_CHAT, false);
                // Request code SELECT_FRIEND is not handled in this class and falls through to
                // super.onActivityResult.
                startActivityForResult(intent, IntentRequestCode.SELECT_FRIEND);
            }
        });
        selectContactAdapter.setOnContactItemClickListener(new SelectContactAdapter.ContactItemClickListener() {
            @Override
            public void onClick(View view) {
                String[] permissions = {Manifest.permission.READ_CONTACTS};
                // The picker opens only when requestPermissions reports the permission already
                // granted; otherwise this click does nothing more.
                if (PermissionCheckUtil.requestPermissions(ConferenceCallSelectContactActivity.this, permissions)) {

                    initSelectedPhoneContact = getIntent().getParcelableArrayListExtra("selectedPhoneContacts");
                    Intent intent = new Intent(ConferenceCallSelectContactActivity.this, PhoneContactsActivity.class);
                    intent.putParcelableArrayListExtra(Const.INVITED_NUMBERS, initSelectedPhoneContact);
                    intent.putParcelableArrayListExtra("selectedPhoneContacts", selectedPhoneContactList);
                    List<String> allSelectedInternals = new ArrayList<>();
                    // Sends the phone numbers of the selected internal contacts so the picker
                    // receives the numbers already chosen as staff.
                    for (String key : getSelectedContacts().keySet()) {
                        allSelectedInternals.add(getSelectedContacts().get(key).getPhoneNumber());
                    }
                    intent.putStringArrayListExtra(Const.ALL_SELECTED_INTERNAL, (ArrayList<String>) allSelectedInternals);
                    startActivityForResult(intent, IntentRequestCode.PHONE_CONTACTS);
                }

            }
        });
        return selectContactAdapter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code PHONE_CONTACTS matches the phone contact picker started from the contact item click.
        if (requestCode == IntentRequestCode.PHONE_CONTACTS) {
            // The picker returns its whole selection, so the list is replaced rather than merged
            // with the earlier picks.
            ArrayList<PhoneContact> phoneContactArrayList = data.getParcelableArrayListExtra(Const.INVITED_NUMBERS);
            selectedPhoneContactList.clear();
            selectedPhoneContactList.addAll(phoneContactArrayList);
            // Called before the lookup so the confirm state reflects the new phone count at once,
            // and again for each staff match below.
            updateConfirmState();
            ArrayList<String> list = new ArrayList<>();
            for (PhoneContact phoneContact : phoneContactArrayList) {
                list.add(phoneContact.getPhoneNum());
            }
            // The lookup is asynchronous; the loop and the possible finish run later on the UI
            // thread.
            UserTask.getInstance().getStaffInfoListByPhoneNumber(list, new SimpleResultCallback<List<StaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                    for (StaffInfo staffInfo : staffInfos) {
                        SelectedContactInfo selectedContactInfo = new SelectedContactInfo();
                        selectedContactInfo.setId(staffInfo.getUserId());
                        selectedContactInfo.setPhoneNumber(staffInfo.getMobile());
                        selectedContactInfo.setName(staffInfo.getName());
                        selectedContactInfo.setDepartName(staffInfo.getDepartmentName());
                        selectedContactInfo.setDepartPath(staffInfo.getDepartPath());
                        selectedContactInfo.setPortraitUrl(staffInfo.getPortraitUrl());
                        selectedContactInfo.setCheckable(true);
                        // Keyed by user id, so a staff member who was already selected is
                        // overwritten instead of added twice.
                        getSelectedContacts().put(selectedContactInfo.getId(), selectedContactInfo);
                        updateConfirmState();
                        PhoneContact phoneContact = new PhoneContact();
                        phoneContact.setPhoneNum(staffInfo.getMobile());
                        // Removal relies on PhoneContact.equals against an object that carries
                        // only the mobile number.
                        selectedPhoneContactList.remove(phoneContact);
                    }
                    // Only a confirmed picker finishes this screen; any other result leaves the
                    // merged selection open for more edits.
                    if (resultCode == RESULT_OK) {
                        finishWithSelection();
                    }
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // On RESULT_OK the screen finishes, once the staff lookup has returned, with the selection it holds.
    private void finishWithSelection() {
        Intent resultIntent = new Intent();
        resultIntent.putParcelableArrayListExtra("selectedPhoneContacts", selectedPhoneContactList);
        ArrayList<StaffInfo> staffInfoArrayList = new ArrayList<>();
        // Ids from the select config are left out of the returned staff list; a null list leaves
        // every selected contact in.
        ArrayList<String> unCheckableIds = getSelectConfig().getSelectedIds();
        //过滤不可选择list
        for (SelectedContactInfo info : getSelectedContacts().values()) {
            if (unCheckableIds == null || !unCheckableIds.contains(info.getId())) {
                StaffInfo staffInfo = new StaffInfo();
                staffInfo.setId(info.getId());
                staffInfo.setPortraitUrl(info.getPortraitUrl());
                staffInfo.setName(info.getName());
                staffInfo.setMobile(info.getPhoneNumber());
                staffInfoArrayList.add(staffInfo);
            }
        }
        // The staff key is added only when non-empty, so a receiver sees no extra when only phone
        // numbers were picked.
        if (staffInfoArrayList.size() > 0) {
            resultIntent.putParcelableArrayListExtra("selectedContacts", staffInfoArrayList);
        }
        // From the call log this screen starts CallOpeningActivity with the result extras instead
        // of returning them to its caller.
        if (getIntent().getStringExtra(Const.FROM_WHERE).equals(Const.FROM_CALL_LOG)) {
            resultIntent.setClass(this, CallOpeningActivity.class);
            startActivity(resultIntent);
        } else {
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    protected void onSelectFinished(ArrayList<String> userIds, ArrayList<String> nameList,
                                    ArrayList<String> portraitUrlList) {
        userIds.removeAll(portraitUrlList);
        // Staff details are fetched by id before finishing, so the result carries full StaffInfo
        // objects rather than bare ids.
        UserTask.getInstance().getStaffInfoList(userIds, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                Intent intent = new Intent();
                if (staffInfos != null && staffInfos.size() > 0) {
                    ArrayList<StaffInfo> selectedContactArrayList = (ArrayList<StaffInfo>) staffInfos;
                    intent.putParcelableArrayListExtra("selectedContacts", selectedContactArrayList);
                }
                // Phone picks are added only when present, the same rule applied to the staff list
                // above.
                if (selectedPhoneContactList.size() > 0) {
                    intent.putParcelableArrayListExtra("selectedPhoneContacts", selectedPhoneContactList);
                }
                if (getIntent().getStringExtra(Const.FROM_WHERE).equals(Const.FROM_CALL_LOG)) {
                    intent.setClass(ConferenceCallSelectContactActivity.this, CallOpeningActivity.class);
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }
}

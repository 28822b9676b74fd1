/*
 * Binds conference-call participant status records to grid cells, showing each participant's name,
 * avatar and call status. Internal participants are resolved through UserTask. Other participants
 * are matched by mobile number, first against the in-memory phoneContactList and then through
 * CallLogTask. Lookup hits are appended to that list, and misses are remembered in
 * phoneNumbersWithNoName so later binds skip the query. A record whose user ID equals
 * Const.ADD_MEMBERS becomes the add cell. A status update rebinds just the affected visible cell.
 */
package cn.rongcloud.rce.ui.call.conference;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CallLogTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.ConferenceCallParticipantType;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatus;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatusInfo;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class ConferenceCallAdapter extends BaseAdapter {

    private List<PhoneContact> phoneContactList;
    /**
     * Numbers for which the contact lookup came back empty. From then on they are shown as the raw
     * number without another query, and the list only grows for the life of the adapter.
     */
    private List<String> phoneNumbersWithNoName;
    private Context context;
    /**
     * Held by reference. addParticipant and removeParticipant change this list in place, so the
     * caller's list object changes as well.
     */
    private List<ConferenceCallParticipantStatusInfo> participantStatusInfoList;

    public ConferenceCallAdapter(Context context, List<ConferenceCallParticipantStatusInfo> participantStatusInfoList, List<PhoneContact> phoneContactList) {
        this.context = context;
        this.participantStatusInfoList = participantStatusInfoList;
        this.phoneContactList = phoneContactList;
        phoneNumbersWithNoName = new ArrayList<>();
    }

    /**
     * Two records match when their types are equal and either their user IDs or their mobile
     * numbers match. A null ID or number in other skips that half of the test; for example, two
     * records with null IDs and the same number still match.
     */
    private boolean equals(ConferenceCallParticipantStatusInfo info, ConferenceCallParticipantStatusInfo other) {
        return (other.getType().equals(info.getType()) &&
                ((other.getUserId() != null && other.getUserId().equals(info.getUserId())) ||
                        (other.getMobileNumber() != null && other.getMobileNumber().equals(info.getMobileNumber()))));
    }

    private ConferenceCallParticipantType getParticipantType(int position) {
        return participantStatusInfoList.get(position).getType();
    }

    /**
     * Linear search by exact number that returns the first match. It returns null when the list is
     * null or nothing matches.
     */
    private PhoneContact getPhoneContactByNumber(String phoneNumber) {
        if (phoneContactList != null) {
            for (PhoneContact phoneContact : phoneContactList) {
                if (phoneContact.getPhoneNum().equals(phoneNumber)) {
                    return phoneContact;
                }
            }
        }
        return null;
    }

    /**
     * With no photo URI an avatar is generated from the display name and number. Otherwise the URI
     * points to the contact in the system contacts provider by its ID.
     */
    private Uri getPortrait(PhoneContact phoneContact) {
        if (TextUtils.isEmpty(phoneContact.getPhotoUri())) {
            return Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(phoneContact.getDisplayName(), phoneContact.getPhoneNum()));
        } else {
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phoneContact.getContactId());
        }
    }

    private String getUserId(int position) {
        return participantStatusInfoList.get(position).getUserId();
    }

    /**
     * Walks the list counting the index, copies the new status into the first matching record,
     * then stops, so position is that record's index. On an empty list it stays -1.
     */
    private int updateParticipant(ConferenceCallParticipantStatusInfo participantStatusInfo) {
        int position = -1;
        for (ConferenceCallParticipantStatusInfo participantInfo : participantStatusInfoList) {
            position++;
            if (equals(participantStatusInfo, participantInfo)) {
                participantInfo.setStatus(participantStatusInfo.getStatus());
                break;
            }
        }
        return position;
    }

    private void updateParticipantView(final ViewHolder viewHolder, PhoneContact phoneContact) {
        viewHolder.tvParticipantName.setText(phoneContact.getDisplayName());
        viewHolder.ivParticipant.setAvatar(getPortrait(phoneContact));
    }

    /**
     * Used for numbers with no contact. The number serves as the label and as both the name and
     * the number given to the avatar generator.
     */
    private void updateParticipantView(final ViewHolder viewHolder, String phoneNumber) {
        viewHolder.tvParticipantName.setText(phoneNumber);
        viewHolder.ivParticipant.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(phoneNumber, phoneNumber)));
    }

    /**
     * Appends after all existing entries and redraws the grid.
     */
    public void addParticipant(ConferenceCallParticipantStatusInfo participantStatusInfo) {
        participantStatusInfoList.add(participantStatusInfo);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return participantStatusInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return participantStatusInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.rce_item_conference_call_participant, null);
            viewHolder.ivParticipant = (AsyncImageView) convertView.findViewById(R.id.iv_call_conference_participant);
            viewHolder.tvParticipantName = (TextView) convertView.findViewById(R.id.tv_conference_participant);
            viewHolder.tvParticipantStatus = (TextView) convertView.findViewById(R.id.tv_call_conference_participant_status);
            viewHolder.ivMute = (ImageView) convertView.findViewById(R.id.iv_conference_avatar_mute);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The holder keeps the record it was last bound to. Asynchronous callbacks compare against
        // it by reference and drop results meant for a cell that has since been reused.
        final ConferenceCallParticipantStatusInfo boundInfo = participantStatusInfoList.get(position);
        viewHolder.boundInfo = boundInfo;

        if (Const.ADD_MEMBERS.equals(getUserId(position))) {
            viewHolder.ivParticipant.setVisibility(View.VISIBLE);
            viewHolder.tvParticipantStatus.setVisibility(View.GONE);
            viewHolder.ivMute.setVisibility(View.GONE);
            // The remaining count is 15 minus (list size - 1), where the one is this add cell's
            // own entry. With 4 entries it shows 12, and with 16 entries it shows 0.
            viewHolder.tvParticipantName.setText(context.getString(R.string.rce_conference_can_select_person,
                    (15 - ((participantStatusInfoList.size() - 1)))));

            // At 16 entries the count has reached 0, so the add icon is drawn in its disabled
            // image.
            if (participantStatusInfoList.size() == 16) {
                viewHolder.ivParticipant.setImageResource(R.drawable.rce_ic_conference_call_add_disable);
            } else {
                viewHolder.ivParticipant.setImageResource(R.drawable.rce_ic_conference_call_add_default);
            }
        } else {
            if (getParticipantType(position).equals(ConferenceCallParticipantType.INTERNAL)) {
                UserTask.getInstance().getStaffInfo(getUserId(position), new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        if (viewHolder.boundInfo != boundInfo) {
                            return;
                        }
                        // Compares against the ID in the fetched staff info, so the current user's
                        // own cell gets the fixed "me" label.
                        if (CacheTask.getInstance().getUserId().equals(staffInfo.getUserId())) {
                            viewHolder.tvParticipantName.setText(context.getString(R.string.rce_conference_me));
                        } else {
                            viewHolder.tvParticipantName.setText(staffInfo.getName());
                        }
                        viewHolder.ivParticipant.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo)));
                    }
                });
            } else {
                // Non-internal participants are keyed by mobile number. The in-memory list is
                // checked first, so a number resolved once is not looked up again.
                PhoneContact phoneContact = getPhoneContactByNumber(participantStatusInfoList.get(position).getMobileNumber());
                if (phoneContact != null) {
                    updateParticipantView(viewHolder, phoneContact);
                } else {
                    final String number = participantStatusInfoList.get(position).getMobileNumber();
                    // Only numbers not already known to have no contact are queried. The callback
                    // stores each result in phoneContactList or phoneNumbersWithNoName, so a later
                    // bind of that number takes a synchronous path.
                    if (!phoneNumbersWithNoName.contains(number)) {
                        CallLogTask.getInstance().getPhoneContactByNumber(number, new SimpleResultCallback<PhoneContact>() {
                            @Override
                            public void onSuccessOnUiThread(PhoneContact phoneContact) {
                                if (phoneContact != null) {
                                    phoneContactList.add(phoneContact);
                                    // The cache is updated even when the cell has been reused;
                                    // only the view update waits on the reference check.
                                    if (viewHolder.boundInfo == boundInfo) {
                                        updateParticipantView(viewHolder, phoneContact);
                                    }
                                } else {
                                    phoneNumbersWithNoName.add(number);
                                    if (viewHolder.boundInfo == boundInfo) {
                                        updateParticipantView(viewHolder, number);
                                    }
                                }
                            }
                        });
                    } else {
                        updateParticipantView(viewHolder, number);
                    }
                }
            }

            // Reset first, because a recycled cell may still carry the mute icon or a hidden
            // status label from its last record. The branches below change only what their status
            // needs.
            viewHolder.tvParticipantStatus.setVisibility(View.VISIBLE);
            viewHolder.ivParticipant.setVisibility(View.VISIBLE);
            viewHolder.ivMute.setVisibility(View.GONE);
            // Dialing and ringing show a dialing label, and connected hides the label. Denied and
            // hang-up show a hang-up label, and the four failure states show a no-answer label.
            // Mute replaces the label with the mute icon.
            ConferenceCallParticipantStatus status = participantStatusInfoList.get(position).getStatus();
            if (status.equals(ConferenceCallParticipantStatus.DIALING)
                    || status.equals(ConferenceCallParticipantStatus.RINGING)) {
                viewHolder.tvParticipantStatus.setText(context.getString(R.string.rce_conference_dialing));
            } else if (status.equals(ConferenceCallParticipantStatus.CONNECTED)) {
                viewHolder.tvParticipantStatus.setVisibility(View.GONE);
                viewHolder.ivParticipant.setVisibility(View.VISIBLE);
            } else if (status.equals(ConferenceCallParticipantStatus.DENIED)
                    || status.equals(ConferenceCallParticipantStatus.HANG_UP)) {
                viewHolder.tvParticipantStatus.setText(context.getString(R.string.rce_conference_hang_up));
            } else if (status.equals(ConferenceCallParticipantStatus.BUSY)
                    || status.equals(ConferenceCallParticipantStatus.NOT_ANSWERED)
                    || status.equals(ConferenceCallParticipantStatus.OUT_OF_SERVICE)
                    || status.equals(ConferenceCallParticipantStatus.POWER_OFF)) {
                viewHolder.tvParticipantStatus.setText(context.getString(R.string.rce_conference_no_answer));
            } else if (status.equals(ConferenceCallParticipantStatus.MUTE)) {
                viewHolder.tvParticipantStatus.setVisibility(View.GONE);
                viewHolder.ivMute.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Removes only the first matching record and breaks at once, so the for-each does not go on
     * over the list it has just changed. If no record matches, nothing changes.
     */
    public void removeParticipant(ConferenceCallParticipantStatusInfo participantStatusInfo) {
        for (ConferenceCallParticipantStatusInfo participantInfo : participantStatusInfoList) {
            if (equals(participantStatusInfo, participantInfo)) {
                participantStatusInfoList.remove(participantInfo);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Refreshes one record's status without notifyDataSetChanged. The matched index minus the
     * first visible position gives the child to rebind in place; for example, first visible 3 and
     * record 5 rebind child 2. For a record off screen, getView is called with a null view and
     * builds a fresh cell that the grid does not receive, so the new status shows the next time
     * that row is bound.
     */
    public void updateParticipant(ConferenceCallParticipantStatusInfo participantStatusInfoInf, GridView gridView) {
        int position = updateParticipant(participantStatusInfoInf);
        if (position != -1) {
            int firstvisibleposition = gridView.getFirstVisiblePosition();
            int lastvisibleposition = gridView.getLastVisiblePosition();
            if ((position >= firstvisibleposition) && (position <= lastvisibleposition)) {
                View view = gridView.getChildAt(position - firstvisibleposition);
                getView(position, view, gridView);
            } else {
                getView(position, null, gridView);
            }
        }
    }

    /**
     * Replaces the backing list reference, so later add and remove calls change the new list, not
     * the one passed to the constructor.
     */
    public void updateParticipants(List<ConferenceCallParticipantStatusInfo> participantStatusInfoList) {
        this.participantStatusInfoList = participantStatusInfoList;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        AsyncImageView ivParticipant;
        TextView tvParticipantName;
        TextView tvParticipantStatus;
        ImageView ivMute;
        /**
         * The record this cell was last bound to, used only for the reference check in
         * asynchronous callbacks.
         */
        ConferenceCallParticipantStatusInfo boundInfo;
    }
}

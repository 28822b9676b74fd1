/*
 * Keeps an append-only log of conference participant status events and renders each one as a
 * timestamped text line. An incoming event passes through checkAddNewParticipantStatus and
 * getParticipant before it is appended. The first rejects a status equal to the participant's
 * latest logged one, and the second may rewrite or drop a CONNECTED event. Two events belong to
 * the same participant when their types match and their userId (internal) or mobileNumber
 * (external) match. An internal participant's name is resolved asynchronously through UserTask. An
 * external participant is looked up in phoneContacts by number, with the raw number used when
 * there is no match.
 */
package cn.rongcloud.rce.ui.call.conference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.ConferenceCallParticipantType;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatus;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatusInfo;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.utils.RceDateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class ConferenceStatusAdapter extends BaseAdapter {
    private Context context;
    /**
     * A LinkedList, so that both checks can scan newest-first with descendingIterator.
     */
    private LinkedList<ConferenceCallParticipantStatusInfo> statusInfoList;
    /**
     * May be null, in which case every contact lookup returns null.
     */
    private ArrayList<PhoneContact> phoneContacts;

    ConferenceStatusAdapter(Context context, ArrayList<PhoneContact> phoneContacts){
        this.context = context;
        statusInfoList = new LinkedList<>();
        this.phoneContacts = phoneContacts;
    }

    class ViewHolder{
        TextView textView;

        ViewHolder(View itemView){
            textView = (TextView)itemView.findViewById(R.id.tv_conference_status);
        }
    }

    /**
     * Deduplication compares the raw incoming status, before any rewrite. getParticipant runs
     * twice, but the list doesn't change between the calls, so both give the same decision.
     * Example: if A's latest entry is UN_MUTE and CONNECTED arrives, it passes the first check but
     * getParticipant returns null, so nothing is added.
     */
    public void addParticipantStatusInfo(ConferenceCallParticipantStatusInfo infoOn){

        if(checkAddNewParticipantStatus(infoOn) && getParticipant(infoOn) != null){
            statusInfoList.add(getParticipant(infoOn));
            notifyDataSetChanged();
        }
    }

    /**
     * 避免出现连着出现同一个人的CONNECTED信息的现象，即新的分机状态和旧的分机状态不一致时，才可以
     */
    private boolean checkAddNewParticipantStatus(ConferenceCallParticipantStatusInfo newInfo){
        // Only the newest entry for the same participant is compared. With no earlier entry the
        // event is accepted.
        Iterator<ConferenceCallParticipantStatusInfo> iterator = statusInfoList.descendingIterator();
        ConferenceCallParticipantStatusInfo info;
        boolean checkResult = true;
        ConferenceCallParticipantStatus status;
        while (iterator.hasNext()) {
            info = iterator.next();
            if(isSameParticipant(newInfo, info)){
                status = info.getStatus();
                checkResult = !newInfo.getStatus().equals(status);
                break;
            }
        }

        return checkResult;
    }


    /**
     * 其它人看到的静音/发言 消息都是 仅仅mute unmute， 需要转化为 指定人的 unmute
     */
    private ConferenceCallParticipantStatusInfo getParticipant(ConferenceCallParticipantStatusInfo newInfo){
        // Only a new CONNECTED status is rewritten. The scan goes newest-first and acts on the
        // first entry for this participant whose status is MUTE or UN_MUTE, stopping at QUIT or
        // HANG_UP and passing over entries with other statuses. After MUTE, a copy with UN_MUTE is
        // returned. After UN_MUTE, the event is dropped by returning null.
        Iterator<ConferenceCallParticipantStatusInfo> iterator = statusInfoList.descendingIterator();
        ConferenceCallParticipantStatusInfo info;
        while (iterator.hasNext()) {
            info = iterator.next();
            if(isSameParticipant(newInfo, info) ){
                if(newInfo.getStatus().equals(ConferenceCallParticipantStatus.CONNECTED)) {
                    if (info.getStatus().equals(ConferenceCallParticipantStatus.QUIT)
                            || info.getStatus().equals(ConferenceCallParticipantStatus.HANG_UP)) {
                        return newInfo;
                    } else if (info.getStatus().equals(ConferenceCallParticipantStatus.UN_MUTE)) {
                        return null;
                    } else if (info.getStatus().equals(ConferenceCallParticipantStatus.MUTE)) {
                        ConferenceCallParticipantStatusInfo newSta = new ConferenceCallParticipantStatusInfo();
                        newSta.setMobileNumber(newInfo.getMobileNumber());
                        newSta.setStatus(ConferenceCallParticipantStatus.UN_MUTE);
                        newSta.setTime(newInfo.getTime());
                        newSta.setType(newInfo.getType());
                        newSta.setUserId(newInfo.getUserId());
                        return newSta;
                    }
                }
            }
        }
        // Reached when the event isn't CONNECTED, when no earlier entry for the participant
        // decides the case, or when the participant has no entry at all; the event is then logged
        // unchanged.
        return newInfo;
    }
    @Override
    public int getCount() {
        return statusInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return statusInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because entries are only appended, never removed.
        return position;
    }

    @Override
    public View getView(final  int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (null == convertView) {
            // Inflated without a parent view.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_conference_status, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The text for an internal participant is filled in only after the staff lookup returns.
        // The callback writes only if the row still shows the same entry.
        final ConferenceCallParticipantStatusInfo item = statusInfoList.get(position);
        // The tag records which entry this row shows, for the check in the staff lookup callback.
        viewHolder.textView.setTag(item);
        if(item.getType() == ConferenceCallParticipantType.INTERNAL) {
            final ViewHolder viewHolder1 = viewHolder;
            // The text is cleared so that a recycled row doesn't show the previous entry while the
            // lookup is pending.
            viewHolder1.textView.setText("");
            UserTask.getInstance().getStaffInfo(item.getUserId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo result) {
                    if (viewHolder1.textView.getTag() != item) {
                        return;
                    }
                    viewHolder1.textView.setText(RceDateUtils.getTimeString(item.getTime(), context) + " " + getConferenceStatus(item.getStatus(), result.getName()));
                }
            });
        }else if (statusInfoList.get(position).getType() == ConferenceCallParticipantType.EXTERNAL) {

            // An external row uses the contact's display name when the number matches a phone
            // contact.
            PhoneContact phoneContact = getPhoneContactByNumber(statusInfoList.get(position).getMobileNumber());
            if(phoneContact != null) {
                viewHolder.textView.setText(RceDateUtils.getTimeString(statusInfoList.get(position).getTime(), context) + " " + getConferenceStatus(statusInfoList.get(position).getStatus(), phoneContact.getDisplayName()));
            } else {
                viewHolder.textView.setText(RceDateUtils.getTimeString(statusInfoList.get(position).getTime(), context) + " " + getConferenceStatus(statusInfoList.get(position).getStatus(), statusInfoList.get(position).getMobileNumber()));

            }
        }

        return convertView;
    }

    /**
     * A linear scan returns the first contact whose phone number equals the given one exactly.
     */
    private PhoneContact getPhoneContactByNumber(String number){
        if(phoneContacts != null){
            for(PhoneContact phoneContact : phoneContacts){
                if(number.equals(phoneContact.getPhoneNum())){
                    return  phoneContact;
                }

            }
        }

        return null;
    }

    /**
     * A status not listed in the switch falls back to the no-answer text. DIALING puts the name
     * after the text, while every listed case puts it before. Example: RINGING with name "Li"
     * gives "Li " followed by the ringing string.
     */
    private String getConferenceStatus(ConferenceCallParticipantStatus status, String name){
        String returnStr =  name + ' ' + context.getResources().getString(R.string.rce_conference_no_answer);
        switch (status){
            case DIALING:
                returnStr = context.getResources().getString(R.string.rce_conference_connecting) + ' ' + name;
                break;
            case RINGING:
                returnStr = name + ' ' + context.getResources().getString(R.string.rce_conference_ringing);
                break;
            case CONNECTED:
                returnStr =  name + ' ' + context.getResources().getString(R.string.rce_conference_call_participant_connected);
                break;
            case BUSY:
                returnStr =  name + ' ' + context.getResources().getString(R.string.rce_conference_busy);
                break;
            case NOT_ANSWERED:
                returnStr =  name + ' ' + context.getResources().getString(R.string.rce_conference_no_answer);
                break;
            case DENIED:
                returnStr =  name + ' ' + context.getResources().getString(R.string.rce_conference_denied);
                break;
            case POWER_OFF:
                returnStr = name + ' ' + context.getResources().getString(R.string.rce_conference_power_off);
                break;
            case OUT_OF_SERVICE:
                returnStr = name + ' ' + context.getResources().getString(R.string.rce_conference_out_of_service);
                break;
            case QUIT:
                returnStr = name + ' ' + context.getResources().getString(R.string.rce_conference_call_participant_quit);
                break;
            case MUTE:
                returnStr = name + ' ' + context.getResources().getString(R.string.rce_conference_mute);
                break;
            case UN_MUTE:
                returnStr = name + ' ' + context.getResources().getString(R.string.rce_conference_un_mute);
                break;
            case HANG_UP:
                returnStr = name + ' ' + context.getResources().getString(R.string.rce_conference_hang_up_phone);
                break;
        }
        return returnStr;
    }

    /**
     * Different types never match. INTERNAL compares userId and any other type compares
     * mobileNumber, so the compared field must be non-null on the first argument.
     */
    private boolean isSameParticipant(ConferenceCallParticipantStatusInfo info1, ConferenceCallParticipantStatusInfo info2){
        if(info1.getType().equals(info2.getType())){
            if(info1.getType().equals(ConferenceCallParticipantType.INTERNAL)){
                return info1.getUserId().equals(info2.getUserId());
            }else{
                return info1.getMobileNumber().equals(info2.getMobileNumber());
            }
        }

        return false;
    }
}

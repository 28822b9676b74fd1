/*
 * Binds a list of call-log records into RecyclerView rows and turns a tap on a row into either a
 * delete or a new outgoing call. onBindViewHolder fills each row: a generated group portrait for
 * multi-party records, a staff name and avatar fetched asynchronously for one-to-one records, a
 * participant count, a type label, the start time and a direction icon. A tap builds an options
 * dialog whose entries depend on the participant count, on phone numbers and on a per-staff IAM
 * check. Call entries pass through checkStartCall before any activity is started. The adapter
 * holds the list, setData replaces it by reference, and delete entries remove rows from it in
 * place.
 */
package cn.rongcloud.rce.ui.call;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CallLogTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.calllog.CallLogInfo;
import cn.rongcloud.rce.lib.calllog.CallStatus;
import cn.rongcloud.rce.lib.calllog.CallType;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.ui.call.conference.ConferenceAction;
import cn.rongcloud.rce.ui.call.conference.ConferenceCallActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.callkit.R;
import io.rong.callkit.RongCallAction;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class CallLogsAdapter extends RecyclerView.Adapter<CallLogsAdapter.ViewHolder> {

    private static final String TAG = CallLogsAdapter.class.getSimpleName();
    /**
     * Host fragment; it supplies the Activity, Context, resources and strings, and every call
     * activity is launched through its startActivity.
     */
    CallLogsFragment callLogsFragment;
    /**
     * Backing rows; this starts as an empty list so getItemCount returns 0 before setData is first
     * called.
     */
    List<CallLogInfo> callLogInfoList;

    public CallLogsAdapter(CallLogsFragment callLogsFragment) {
        this.callLogsFragment = callLogsFragment;
        callLogInfoList = new ArrayList<>();
    }

    /**
     * Looks up the row's child views once per inflated row, so each rebind reuses them; all ids
     * come from the rce R class.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        AsyncImageView portrait;
        TextView name, type, number, time;
        ImageView status;
        View mainView;

        public ViewHolder(View mainView) {
            super(mainView);
            this.mainView = mainView;
            portrait = (AsyncImageView) mainView.findViewById(cn.rongcloud.rce.R.id.rce_portrait);
            name = (TextView) mainView.findViewById(cn.rongcloud.rce.R.id.rce_title);
            status = (ImageView) mainView.findViewById(cn.rongcloud.rce.R.id.rce_call_status);
            number = (TextView) mainView.findViewById(cn.rongcloud.rce.R.id.rce_participant_number);
            type = (TextView) mainView.findViewById(cn.rongcloud.rce.R.id.rce_call_type);
            time = (TextView) mainView.findViewById(cn.rongcloud.rce.R.id.rce_call_start_time);
        }
    }

    /**
     * Gate run before every outgoing call. It returns false and shows a toast when a call session
     * already has an active time above 0, picking the audio or video message from that session's
     * media type. It also returns false when there is no connected and available network, and
     * returns true only when both checks pass.
     */
    private boolean checkStartCall() {
        boolean result = false;
        RongCallSession callSession = RongCallClient.getInstance().getCallSession();
        if (callSession != null && callSession.getActiveTime() > 0) {
            Toast.makeText(callLogsFragment.getActivity(), callSession.getMediaType() == RongCallCommon.CallMediaType.AUDIO ?
                    callLogsFragment.getResources().getString(R.string.rc_voip_call_audio_start_fail) :
                    callLogsFragment.getResources().getString(R.string.rc_voip_call_video_start_fail),
                    Toast.LENGTH_SHORT).show();
        } else {
            ConnectivityManager cm = (ConnectivityManager) callLogsFragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null result means no active network, and the next check treats it the same as a
            // disconnected one.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (null == ni || !(ni.isConnected() && ni.isAvailable())) {
                Toast.makeText(callLogsFragment.getActivity(), callLogsFragment.getString(R.string.rc_voip_call_network_error), Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Sets the type label from the record's CallType. For the conference kinds it also overwrites
     * the row title, and it runs after the staff lookup is started in onBindViewHolder.
     */
    private void setCallType(ViewHolder holder, CallLogInfo callLogInfo) {
        switch (callLogInfo.getType()) {
            case ORDINARY:
                holder.type.setText(cn.rongcloud.rce.R.string.rce_call_type_ordinary);
                break;
            case AUDIO:
                holder.type.setText(cn.rongcloud.rce.R.string.rce_call_type_audio);
                break;
            case VIDEO:
                holder.type.setText(cn.rongcloud.rce.R.string.rce_call_type_video);
                break;
            case CONFERENCE:
                // A conference with a single other party keeps the name set by the staff lookup;
                // any other CONFERENCE shows the generic conference title.
                if (!callLogInfo.isSingleConference()) {
                    holder.name.setText(cn.rongcloud.rce.R.string.rce_call_conference);
                }
                holder.type.setText(cn.rongcloud.rce.R.string.rce_call_type_conference);
                break;
            case BIZ_CALL:
                holder.type.setText(cn.rongcloud.rce.R.string.rce_call_type_biz_call);
                break;
            case CONFERENCE_AUDIO:
                holder.type.setText(cn.rongcloud.rce.R.string.rce_call_type_conference_audio);
                holder.name.setText(cn.rongcloud.rce.R.string.rce_call_voip_audio);
                break;
            case CONFERENCE_VIDEO:
                holder.type.setText(cn.rongcloud.rce.R.string.rce_call_type_conference_video);
                holder.name.setText(cn.rongcloud.rce.R.string.rce_call_conference_voip_video);
                break;
            default:
                break;
        }
    }

    /**
     * Starts ConferenceCallActivity as initiator, passing the participants minus the current user
     * and, when present, the recorded phone numbers. Example: participants [me, a, b] give
     * ADD_MEMBERS [a, b].
     */
    private void startConferenceCall(final CallLogInfo callLogInfo) {
        if (checkStartCall()) {
            Intent intentConf = new Intent(callLogsFragment.getContext(), ConferenceCallActivity.class);

            // A new list is built so that removing the current user leaves the record's own
            // participant list untouched.
            ArrayList<String> uids = new ArrayList<>(callLogInfo.getParticipantIds());
            uids.remove(CacheTask.getInstance().getUserId());
            intentConf.putStringArrayListExtra(Const.ADD_MEMBERS, uids);
            if (callLogInfo.getParticipantPhoneNumbers() != null) {
                intentConf.putStringArrayListExtra(Const.ADD_NUMBERS, new ArrayList<>(callLogInfo.getParticipantPhoneNumbers()));
            }
            // Marks this launch as the start of a new conference rather than joining one.
            intentConf.putExtra(Const.CONFERENCE_ACTION, ConferenceAction.ACTION_CONFERENCE_INITIATOR.getValue());
            callLogsFragment.startActivity(intentConf);
        }
    }

    /**
     * Launches a multi-party audio or video call. The caller picks the action string, and this
     * method adds the conversation type, the full participant list as invited users and the
     * outgoing-call action.
     */
    private void startMultiCall(Intent intent, final CallLogInfo callLogInfo) {
        if (checkStartCall()) {
            // The conversation type is the lowercase name of NONE here, whereas startSingleCall
            // passes PRIVATE.
            intent.putExtra(Const.CONVERSATION_TYPE, Conversation.ConversationType.NONE.getName().toLowerCase());
            intent.putStringArrayListExtra("invitedUsers", new ArrayList<>(callLogInfo.getParticipantIds()));
            intent.putExtra(Const.CALL_ACTION, RongCallAction.ACTION_OUTGOING_CALL.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setPackage restricts the implicit action intent to activities inside this app's own
            // package.
            intent.setPackage(callLogsFragment.getActivity().getPackageName());
            callLogsFragment.startActivity(intent);
        }
    }

    /**
     * One-to-one counterpart of startMultiCall: it passes the private conversation type and the
     * record's single-call target as the target id.
     */
    private void startSingleCall(Intent intent, final CallLogInfo callLogInfo) {
        if (checkStartCall()) {
            intent.putExtra(Const.CONVERSATION_TYPE, Conversation.ConversationType.PRIVATE.getName().toLowerCase());
            intent.putExtra(Const.TARGET_ID, callLogInfo.getSingleCallTargetId());
            intent.putExtra(Const.CALL_ACTION, RongCallAction.ACTION_OUTGOING_CALL.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(callLogsFragment.getActivity().getPackageName());
            callLogsFragment.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        return callLogInfoList.size();
    }

    @Override
    public void onBindViewHolder(final CallLogsAdapter.ViewHolder holder, final int position) {
        // Each item in the list is bound to one CallLogInfo record.
        final CallLogInfo callLogInfo = callLogInfoList.get(position);
        // Tags the row with its record so the async staff callback below can tell whether the
        // holder has since been rebound to a different record.
        holder.name.setTag(callLogInfo);
        // Multi-party rows get a composite portrait: phone-number-only conferences, CONFERENCE
        // records with more than two participants, and the conference audio and video types.
        // Example: a CONFERENCE with 3 participants qualifies, while one with 2 does not.
        if (callLogInfo.isSinglePhoneNumberConference() ||
                (callLogInfo.getType().equals(CallType.CONFERENCE) && callLogInfo.getParticipantCount() > 2) ||
                callLogInfo.getType().equals(CallType.CONFERENCE_AUDIO) || callLogInfo.getType().equals(CallType.CONFERENCE_VIDEO)) {
            // With no stored portrait URL, one is generated, shown, and written back through
            // CallLogTask under the record's UId.
            if (TextUtils.isEmpty(callLogInfo.getPortraitUrl())) {
                callLogInfo.generateCallLogPortrait(callLogsFragment.getActivity(), new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri uri) {
                        holder.portrait.setAvatar(uri);
                        CallLogTask.getInstance().updateCallLogPortrait(callLogInfo.getUId(), uri.toString());
                    }
                });
            } else {
                // A stored portrait URL is parsed and shown directly, with no generation step.
                holder.portrait.setAvatar(Uri.parse(callLogInfo.getPortraitUrl()));
            }
        }

        // One-to-one rows are audio, video, or a conference with a single other party. They show
        // that person's alias, or their name when the alias is empty, plus their default avatar,
        // looked up by the single target id.
        if (callLogInfo.getType().equals(CallType.AUDIO) || callLogInfo.getType().equals(CallType.VIDEO) || callLogInfo.isSingleConference()) {
            final String targetId = callLogInfo.getSingleCallTargetId();
            UserTask.getInstance().getStaffInfo(targetId, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo user) {
                    // Ignores the reply if the holder was rebound to another record while the
                    // lookup ran, so a late result cannot overwrite a recycled row.
                    if (holder.name.getTag() != callLogInfo) {
                        return;
                    }
                    holder.name.setText(TextUtils.isEmpty(user.getAlias()) ? user.getName() : user.getAlias());
                    holder.portrait.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(user)));
                }
            });
        }

        // The participant count appears only for true multi-party conferences. The condition
        // matches the cases in which setCallType replaces the title.
        if ((callLogInfo.getType().equals(CallType.CONFERENCE) && !callLogInfo.isSingleConference()) ||
                callLogInfo.getType().equals(CallType.CONFERENCE_AUDIO) || callLogInfo.getType().equals(CallType.CONFERENCE_VIDEO)
                ) {
            holder.number.setVisibility(View.VISIBLE);
            // The participant count is passed as the argument of the
            // rce_call_log_participants_number format string.
            holder.number.setText(callLogsFragment.getString(cn.rongcloud.rce.R.string.rce_call_log_participants_number, callLogInfo.getParticipantCount()));
        } else {
            holder.number.setVisibility(View.GONE);
        }

        // Runs after the lookups have been started. For conference types it sets the title
        // synchronously.
        setCallType(holder, callLogInfo);

        holder.time.setText(RongDateUtils.getConversationListFormatDate(callLogInfo.getStartTime(), callLogsFragment.getContext()));

        // The direction icon follows the status: outgoing, incoming or missed each has its own
        // drawable.
        if(callLogInfo.getStatus().equals(CallStatus.OUTGOING)){
            holder.status.setImageResource(cn.rongcloud.rce.R.drawable.rce_ic_call_log_mo);
        } else if(callLogInfo.getStatus().equals(CallStatus.INCOMING)){
            holder.status.setImageResource(cn.rongcloud.rce.R.drawable.rce_ic_call_log_mt);
        } else if(callLogInfo.getStatus().equals(CallStatus.MISSED)){
            holder.status.setImageResource(cn.rongcloud.rce.R.drawable.rce_ic_call_log_miss);
        }

        // Missed calls draw both the title and the participant count in the reminder colour; other
        // statuses use the normal text colour.
        holder.name.setTextColor(callLogInfo.getStatus().equals(CallStatus.MISSED) ?
                callLogsFragment.getResources().getColor(cn.rongcloud.rce.R.color.rce_call_log_remind_text) :
                callLogsFragment.getResources().getColor(cn.rongcloud.rce.R.color.color_normal_text));
        holder.number.setTextColor(callLogInfo.getStatus().equals(CallStatus.MISSED) ?
                callLogsFragment.getResources().getColor(cn.rongcloud.rce.R.color.rce_call_log_remind_text) :
                callLogsFragment.getResources().getColor(cn.rongcloud.rce.R.color.color_normal_text));

        // The listener captures this bind's record and adapter position. The delete entries below
        // remove the row by that captured position, then redraw the whole list.
        holder.mainView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Records with more than 16 participants offer only removal, and no staff info is
                // loaded. Example: 17 participants give a one-item dialog.
                if (callLogInfo.getParticipantCount() > 16) {
                    final String[] items;
                    items = new String[]{view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_remove)};
                    OptionsPopupDialog.newInstance(view.getContext(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                        @Override
                        public void onOptionsItemClicked(int which) {

                            switch (which) {
                                // Index 0 is the only entry, removal. It deletes the stored record
                                // first, then drops the row from the list.
                                case 0:
                                    CallLogTask.getInstance().deleteCallLog(callLogInfo);
                                    callLogInfoList.remove(position);
                                    notifyDataSetChanged();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).show();
                } else {
                    // For 16 or fewer participants, all their staff records are loaded first,
                    // because the offered actions depend on the IAM check below.
                    UserTask.getInstance().getStaffInfoList(callLogInfo.getParticipantIds(), new SimpleResultCallback<List<StaffInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<StaffInfo> staffInfoList) {
                            // Becomes true as soon as any participant fails IAM.granted; the loop
                            // stops at the first such participant. When true, only removal is
                            // offered.
                            boolean isContactsPermission = false;
                            for (StaffInfo info : staffInfoList) {
                                if (!IAM.granted(info.getUserId(), info.isExecutive())) {
                                    isContactsPermission = true;
                                    break;
                                }
                            }
                            if (isContactsPermission) {
                                final String[] items;
                                items = new String[]{view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_remove)};
                                OptionsPopupDialog.newInstance(view.getContext(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                                    @Override
                                    public void onOptionsItemClicked(int which) {
                                        switch (which) {
                                            case 0:
                                                CallLogTask.getInstance().deleteCallLog(callLogInfo);
                                                callLogInfoList.remove(position);
                                                notifyDataSetChanged();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).show();
                            } else if (callLogInfo.havePhoneNumber() || callLogInfo.getParticipantCount() > 9) {
                                final String[] items;
                                items = new String[]{
                                        view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_call_conference),
                                        view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_remove)
                                };
                                OptionsPopupDialog.newInstance(view.getContext(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                                    @Override
                                    public void onOptionsItemClicked(int which) {
                                        // Indices follow the items array: 0 starts a conference
                                        // and 1 removes the record.
                                        switch (which) {
                                            case 0:
                                                startConferenceCall(callLogInfo);
                                                break;

                                            case 1:
                                                CallLogTask.getInstance().deleteCallLog(callLogInfo);
                                                callLogInfoList.remove(position);
                                                notifyDataSetChanged();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).show();
                            } else if (callLogInfo.getParticipantUserIdCount() == 2) {
                                final String[] items;
                                items = new String[]{
                                        view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_call_voip_audio),
                                        view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_call_voip_video),
                                        view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_remove)
                                };
                                OptionsPopupDialog.newInstance(view.getContext(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                                    @Override
                                    public void onOptionsItemClicked(int which) {

                                        // Cases 0 and 1 differ only in the action string, which
                                        // selects the audio or video single-call screen.
                                        switch (which) {
                                            case 0:
                                                Intent intentAudio = new Intent("io.rong.intent.action.voip.SINGLEAUDIO");
                                                startSingleCall(intentAudio, callLogInfo);
                                                break;
                                            case 1:
                                                Intent intentVideo = new Intent("io.rong.intent.action.voip.SINGLEVIDEO");
                                                startSingleCall(intentVideo, callLogInfo);
                                                break;
                                            case 2:
                                                CallLogTask.getInstance().deleteCallLog(callLogInfo);
                                                callLogInfoList.remove(position);
                                                notifyDataSetChanged();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).show();
                            } else if (callLogInfo.getParticipantCount() <= 9) {
                                final String[] items;
                                items = new String[]{
                                        view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_call_conference),
                                        view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_call_conference_voip_video),
                                        view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_call_voip_audio),
                                        view.getContext().getResources().getString(cn.rongcloud.rce.R.string.rce_remove)
                                };
                                OptionsPopupDialog.newInstance(view.getContext(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                                    @Override
                                    public void onOptionsItemClicked(int which) {
                                        // Index 1 is video and index 2 is audio, matching the
                                        // order of the items array above.
                                        switch (which) {
                                            case 0:
                                                startConferenceCall(callLogInfo);
                                                break;

                                            case 1:
                                                Intent multiVideoIntent = new Intent("io.rong.intent.action.voip.MULTIVIDEO");
                                                startMultiCall(multiVideoIntent, callLogInfo);
                                                break;

                                            case 2:
                                                Intent multiAudioIntent = new Intent("io.rong.intent.action.voip.MULTIAUDIO");
                                                startMultiCall(multiAudioIntent, callLogInfo);
                                                break;

                                            case 3:
                                                CallLogTask.getInstance().deleteCallLog(callLogInfo);
                                                callLogInfoList.remove(position);
                                                notifyDataSetChanged();
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public CallLogsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // With a null root, the item layout's own layout_ attributes on its root element are not
        // applied.
        View view = View.inflate(viewGroup.getContext(), cn.rongcloud.rce.R.layout.rce_call_log_list_item, null);
        return new ViewHolder(view);
    }

    /**
     * Replaces the backing list by reference, so later deletes in this adapter also remove from
     * the caller's list, then redraws every row.
     */
    public void setData(List<CallLogInfo> callLogInfoList) {
        this.callLogInfoList = callLogInfoList;
        notifyDataSetChanged();
    }
}

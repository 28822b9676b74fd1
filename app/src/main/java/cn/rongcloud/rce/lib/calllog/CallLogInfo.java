/*
 * Holds one call-log entry (its participants as user IDs and phone numbers, start time, initiator,
 * status and type) and builds a composite portrait for it. generateCallLogPortrait collects at
 * most four UserInfo entries in a fixed order and passes them to assembleAvatar, which asks
 * PortraitUtils to draw an image keyed by the entry's uId. The order is staff looked up by user
 * ID, then phone contacts matched by number, then bare numbers. The running total lives in the
 * assembleCount field, which the nested callbacks share, so generateCallLogPortrait resets it
 * first. The finished portrait reaches the caller as a file Uri through the supplied callback.
 */
package cn.rongcloud.rce.lib.calllog;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CallLogTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.PortraitUtils;

import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallLogInfo {
    private final static String TAG = CallLogInfo.class.getSimpleName();

    private List<String> participantIds;
    private List<String> participantPhoneNumbers;
    private String portraitUrl;
    private long startTime;
    private String uId;
    private String initiator;
    private CallStatus status;
    private CallType type;

    /**
     * Number of members added so far during the current generateCallLogPortrait run; it is
     * compared against COMPOSITE_MAX_NUMBER after every add.
     */
    private int assembleCount;
    /**
     * Portrait edge in dp, converted to device pixels through PortraitUtils.dip2px before drawing.
     */
    private final int PORTRAIT_SIZE = 75;
    /**
     * Upper bound on members drawn into one composite portrait; each collecting loop stops as soon
     * as assembleCount reaches it.
     */
    private final int COMPOSITE_MAX_NUMBER = 4;

    /**
     * On success the generated file becomes a file Uri and goes to the callback if one was given.
     * On error only a log line is written and the callback is not called, so the caller gets no
     * failure signal.
     */
    private void assembleAvatar(final Context context, List<UserInfo> userList, final SimpleResultCallback<Uri> callback) {
        PortraitUtils.getInstance().assembleAvatar(this.getUId(), PortraitUtils.dip2px(context, this.PORTRAIT_SIZE), new PortraitUtils.CreatePortraitCallback() {
            public void onCreated(Bitmap bitmap, File path) {
                Uri uri = Uri.fromFile(path);
                if (callback != null) {
                    callback.onSuccess(uri);
                }
                RceLog.d(CallLogInfo.TAG, "assembleAvatar : " + path);
            }

            public void onError() {
                RceLog.e(CallLogInfo.TAG, "assembleAvatar error");
            }
        }, userList);
    }

    /**
     * Starts an asynchronous chain and returns before the portrait exists. Example: three staff
     * IDs and two numbers, one of which matches a contact, give staff 3 plus contact 1. The count
     * then hits 4, so the unmatched number is skipped and four members are drawn.
     */
    public void generateCallLogPortrait(final Context context, final SimpleResultCallback<Uri> callback) {
        // The counter is a field that survives between calls on the same entry, so it must start
        // from zero here.
        this.assembleCount = 0;
        UserTask.getInstance().getStaffInfoList(this.getParticipantIds(), new SimpleResultCallback<List<StaffInfo>>() {
            public void onSuccessOnUiThread(List<StaffInfo> staffList) {
                final List<UserInfo> userList = new ArrayList();
                // A null or empty staff list adds nothing and falls through to the phone-number
                // stage.
                if (staffList != null && staffList.size() > 0) {
                    Iterator staffIterator = staffList.iterator();

                    while (staffIterator.hasNext()) {
                        StaffInfo staffInfo = (StaffInfo) staffIterator.next();
                        // An empty portrait URL becomes a null Uri rather than a parsed empty
                        // string.
                        UserInfo userInfo = new UserInfo(staffInfo.getUserId(), staffInfo.getName(), TextUtils.isEmpty(staffInfo.getPortraitUrl()) ? null : Uri.parse(staffInfo.getPortraitUrl()));
                        userList.add(userInfo);
                        ++CallLogInfo.this.assembleCount;
                        if (CallLogInfo.this.assembleCount >= COMPOSITE_MAX_NUMBER) {
                            break;
                        }
                    }
                }

                // The phone stage runs only when slots remain and numbers exist; otherwise the
                // portrait is built at once from staff alone. remainPhoneNumbers is a copy, so
                // matched numbers can be crossed off without changing the stored list.
                if (CallLogInfo.this.assembleCount < COMPOSITE_MAX_NUMBER && CallLogInfo.this.getParticipantPhoneNumbers() != null) {
                    final List<String> remainPhoneNumbers = new ArrayList(CallLogInfo.this.getParticipantPhoneNumbers());
                    CallLogTask.getInstance().getPhoneContactsByNumbers(CallLogInfo.this.getParticipantPhoneNumbers(), new SimpleResultCallback<List<PhoneContact>>() {
                        public void onSuccessOnUiThread(List<PhoneContact> contactList) {

                            PhoneContact phoneContact;
                            for (Iterator it = contactList.iterator(); it.hasNext(); ) {
                                phoneContact = (PhoneContact) it.next();
                                String phoneNumber = phoneContact.getPhoneNum();
                                // The prefix is stripped only for the UserInfo ID; the raw number
                                // is still what gets crossed off remainPhoneNumbers below.
                                if (phoneNumber.startsWith("+86")) {
                                    phoneNumber = phoneNumber.replace("+86", "");
                                }

                                // A contact with a photo gets a Uri to its system contact entry
                                // built from the contact ID, not the photo URI itself.
                                UserInfo info = new UserInfo(phoneNumber, phoneContact.getDisplayName(), TextUtils.isEmpty(phoneContact.getPhotoUri()) ? null : ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phoneContact.getContactId()));
                                remainPhoneNumbers.remove(phoneContact.getPhoneNum());
                                userList.add(info);
                                ++CallLogInfo.this.assembleCount;
                                if (CallLogInfo.this.assembleCount >= COMPOSITE_MAX_NUMBER) {
                                    break;
                                }
                            }

                            // Numbers without a matching phone contact are shown by the number itself
                            if (CallLogInfo.this.assembleCount < COMPOSITE_MAX_NUMBER) {
                                for (Iterator it = CallLogInfo.this.getParticipantPhoneNumbers().iterator(); it.hasNext(); ) {
                                    String phoneNumber = (String) it.next();
                                    // Walking the stored list keeps the participants' order. Only
                                    // numbers that no contact claimed are added, with the number
                                    // as both ID and name and no portrait.
                                    if (remainPhoneNumbers.contains(phoneNumber)) {
                                        if (phoneNumber.startsWith("+86")) {
                                            phoneNumber = phoneNumber.replace("+86", "");
                                        }

                                        UserInfo info = new UserInfo(phoneNumber, phoneNumber, null);
                                        userList.add(info);
                                        ++CallLogInfo.this.assembleCount;
                                        if (CallLogInfo.this.assembleCount >= COMPOSITE_MAX_NUMBER) {
                                            break;
                                        }
                                    }
                                }
                            }

                            // The portrait is built here only after the contact lookup has
                            // answered, so phone contacts and bare numbers are included.
                            CallLogInfo.this.assembleAvatar(context, userList, callback);
                        }
                    });
                } else {
                    CallLogInfo.this.assembleAvatar(context, userList, callback);
                }

            }
        });
    }

    public String getInitiator() {
        return this.initiator;
    }

    /**
     * Sum of user IDs and phone numbers; participantIds must already be set, while a null phone
     * list counts as zero.
     */
    public int getParticipantCount() {
        int count = this.getParticipantIds().size();
        if (this.getParticipantPhoneNumbers() != null) {
            count += this.getParticipantPhoneNumbers().size();
        }
        return count;
    }

    public List<String> getParticipantIds() {
        return this.participantIds;
    }

    public int getParticipantPhoneNumberCount() {
        return this.participantPhoneNumbers != null ? this.participantPhoneNumbers.size() : 0;
    }

    public List<String> getParticipantPhoneNumbers() {
        return this.participantPhoneNumbers;
    }

    public int getParticipantUserIdCount() {
        return this.getParticipantIds().size();
    }

    public String getPortraitUrl() {
        return this.portraitUrl;
    }

    /**
     * Returns the first participant ID that differs from the current user's staff ID, or null when
     * the list is empty or holds only that ID. Example: [me, bob, carol] yields bob.
     */
    public String getSingleCallTargetId() {
        Iterator idIterator = this.participantIds.iterator();

        String id;
        do {
            if (!idIterator.hasNext()) {
                id = null;
                break;
            }

            id = (String) idIterator.next();
        } while (id.equals(CacheTask.getInstance().getMyStaffInfo().getUserId()));

        return id;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public CallStatus getStatus() {
        return this.status;
    }

    public CallType getType() {
        return this.type;
    }

    public String getUId() {
        return this.uId;
    }

    /**
     * True only for a non-null, non-empty phone list.
     */
    public boolean havePhoneNumber() {
        return this.participantPhoneNumbers != null && this.participantPhoneNumbers.size() > 0;
    }

    /**
     * A two-person conference where both participants are user IDs and no phone number is
     * involved.
     */
    public boolean isSingleConference() {
        return this.getType().equals(CallType.CONFERENCE) && this.getParticipantCount() == 2 && this.getParticipantUserIdCount() == 2;
    }

    /**
     * A two-person conference where exactly one participant joined by phone number, leaving the
     * other counted among the user IDs.
     */
    public boolean isSinglePhoneNumberConference() {
        return this.getType().equals(CallType.CONFERENCE) && this.getParticipantCount() == 2 && this.havePhoneNumber() && this.getParticipantPhoneNumberCount() == 1;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public void setParticipantIds(List<String> participantIds) {
        this.participantIds = participantIds;
    }

    public void setParticipantPhoneNumbers(List<String> participantPhoneNumbers) {
        this.participantPhoneNumbers = participantPhoneNumbers;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(CallStatus status) {
        this.status = status;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public void setUId(String uid) {
        this.uId = uid;
    }
}

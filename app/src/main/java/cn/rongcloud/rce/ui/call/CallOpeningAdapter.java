/*
 * Binds a list of ParticipantInfo entries to cells for a call being set up, and chooses each
 * cell's content by the entry's type code. Code 1 is an add cell and code 2 a remove cell. Code 4
 * is a phone contact found in phoneContacts by number. Code 3 is a staff member fetched
 * asynchronously through UserTask. setDeleteStatus toggles a flag and forces a rebind; getView
 * then shows a delete icon on contact cells and on staff cells other than the current user, and
 * that icon reports the entry to the DeleteMemberListener. The counts on the add and remove cells
 * come from the total list size.
 */
package cn.rongcloud.rce.ui.call;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.call.conference.ParticipantInfo;

import io.rong.imkit.widget.AsyncImageView;

import java.util.List;

public class CallOpeningAdapter extends BaseAdapter {

    private Context context;
    private List<ParticipantInfo> participantInfoList;
    private List<PhoneContact> phoneContacts;
    private DeleteMemberListener deleteMemberListener;
    /**
     * When true, contact cells and staff cells other than the current user show a delete icon.
     * Change it only through setDeleteStatus so the list is redrawn.
     */
    private boolean isDeleteStatus = false;

    public CallOpeningAdapter(Context context, List<ParticipantInfo> participantInfoList,
                              List<PhoneContact> phoneContacts, DeleteMemberListener deleteMemberListener) {
        this.context = context;
        this.participantInfoList = participantInfoList;
        this.phoneContacts = phoneContacts;
        this.deleteMemberListener = deleteMemberListener;
    }

    @Override
    public int getCount() {
        return participantInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return participantInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Standard view-holder reuse: child views are looked up once when a cell is inflated and
        // kept in its tag, and a recycled cell takes its holder back from the tag.
        if(convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.rce_item_conference_opening, null);
            viewHolder.ivAvatar = (AsyncImageView) convertView.findViewById(R.id.iv_conference_opening_avatar);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_conference_opening_name);
            viewHolder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_conference_opening_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reset first, because a recycled cell may still show the delete icon from an entry it
        // held earlier. Only the branches below turn it back on.
        viewHolder.ivDelete.setVisibility(View.GONE);

        final ParticipantInfo participantInfo = participantInfoList.get(position);
        // Records which entry the holder now shows, so the asynchronous staff callback can tell
        // whether the cell was reused for another entry before it returned.
        viewHolder.participantInfo = participantInfo;
        if(participantInfo.getType() == 1) {
            // The remaining count is 16 minus (list size - 2). With 5 entries it shows 13, and
            // with 18 entries it shows 0.
            viewHolder.tvName.setText(context.getString(R.string.rce_conference_can_select_person,
                    (16 - ((participantInfoList.size() - 2)))));

            // At 18 entries the count above has reached 0, so the add icon is drawn in its
            // disabled image.
            if(participantInfoList.size() == 18) {
                viewHolder.ivAvatar.setImageResource(R.drawable.rce_ic_conference_call_add_disable);
            } else {
                viewHolder.ivAvatar.setImageResource(R.drawable.rce_ic_conference_call_add_default);
            }

        } else if(participantInfo.getType() == 2) {
            viewHolder.tvName.setText(context.getString(R.string.rce_conference_remove));

            // With 4 or fewer entries the remove control is made non-clickable and drawn in its
            // pressed image.
            if(participantInfoList.size() <= 4) {
                viewHolder.ivAvatar.setClickable(false);
                viewHolder.ivAvatar.setImageResource(R.drawable.rce_ic_conference_call_remove_pressed);
            } else {
                viewHolder.ivAvatar.setImageResource(R.drawable.rce_ic_conference_call_remove);
            }

        } else if(participantInfo.getType() == 4) {
            // Uses only the first contact whose number equals the entry's number exactly. If none
            // matches, this branch sets nothing on the cell.
            for(PhoneContact phoneContact : phoneContacts) {
                if(phoneContact.getPhoneNum().equals(participantInfo.getPhoneNum())) {
                    viewHolder.tvName.setText(phoneContact.getDisplayName());
                    // With no photo URI an avatar is generated from the display name and number.
                    // Otherwise the avatar points at the contact's entry in the system contacts
                    // provider by its ID.
                    if(TextUtils.isEmpty(phoneContact.getPhotoUri())) {
                        viewHolder.ivAvatar.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(
                                phoneContact.getDisplayName(), phoneContact.getPhoneNum())));
                    } else {
                        viewHolder.ivAvatar.setAvatar(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                phoneContact.getContactId()));
                    }

                    if(isDeleteStatus) {
                        viewHolder.ivDelete.setVisibility(View.VISIBLE);
                        viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(deleteMemberListener != null) {
                                    deleteMemberListener.onDeleteMember(participantInfo);
                                }
                            }
                        });
                    }
                    break;

                }
            }

        } else if(participantInfo.getType() == 3){
            // The staff lookup completes later on the UI thread, so the name, avatar and delete
            // icon are all filled in inside the callback rather than here.
            UserTask.getInstance().getStaffInfo(participantInfo.getUserId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    // The cell may have been recycled for another entry while the lookup ran, so
                    // the holder's entry is compared by reference and a stale result is dropped.
                    if (viewHolder.participantInfo != participantInfo) {
                        return;
                    }
                    // The current user's own cell gets a fixed label and never gets a delete icon.
                    if (CacheTask.getInstance().getUserId().equals(participantInfo.getUserId())) {
                        viewHolder.tvName.setText(context.getString(R.string.rce_conference_me));
                    } else {
                        viewHolder.tvName.setText(staffInfo.getName());

                        if(isDeleteStatus) {
                            viewHolder.ivDelete.setVisibility(View.VISIBLE);
                            viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(deleteMemberListener != null) {
                                        deleteMemberListener.onDeleteMember(participantInfo);
                                    }
                                }
                            });
                        }
                    }

                    viewHolder.ivAvatar.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo)));
                }
            });
        }

        return convertView;
    }

    public boolean isDeleteStatus() {
        return isDeleteStatus;
    }

    /**
     * Sets the flag, then calls notifyDataSetChanged so every visible cell runs getView again and
     * shows or hides its delete icon.
     */
    public void setDeleteStatus(boolean isDeleteStatus) {
        this.isDeleteStatus = isDeleteStatus;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        AsyncImageView ivAvatar;
        TextView tvName;
        ImageView ivDelete;
        ParticipantInfo participantInfo;
    }

    /**
     * Called when a cell's delete icon is tapped. It receives the entry that was bound to that
     * cell when the icon's listener was set.
     */
    interface DeleteMemberListener {
        void onDeleteMember(ParticipantInfo participantInfo);
    }
}

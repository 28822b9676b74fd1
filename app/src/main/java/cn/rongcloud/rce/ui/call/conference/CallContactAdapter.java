/*
 * Adapts the shared contact-selection list for conference calls by putting a phone-contacts row
 * and a spacer at its head, but only when the current user's type allows conference calls. Each
 * custom model's type is a layout resource ID, and createCustomViewHolder turns that ID back into
 * the matching holder. Tapping the phone-contacts row passes the click on to the listener held by
 * the base adapter.
 */
package cn.rongcloud.rce.ui.call.conference;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.ui.group.ContactFilter;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectContactAdapter;

import java.util.ArrayList;
import java.util.List;

public class CallContactAdapter extends SelectContactAdapter {
    public CallContactAdapter(SelectContactActivity context) {
        super(context);
    }

    @Override
    protected List<ContactFilter> createBaseItems() {
        List<ContactFilter> listItemModels = new ArrayList<>();
        // Staff and visitors are checked against separate feature switches. The user type comes
        // from the cached own staff info.
        boolean isEnable = CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.STAFF) ?
                FeatureConfigManager.getInstance().conferenceCallEnableAsStaff() :
                FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor();

        if (isEnable) {
            // The two models are added in this order, so the phone-contacts row sits above the
            // spacer. When the feature is off, the list gets no head items.
            listItemModels.add(new PhoneContactModel(R.string.rce_phone_contact));
            listItemModels.add(new DividerModel());
        }
        return listItemModels;
    }

    @Override
    protected void onBindCustomViewHolder(ContactFilter listItemModel, RecyclerView.ViewHolder viewHolder) {
        // Only the phone-contacts row needs binding; the spacer holder has nothing to fill in.
        if (listItemModel instanceof PhoneContactModel) {
            PhoneContactViewHolder phoneContactViewHolder = (PhoneContactViewHolder) viewHolder;
            phoneContactViewHolder.updatePhoneContactItem();
        }
    }

    @Override
    protected RecyclerView.ViewHolder createCustomViewHolder(View view, int viewType) {
        // This must give the same result as the check in createBaseItems. When it is false, no models
        // of these types are bound and this returns null.
        boolean isEnable = CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.STAFF) ?
                FeatureConfigManager.getInstance().conferenceCallEnableAsStaff() :
                FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor();

        if (isEnable) {
            // Any view type other than the phone-contact layout, such as the divider layout, gets
            // a spacer holder.
            return viewType == R.layout.rce_phone_contact_item ? new PhoneContactViewHolder(view)
                    : new DividerViewHolder(view);
        } else {
            return null;
        }
    }

    @Override
    protected int getCustomItemType(ContactFilter listItemModel) {
        // The returned type is the layout ID that each model's constructor passed to setType.
        return listItemModel.getType();
    }

    private class DividerViewHolder extends RecyclerView.ViewHolder {
        DividerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * 手机联系人模型
     */
    private class PhoneContactModel extends ContactFilter {
        int title;

        PhoneContactModel(int title) {
            this.title = title;
            // The layout ID doubles as the item type, which createCustomViewHolder compares
            // against.
            setType(R.layout.rce_phone_contact_item);
        }
    }

    /**
     * 手机联系人选择View
     */
    private class PhoneContactViewHolder extends RecyclerView.ViewHolder {
        TextView tvPhoneContact;

        public PhoneContactViewHolder(View itemView) {
            super(itemView);
            tvPhoneContact = (TextView) itemView
                    .findViewById(R.id.tv_phone_contact);
        }

        public void updatePhoneContactItem() {
            tvPhoneContact.setText(R.string.rce_phone_contact);
            // The listener is set again on each bind and replaces the one set earlier on a reused
            // row. The click is passed on only when the base adapter has a listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (contactItemClickListener != null) {
                        contactItemClickListener.onClick(view);
                    }
                }
            });
        }
    }

    /**
     * 占位 View 20dp 类似于 20dp 高度的 Line
     */
    private class DividerModel extends ContactFilter {

        public DividerModel() {
            // Uses the 20dp divider layout as its type, so createCustomViewHolder gives it a
            // DividerViewHolder.
            setType(R.layout.rce_item_divider_20);
        }
    }
}

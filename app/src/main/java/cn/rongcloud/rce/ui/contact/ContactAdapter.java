package cn.rongcloud.rce.ui.contact;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;

class ContactAdapter extends RecyclerView.Adapter {

    private ArrayList<ContactItem> items = new ArrayList<>();
    private int currentPosition;
    private ContactItem.SectionHeaderItem currentSection;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemViewHolder(parent, viewType);
    }


    private final ContactFragment fragment;

    public ContactAdapter(ContactFragment fragment) {
        this.fragment = fragment;
    }


    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        private BaseViewHolder(View itemView) {
            super(itemView);
        }


        abstract void bind(int position);

    }


    private class SpacerViewHolder extends BaseViewHolder {

        SpacerViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(int position) {
            //do nothing

        }
    }


    private abstract class ContactViewHolder extends BaseViewHolder {

        protected View rootView;
        protected AsyncImageView portrait;
        protected TextView title;
        protected TextView detail;
        protected ImageView icon;
        protected View divider;
        protected TextView unreadCount;


        ContactViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            this.portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            this.title = (TextView) itemView.findViewById(R.id.rce_title);
            this.detail = (TextView) itemView.findViewById(R.id.rce_detail);
            this.icon = (ImageView) itemView.findViewById(R.id.rce_delete);
            this.divider = itemView.findViewById(R.id.rce_divider);
            this.unreadCount = (TextView) itemView.findViewById(R.id.rce_unread_count);
        }


        protected void layoutDivider(ContactItem item, int position) {

            if (position + 1 < items.size() && items.get(position + 1) instanceof ContactItem.DividerItem) {

                divider.setVisibility(View.INVISIBLE);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) divider.getLayoutParams();

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                divider.setLayoutParams(layoutParams);
            }
        }
    }


    private abstract class ExpandableViewHolder extends ContactViewHolder {

        ExpandableViewHolder(View itemView) {
            super(itemView);

            detail.setVisibility(View.GONE);
        }

        @Override
        void bind(int position) {
            final ContactItem.SectionItem section = (ContactItem.SectionItem) items.get(position);

            if (section.avatarRes != 0) {
                portrait.setAvatar(section.portraitUrl, section.avatarRes);
            } else {
                portrait.setAvatar(section.portraitUrl, R.drawable.ac_rce_ic_my_organize);
            }
            title.setText(section.name);
            icon.setImageResource(R.drawable.rce_ic_down_arrow);

            if (section.expanded) {
                icon.animate().setDuration(10).rotation(-180).start();
            }

            layoutDivider(section, position);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSection(section);
                }
            });
        }

        private void toggleSection(ContactItem.SectionItem section) {
            int position = getAdapterPosition() + 1;
            if (!section.expanded) {
                icon.animate().setDuration(500).rotation(-180).start();

                for (ContactItem item : section.children) {
                    items.add(position, item);
                    position++;
                }

                notifyItemRangeInserted(getAdapterPosition() + 1, section.children.size());
            } else {
                icon.animate().setDuration(500).rotation(0).start();

                for (int i = 0, j = section.children.size(); i < j; i++) {
                    items.remove(position);
                }

                notifyItemRangeRemoved(getAdapterPosition() + 1, section.children.size());
            }

            section.expanded = !section.expanded;

            layoutDivider(section, getAdapterPosition());
        }
    }


    private class FavoriteViewHolder extends ContactViewHolder {

        FavoriteViewHolder(View itemView) {
            super(itemView);

            detail.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        }

        @Override
        void bind(final int position) {

            final ContactItem.StaffItem item = (ContactItem.StaffItem) items.get(position);


            if (!TextUtils.isEmpty(item.alias)) {
                title.setText(item.alias);
            } else {
                title.setText(item.name);
            }

            String url = item.portraitUrl;
            if (TextUtils.isEmpty(url)) {
                url = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }

            portrait.setAvatar(url, R.drawable.rc_default_portrait);


            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (item.listener != null) {

                        item.listener.onContactSelected(item.id, item.alias != null ? item.alias : item.name, item.portraitUrl);

                    } else {

                        Intent intent = new Intent(fragment.getContext(), UserDetailActivity.class);
                        intent.putExtra(Const.USER_ID, item.id);
                        intent.putExtra(Const.POSITION, position);
                        fragment.startActivityForResult(intent, IntentRequestCode.VIEW_USER_DETAIL);


                    }

                }
            });

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (item.listener == null) {
                        String[] menus = new String[1];
                        menus[0] = v.getContext().getResources().getString(R.string.rce_options_remove_from_contacts_list);
                        OptionsPopupDialog dialog = OptionsPopupDialog.newInstance(v.getContext(), menus).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                            @Override
                            public void onOptionsItemClicked(int which) {
                                UserTask.getInstance().deleteStarContact(item.id, new BooleanResultCallback() {
                                    @Override
                                    public void onFalseOnUiThread(RceErrorCode errorCode) {
                                        //show remove failed
                                        Toast.makeText(RceApp.application, RceApp.application.getResources().getString(R.string.rce_delete_fav_contact_fail), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onTrueOnUiThread() {
                                        //show remove success
                                        items.remove(position);
                                        currentSection.children.remove(position - (currentPosition + 1));
                                        notifyItemRemoved(position);
                                        Toast.makeText(RceApp.application, RceApp.application.getResources().getString(R.string.rce_delete_fav_contact_success), Toast.LENGTH_SHORT).show();

                                    }
                                });

                            }
                        });

                        dialog.show();
                    }
                    return true;
                }
            });
            layoutDivider(item, position);
        }


        @Override
        protected void layoutDivider(ContactItem item, int position) {

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) divider.getLayoutParams();

                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.rce_portrait);

                divider.setLayoutParams(layoutParams);
        }
    }

    private class ActionViewHolder extends ContactViewHolder {
        ActionViewHolder(View itemView) {
            super(itemView);

            detail.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        }

        @Override
        void bind(int position) {

            ContactItem.ActionItem action = (ContactItem.ActionItem) items.get(position);

            title.setText(action.name);

            if (action.avatarRes != 0) {
                portrait.setAvatar(action.portraitUrl, action.avatarRes);
            } else {
                portrait.setAvatar(action.portraitUrl, R.drawable.rc_default_portrait);
            }

            layoutDivider(action, position);

            rootView.setOnClickListener(action.clickListener);

            int unreadCountNumber = action.getUnreadCount();

            if (unreadCountNumber > 0) {
                unreadCount.setVisibility(View.VISIBLE);
                unreadCount.setText(unreadCountNumber > 99 ? ".." : String.valueOf(unreadCountNumber));
            } else {
                unreadCount.setVisibility(View.GONE);
            }
        }

        @Override
        protected void layoutDivider(ContactItem item, int position) {

            if (position + 1 < items.size() && !(items.get(position + 1) instanceof ContactItem.DividerItem)) {

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) divider.getLayoutParams();

                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.rce_ll_text);

                divider.setLayoutParams(layoutParams);

                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class SectionHeaderViewHolder extends ExpandableViewHolder {

        SectionHeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(int position) {
            super.bind(position);
            currentPosition = position;
            currentSection = (ContactItem.SectionHeaderItem) items.get(position);
        }
    }

    private class SectionChildViewHolder extends ExpandableViewHolder {

        SectionChildViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void layoutDivider(ContactItem item, int position) {
            ContactItem.SectionChildItem section = (ContactItem.SectionChildItem) item;

            if (position + 1 < items.size() && items.get(position + 1) instanceof ContactItem.DividerItem)
                divider.setVisibility(View.INVISIBLE);
            else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) divider.getLayoutParams();

                if (section.expanded) {
                    layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.rce_ll_text);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                divider.setLayoutParams(layoutParams);

                divider.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        BaseViewHolder viewHolder = (BaseViewHolder) holder;

        bindViewHolder(viewHolder, position);

    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        BaseViewHolder holder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case ContactItem.DIVIDER:
                View v1 = inflater.inflate(R.layout.rce_item_divider_20, parent, false);

                holder = new SpacerViewHolder(v1);

                break;

            case ContactItem.ACTION:
                View v2 = inflater.inflate(R.layout.rce_contact_list_item, parent, false);
                holder = new ActionViewHolder(v2);
                break;

            case ContactItem.SECTION_HEADER:
                View v = inflater.inflate(R.layout.rce_contact_list_item, parent, false);
                holder = new SectionHeaderViewHolder(v);
                break;

            case ContactItem.SECTION_CHILD:
                v = inflater.inflate(R.layout.rce_contact_list_item, parent, false);
                holder = new SectionChildViewHolder(v);
                break;

            case ContactItem.FAVORITE_STAFF:
                View v3 = inflater.inflate(R.layout.rce_contact_list_item, parent, false);
                holder = new FavoriteViewHolder(v3);
                break;

            default:
                break;
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    ArrayList<ContactItem> getItems() {
        return items;
    }

    void setItems(ArrayList<ContactItem> items) {
        this.items = items;
    }

    public void updateUnreadCount(int count) {
        int position = 0;
        String friendTag = fragment.getString(R.string.rce_contact_my_friends);

        for (ContactItem item : items) {


            if (friendTag.equals(item.name)) {

                ((ContactItem.ActionItem) item).setUnreadCount(count);

                break;
            } else {
                position++;
            }
        }

        notifyItemChanged(position);


    }

    public boolean updateDisplayName(int position, String userId, String displayName) {

        ContactItem item = items.get(position);

        boolean isUpdateSuccess = false;

        if (item instanceof ContactItem.StaffItem) {

            if (item.id.equals(userId)) {

                item.alias = displayName;
                isUpdateSuccess = true;
            }
        }

        return isUpdateSuccess;

    }
}

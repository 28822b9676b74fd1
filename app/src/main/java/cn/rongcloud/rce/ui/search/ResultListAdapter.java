/*
 * Base list adapter for search results. It holds a list of ItemModel subclasses and a mode value,
 * and inflates one shared row layout. Subclasses decide what each row shows and does on click
 * through onBindView and onCreateClickListener. getView reuses rows through ViewHolder, resets
 * their state on every bind, then calls the hook. Portrait helpers choose a group or contact image
 * for each model kind and generate defaults when none is stored. In summary mode at most three
 * rows are shown, and the contact-picking selection is read from SelectContactActivity's static
 * map.
 */
package cn.rongcloud.rce.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.contact.OnContactItemClickListener;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ResultListAdapter extends BaseAdapter {

	protected Context context;
	/**
	 * Set only together with the list in setModelList; among the methods here, only getModeType
	 * reads it.
	 */
	protected int modeType;
	/**
	 * Starts empty, so getCount is 0 before setModelList. The wildcard type lets one adapter show
	 * any model kind.
	 */
	protected ArrayList<? extends ItemModel> itemModelList = new ArrayList<>();
	protected OnContactItemClickListener onContactItemClickListener;
	/**
	 * Replaced, not merged, by setSelectedDeleteGroupMemberList; the getter returns this same list
	 * object.
	 */
	private ArrayList<String> selectedDeleteGroupMemberList = new ArrayList<>();
	private boolean isSummary;
	private LayoutInflater inflater;
	private String targetIdOfContactCard;
	private Conversation.ConversationType conversationTypeOfContactCard;
	private boolean contactSelectable;

	public ResultListAdapter(Context context) {
		this(context, false);
	}

	public ResultListAdapter(Context context, boolean isSummary) {
		this.context = context;
		this.isSummary = isSummary;
		this.inflater = LayoutInflater.from(context);

	}

	public static final class ViewHolder {
		// 选择框
		public ImageView checkBox;
		// 头像
		public AsyncImageView portraitView;
		// 名字
		public TextView titleView;
		//群成员
		public LinearLayout linearTitle;
		public TextView groupTypeView;
		public TextView groupNumberView;

		//时间
		public TextView timeView;
		//职位
		public TextView detailView;
		//电话
		public TextView phoneView;

		// 删除按钮
		public ImageView deleteView;

		public ImageView rightIcon;

		protected ViewHolder() {
		}
	}

	/**
	 * Measures with UNSPECIFIED specs for both width and height, so the result is the text's
	 * natural width in pixels, not limited by any parent.
	 */
	public int calTextViewWidth(TextView textview) {
		int height = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int width = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		textview.measure(width, height);
		int msgWidth = textview.getMeasuredWidth();
		return msgWidth;
	}


	public Conversation.ConversationType getConversationTypeOfContactCard() {
		return conversationTypeOfContactCard;
	}

	public void setConversationTypeOfContactCard(Conversation.ConversationType conversationType) {
		conversationTypeOfContactCard = conversationType;
	}

	@Override
	public int getCount() {
		// Summary mode caps the row count at three: a list of 10 shows 3, and a list of 2 shows 2.
		if (isSummary) {
			return Math.min(itemModelList.size(), 3);
		} else {
			return itemModelList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return itemModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getModeType() {
		return modeType;
	}

	protected int getScreenWidth() {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		return dm.widthPixels;
	}

	public ArrayList<String> getSelectedDeleteGroupMemberList() {
		return selectedDeleteGroupMemberList;
	}

	/**
	 * Returns SelectContactActivity's static map rather than state held here, so selections are
	 * shared with that screen.
	 */
	public LinkedHashMap<String, SelectedContactInfo> getSelectedList() {
		return SelectContactActivity.getSelectedContacts();
	}

	public String getTargetIdOfContactCard() {
		return targetIdOfContactCard;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.rce_search_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.rce_checkbox);
			viewHolder.portraitView = (AsyncImageView) convertView.findViewById(R.id.rce_portrait);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.rce_title);
			viewHolder.groupTypeView = (TextView) convertView.findViewById(R.id.iv_group_type);
			viewHolder.groupNumberView = (TextView) convertView.findViewById(R.id.rce_group_number);
			viewHolder.linearTitle = (LinearLayout) convertView.findViewById(R.id.linear_title);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.rce_time);
			viewHolder.phoneView = (TextView) convertView.findViewById(R.id.rce_phone);
			viewHolder.detailView = (TextView) convertView.findViewById(R.id.rce_detail);
			viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.rce_delete);
			viewHolder.rightIcon = (ImageView) convertView.findViewById(R.id.iv_right_icon);

			// The checkbox takes neither clicks nor focus, so taps reach the row's listener.
			viewHolder.checkBox.setClickable(false);
			viewHolder.checkBox.setFocusable(false);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Binding comes first. The default onCreateClickListener returns null, which replaces any
		// listener a recycled row still had.
		bindViewHolder(viewHolder, position);
		convertView.setOnClickListener(onCreateClickListener(convertView, position));
		return convertView;
	}

	/**
	 * When a model has no portrait, one is generated from its display name and id and stored back
	 * into the model, so later binds reuse it. Message models use searchShowName, because their
	 * constructors do not set name.
	 */
	private void setContactPortraitUrl(ItemModel itemModel, AsyncImageView avatarImageView) {
		if (TextUtils.isEmpty(itemModel.portraitUrl)) {
			if (itemModel instanceof ItemModel.MessageItemModel) {
				itemModel.portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(((ItemModel.MessageItemModel) itemModel).searchShowName, itemModel.id);
			} else {
				itemModel.portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(itemModel.name, itemModel.id);
			}
		}
		avatarImageView.setAvatar(Uri.parse(itemModel.portraitUrl));
	}

	private void setGroupPortraitUrl(final String groupId, final String groupPortraitUrl, final AsyncImageView portraitView) {
		// If the stored portrait exists it is shown directly. Otherwise one is generated and set
		// on the UI thread when ready, if the view still shows this group.
		portraitView.setTag(R.id.rce_portrait, groupId);
		if (!GroupTask.getInstance().isGroupPortraitExist(groupPortraitUrl)) {
			GroupTask.getInstance().generateAndRefreshGroupPortrait(groupId, new SimpleResultCallback<Uri>() {
				@Override
				public void onSuccessOnUiThread(final Uri uri) {
					// bindViewHolder clears this tag on every bind, so a late result is dropped
					// once the recycled view shows another group or no group.
					if (groupId != null && groupId.equals(portraitView.getTag(R.id.rce_portrait))) {
						portraitView.setAvatar(uri);
					}
				}
			});
		} else {
			portraitView.setAvatar(Uri.parse(groupPortraitUrl));
		}
	}

	public boolean isContactSelectable() {
		return contactSelectable;
	}

	public boolean isSummary() {
		return isSummary;
	}

	/**
	 * Hook for subclasses to fill the row; it runs after bindViewHolder has reset the alpha values
	 * and the portrait tag.
	 */
	protected void onBindView(final ViewHolder viewHolder, final int position) {
	}

	protected View.OnClickListener onCreateClickListener(final View convertView, final int position) {
		return null;
	}

	public void setContactSelectable(boolean selectable) {
		contactSelectable = selectable;
	}

	/**
	 * Replaces the list reference and the mode together, then refreshes. Later changes made
	 * directly to the passed list appear only after another notify.
	 */
	public void setModelList(ArrayList<? extends ItemModel> newList, int type) {
		itemModelList = newList;
		modeType = type;
		notifyDataSetChanged();
	}

	public void setOnContactItemClickListener(OnContactItemClickListener listener) {
		onContactItemClickListener = listener;
	}

	/**
	 * Groups, and conversations whose type equals the GROUP value, take the group path; other
	 * conversations and all messages take the contact path. Any other model kind leaves the view
	 * unchanged.
	 */
	protected void setPortraitUrl(ItemModel itemModel, AsyncImageView avatarImageView) {
		if (itemModel instanceof ItemModel.GroupItemModel) {
			setGroupPortraitUrl(itemModel.id, itemModel.portraitUrl, avatarImageView);
		} else if (itemModel instanceof ItemModel.ConversationItemModel) {
			ItemModel.ConversationItemModel conversationItemModel = (ItemModel.ConversationItemModel) itemModel;
			if (conversationItemModel.type == (Conversation.ConversationType.GROUP.getValue())) {
				setGroupPortraitUrl(conversationItemModel.id, conversationItemModel.portraitUrl, avatarImageView);
			} else {
				setContactPortraitUrl(conversationItemModel, avatarImageView);
			}
		} else if (itemModel instanceof ItemModel.MessageItemModel) {
			setContactPortraitUrl((ItemModel.MessageItemModel) itemModel, avatarImageView);
		}

	}

	public void setSelectedDeleteGroupMemberList(ArrayList<String> selectedDeleteGroupMemberList) {
		this.selectedDeleteGroupMemberList = selectedDeleteGroupMemberList;
	}

	public void setSummary(boolean isSummary) {
		this.isSummary = isSummary;
	}

	public void setTargetIdOfContactCard(String targetId) {
		targetIdOfContactCard = targetId;
	}

	private void bindViewHolder(ViewHolder viewHolder, final int position) {
		// Before API 16, setAlpha(int) sets the image alpha; later versions use setImageAlpha.
		// Both restore full opacity (255 on the 0–255 scale), so a recycled row does not keep
		// dimming applied by an earlier onBindView.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			viewHolder.portraitView.setAlpha(255);
		} else {
			viewHolder.portraitView.setImageAlpha(255);
		}

		viewHolder.titleView.setAlpha(1.0f);
		viewHolder.detailView.setAlpha(1.0f);
		// Clearing the tag stops a group portrait callback still pending from an earlier bind from
		// painting this recycled row.
		viewHolder.portraitView.setTag(R.id.rce_portrait, null);

		// 请在实现类中的onBindView中进行差异化界面修改
		onBindView(viewHolder, position);
	}
}

/*
 * Base for chat-list providers of group notification messages: newView inflates a centred
 * information layout and stores a ViewHolder as the view's tag. The framework's untyped bindView
 * and getContentSummary calls are cast to T and passed on to the typed abstract overloads that
 * each subclass implements.
 */
package cn.rongcloud.rce.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.message.BaseGroupNotifyMessage;

import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.MessageContent;

public abstract class AbsGroupNotifyMessageProvider<T extends BaseGroupNotifyMessage> extends IContainerItemProvider.MessageProvider {
	@Override
	public View newView(Context context, ViewGroup group) {
		// Inflated with a null parent, so no layout parameters from the list container are applied
		// at this point.
		View view = LayoutInflater.from(context).inflate(R.layout.rc_item_information_notification_message, null);
		ViewHolder holder = new ViewHolder();
		holder.contentTextView = (TextView) view.findViewById(io.rong.imkit.R.id.rc_msg);
		// LinkMovementMethod lets clickable spans in the notification text receive taps.
		holder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
		view.setTag(holder);
		return view;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void bindView(View v, int position, MessageContent content, UIMessage message) {
		bindView(v, (T) content);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final Spannable getContentSummary(MessageContent content) {
		return getContentSummary((T) content);
	}

	/**
	 * Final and empty, so tapping any group notification item does nothing and subclasses cannot
	 * change that.
	 */
	@Override
	public final void onItemClick(View view, int position, MessageContent content, UIMessage message) {

	}

	public abstract void bindView(View v, T data);

	public abstract Spannable getContentSummary(T data);

	/**
	 * Kept as the item view's tag so subclass bindView code can reach the text view without
	 * another lookup.
	 */
	public static class ViewHolder {
		public TextView contentTextView;
	}
}

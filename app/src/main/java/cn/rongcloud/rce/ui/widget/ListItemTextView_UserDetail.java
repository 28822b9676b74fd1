package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.rongcloud.rce.R;

/**
 * The profile screen's row for long values (full name, full post): the detail sits under the
 * title and wraps over as many lines as it needs.
 */
public class ListItemTextView_UserDetail extends ListItemTextView {

    public ListItemTextView_UserDetail(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.rce_list_item_text_user_detail_contacts);
    }
}

/*
 * Inflates a row layout into itself, looks up the title, detail and arrow views by id, and fills
 * them from the rce_list_item_text attributes when those are given. The setters and getters then
 * act on those views directly.
 */
package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;

/**
 * A settings or profile row: a title on the left, a detail text on the right and an arrow. The
 * title, detail and the arrow's visibility can be given as layout attributes.
 */
public class ListItemTextView extends LinearLayout {

    private TextView titleView;
    private TextView detailView;
    private ImageView arrowView;

    /**
     * Built from code there are no attributes, so the row keeps the layout's default texts and
     * arrow state.
     */
    public ListItemTextView(Context context) {
        super(context);
        initView(null, R.layout.rce_list_item_text_contacts);
    }

    public ListItemTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.rce_list_item_text_contacts);
    }

    /**
     * Lets subclasses swap the layout; any layout passed must contain the three ids looked up in
     * initView.
     */
    protected ListItemTextView(Context context, AttributeSet attrs, int layoutId) {
        super(context, attrs);
        initView(attrs, layoutId);
    }

    private void initView(AttributeSet attrs, int layoutId) {
        inflate(getContext(), layoutId, this);
        titleView = (TextView) findViewById(R.id.tv_list_item_title);
        detailView = (TextView) findViewById(R.id.tv_list_item_detail);
        arrowView = (ImageView) findViewById(R.id.iv_list_item_arrow);
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.rce_list_item_text);
            titleView.setText(ta.getText(R.styleable.rce_list_item_text_list_item_title));
            detailView.setText(ta.getText(R.styleable.rce_list_item_text_list_item_detail));
            // When attributes are present, the arrow is hidden unless list_item_arrow_show is
            // true.
            arrowView.setVisibility(ta.getBoolean(R.styleable.rce_list_item_text_list_item_arrow_show, false) ? VISIBLE : GONE);
            ta.recycle();
        }
    }

    public String getTitle() {
        // Returns the shown text as a String, which is empty when no title was set.
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public String getDetail() {
        return detailView.getText().toString();
    }

    public void setDetail(String detail) {
        detailView.setText(detail);
    }

    public void setArrowVisibility(int visibility) {
        arrowView.setVisibility(visibility);
    }

    /**
     * Exposes the arrow view so callers can change more than its visibility, such as its image or
     * click handling.
     */
    public ImageView getArrowImageView() {
        return arrowView;
    }
}

/*
 * A horizontal row holding an icon and a label, inflated from a layout and filled from XML
 * attributes for icon, text and enabled state. Its setEnabled override keeps the icon's enabled
 * state and the label colour in step with the row's own enabled state.
 */
package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;

public class IconTextView extends LinearLayout {

    private ImageView itvIcon;
    private TextView itvText;

    public IconTextView(Context context) {
        super(context);
        // Without an attribute set, the icon and text come only from the inflated layout.
        initView(null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.rce_icon_text_view_item, this);
        itvIcon = (ImageView) findViewById(R.id.iv_itv_icon);
        itvText = (TextView) findViewById(R.id.tv_itv_text);
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
            Drawable icon = ta.getDrawable(R.styleable.IconTextView_itv_icon);
            String text = ta.getString(R.styleable.IconTextView_itv_text);
            // Defaults to true when the attribute is absent. setEnabled is called only for false,
            // because a new view already starts out enabled.
            boolean enable = ta.getBoolean(R.styleable.IconTextView_itv_enabled, true);
            if (!enable) {
                setEnabled(enable);
            }
            itvIcon.setImageDrawable(icon);
            itvText.setText(text);
            // Releases the TypedArray after the values are read. Recycled arrays must not be used
            // again.
            ta.recycle();
        }
    }

    /**
     * Uses itvIcon and itvText, so it relies on initView having assigned them. initView calls it
     * only after both findViewById lookups.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        itvIcon.setEnabled(enabled);
        if (enabled) {
            // Enabled rows use the normal text colour and disabled rows the disabled colour. The
            // label has no enabled-state handling of its own here.
            itvText.setTextColor(getResources().getColor(R.color.color_normal_text));
        } else {
            itvText.setTextColor(getResources().getColor(R.color.color_text_operation_disable));
        }
    }
}

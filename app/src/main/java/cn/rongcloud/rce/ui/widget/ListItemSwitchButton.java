/*
 * A settings row with a title, an optional hint and a SwitchButton, inflated from a layout and set
 * up from XML attributes. After construction, all checked-state reads, writes and listener
 * registrations go straight to the inner switch. The row adds no state of its own, so the switch
 * is the single source of truth for whether the item is on.
 */
package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;

public class ListItemSwitchButton extends LinearLayout {

    private SwitchButton switchButton;

    public ListItemSwitchButton(Context context) {
        super(context);
        initView(null);
    }

    public ListItemSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * The title and hint views are used only inside this method, so their text can only be set
     * through XML attributes.
     */
    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.rce_switch_button_list_item, this);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        TextView title = (TextView) findViewById(R.id.tv_title);
        TextView hint = (TextView) findViewById(R.id.tv_hint);
        // With null attributes, as from the one-argument constructor, the title, hint text and
        // hint visibility all stay as the layout defines them.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.rce_swb_list_item);
            CharSequence titleStr = ta.getText(R.styleable.rce_swb_list_item_swb_list_item_title);
            CharSequence hintStr = ta.getText(R.styleable.rce_swb_list_item_swb_list_item_hint);
            // If the attribute is absent, the hint is hidden: showHint is false and the hint goes
            // GONE, taking up no space.
            boolean showHint = ta.getBoolean(R.styleable.rce_swb_list_item_swb_list_item_hint_show, false);
            title.setText(titleStr);
            hint.setText(hintStr);
            if (showHint) {
                hint.setVisibility(VISIBLE);
            } else {
                hint.setVisibility(GONE);
            }
            ta.recycle();
        }
    }

    public boolean isChecked() {
        return switchButton.isChecked();
    }

    public void setChecked(boolean checked) {
        switchButton.setChecked(checked);
    }

    /**
     * Delegates to SwitchButton.setCheckedImmediately. Whether this differs from setChecked
     * depends on SwitchButton.
     */
    public void setCheckedImmediately(boolean checked) {
        switchButton.setCheckedImmediately(checked);
    }

    /**
     * Registers the listener on the inner switch, so the CompoundButton it receives is that switch
     * and not this row.
     */
    public void setSwitchButtonChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        switchButton.setOnCheckedChangeListener(listener);
    }

    /**
     * Only taps on the switch reach this listener. Taps elsewhere on the row are not forwarded to
     * it.
     */
    public void setSwitchButtonClickListener(View.OnClickListener listener) {
        switchButton.setOnClickListener(listener);
    }

}

/*
 * Inflates a one-item popup sized to its content and routes the item's clicks to a replaceable
 * listener; configPinDeleteMenu only relabels the item.
 */
package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.rongcloud.rce.R;

/**
 * The drop-down menu of a title bar's option button. Its one item creates a group unless a screen
 * configures it otherwise.
 */
public class OptionMenu extends PopupWindow {
    private final TextView item;
    private View.OnClickListener onItemClickListener;

    public OptionMenu(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.rce_option_menu, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup itself draws nothing behind the content; the inflated layout provides the
        // look.
        setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));
        setOutsideTouchable(true);
        setFocusable(true);
        item = (TextView) view.findViewById(R.id.menuItemCreateGroup);
        // The handler looks up the listener at click time, so setOnItemClickListener may be called
        // before or after the popup is shown. Until a listener is set a click does nothing, and a
        // click never dismisses the popup here.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });
    }

    /**
     * The item deletes the PIN shown.
     */
    public void configPinDeleteMenu() {
        item.setText(R.string.rce_pin_delete_action);
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}

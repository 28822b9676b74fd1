/*
 * A popup with three option views whose taps are all forwarded to one listener. The listener gets
 * the tapped view and can tell the options apart by its id. The popup sizes itself to its content
 * and takes focus while open.
 */
package cn.rongcloud.rce.ui.pin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.rongcloud.rce.R;

public class PinOptionMenu extends PopupWindow {

    /**
     * Null until setOnItemClickListener is called; taps on the options are ignored while it is
     * null.
     */
    private View.OnClickListener onItemClickListener;

    public PinOptionMenu(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 引入窗口配置文件
        View view = inflater.inflate(R.layout.rce_pin_pop_menu, null);
        // 设置弹出窗体的布局
        this.setContentView(view);
        // 窗口大小自适应
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));// 设置背景
        this.setOutsideTouchable(true);// 触摸popupwindow外部，popupwindow消失
        this.setFocusable(true);// 活动popupwindow
        // Each option checks the listener at tap time, so it can be set after construction or
        // replaced later.
        view.findViewById(R.id.pin_received_and_sent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });

        view.findViewById(R.id.pin_received).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });

        view.findViewById(R.id.pin_sent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });

    }


    /**
     * Replaces any earlier listener; passing null makes the options do nothing.
     */
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}

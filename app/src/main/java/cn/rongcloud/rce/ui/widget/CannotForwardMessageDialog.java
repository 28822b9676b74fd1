/*
 * Shows a fixed-content alert whose two buttons both simply close it, sized to the screen width
 * minus a margin on each side. All view setup happens in onCreate, so the layout is built when the
 * dialog is first shown rather than at construction.
 */
package cn.rongcloud.rce.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.rce.R;

public class CannotForwardMessageDialog extends AlertDialog{

    /**
     * Kept to reach system services and resources while building the view in onCreate.
     */
    private Context context;

    public CannotForwardMessageDialog(Context context) {
        super(context);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.rce_dialog_cannot_forward,null);

        TextView cancelTextView = (TextView) view.findViewById(R.id.tv_cancel);
        TextView sureTextView = (TextView) view.findViewById(R.id.tv_sure);
        // Cancel and confirm behave the same: each only dismisses the dialog and passes no result
        // back.
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CannotForwardMessageDialog.this.dismiss();
            }
        });
        sureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CannotForwardMessageDialog.this.dismiss();
            }
        });

        setContentView(view);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is the display width less twice the margin dimension; for example, a 1080 px
        // display with a 60 px margin gives 960 px.
        params.width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - (int) context.getResources().getDimension(R.dimen.rce_dimen_size_40) * 2;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

    }
}

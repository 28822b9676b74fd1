/*
 * Wraps a date picker and a 24-hour time picker in an AlertDialog and turns the pick into epoch
 * milliseconds or into display text. The caller sets a DialogButtonClickListener and calls show.
 * It reads getScheduleDelayedTime or getScheduleTime when onOKClick arrives.
 */
package cn.rongcloud.rce.ui.pin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.utils.DateUtils;

/**
 * Picks the date and time at which a PIN is sent, starting at the next whole hour. OK leaves the
 * dialog open, so the listener decides whether to dismiss it.
 */
public class PinScheduleTimeDialog extends AlertDialog {
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private DialogButtonClickListener dialogButtonClickListener;

    public interface DialogButtonClickListener {
        void onOKClick();

        void onCancelClick();
    }

    public PinScheduleTimeDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.rce_dialog_pin_schedule_time, null);
        datePicker = (DatePicker) view.findViewById(R.id.dp_pin_schedule_date);
        timePicker = (TimePicker) view.findViewById(R.id.tp_pin_schedule_time);
        timePicker.setIs24HourView(true);
        Calendar next = Calendar.getInstance();
        // Adding an hour and then zeroing the minutes gives the next whole hour. 14:37 becomes
        // 15:00, and 23:20 becomes 00:00 on the next day; Calendar rolls that change into the date
        // handed to the date picker.
        next.add(Calendar.HOUR_OF_DAY, 1);
        next.set(Calendar.MINUTE, 0);
        datePicker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(next.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(0);
        setView(view);
        // The null listener here only creates the button. Its real handler is set in show.
        setButton(BUTTON_POSITIVE, context.getString(R.string.rce_OK), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.rce_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialogButtonClickListener != null) {
                    dialogButtonClickListener.onCancelClick();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The button view exists only once the dialog is shown, so the handler is set after
        // super.show. Replacing the view's listener bypasses AlertDialog's own dismissal, which
        // the negative button still gets.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogButtonClickListener != null) {
                    dialogButtonClickListener.onOKClick();
                }
            }
        });
    }

    public void setDialogButtonClickListener(DialogButtonClickListener dialogButtonClickListener) {
        this.dialogButtonClickListener = dialogButtonClickListener;
    }

    /**
     * The picked moment in milliseconds.
     */
    public long getScheduleDelayedTime() {
        Calendar calendar = Calendar.getInstance();
        // DatePicker months and Calendar months both count from zero, so they pass straight
        // through. Seconds and milliseconds are zeroed, so the result is an exact minute in the
        // device's time zone.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute(), 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The picked moment as the create screen shows it.
     */
    public String getScheduleTime() {
        return DateUtils.getScheduleTime(getScheduleDelayedTime());
    }
}

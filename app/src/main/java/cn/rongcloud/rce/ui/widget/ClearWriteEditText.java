/*
 * Wraps an inflated EditText and an ImageView in one row and keeps the clear icon's visibility in
 * step with focus, text length and a caller override. Focus and text changes in the EditText both
 * lead into updateClearButton, and focus changes are then forwarded to the registered listeners
 * with the wrapper as the view. The hint and inputType attributes are read once in the
 * constructor.
 */
package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.rongcloud.rce.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An input line with a clear button at its end. The button shows while the field has focus and
 * text; tapping it empties the field and tells the clear listeners. The text is read as a String.
 */
public class ClearWriteEditText extends LinearLayout {
    /**
     * Indexes into the styled array follow this order: 0 is the hint, 1 the input type.
     */
    private static final int[] INPUT_ATTRS = {android.R.attr.hint, android.R.attr.inputType};

    private final EditText editText;
    private final ImageView clearButton;
    private final List<OnFocusChangeListener> focusListeners = new ArrayList<>();
    private final List<OnTextClearListener> clearListeners = new ArrayList<>();
    private int clearButtonVisibility = View.GONE;

    public ClearWriteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.rce_clear_write_edit_text_start, this);
        editText = (EditText) findViewById(R.id.et_clear_write);
        clearButton = (ImageView) findViewById(R.id.iv_clear_write);

        TypedArray array = context.obtainStyledAttributes(attrs, INPUT_ATTRS);
        editText.setHint(array.getText(0));
        // -1 marks an absent inputType attribute, which leaves the layout's own input type in
        // place.
        int inputType = array.getInt(1, -1);
        if (inputType != -1) {
            editText.setInputType(inputType);
        }
        array.recycle();

        // This takes the inner field's single focus listener, so outside listeners go through
        // addOnFocusChangeListener instead, and they receive this wrapper rather than the
        // EditText.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateClearButton();
                for (OnFocusChangeListener listener : focusListeners) {
                    listener.onFocusChange(ClearWriteEditText.this, hasFocus);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including setText, so typing the first character in a
                // focused field shows the icon and deleting the last one hides it.
                updateClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires onTextChanged first, which hides the icon unless it is
                // forced visible; the clear listeners run afterwards and see an empty field.
                editText.setText("");
                for (OnTextClearListener listener : clearListeners) {
                    listener.onTextClear(ClearWriteEditText.this);
                }
            }
        });
        // Sets the starting state: with no focus yet, the icon stays hidden unless forced.
        updateClearButton();
    }

    private void updateClearButton() {
        // For example, a focused field holding "abc" shows the icon; the same field unfocused, or
        // focused but empty, hides it.
        boolean show = clearButtonVisibility == View.VISIBLE
                || (editText.hasFocus() && editText.length() > 0);
        clearButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    /**
     * VISIBLE keeps the clear button shown whatever the focus; any other value lets focus and text
     * decide.
     */
    public void setClearButtonVisibility(int visibility) {
        clearButtonVisibility = visibility;
        updateClearButton();
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void addOnFocusChangeListener(OnFocusChangeListener listener) {
        focusListeners.add(listener);
    }

    public void addTextClearListener(OnTextClearListener listener) {
        clearListeners.add(listener);
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        return editText.requestFocus(direction, previouslyFocusedRect);
    }

    public interface OnTextClearListener {
        void onTextClear(View v);
    }
}

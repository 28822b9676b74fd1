/*
 * Search input bar that swaps its icon and shows or hides its clear button as text appears and
 * disappears. It reports to a SearchListener: onSearch runs 500 ms after the last edit that leaves
 * non-empty trimmed text, onClear when the text empties, and onSelect on the keyboard search
 * action or a tap on the bar. One Handler on the creating thread holds at most one pending search,
 * so quick typing fires a search only for the final text. The ignoreChange flag lets clearText and
 * the clear button empty the field without the text watcher calling onClear.
 */
package cn.rongcloud.rce.ui.search;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;

public class SearchBarView extends RelativeLayout {

    private ImageView icon;

    private EditText editText;

    private Handler handler;

    private SearchListener listener;

    private View clearButton;
    /**
     * Set by clearText and the clear button before they empty the field, and reset when non-empty
     * text arrives. While it is set, an empty field makes no onClear call from the watcher.
     */
    private boolean ignoreChange;

    public SearchBarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.rce_view_search_bar, this);
        icon = (ImageView) findViewById(R.id.iv_icon);
        editText = (EditText) findViewById(R.id.et_search);
        handler = new Handler();
        editText.addTextChangedListener(new TextWatcher() {
            // The delayed search that has not run yet; it is replaced on every edit.
            Runnable pendingSearch = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the icon and the clear button change here; the search itself is driven from
                // afterTextChanged.
                if (!TextUtils.isEmpty(s.toString())) {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_option_search));
                    clearButton.setVisibility(VISIBLE);
                } else {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
                    clearButton.setVisibility(GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // With no listener set, edits only update the icon and the clear button.
                if (listener != null) {
                    if (pendingSearch != null) {
                        // Cancelling the earlier runnable is the debounce. Example: typing a, ab
                        // and abc within 500 ms leaves only the abc search to run.
                        handler.removeCallbacks(pendingSearch);
                    }
                    // The trimmed text is captured now, so a field holding only spaces counts as
                    // empty and calls no search.
                    final String text = editText.getText().toString().trim();
                    if (!TextUtils.isEmpty(text)) {
                        ignoreChange = false;
                        pendingSearch = new Runnable() {
                            @Override
                            public void run() {
                                listener.onSearch(text);
                            }
                        };
                        handler.postDelayed(pendingSearch, 500);
                    } else {
                        // An empty field left by typing calls onClear here. When the field is
                        // emptied by the clear button or clearText, ignoreChange is true and this
                        // call is skipped.
                        if (!ignoreChange) {
                            listener.onClear();
                        }
                    }
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = editText.getText().toString().trim();
                    listener.onSelect(text);
                }
                // Returning false leaves the default handling of the action in place.
                return false;
            }
        });
        clearButton = findViewById(R.id.iv_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before setText so the watcher skips onClear, and the explicit
                // call below reports it once. The watcher still cancels any pending search.
                ignoreChange = true;
                editText.setText("");
                icon.setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_search));
                clearButton.setVisibility(GONE);
                listener.onClear();
            }
        });
        // A tap on the bar area raises the soft keyboard with SHOW_FORCED and reports the current
        // trimmed text through onSelect.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // 点击搜索栏时弹出软键盘
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                String text = editText.getText().toString().trim();
                listener.onSelect(text);
            }
        });
    }

    /**
     * This check does not trim, so a field holding only spaces counts as non-empty here, unlike in
     * the watcher.
     */
    boolean isTextEmpty() {
        return editText.getText().toString().equals("");
    }

    /**
     * Empties the field with ignoreChange set, so the listener gets no onClear; the watcher still
     * cancels any pending search.
     */
    public void clearText() {
        ignoreChange = true;
        editText.setText("");
    }

    public EditText getEditText() {
        return editText;
    }

    public void setSearchBarListener(SearchListener listener) {
        this.listener = listener;
    }

    public void setSearchHint(String hint) {
        editText.setHint(hint);
    }

    /**
     * Empty text only hides the clear button and leaves the field unchanged. Otherwise the text is
     * set and the cursor placed at its end, and when a listener is set the watcher schedules a
     * search as it would for typed input.
     */
    void setSearchText(String text) {
        if (TextUtils.isEmpty(text)) {
            clearButton.setVisibility(GONE);
        } else {
            editText.setText(text);
            editText.setSelection(text.length());
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_option_search));
            clearButton.setVisibility(VISIBLE);
        }
    }
}

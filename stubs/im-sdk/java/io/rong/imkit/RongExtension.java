// Stand-in for the IM SDK's UI kit conversation input: a bar (plug-in toggle, text, emoticon toggle, send) over a board of plug-ins or emoticons.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.emoticon.EmojiTab;
import io.rong.imkit.emoticon.IEmojiItemClickListener;
import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class RongExtension extends LinearLayout {
    private final EditText editText;
    private final FrameLayout board;
    private final List<IPluginModule> pluginModules = new ArrayList<>();
    private final List<IEmoticonTab> emoticonTabs = new ArrayList<>();
    private IExtensionClickListener extensionClickListener;
    private Fragment fragment;
    private Conversation.ConversationType conversationType;
    private String targetId;

    public RongExtension(Context context) {
        this(context, null);
    }

    public RongExtension(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        Button pluginToggle = new Button(context);
        pluginToggle.setText("+");
        pluginToggle.setContentDescription(context.getString(R.string.rc_plugins));
        editText = new EditText(context);
        editText.setHint(R.string.rc_input_hint);
        Button emoticonToggle = new Button(context);
        emoticonToggle.setText("\u263A");
        Button send = new Button(context);
        send.setId(R.id.rc_send_toggle);
        send.setText(R.string.rc_send);
        bar.addView(pluginToggle);
        bar.addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(emoticonToggle);
        bar.addView(send);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        board = new FrameLayout(context);
        board.setVisibility(GONE);
        addView(board, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // the listener sends while the input still holds the text, where the mentions are found
                String text = editText.getText().toString();
                if (extensionClickListener != null) {
                    extensionClickListener.onSendToggleClick(v, text);
                }
                editText.setText("");
            }
        });
        pluginToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlugins();
                if (extensionClickListener != null) {
                    extensionClickListener.onPluginToggleClick(v, board);
                }
            }
        });
        emoticonToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmoticons();
                if (extensionClickListener != null) {
                    extensionClickListener.onEmoticonToggleClick(v, board);
                }
            }
        });
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extensionClickListener != null) {
                    extensionClickListener.onEditTextClick(editText);
                }
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return extensionClickListener != null && extensionClickListener.onKey(v, keyCode, event);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (extensionClickListener != null) extensionClickListener.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (extensionClickListener != null) extensionClickListener.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (extensionClickListener != null) extensionClickListener.afterTextChanged(s);
            }
        });
        EmojiTab emojiTab = new EmojiTab();
        emojiTab.setOnItemClickListener(new IEmojiItemClickListener() {
            @Override
            public void onEmojiClick(String emoji) {
                editText.getText().insert(Math.max(editText.getSelectionStart(), 0), emoji);
            }

            @Override
            public void onDeleteClick() {
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
        emoticonTabs.add(emojiTab);
    }

    /** Binds the input to a conversation: its plug-ins come from the registered modules. */
    public void setConversation(Fragment fragment, Conversation.ConversationType type, String targetId) {
        this.fragment = fragment;
        this.conversationType = type;
        this.targetId = targetId;
        pluginModules.clear();
        for (IExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
            List<IPluginModule> modules = module.getPluginModules(type);
            if (modules != null) {
                pluginModules.addAll(modules);
            }
        }
        RongMentionManager.getInstance().attach(editText, type, targetId);
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public EditText getInputEditText() {
        return editText;
    }

    /** The live list: changes to it change the board. */
    public List<IPluginModule> getPluginModules() {
        return pluginModules;
    }

    public void setExtensionClickListener(IExtensionClickListener listener) {
        extensionClickListener = listener;
    }

    /** Tab bar switching is not drawn here; the first tab is the one shown. */
    public void setEmoticonTabBarEnable(boolean enable) {
    }

    public void addEmoticonTab(int index, IEmoticonTab tab, String tag) {
        emoticonTabs.add(Math.min(index, emoticonTabs.size()), tab);
    }

    public boolean isExtensionExpanded() {
        return board.getVisibility() == VISIBLE;
    }

    public void collapseExtension() {
        if (board.getVisibility() == VISIBLE) {
            board.setVisibility(GONE);
            board.removeAllViews();
            if (extensionClickListener != null) {
                extensionClickListener.onExtensionCollapsed();
            }
        }
    }

    private void expand(View content) {
        board.removeAllViews();
        board.addView(content);
        board.setVisibility(VISIBLE);
        if (extensionClickListener != null) {
            extensionClickListener.onExtensionExpanded(board.getHeight());
        }
    }

    private void showEmoticons() {
        if (!emoticonTabs.isEmpty()) {
            expand(emoticonTabs.get(0).obtainTabPager(getContext()));
        }
    }

    private void showPlugins() {
        LinearLayout list = new LinearLayout(getContext());
        for (int i = 0; i < pluginModules.size(); i++) {
            final IPluginModule plugin = pluginModules.get(i);
            final int position = i;
            TextView item = new TextView(getContext());
            item.setText(plugin.obtainTitle(getContext()));
            item.setCompoundDrawablesWithIntrinsicBounds(null, plugin.obtainDrawable(getContext()), null, null);
            item.setPadding(16, 16, 16, 16);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseExtension();
                    if (extensionClickListener != null) {
                        extensionClickListener.onPluginClicked(plugin, position);
                    }
                    plugin.onClick(fragment, RongExtension.this);
                }
            });
            list.addView(item);
        }
        expand(list);
    }

    /** The plug-in's position rides in the request code's second byte. */
    public void startActivityForPluginResult(Intent intent, int requestCode, IPluginModule pluginModule) {
        // Unlike the real kit, this stub does not check requestCode. The real kit throws
        // IllegalArgumentException for a code above 255; this stub silently keeps only the low
        // byte, so a code of 300 comes back to the plug-in as 44.
        int position = pluginModules.indexOf(pluginModule);
        fragment.startActivityForResult(intent, ((position + 1) << 8) + (requestCode & 0xff));
    }

    /** Hands a result started by startActivityForPluginResult back to its plug-in. */
    public void onActivityPluginResult(int requestCode, int resultCode, Intent data) {
        int position = (requestCode >> 8) - 1;
        if (position >= 0 && position < pluginModules.size()) {
            pluginModules.get(position).onActivityResult(requestCode & 0xff, resultCode, data);
        }
    }
}

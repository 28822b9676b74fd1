/*
 * Builds the four tab fragments once, wires each bottom-bar view to selectTab and opens the tab
 * named by the intent extra. selectTab hides the shown fragment and shows or first adds the chosen
 * one, keeping currentTab and the bars' selected state in step. The chats fragment's count reaches
 * onCountChanged, the me fragment's listener reaches onUpdateAvailable, and the re-login listener
 * swaps this screen for the login screen.
 */
package cn.rongcloud.rce.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.ui.chat.ChatsFragment;
import cn.rongcloud.rce.ui.chat.RceChatsFragment;
import cn.rongcloud.rce.ui.contact.ContactFragment;
import cn.rongcloud.rce.ui.group.CreateGroupActivity;
import cn.rongcloud.rce.ui.login.LoginActivity;
import cn.rongcloud.rce.ui.me.MeFragment;
import cn.rongcloud.rce.ui.oa.OAFragment;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.OptionMenu;
import cn.rongcloud.rce.update.LoginStateObserver;

/**
 * The main screen: the tabs chats (0), contacts (1), me (2) and work (3), switched by the bar at
 * the bottom; the extra "initialTabIndex" picks the first one. A forced new login leads back to
 * the login screen. An optional update marks the me tab.
 */
public class RceActivity extends BaseActivity implements ChatsFragment.IUnreadMessageListener, LoginStateObserver {
    private static final String INITIAL_TAB_INDEX = "initialTabIndex";
    /**
     * The order is the tab index: position i of this array is the bar view for tabs[i].
     */
    private static final int[] TAB_IDS = {R.id.tv_tab_chats, R.id.tv_tab_contacts, R.id.tv_tab_me, R.id.tv_tab_work};

    private final Fragment[] tabs = new Fragment[TAB_IDS.length];
    private TextView unreadView;
    /**
     * -1 means no tab is shown yet, so the first selectTab hides nothing.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_main);
        unreadView = (TextView) findViewById(R.id.tv_tab_chats_unread);

        RceChatsFragment chatsFragment = new RceChatsFragment();
        chatsFragment.init(this);
        tabs[0] = chatsFragment;
        tabs[1] = new ContactFragment();
        MeFragment meFragment = new MeFragment();
        meFragment.setUpdateListener(this);
        tabs[2] = meFragment;
        tabs[3] = new OAFragment();
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int index = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        // The extra must be 0 to 3; without it the chats tab opens.
        selectTab(getIntent().getIntExtra(INITIAL_TAB_INDEX, 0));

        setReLoginListener(new ReLoginIMListener() {
            @Override
            public void onReLoginIMCallBack(ITask.ReLoginType type, String errorCode) {
                // Opens the login screen with RE_LOGIN set to true, then finishes, so back can't
                // return here.
                Intent intent = new Intent(RceActivity.this, LoginActivity.class);
                intent.putExtra(Const.RE_LOGIN, true);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        findViewById(R.id.imgbtn_nav_back).setVisibility(View.GONE);
        actionBar.setTitle(R.string.app_name);
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_option_more));
    }

    @Override
    public void onOptionClick() {
        // Builds a new menu on each tap. Its one click listener handles whichever item is tapped
        // by closing the menu and opening group creation.
        final OptionMenu menu = new OptionMenu(this);
        menu.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                startActivity(new Intent(RceActivity.this, CreateGroupActivity.class));
            }
        });
        menu.showAsDropDown(findViewById(R.id.imgbtn_nav_option));
    }

    /** Adds a tab's fragment the first time it is chosen, then only shows and hides them. */
    private void selectTab(int index) {
        // Choosing the shown tab again does nothing, so no empty transaction is made.
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab != -1) {
            transaction.hide(tabs[currentTab]);
            findViewById(TAB_IDS[currentTab]).setSelected(false);
        }
        // Fragments are added once and then only hidden or shown, so each keeps its views and
        // state between switches.
        if (tabs[index].isAdded()) {
            transaction.show(tabs[index]);
        } else {
            transaction.add(R.id.fl_main_content, tabs[index]);
        }
        // Allowing state loss keeps a switch made after the state is saved from throwing; such a
        // switch may be lost on restore.
        transaction.commitAllowingStateLoss();
        findViewById(TAB_IDS[index]).setSelected(true);
        currentTab = index;
    }

    @Override
    public void onCountChanged(int count) {
        // Zero or less hides the badge, and above 99 it reads "99+": e.g. 150 shows "99+" and 42
        // shows "42".
        unreadView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        unreadView.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    @Override
    public void onUpdateAvailable() {
        // Nothing in this screen hides the mark again.
        findViewById(R.id.tv_tab_me_update).setVisibility(View.VISIBLE);
    }
}

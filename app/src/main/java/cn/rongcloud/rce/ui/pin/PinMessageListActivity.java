/*
 * Shows the first page of PINs for one box and keeps that page current. onCreate builds the list
 * and the box filter menu, then registers with EventBus and with PinTask's new-PIN observers;
 * onDestroy undoes both registrations, so they must stay paired. Every trigger runs
 * loadPinMessages, which fetches the page for the current boxType and replaces the adapter's list
 * as a whole. The triggers are a filter choice, a new PIN notification and any of the five PIN
 * events.
 */
package cn.rongcloud.rce.ui.pin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.PinMessageBoxInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.ui.BaseActivity;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Message;

/**
 * The PIN list: the first page of the box that the option menu picks (received and sent by default),
 * reloaded on the PIN events and on a new PIN notification. A row opens its PIN's detail; the
 * option button starts a new PIN.
 */
public class PinMessageListActivity extends BaseActivity implements View.OnClickListener, PinTask.NewPinNotificationObserver {

    private PinMessageListAdapter adapter;
    private PinOptionMenu optionMenu;
    /**
     * Starts at ALL to match the default subtitle set in onCreateActionBar. onClick always changes
     * this value and the subtitle together.
     */
    private int boxType = PinTask.PinBoxType.ALL.getValue();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_pin_message_list);
        ListView listView = (ListView) findViewById(R.id.rce_pin_message_list);
        adapter = new PinMessageListAdapter(this, new ArrayList<PinMessageInfo>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's PinMessageInfo goes to the detail screen under the key
                // "messageInfo".
                startActivity(new Intent(PinMessageListActivity.this, PinDetailActivity.class)
                        .putExtra("messageInfo", (PinMessageInfo) adapter.getItem(position)));
            }
        });
        optionMenu = new PinOptionMenu(this);
        optionMenu.setOnItemClickListener(this);
        // Registers the onEventMainThread methods below. EventBus delivers them on the main
        // thread, so they can touch the adapter directly.
        EventBus.getDefault().register(this);
        PinTask.getInstance().addNewPinNotificationObserver(this);
        loadPinMessages();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_pin_title);
        actionBar.setSubTitle(getString(R.string.rce_pin_received_and_sent));
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_option_pin_create));
        // the title opens the box filter
        findViewById(R.id.ll_nav_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu drops down beneath the tapped title view.
                optionMenu.showAsDropDown(v);
            }
        });
    }

    @Override
    public void onOptionClick() {
        startActivity(new Intent(this, PinCreateActivity.class));
    }

    @Override
    public void onClick(View v) {
        // The menu closes first, whatever was picked. Any view id other than received or sent
        // falls back to ALL.
        optionMenu.dismiss();
        if (v.getId() == R.id.pin_received) {
            boxType = PinTask.PinBoxType.INBOX.getValue();
            actionBar.setSubTitle(getString(R.string.rce_pin_received));
        } else if (v.getId() == R.id.pin_sent) {
            boxType = PinTask.PinBoxType.OUTBOX.getValue();
            actionBar.setSubTitle(getString(R.string.rce_pin_sent));
        } else {
            boxType = PinTask.PinBoxType.ALL.getValue();
            actionBar.setSubTitle(getString(R.string.rce_pin_received_and_sent));
        }
        // Reloads at once, so switching box fetches again from the server instead of filtering
        // rows already in memory.
        loadPinMessages();
    }

    private void loadPinMessages() {
        // Only PinConstant.PIN_COUNT_ONE_PAGE items are requested, and this screen never asks for
        // a later page.
        PinTask.getInstance().getPinMessageList(boxType, PinConstant.PIN_COUNT_ONE_PAGE, new SimpleResultCallback<PinMessageBoxInfo>() {
            @Override
            public void onSuccessOnUiThread(PinMessageBoxInfo info) {
                // The list is replaced, not merged, so a reload after a delete or cancel drops the
                // rows that are gone.
                adapter.setMsgList(info.getPinMessageInfos());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onReceiveNewPinNotification(Message message) {
        // A new PIN may land in the current box, so the page is fetched again.
        loadPinMessages();
    }

    /**
     * Each of these handlers ignores the content of its event and reloads the whole page.
     */
    public void onEventMainThread(PinEvent.PinSentEvent event) {
        loadPinMessages();
    }

    public void onEventMainThread(PinEvent.PinMessageInfoEvent event) {
        loadPinMessages();
    }

    public void onEventMainThread(PinEvent.PinCommentChangeEvent event) {
        loadPinMessages();
    }

    public void onEventMainThread(PinEvent.PinCancelEvent event) {
        loadPinMessages();
    }

    public void onEventMainThread(PinEvent.PinDeleteEvent event) {
        loadPinMessages();
    }

    @Override
    protected void onDestroy() {
        // Without these removals, EventBus and the PinTask singleton would keep references to this
        // finished screen and go on reloading it.
        EventBus.getDefault().unregister(this);
        PinTask.getInstance().removeNewPinNotificationObserver(this);
        super.onDestroy();
    }
}

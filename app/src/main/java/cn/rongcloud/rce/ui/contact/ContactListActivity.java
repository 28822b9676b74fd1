/*
 * Lets the user pick one contact and returns it to the caller as a UserInfo under Const.CONTACT
 * with RESULT_OK. onCreate registers a selection listener in the shared ContactManager, where
 * other screens read it through getListener. onDestroy clears it so no stale listener remains. A
 * pick can also come back from the search screen through onActivityResult, and both routes end in
 * finishWithUser.
 */
package cn.rongcloud.rce.ui.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imlib.model.UserInfo;

public class ContactListActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_contact_card_members);
        OnContactSelectedListener listener = new OnContactSelectedListener() {

            @Override
            public void onContactSelected(String userId, String name, String portrait) {
                finishWithUser(userId, name, portrait);
            }
        };
        ContactManager.getInstance().setListener(listener);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.rce_contact_card_list_title_name);
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_option_search));
    }


    @Override
    public void onOptionClick() {
        Intent intent = new Intent(this, SearchActivity.class);
        // Search opens in selectable mode with request code SELECT_CONTACT_CARD_BY_SEARCH, which onActivityResult matches.
        intent.putExtra("type", SearchActivity.TYPE_CONTACT_SEARCH);
        intent.putExtra(Const.CONTACT_SELECTABLE, true);
        // The target id and conversation type are forwarded unchanged from this activity's own
        // intent.
        intent.putExtra(Const.TARGET_ID, getIntent().getStringExtra(Const.TARGET_ID));
        intent.putExtra(Const.CONVERSATION_TYPE, getIntent().getSerializableExtra(Const.CONVERSATION_TYPE));
        startActivityForResult(intent, IntentRequestCode.SELECT_CONTACT_CARD_BY_SEARCH);
    }

    private void finishWithUser(String userId, String name, String portrait) {
        // A null portrait becomes an empty string so Uri.parse never receives null.
        UserInfo userInfo = new UserInfo(userId, name, Uri.parse(portrait == null ? "" : portrait));
        Intent data = new Intent();
        data.putExtra(Const.CONTACT, userInfo);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful search result with data becomes a pick. A cancelled search leaves this
        // screen open.
        if (requestCode == IntentRequestCode.SELECT_CONTACT_CARD_BY_SEARCH && resultCode == RESULT_OK && data != null) {
            String identifyId = data.getStringExtra(Const.USER_ID);
            String dispName = data.getStringExtra(Const.USER_NAME);
            String portrait = data.getStringExtra(Const.PORTRAIT);
            finishWithUser(identifyId, dispName, portrait);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Clearing the shared listener ends selection mode for screens that read ContactManager
        // afterwards.
        ContactManager.getInstance().setListener(null);
        super.onDestroy();
    }
}

/*
 * Ends contact selection by returning only the newly added contact IDs under the
 * "selectedContacts" extra with RESULT_OK, then closes; removed and original IDs are dropped.
 */
package cn.rongcloud.rce.ui.call;

import android.app.Activity;
import android.content.Intent;

import cn.rongcloud.rce.ui.group.SelectContactActivity;

import java.util.ArrayList;

public class CallAddMemberSelectActivity extends SelectContactActivity {

    @Override
    protected void onSelectFinished(ArrayList<String> added, ArrayList<String> removed, ArrayList<String> originally) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("selectedContacts", added);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}

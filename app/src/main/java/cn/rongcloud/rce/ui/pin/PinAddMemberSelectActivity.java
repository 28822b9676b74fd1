/*
 * A contact picker that reuses SelectContactActivity's selection flow and returns full staff
 * records instead of IDs. When selection finishes, it strips group IDs from the selected IDs and
 * resolves the rest into StaffInfo objects through UserTask. It then puts the result in the intent
 * and closes the activity.
 */
package cn.rongcloud.rce.ui.pin;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.group.SelectContactActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人选择界面，选中的联系人信息通过 "selectedContacts" 返回。
 */
public class PinAddMemberSelectActivity extends SelectContactActivity {
    @Override
    public void showMaxToast() {
        // The message includes the maximum count from the current select config.
        Toast.makeText(this, getString(R.string.rce_pin_max_receiver_number, getSelectConfig().getMaxCount()), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onSelectFinished(ArrayList<String> selectedStaffIds, ArrayList<String> addedStaffIds, ArrayList<String> selectedGroupIds) {
        ArrayList<String> staffIds = new ArrayList<>();

        // Copying into a new list keeps removeAll from changing the caller's list.
        staffIds.addAll(selectedStaffIds);
        // Removes any ID also present among the selected groups, so only staff IDs are looked up.
        staffIds.removeAll(selectedGroupIds);

        UserTask.getInstance().getStaffInfoList(staffIds, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfoList) {
                Intent intent = new Intent();
                // The cast requires the callback's list to be an ArrayList.
                intent.putParcelableArrayListExtra("selectedContacts", (ArrayList<? extends Parcelable>) staffInfoList);
                setResult(RESULT_OK, intent);
                // The result is set and the activity finished only inside this success callback.
                finish();
            }
        });
    }
}

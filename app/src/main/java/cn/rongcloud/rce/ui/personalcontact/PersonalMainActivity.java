/*
 * Shows the device's contacts in a ListView with a letter bar beside it. onCreate fills the shared
 * contacts list once and sorts it. The adapter and the letter-bar listener then both read that
 * same list by index, so header placement and letter jumps both depend on the sort keeping
 * contacts with the same first letter together.
 */
package cn.rongcloud.rce.ui.personalcontact;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.emergencyaddress.model.PersonContact;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.PersonContactUtils;
import cn.rongcloud.rce.ui.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The personal (phone) contacts: every contact with its numbers, sorted by the pinyin of its name
 * under letter headers; the letter bar jumps to a letter. Without the contacts permission the
 * list stays empty.
 */
public class PersonalMainActivity extends BaseActivity {
    private final List<PersonContact> contacts = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_personal_contacts);
        final ListView listView = (ListView) findViewById(R.id.lv_personal_contacts);
        // The permission is only checked, never requested here; when it is missing the list is
        // left empty and the adapter shows zero rows.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contacts.addAll(new PersonContactUtils().contact(this));
            // The order comes from PersonContact's own compareTo; the header logic and the letter
            // jump below assume it groups contacts by first letter.
            Collections.sort(contacts);
        }
        listView.setAdapter(new ContactsAdapter());
        ((SideBar) findViewById(R.id.sb_personal_contacts)).setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // A linear scan for the first contact whose first letter equals the touched
                // letter. For example, touching "B" over A, A, B, C selects position 2, and a
                // letter with no contact leaves the list where it is.
                for (int i = 0; i < contacts.size(); i++) {
                    if (contacts.get(i).getFirstLetter().equals(letter)) {
                        listView.setSelection(i);
                        return;
                    }
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_personal_contacts);
    }

    private class ContactsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; the list is not changed after onCreate, so they stay
            // stable.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.rce_item_personal_contact, parent, false);
            }
            PersonContact contact = contacts.get(position);
            TextView letter = (TextView) convertView.findViewById(R.id.tv_personal_contact_letter);
            // a letter's header shows above its first contact
            boolean first = position == 0 || !contacts.get(position - 1).getFirstLetter().equals(contact.getFirstLetter());
            // Both visibility and text are set on every call because convertView may be a recycled
            // row that was showing another letter's header.
            letter.setVisibility(first ? View.VISIBLE : View.GONE);
            letter.setText(contact.getFirstLetter());
            ((TextView) convertView.findViewById(R.id.tv_personal_contact_name)).setText(contact.getName());
            ((TextView) convertView.findViewById(R.id.tv_personal_contact_tel)).setText(contact.getTel());
            return convertView;
        }
    }
}

/*
 * Lets the user tick phone-book contacts to add to a conference call and hands the ticked list
 * back to the calling screen. onCreate reads the already ticked and already invited contacts from
 * the intent, builds the adapter and starts an asynchronous query of the contacts provider.
 * onQueryComplete turns each row into a PhoneContact with a first-letter section key, marks the
 * user's own number and the numbers in ALL_SELECTED_INTERNAL as invited, and gives the list to the
 * adapter. Invited rows show a locked gray checkbox, while other rows toggle membership in
 * selectedContacts under a combined limit of 16 that also counts SelectContactActivity's
 * selections. Confirming returns RESULT_OK only if every ticked number passes isPhoneNum; going
 * back drops failing numbers and returns RESULT_BACK.
 */
package cn.rongcloud.rce.ui.call.conference;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.ui.register.CharacterParser;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.SideBar;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneContactsActivity extends Activity {

    private ListView listView;
    private TextView tvStart;
    private TextView tvSelectedNum;
    private ListAdapter adapter;
    /**
     * Contacts drawn as locked and not tickable; the same list object is handed to the adapter, so
     * entries added after the query are seen by it too.
     */
    private ArrayList<PhoneContact> invitedContacts;
    private ArrayList<PhoneContact> phoneContactsList;
    /**
     * Contacts ticked on this screen, seeded from the caller's "selectedPhoneContacts" extra and
     * returned as the result.
     */
    private ArrayList<PhoneContact> selectedContacts;
    private LinearLayout llEmptyLayout;
    private LinearLayout llBottom;
    private FrameLayout flContactsListView;
    private CharacterParser characterParser;
    private SideBar sideBar;
    private AsyncQueryHandler asyncQueryHandler;

    /**
     * Row views cached in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView checkbox;
        AsyncImageView portrait;
        TextView name;
        TextView phone;
        LinearLayout llFirstChar;
        TextView tvFirstChar;
    }

    /**
     * Sections are character codes of each contact's first letter; getSections gives no labels,
     * and the side bar calls getPositionForSection directly.
     */
    class ListAdapter extends BaseAdapter implements SectionIndexer {

        private List<PhoneContact> invitedContacts;
        private List<PhoneContact> phoneContacts;

        public ListAdapter(List<PhoneContact> invitedContacts) {
            this.invitedContacts = invitedContacts;
            this.phoneContacts = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return phoneContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return phoneContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Linear scan for the first row whose upper-cased first letter has the code section, e.g.
         * section 'B' (66) gives the index of the first "B" contact; -1 when no row has it.
         */
        public int getPositionForSection(int section) {
            for (int i = 0; i < getCount(); i++) {
                String sortStr = phoneContacts.get(i).getFirstChar();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        public int getSectionForPosition(int position) {
            // Returns the char code, e.g. 76 for "L" or 35 for "#".
            return phoneContacts.get(position).getFirstChar().charAt(0);
        }

        @Override
        public Object[] getSections() {
            return new Object[0];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(PhoneContactsActivity.this).inflate(
                        R.layout.rce_item_phone_contact, null);
                holder.checkbox = convertView.findViewById(R.id.rce_checkbox);
                holder.portrait = convertView.findViewById(R.id.rce_user_portrait);
                holder.name = convertView.findViewById(R.id.rce_user_name);
                holder.phone = convertView.findViewById(R.id.rce_user_phone);
                holder.llFirstChar = convertView.findViewById(R.id.ll_conference_firstchar);
                holder.tvFirstChar = convertView.findViewById(R.id.tv_conference_char);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            /*
             * 界面上显示checkbox有三种状态:选中、不选中、不能点击的不选中,在本界面其中前面的二个状态是可以切换
             * 后者是不能改变状态，所以在onItemClick中进行了判断
             */
            holder.checkbox.setTag(phoneContacts.get(position));

            // contains goes through PhoneContact.equals, so an invited contact is matched even if
            // it is a different object from the list row.
            if (invitedContacts.contains(phoneContacts.get(position))) {
                holder.checkbox.setClickable(false);
                holder.checkbox.setEnabled(false);
                holder.checkbox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
            } else {
                if (selectedContacts.contains(phoneContacts.get(position))) {
                    holder.checkbox.setImageResource(R.drawable.rce_conference_call_selector_checkbox);
                    holder.checkbox.setSelected(true);
                } else {
                    holder.checkbox.setImageResource(R.drawable.rce_conference_call_selector_checkbox);
                    holder.checkbox.setSelected(false);
                }
                // Clickable and enabled are reset here because a recycled view may come from a
                // locked invited row.
                holder.checkbox.setClickable(true);
                holder.checkbox.setEnabled(true);
            }

            if (phoneContacts != null) {
                holder.name.setText(phoneContacts.get(position).getDisplayName());
                holder.phone.setText(phoneContacts.get(position).getPhoneNum());
                // Without a photo URI a default avatar is generated from name and number;
                // otherwise the avatar is loaded from the contact's URI built from its contact id.
                if (TextUtils.isEmpty(phoneContacts.get(position).getPhotoUri())) {
                    holder.portrait.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(
                            phoneContacts.get(position).getDisplayName(),
                            phoneContacts.get(position).getPhoneNum())));
                } else {
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phoneContacts.get(position).getContactId());
                    holder.portrait.setAvatar(uri);
                }
            }

            int section = getSectionForPosition(position);
            // The letter header shows only on the first row of its section, so a run of "A" names
            // gets one "A" header.
            if (position == getPositionForSection(section)) {
                holder.llFirstChar.setVisibility(View.VISIBLE);
                holder.tvFirstChar.setText(phoneContacts.get(position).getFirstChar());
            } else {
                holder.llFirstChar.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Swaps in the list reference only; callers must call notifyDataSetChanged for the rows to
         * redraw.
         */
        public void setPhoneContacts(List<PhoneContact> list) {
            this.phoneContacts = list;
        }
    }

    /**
     * Builds the result handler before starting the query; the callback reads cursor columns by
     * their index in the projection below, so reordering the projection breaks it.
     */
    private void getPhoneContactsData() {

        asyncQueryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor c) {
                super.onQueryComplete(token, cookie, c);
                // No cursor or no rows shows the empty layout and hides the list and the bottom
                // bar.
                if (c == null || c.getCount() <= 0) {
                    llEmptyLayout.setVisibility(View.VISIBLE);
                    llBottom.setVisibility(View.GONE);
                    flContactsListView.setVisibility(View.GONE);
                    if (c != null) {
                        c.close();
                    }
                    return;
                }
                // init cache list
                phoneContactsList = new ArrayList<>();

                c.moveToFirst();
                // The user's own mobile number; matching rows are put into invitedContacts so the
                // user cannot tick themselves.
                String phone = CacheTask.getInstance().getMyStaffInfo().getMobile();
                // Indexes follow the projection: 1 name, 2 number, 4 contact id, 5 photo URI, 6
                // lookup key; _ID and the sort key are not read.
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    // 得到联系人名称
                    String name = c.getString(1);
                    // 得到联系人号码
                    String phoneAccount = c.getString(2).trim();
                    // Strips inner spaces after the trim, e.g. "138 0000 0000" becomes
                    // "13800000000"; a double space only yields an empty piece that adds nothing.
                    if (phoneAccount.contains(" ")) {
                        String[] arr = phoneAccount.split(" ");
                        String str = "";
                        int length = arr.length;
                        for (int j = 0; j < length; j++) {
                            str = str + arr[j];
                        }
                        phoneAccount = str;
                    }
                    // 手机联系人contact_id
                    int contactId = c.getInt(4);
                    // 手机联系人头像,有头像为String型Uri,没头像为null
                    String photoUri = c.getString(5);
                    // 手机联系人lookup
                    String lookup = c.getString(6);

                    PhoneContact phoneContact = new PhoneContact();
                    phoneContact.setDisplayName(name);
                    phoneContact.setPhoneNum(phoneAccount);
                    phoneContact.setContactId(contactId);
                    phoneContact.setPhotoUri(photoUri);
                    phoneContact.setLookUpKey(lookup);

                    // The section key is the upper-cased first character of getSelling's result: a
                    // letter A–Z is kept and anything else, such as a digit, becomes "#".
                    String pinyin = characterParser.getSelling(phoneContact.getDisplayName());
                    String sortString = pinyin.substring(0, 1).toUpperCase();
                    if (sortString.matches("[A-Z]")) {
                        phoneContact.setFirstChar(sortString.toUpperCase());
                    } else {
                        phoneContact.setFirstChar("#");
                    }
                    phoneContactsList.add(phoneContact);

                    if (phone.equals(phoneAccount)) {
                        invitedContacts.add(phoneContact);
                    }
                }
                c.close();

                // Every contact whose number equals a number from the caller is locked as invited,
                // so a number stored in several rows locks all of them.
                ArrayList<String> numList = getIntent().getStringArrayListExtra(Const.ALL_SELECTED_INTERNAL);
                for (String number : numList) {
                    for (PhoneContact contact : phoneContactsList) {
                        if (contact.getPhoneNum().equals(number)) {
                            invitedContacts.add(contact);
                        }
                    }
                }

                // The adapter is refreshed only after invitedContacts is complete, so locked rows
                // draw correctly on first display.
                adapter.setPhoneContacts(phoneContactsList);
                adapter.notifyDataSetChanged();
            }
        };

        // Phone-number rows, not contacts, so a contact with two numbers appears as two rows.
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};

        // Rows come back ordered by the localized primary sort key.
        String orderBy = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc"; // 用于排序
        // Token 0, no cookie and no selection, so every phone row is returned to onQueryComplete.
        asyncQueryHandler.startQuery(0, null, uri, projection, null, null, orderBy);
    }

    /**
     * Leaving by the back button or the system back key strips every selection that fails
     * isPhoneNum. It shows a toast if any were dropped and then always returns result code RESULT_BACK
     * with the remaining list.
     */
    private void handleReturnResult() {
        // Failing entries are collected first and removed after the loop, because removing from
        // selectedContacts inside its for-each would throw ConcurrentModificationException.
        List<PhoneContact> willDeleted = new ArrayList<PhoneContact>();
        boolean bFlag = true;
        for (PhoneContact phoneContact : selectedContacts) {
            if (isPhoneNum(phoneContact.getPhoneNum())) {
                continue;
            }
            bFlag = false;
            willDeleted.add(phoneContact);
        }

        if (!bFlag) {
            selectedContacts.removeAll(willDeleted);
            Toast.makeText(PhoneContactsActivity.this, R.string.rce_no_support_non_phone_number, Toast.LENGTH_SHORT).show();
        }

        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(Const.INVITED_NUMBERS, selectedContacts);
        setResult(IntentRequestCode.RESULT_BACK, intent);
        PhoneContactsActivity.this.finish();
    }

    private void initView() {
        llEmptyLayout = findViewById(R.id.contacts_empty_layout);
        llBottom = findViewById(R.id.ll_contacts_bottom);
        flContactsListView = findViewById(R.id.fl_list_view_phone_contact);
        listView = findViewById(R.id.rce_list_view_phone_contact);
        tvStart = findViewById(R.id.rce_btn_ok);
        tvSelectedNum = findViewById(R.id.rce_phone_contact_selected_number);
        sideBar = findViewById(R.id.sidrbar);
    }

    /**
     * Only the last 11 characters are checked, so a prefixed number like "+8613912345678" passes
     * through its tail "13912345678"; anything shorter than 11 characters fails at once.
     */
    public static boolean isPhoneNum(String number) {
        if (number.length() < 11) {
            return false;
        }
        String num = number.substring(number.length() - 11, number.length());
        String regex = "^((13[0-9])|(15[0-9])|(18[0-9])|(14[7])|(17[0|3|6|7|8]))\\d{8}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(num);
        return m.matches();
    }

    /**
     * Counts checkable entries from SelectContactActivity's shared map plus the local ticks, with
     * group conversations counted apart; e.g. 2 people, 1 group and 3 local ticks give count 6,
     * groupNumber 1, contactNumber 5.
     */
    private void setSelectedShowText() {
        int count = 0;
        List<SelectedContactInfo> selectedGroup = new ArrayList<>();
        if (SelectContactActivity.getSelectedContacts() != null) {
            for (SelectedContactInfo info : SelectContactActivity.getSelectedContacts().values()) {
                if (info.isCheckable()) {
                    count++;
                    if (info.getConversationType() != null && info.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                        selectedGroup.add(info);
                    }
                }
            }

            count = count + selectedContacts.size();
            int groupNumber = selectedGroup.size();
            int contactNumber = count - groupNumber;

            // Shows contacts only, groups only, or contacts followed by groups.
            if (groupNumber == 0) {
                tvSelectedNum.setText(getString(R.string.rce_selected_contacts_count, count));
            } else if (contactNumber == 0) {
                tvSelectedNum.setText(getString(R.string.rce_selected_only_group, groupNumber));
            } else {
                tvSelectedNum.setText(getString(R.string.rce_selected_contacts_count, contactNumber) +
                        getString(R.string.rce_selected_groups_count, groupNumber));
            }
        }

        // When the shared map is null, the text is left unchanged and count stays 0, so the color
        // turns gray.
        tvSelectedNum.setTextColor(count > 0 ?
                getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
    }

    public void initTopBar() {
        //Action Bar
        RelativeLayout mActionBar = findViewById(R.id.rl_actionbar);

        ImageButton back = findViewById(R.id.imgbtn_custom_nav_back);
        // The on-screen back button leaves the same way as the system back key, through
        // handleReturnResult.
        back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                handleReturnResult();
            }
        });

        TextView title = findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_conference_phone_contact);
        title.setTextSize(18);
        title.setTextColor(getResources().getColor(R.color.color_normal_text));
        findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.VISIBLE);
        findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);

        findViewById(R.id.imgbtn_custom_nav_option).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Overridden so leaving always sets a result with the remaining selections instead of just
        // finishing.
        handleReturnResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_phone_contacts);
        initTopBar();
        initView();
        characterParser = CharacterParser.getInstance();

        // These extras are read before the adapter is built; the adapter holds invitedContacts by
        // reference.
        selectedContacts = getIntent().getParcelableArrayListExtra("selectedPhoneContacts");
        invitedContacts = getIntent().getParcelableArrayListExtra(Const.INVITED_NUMBERS);

        // if the extra is missing, create one ArrayList as required
        if (invitedContacts == null) {
            invitedContacts = new ArrayList<>();
        }
        // Captured before the query adds the user's own number and the caller's numbers, so the
        // limit of 16 counts only invited entries passed in the intent.
        final int invitedExeternalCount = invitedContacts.size();
        adapter = new ListAdapter(invitedContacts);
        // Drawn once before any contact has loaded, from the shared map and the seeded selections.
        setSelectedShowText();
        listView.setAdapter(adapter);
        // The query runs asynchronously, so the list stays empty until onQueryComplete.
        getPhoneContactsData();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView checkBox = view.findViewById(R.id.rce_checkbox);
                // The contact comes from the tag getView set on the checkbox, so it matches the
                // row's current data.
                PhoneContact phoneContact = (PhoneContact) checkBox.getTag();
                String phoneNum = phoneContact.getPhoneNum();
                if (invitedContacts.contains(phoneContact)) {
                    return;
                }

                // The limit applies only when ticking: invited-from-intent, local ticks and the
                // shared map's size together, e.g. 2 + 5 + 9 = 16, block one more tick, while
                // unticking is always allowed.
                if (!checkBox.isSelected() && (invitedExeternalCount + selectedContacts.size() + SelectContactActivity.getSelectedContacts().size() >= 16)) {
                    Toast.makeText(
                            PhoneContactsActivity.this,
                            R.string.rce_conference_call_maximum,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Removing before the toggle and adding only when now selected keeps each contact
                // in selectedContacts at most once.
                if (selectedContacts.contains(phoneContact)) {
                    selectedContacts.remove(phoneContact);
                }

                checkBox.setSelected(!checkBox.isSelected());
                if (checkBox.isSelected()) {
                    selectedContacts.add(phoneContact);
                }
                adapter.notifyDataSetChanged();
                // Confirm is enabled only while this screen has at least one tick.
                if (selectedContacts.size() > 0) {
                    tvStart.setEnabled(true);
                    tvStart.setTextColor(getResources().getColor(R.color.rce_select_forward_contact_title_text_color));
                } else {
                    tvStart.setEnabled(false);
                    tvStart.setTextColor(getResources().getColor(R.color.color_text_operation_disable));
                }
                setSelectedShowText();
            }
        });

        tvStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean bFlag = true;
                // The first failing number stops the loop; a single failure keeps the screen open
                // with a toast instead of returning.
                for (PhoneContact phoneContact : selectedContacts) {
                    if (isPhoneNum(phoneContact.getPhoneNum())) {
                        continue;
                    }
                    bFlag = false;
                    break;
                }

                if (bFlag) {
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra(Const.INVITED_NUMBERS, selectedContacts);
                    setResult(RESULT_OK, intent);
                    PhoneContactsActivity.this.finish();
                } else {
                    Toast.makeText(PhoneContactsActivity.this, R.string.rce_no_support_non_phone_number, Toast.LENGTH_SHORT).show();
                }
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // -1 means no row starts with the touched letter, so the list stays where it is.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
    }
}

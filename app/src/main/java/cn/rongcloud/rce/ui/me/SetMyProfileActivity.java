/*
 * Shows the staff record cached as the current user's, lets the user replace their portrait, and
 * opens a dialer, a mail app or the organization tree from the contact and department rows.
 * onCreate binds the cached record at once, then asks the server for a copy and rebinds only when
 * that copy's version is higher. The staffInfo field always holds the copy last bound, and the
 * click handlers and portrait upload read it. A saved portrait's small URL is kept in portraitUrl,
 * and both back paths hand it to the caller as the activity result. Department, superior and
 * company rows are filled by further async lookups, but only for staff users with the
 * org-structure feature on.
 */
package cn.rongcloud.rce.ui.me;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.contact.OrganizationActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.UploadPortraitUtil;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.CrumbView;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import cn.rongcloud.rce.ui.widget.ListItemTextView_UserDetail;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class SetMyProfileActivity extends BaseActivity implements View.OnClickListener {

    private AsyncImageView portraitView;
    ListItemTextView_UserDetail nameView;
    ListItemTextView cellphoneView;
    ListItemTextView phoneView;
    ListItemTextView emailView;
    ListItemTextView departmentView;
    ListItemTextView_UserDetail postView;
    ListItemTextView superiorView;
    ListItemTextView enterpriseNameView;
    /**
     * Divider under the post row, shown or hidden together with that row.
     */
    View postDivider;

    /**
     * Set from the cache in onCreate and replaced by a newer server copy; read by onClick and by
     * the portrait upload callback.
     */
    private StaffInfo staffInfo;
    /**
     * Small URL of a portrait saved during this visit; it stays null until an update succeeds, and
     * returnPortraitResult sends a result only when it is set.
     */
    private String portraitUrl;
    private UploadPortraitUtil uploadPortraitUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_set_personal_profile);

        portraitView = (AsyncImageView) this.findViewById(R.id.img_personal_portrait);
        // Must run after portraitView is looked up, because it attaches the portrait's click
        // listener.
        setupPortraitUpload();
        nameView = (ListItemTextView_UserDetail) findViewById(R.id.liv_name);
        cellphoneView = (ListItemTextView) findViewById(R.id.liv_cellphone);
        phoneView = (ListItemTextView) findViewById(R.id.liv_phone);
        emailView = (ListItemTextView) findViewById(R.id.liv_email);
        departmentView = (ListItemTextView) findViewById(R.id.liv_department);
        postView = (ListItemTextView_UserDetail) findViewById(R.id.liv_post);
        superiorView = (ListItemTextView) findViewById(R.id.liv_superior);
        enterpriseNameView = (ListItemTextView) findViewById(R.id.liv_enterprise_name);
        postDivider = findViewById(R.id.view_divider_post);

        // The nickname row from the shared layout is not used on this screen.
        findViewById(R.id.liv_nickname).setVisibility(View.GONE);
        // Only the contact and department rows react to taps; the name, post, superior and company
        // rows get no listener.
        cellphoneView.setOnClickListener(this);
        phoneView.setOnClickListener(this);
        emailView.setOnClickListener(this);
        departmentView.setOnClickListener(this);

        // When the cache has no record, no view is bound and no server fetch is made.
        staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (staffInfo != null) {
            bindStaffInfo(staffInfo);
            // The cached record is drawn first, so the screen is filled before the server answers.
            UserTask.getInstance().getStaffInfoFromServer(staffInfo.getUserId(),
                    new SimpleResultCallback() {
                        public void handleStaffInfo(StaffInfo result) {
                            // A newer record redraws the views and replaces the staffInfo
                            // field, which onClick reads.
                            if (SetMyProfileActivity.this.staffInfo.getVersion() < result.getVersion()) {
                                SetMyProfileActivity.this.staffInfo = result;
                                bindStaffInfo(result);
                            }
                        }

                        @Override
                        public void onSuccessOnUiThread(Object o) {
                            handleStaffInfo((StaffInfo) o);
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is passed to the photo helper from
        // setupPortraitUpload, so an image picked through showPhotoDialog reaches it.
        uploadPortraitUtil.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * A tap on the portrait picks a new one; once uploaded, it is saved as my staff portrait and
     * handed back to the "me" tab through portraitUrl.
     */
    private void setupPortraitUpload() {
        uploadPortraitUtil = new UploadPortraitUtil(this);
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPortraitUtil.showPhotoDialog();
            }
        });
        uploadPortraitUtil.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
            @Override
            public void onUploadSuccess(String portraitUri, final String largePortraitUri) {
                // When the upload returns no small URI, the large one is used for both, e.g. ("",
                // "L") saves "L" as small and large.
                final String smallUri = TextUtils.isEmpty(portraitUri) ? largePortraitUri : portraitUri;
                UserTask.getInstance().updateStaffPortrait(staffInfo.getUserId(), smallUri, largePortraitUri, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        // Recorded only after the server accepts the update, so a failed save
                        // leaves the result unset.
                        portraitUrl = smallUri;
                        portraitView.setAvatar(Uri.parse(smallUri));
                    }

                    @Override
                    public void onFalseOnUiThread(RceErrorCode errorCode) {
                        Toast.makeText(SetMyProfileActivity.this, R.string.rce_portrait_update_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onUploadFailed(RceErrorCode errorCode) {
                Toast.makeText(SetMyProfileActivity.this, R.string.rce_portrait_update_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, because a result set after
        // finishing would not reach the caller.
        returnPortraitResult();
        super.onBackPressed();
    }

    /**
     * Without a new portrait, no result is set and the caller gets the default cancelled result
     * with no data.
     */
    private void returnPortraitResult() {
        if (!TextUtils.isEmpty(portraitUrl)) {
            Intent intent = new Intent();
            intent.putExtra(Const.PORTRAIT, portraitUrl);
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Called with the cached record and again with a newer server copy; each row's visibility is
     * recomputed from the record given, so the second call overwrites the first.
     */
    private void bindStaffInfo(final StaffInfo staff) {
        if (staff != null) {
            // The avatar URI is built by DefaultPortraitGenerate from the record, not taken from
            // portraitUrl.
            portraitView.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staff)));
            nameView.setVisibility(TextUtils.isEmpty(staff.getName()) ? View.GONE : View.VISIBLE);
            nameView.setDetail(staff.getName());

            // Each optional contact row and its divider are hidden when the field is empty; e.g. a
            // record with no tel hides both the phone row and the tel divider.
            cellphoneView.setVisibility(TextUtils.isEmpty(staff.getMobile()) ? View.GONE : View.VISIBLE);
            findViewById(R.id.view_divider_phone).setVisibility(TextUtils.isEmpty(staff.getMobile()) ? View.GONE : View.VISIBLE);
            cellphoneView.setDetail(staff.getMobile());

            phoneView.setVisibility(TextUtils.isEmpty(staff.getTel()) ? View.GONE : View.VISIBLE);
            findViewById(R.id.view_divider_tel).setVisibility(TextUtils.isEmpty(staff.getTel()) ? View.GONE : View.VISIBLE);
            phoneView.setDetail(staff.getTel());

            emailView.setVisibility(TextUtils.isEmpty(staff.getEmail()) ? View.GONE : View.VISIBLE);
            findViewById(R.id.view_divider_email).setVisibility(TextUtils.isEmpty(staff.getEmail()) ? View.GONE : View.VISIBLE);
            emailView.setDetail(staff.getEmail());

            // Set without a visibility check; in the org-structure branch below it may be replaced
            // by the company name.
            departmentView.setDetail(staff.getDepartmentName());

            postView.setVisibility(TextUtils.isEmpty(staff.getDuty()) ? View.GONE : View.VISIBLE);
            postDivider.setVisibility(TextUtils.isEmpty(staff.getDuty()) ? View.GONE : View.VISIBLE);
            postView.setDetail(staff.getDuty());

            // Other users, or staff without the org-structure feature, get the department,
            // superior and company rows hidden and no lookups.
            if (UserType.STAFF.equals(staff.getUserType())
                    && FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_ORG_STRUCTURE)) {
                // When the staff has no department name, the department row shows the company name
                // instead.
                OrganizationTask.getInstance().getCompanyInfo(new SimpleResultCallback() {
                    public void handleCompanyInfo(CompanyInfo info) {
                        if (info != null) {
                            departmentView.setDetail(TextUtils.isEmpty(staff.getDepartmentName()) ? info.getName() : staff.getDepartmentName());
                        }
                    }

                    @Override
                    public void onSuccessOnUiThread(Object o) {
                        handleCompanyInfo((CompanyInfo) o);
                    }
                });

                // The superior name comes from UserTask.getStaffInfo for this user id, not from
                // the record passed in; with an empty id the row is hidden.
                if (!TextUtils.isEmpty(staff.getUserId())) {
                    UserTask.getInstance().getStaffInfo(staff.getUserId(), new SimpleResultCallback() {
                        public void handleStaffInfo(StaffInfo info) {
                            superiorView.setVisibility(TextUtils.isEmpty(info.getSupervisorName()) ? View.GONE : View.VISIBLE);
                            findViewById(R.id.view_divider_superior).setVisibility(TextUtils.isEmpty(info.getSupervisorName()) ? View.GONE : View.VISIBLE);
                            superiorView.setDetail(info.getSupervisorName());
                        }

                        @Override
                        public void onSuccessOnUiThread(Object o) {
                            handleStaffInfo((StaffInfo) o);
                        }
                    });
                } else {
                    superiorView.setVisibility(View.GONE);
                }

                // The company name becomes the company row's title, which onClick later uses as
                // the root crumb of the department path.
                OrganizationTask.getInstance().getCompanyInfo(new SimpleResultCallback() {
                    public void handleCompanyInfo(CompanyInfo info) {
                        if (info != null && !TextUtils.isEmpty(info.getName())) {
                            enterpriseNameView.setTitle(info.getName());
                        }
                    }

                    @Override
                    public void onSuccessOnUiThread(Object o) {
                        handleCompanyInfo((CompanyInfo) o);
                    }
                });
            } else {
                departmentView.setVisibility(View.GONE);
                superiorView.setVisibility(View.GONE);
                enterpriseNameView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any exception from starting the dial intent, such as no app to handle it, is turned into a
     * toast.
     */
    private void dialPhone(String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.rce_unavailable_function, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Reads the staffInfo field, so taps use the server copy once it has replaced the cached
        // one.
        if (v.getId() == R.id.liv_cellphone) {
            dialPhone(staffInfo.getMobile());
        } else if (v.getId() == R.id.liv_phone) {
            dialPhone(staffInfo.getTel());
        } else if (v.getId() == R.id.liv_email) {
            // An empty address does nothing, without a toast.
            if (TextUtils.isEmpty(staffInfo.getEmail())) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + staffInfo.getEmail()));
            // The mail intent is started only when Utils.checkIntent accepts it; otherwise a toast
            // reports that no mail app was found.
            if (Utils.checkIntent(this, intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(this, getResources().getString(R.string.rce_not_found_email),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.liv_department) {
            // The crumb list starts with the company row's title and an empty id, then one node
            // per department in the order returned; e.g. path [A, B] gives crumbs [company, A, B].
            OrganizationTask.getInstance().getStaffDepartmentPath(staffInfo.getUserId(), new SimpleResultCallback() {
                public void handleDepartmentPath(List<DepartmentPathInfo> info) {
                    ArrayList<CrumbView.CrumbNode> crumbNodes = new ArrayList<>();

                    crumbNodes.add(new CrumbView.CrumbNode(enterpriseNameView.getTitle(), ""));
                    for (DepartmentPathInfo departmentPathInfo : info) {
                        crumbNodes.add(new CrumbView.CrumbNode(departmentPathInfo.getDepartmentName(), departmentPathInfo.getDepartmentId()));
                    }

                    Intent intent = new Intent(SetMyProfileActivity.this, OrganizationActivity.class);
                    intent.putParcelableArrayListExtra(Const.CRUMB_DATA, crumbNodes);
                    SetMyProfileActivity.this.startActivity(intent);
                }

                @Override
                @SuppressWarnings("unchecked")
                public void onSuccessOnUiThread(Object o) {
                    handleDepartmentPath((List<DepartmentPathInfo>) o);
                }
            });
        }
    }

    /**
     * The custom back button sets the same portrait result as onBackPressed before finishing.
     */
    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);

        ImageButton imgBack = (ImageButton) view.findViewById(R.id.imgbtn_custom_nav_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPortraitResult();
                finish();
            }
        });
        TextView title = (TextView) view.findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_setting_personal_info);
    }
}

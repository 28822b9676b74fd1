/*
 * Shows a form for rating and commenting on one app: a star bar with whole-star steps, a text box,
 * a submit button, and a back button in a title bar. Submitting validates the input locally, shows
 * a loading dialog, and sends the appId, text, star count and current user name through
 * AppHttpDataManager.submitAppEvalute. The reply is read as JSON. A status of "ok" closes the form
 * through the plugin, refreshes the shared discussion view and shows a success toast; anything
 * else shows a failure toast.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppHttpDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.DialogView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.SubmitAppEvaluteVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.UserInfoVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class SubmitAppDiscussView extends RelativeLayout implements
        View.OnClickListener, AppStoreConstant {
    public static final String TAG = "SubmitAppDiscussTAG";
    private Context mContext;
    private EUExAppStoreMgr mEuExAppStoreMgr = null;
    private TextView title;
    private ImageView back;
    private Button submitButton;
    private EditText content;
    private RatingBar score;// 打分控件
    private WWidgetData mWgtData;
    /**
     * App being rated; it is also passed to closeSubmitAppEvaluate after a successful submit.
     */
    private String appId;

    public SubmitAppDiscussView(Context context,
                                EUExAppStoreMgr euExAppStoreMgr, WWidgetData wDataData,
                                String appId) {
        super(context);
        this.mContext = context;
        this.mEuExAppStoreMgr = euExAppStoreMgr;
        this.mWgtData = wDataData;
        this.appId = appId;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        int id_submit_app_discuss_layout = EUExUtil.getResLayoutID("plugin_appstoremgr_submit_app_discuss");
        View root = inflater.inflate(id_submit_app_discuss_layout, this, true);
        View titleLayout=findViewById(EUExUtil.getResIdID("title"));
        // TITLE_HEIGHT overrides the title height only when positive; the cast requires the
        // title's parent in this layout to be a LinearLayout.
        if(AppStoreMainView.TITLE_HEIGHT>0){
            LinearLayout.LayoutParams layoutParam=(LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            layoutParam.height=AppStoreMainView.TITLE_HEIGHT;
            titleLayout.setLayoutParams(layoutParam);
        }
        // Web mode hides the native title bar, back button included.
        if(AppStoreOptionVO.isShowAllViewsInWeb()){
            titleLayout.setVisibility(View.GONE);
        }
        title = (TextView) root.findViewById(EUExUtil.getResIdID("centerTitle"));
        back = (ImageView) root.findViewById(EUExUtil.getResIdID("back"));
        submitButton = (Button) root.findViewById(EUExUtil.getResIdID("submitButton"));
        content = (EditText) root.findViewById(EUExUtil.getResIdID("contentEdit"));
        score = (RatingBar) root.findViewById(EUExUtil.getResIdID("userScore"));
        title.setText(EUExUtil.getString("plugin_appstore_evalute_action"));
        back.setImageResource(EUExUtil.getResDrawableID("plugin_appstoremgr_back"));
        submitButton.setOnClickListener(this);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        // Whole-star steps make getRating return whole numbers, so the int cast in submitDiscuss
        // loses nothing.
        score.setStepSize(1);
    }

    /**
     * Checks run in order, and the first failure shows its toast and returns without sending: no
     * stars, empty text after trimming, more than 100 characters after trimming, then no network.
     * A 100-character comment passes; 101 characters is rejected.
     */
    private void submitDiscuss(final String appId) {
        int score2 = (int) score.getRating();
        String contentString = content.getText().toString()
                .trim();
        // The star count is sent as a string, so a rating of 4.0 becomes "4".
        String userScore = String.valueOf(score2);

        if (score2 == 0) {
            Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_rate_app"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (contentString == null || contentString.length() == 0) {
            Toast.makeText(mContext,
                    EUExUtil.getString("plugin_appstore_enter_comment"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (contentString.length() > 100) {
            Toast.makeText(mContext,
                    EUExUtil.getString("plugin_appstore_enter_comment_limit"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isOnline(mContext)) {
            Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_hint_error_network"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is shown before the request and is dismissed first in the callback, whatever
        // the reply.
        final Dialog progressDialog = DialogView.showLoadingDialog(mContext,
                EUExUtil.getString("plugin_appstore_subit_comment"));
        progressDialog.show();
        try {
            SubmitAppEvaluteVO submitAppEvaluteVO = new SubmitAppEvaluteVO();
            submitAppEvaluteVO.setAppId(appId);
            submitAppEvaluteVO.setEvaluteInfo(contentString);
            submitAppEvaluteVO.setStarLevel(userScore);
            submitAppEvaluteVO.setUserName(UserInfoVO.getUserName());
            AppHttpDataManager.submitAppEvalute(mContext, mWgtData,
                    submitAppEvaluteVO, new AppStoteHttpURLConnection.HttpRequestMgr() {

                        @Override
                        public void onRequestComplete(String result) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // An empty reply, or the text "null" in any letter case, counts as
                            // failure without parsing.
                            if (!TextUtils.isEmpty(result)
                                    && !"null".equalsIgnoreCase(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String status = jsonObject.optString("status");
                                    // Only status "ok" succeeds; a missing status comes back from
                                    // optString as an empty string and goes to the failure branch.
                                    if (status.equals("ok")) {
                                        if (mEuExAppStoreMgr != null) {
                                            // The success close passes the appId, unlike back and
                                            // detach, which pass no arguments; in web mode the
                                            // plugin is also told that the submit completed.
                                            mEuExAppStoreMgr.closeSubmitAppEvaluate(new String[]{appId});
                                            if (AppStoreOptionVO.isShowAllViewsInWeb()) {
                                                mEuExAppStoreMgr.onSubmitAppEvaluateComplete(appId);
                                            }
                                        }
                                        Toast.makeText(mContext,
                                                EUExUtil.getString("plugin_appstore_subit_comment_success"),
                                                Toast.LENGTH_SHORT).show();
                                        // The discussion view is reached through its shared
                                        // instance and refreshed after a successful submit.
                                        AppInfoDiscussView discussView = AppInfoDiscussView.getInstance();
                                        discussView.refresh();
                                    } else {
                                        Toast.makeText(mContext,
                                                EUExUtil.getString("plugin_appstore_subit_comment_fail"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A malformed reply shows the failure toast and prints the
                                    // stack trace.
                                    e.printStackTrace();
                                    Toast.makeText(mContext,
                                            EUExUtil.getString("plugin_appstore_subit_comment_fail"),
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(mContext,
                                        EUExUtil.getString("plugin_appstore_subit_comment_fail"),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while building the request or calling submitAppEvalute are only
            // logged with their message.
            LogUtils.logError("submitDiscuss" + e.getMessage());
        }

    }

    @Override
    public void onClick(View v) {
        // Back closes the form through the plugin with no arguments; submit runs the checks and
        // the request.
        if (v == back) {
            if (mEuExAppStoreMgr != null) {
                mEuExAppStoreMgr.closeSubmitAppEvaluate(new String[0]);
            }
        } else if (v == submitButton) {
            submitDiscuss(appId);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Detaching also calls the plugin's close, so any removal from the window reaches it.
        if (mEuExAppStoreMgr != null) {
            mEuExAppStoreMgr.closeSubmitAppEvaluate(new String[0]);
        }
        super.onDetachedFromWindow();
    }

}

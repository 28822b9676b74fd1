/*
 * Base screen that wraps each subclass layout inside a shared frame with a custom action bar. On
 * creation it decides, from the launch URI and connection state, whether to log in again from
 * cached credentials. When a relogin reason is pending or the account is blocked, it clears
 * caches, shows a toast and forwards the reason to a registered ReLoginIMListener. Subclasses
 * customise the bar in onCreateActionBar and override onBackClick and onOptionClick.
 */
package cn.rongcloud.rce.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.ui.search.SearchCachUtils;

import io.rong.imlib.RongIMClient;

public class BaseActivity extends FragmentActivity implements AuthTask.LoginStateObserver{

	/**
	 * Works on this activity's action bar views, so its methods only work after onCreate has
	 * looked those views up. That is why subclasses receive it through onCreateActionBar.
	 */
	public class ActionBar{

		/**
		 * 设置返回按钮显示的图标
		 * @param backIcon
		 */
		public void setBackDrawable(Drawable backIcon){
			backImgBtn.setVisibility(View.VISIBLE);
			backImgBtn.setImageDrawable(backIcon);
		}

		/**
		 * 设置右边选项按钮显示的图标
		 * @param optionIcon
		 */
		public void setOptionDrawable(Drawable optionIcon){
			optionImgBtn.setVisibility(View.VISIBLE);
			optionImgBtn.setImageDrawable(optionIcon);
		}

		public void setTitle(String title){
			titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setText(title);
		}

		public void setTitle(@StringRes int resId){
			setTitle(getString(resId));
		}
		/**
		 * An empty or null subtitle hides the view rather than showing blank text. A non-empty one
		 * also resets the colour to gray text.
		 */
		public void setSubTitle(String subTitle){
			if (!TextUtils.isEmpty(subTitle)){
				subTitleTextView.setVisibility(View.VISIBLE);
				subTitleTextView.setText(subTitle);
				subTitleTextView.setTextColor(getResources().getColor(R.color.color_gray_text));
			}else {
				subTitleTextView.setVisibility(View.GONE);
			}
		}
		public void setOptionVisible(int visible){
			optionImgBtn.setVisibility(visible);
		}

		/**
		 * 设置ActionBarContainer的显示状态
		 * @param visibility
		 */
		public void setActionBarVisibility(int visibility){
			// The bottom divider is toggled together with the container, so hiding the bar leaves
			// no stray line.
			findViewById(R.id.actionbar_bottom_line).setVisibility(visibility);
			actionBarContainer.setVisibility(visibility);
		}
		public void setMiddleTitle(String title){
			if (!TextUtils.isEmpty(title)){
				tvMidTitle.setVisibility(View.VISIBLE);
				tvMidTitle.setText(title);
			}else {
				tvMidTitle.setVisibility(View.GONE);
			}
		}
		/**
		 * view是为ActionBar设定新的布局
		 * @param layoutId
		 */
		public View setActionBar(int layoutId){
			// Hides the built-in back, option and title views, then inflates the custom layout
			// into the container. Inflating with a root returns the container itself, not the new
			// view.
			backImgBtn.setVisibility(View.GONE);
			optionImgBtn.setVisibility(View.GONE);
			titleLinearLayout.setVisibility(View.GONE);
			return LayoutInflater.from(BaseActivity.this).inflate(layoutId, actionBarContainer);
		}

	}

	/**
	 * Uses the runtime subclass name, so each subclass logs under its own tag.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected ActionBar actionBar;
	private ReLoginIMListener reLoginListener;
	private ImageButton backImgBtn;
	private TextView titleTextView;
	private TextView subTitleTextView;
	private ViewGroup titleLinearLayout;
	private ImageButton optionImgBtn;
	private ViewGroup actionBarContainer;
	private ViewGroup contentLinearLayout;
	private TextView tvMidTitle;
	/**
	 * True only when the launching Intent's data URI carries isFromPush=true.
	 */
	protected boolean isPush;


	/**
	 * Asks for READ_CALL_LOG only when it is not yet granted. The request is asynchronous, and
	 * onCreate continues without waiting for the answer.
	 */
	private void checkCallLogNeedPermissions() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_CALL_LOG}, 100);
		}
	}

	private void reloginDialog(ITask.ReLoginType type, String reLoginMsg) {

		// Without a registered listener nothing happens: no caches are cleared and no toast is
		// shown.
		if(null != reLoginListener) {
			CacheTask.getInstance().clearAllCache();
			SearchCachUtils.getInstance().clearCache();
			if(!TextUtils.isEmpty(reLoginMsg)) {
				RceLog.d(TAG,"reloginDialog: ="+reLoginMsg);
				Toast.makeText(this, reLoginMsg, Toast.LENGTH_LONG).show();
			}
			reLoginListener.onReLoginIMCallBack(type, reLoginMsg);
		}
	}

	public void onBackClick(){
		finish();
	}

	@Override
	public void onConnectSuccess() {

	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		RceLog.i(TAG, "onCreate, savedInstanceState = " + savedInstanceState);
		super.onCreate(savedInstanceState);
		// Calls the super version because this class overrides setContentView to inject into the
		// content container. The shared frame must exist before the views below are looked up.
		super.setContentView(R.layout.rce_activity_base);
		actionBarContainer = (ViewGroup) findViewById(R.id.rl_actionbar);
		backImgBtn = (ImageButton) findViewById(R.id.imgbtn_nav_back);
		optionImgBtn = (ImageButton) findViewById(R.id.imgbtn_nav_option);
		titleTextView = (TextView) findViewById(R.id.tv_nav_title);
		subTitleTextView = (TextView) findViewById(R.id.tv_nav_sub_title);
		titleLinearLayout = (LinearLayout) findViewById(R.id.ll_nav_title);
		contentLinearLayout = (LinearLayout) findViewById(R.id.ll_content);
		tvMidTitle = (TextView) findViewById(R.id.tv_nav_mid_title);
		backImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClick();
			}
		});

		optionImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionClick();
			}
		});
		//check CALL_LOG permission first
		checkCallLogNeedPermissions();

		Uri uri = null;
		Intent intent = getIntent();
		if (intent != null) {
			uri = intent.getData();
		}
		String isFromNotification = null;
		if (uri != null) {
			isFromNotification = uri.getQueryParameter("isFromPush");
		}

		// isFromPush=false marks a launch that wants a login, while a missing parameter means
		// neither.
		if (isFromNotification != null) {
			isPush = isFromNotification.equals("true");
		} else {
			isPush = false;
		}

		// onCreate login
		boolean isWantLogin = (isFromNotification != null && isFromNotification.equals("false"));
		// A null connection status leads straight to a cached login. Otherwise a cached login runs
		// in three cases: for push launches, for login-request launches while disconnected, or
		// when restoring saved state while not connected.
		if (IMTask.IMKitApi.getCurrentConnectionStatus() != null) {
				if (isPush ||
						(isWantLogin && IMTask.IMKitApi.getCurrentConnectionStatus().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED)) ||
						(savedInstanceState != null && !IMTask.IMKitApi.getCurrentConnectionStatus().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED))
						) {

					// With no cached user id, the expired-login path runs and onCreate returns
					// early. onCreateActionBar is skipped, so actionBar stays null.
					if (TextUtils.isEmpty(CacheTask.getInstance().getUserId())) {
						reloginDialog(ITask.ReLoginType.TYPE_LOGIN_EXPIRED, getString(R.string.rce_login_expired));
						return;
					}
					AuthTask.getInstance().loginWithCache();
				}
		} else {
			AuthTask.getInstance().loginWithCache();
		}
		onCreateActionBar(new ActionBar());

		// Runs after the action bar exists, so a pending relogin reason or a blocked account is
		// reported as soon as the screen is built.
		if (AuthTask.getInstance().getReLoginType() != null) {
			onReLogin(AuthTask.getInstance().getReLoginType());
		} else if (IMTask.getInstance().isAccountBlocked()){
			onReLogin(ITask.ReLoginType.TYPE_ACCOUNT_DISABLE);
		}

	}

	/**
	 * ActionBar创建时调用
	 * 默认提供了是否显示标题，是否显示左边回退按钮，左边回退按钮的资源，是否显示右边选项按钮，设定右边选项按钮的资源
	 * 子Activity可在此进行默认设定，即Activity生存期内的设定
	 * @param actionBar
	 */
	public void onCreateActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	@Override
	protected void onDestroy() {
		RceLog.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onInactive() {

		RceLog.w(TAG, "onInactive");
		reloginDialog(ITask.ReLoginType.TYPE_ACCOUNT_DISABLE, getString(R.string.rce_user_disabled));
	}

	@Override
	public void onLoginFailure(RceErrorCode rceErrorCode, LoginInfo loginInfo) {

	}

	@Override
	public void onLoginSuccess() {

	}

	public void onOptionClick(){

	}

	@Override
	public void onReLogin(ITask.ReLoginType type) {

		RceLog.i(TAG, "onReLogin : "+type);

		// The relogin-expired text is the default for any type not listed in the switch.
		String reLoginMsg = getString(R.string.rce_relogin_expired);
		switch (type) {
			case TYPE_LOGIN_EXPIRED:
				reLoginMsg = getString(R.string.rce_login_expired);
				break;
			case TYPE_NOT_LOGIN:
				reLoginMsg = getString(R.string.rce_not_login);
				break;
			case TYPE_PASSWORD_CHANGED:
				reLoginMsg = getString(R.string.rce_password_reset);
				break;
			case TYPE_ACCOUNT_DISABLE:
				reLoginMsg = getString(R.string.rce_account_forbidden);
				break;
		}
		reloginDialog(type, reLoginMsg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		RceLog.i(TAG, "onResume: ");
		// Repeats the onCreate check on each resume, so a pending relogin reason or blocked
		// account is reported again whenever the screen returns.
		if(AuthTask.getInstance().getReLoginType() != null) {
			onReLogin(AuthTask.getInstance().getReLoginType());
		}
		else if(IMTask.getInstance().isAccountBlocked()){
			onReLogin(ITask.ReLoginType.TYPE_ACCOUNT_DISABLE);
		}

	}

	@Override
	public void setContentView(int layoutId) {
		// Subclass layouts go into the content container below the action bar, so this only works
		// after onCreate has run.
		LayoutInflater.from(this).inflate(layoutId, contentLinearLayout);
	}

	@Override
	public void setContentView(View view) {
		contentLinearLayout.addView(view);
	}

	public void setReLoginListener(ReLoginIMListener listener){
		reLoginListener = listener;
	}

	public interface ReLoginIMListener{
		void onReLoginIMCallBack(ITask.ReLoginType type, String errorCode);
	}
}

/*
 * Progress screen shown while logging in with a username and password taken from the launching
 * Intent. onCreate registers it as a login-state observer and starts the login. A Handler-driven
 * runnable then animates the bar, slowly until onConnectSuccess sets the connected flag and
 * quickly afterwards, and opens RceActivity at 100. A login failure or disabled account stops the
 * animation and shows a non-cancelable error dialog that finishes the screen.
 */
package cn.rongcloud.rce.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.provider.ProviderConfig;

public class PgActivity extends Activity implements AuthTask.LoginStateObserver {

	private static String KEY_USERNAME = "username";
	private static String KEY_PASSWORD = "password";
	/**
	 * Written by onConnectSuccess and read by the progress runnable. It switches the animation
	 * from the slow phase to the fast one.
	 */
	private boolean connected = false;
	private int progress;
	private Handler handler;
	private Runnable progressRunnable;
	private String username = "";
	private String password = "";
	private ProgressBar progressBar;
	private TextView progressMsgView;

	private void startProgress() {
		// The Handler binds to the calling thread's Looper, which here is the main thread via
		// onCreate.
		handler = new Handler();
		if (progressRunnable != null) {
			handler.removeCallbacks(progressRunnable);
		}
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				// While not connected, the counter rises by 1 every 500 ms and keeps counting past
				// 99. The bar is capped at 99, and the text stops updating at 98%.
				if (!connected) {
					progress = progress +1;
					if (progress>=99) {
						progressBar.setProgress(99);
					} else {
						progressBar.setProgress(progress);
						progressMsgView.setText("正在初始化数据..."+"("+progress+"% )");
					}

					handler.postDelayed(this, 500);
				} else {
					// Once connected, the counter rises by 2 every 20 ms. From 40 it needs 30
					// ticks, about 0.6 s, and a counter already past 99 opens the main screen on
					// the next tick.
					progress = progress +2;
					if (progress>=100) {
						progressBar.setProgress(100);
						openMain();
					} else {
						progressBar.setProgress(progress);
						progressMsgView.setText("正在初始化数据..."+"("+progress+"% )");
						handler.postDelayed(this, 20);
					}

				}
			}
		};
		handler.post(progressRunnable);
	}

	private void login2(LoginStatus.LOGIN_STATUS status) {
		RceLog.d("PgActivity","login: ");
		AuthTask.getInstance().login(username, password, status);
		startProgress();
	}

	/**
	 * Stops the runnable before launching the main screen and finishing, so no further tick runs
	 * against the closing activity.
	 */
	private void openMain() {
		handler.removeCallbacks(progressRunnable);
		startActivity(new Intent(PgActivity.this, RceActivity.class));
		finish();
	}


	/**
	 * Back presses are ignored, so the user cannot leave while login is in progress.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onConnectSuccess() {
		RceLog.d("PgActivity","onConnectSuccess");
		connected = true;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_progress);
		this.progressMsgView = (TextView) findViewById(R.id.rce_tv_progress_msg);
		this.progressBar = (ProgressBar) findViewById(R.id.rc_ac_progress_bar);

		username = getIntent().getStringExtra(KEY_USERNAME);
		password = getIntent().getStringExtra(KEY_PASSWORD);
		// loginSuccess connect
		AuthTask.getInstance().addLoginStateObserver(this);
		//login
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			// Login starts only when both credentials are non-empty. Otherwise the bar stays idle
			// and no progress runnable is posted.
			login2(LoginStatus.LOGIN_STATUS.online);
		}

	}

	@Override
	protected void onDestroy() {
		// handler exists only if startProgress ran, hence the null check.
		if (handler != null) {
			handler.removeCallbacks(progressRunnable);
		}
		AuthTask.getInstance().removeLoginStateObserver(this);
		super.onDestroy();
	}

	@Override
	public void onInactive() {

		handler.removeCallbacks(progressRunnable);

		AlertDialog alertDialog = new AlertDialog.Builder(PgActivity.this)
				.setTitle("错误")
				.setMessage(ProviderConfig.getReminderMessage(RceErrorCode.USER_DISABLED, this))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						finish();
					}
				})
				.setCancelable(false)
				.create();
		// Skips the dialog when the activity is already finishing, since its window may be going
		// away.
		if (!PgActivity.this.isFinishing()) {
			alertDialog.show();
		}
	}

	@Override
	public void onLoginFailure(RceErrorCode rceErrorCode, LoginInfo loginInfo) {
		RceLog.d("PgActivity", "onLoginFailure : "+rceErrorCode);
		handler.removeCallbacks(progressRunnable);

		// A missing user or staff record gets a fixed message. Every other code gets IM prefixed
		// to the provider's reminder text.
		if (rceErrorCode.equals(RceErrorCode.USER_NOT_FOUND) || rceErrorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
			AlertDialog alertDialog = new AlertDialog.Builder(PgActivity.this)
					.setTitle("错误")
					.setMessage("IM 账号不存在")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							finish();
						}
					})
					.setCancelable(false)
					.create();
			if (!PgActivity.this.isFinishing()) {
				alertDialog.show();
			}
		} else {
			String message = "IM";
			message += ProviderConfig.getReminderMessage(rceErrorCode, this);
			AlertDialog alertDialog = new AlertDialog.Builder(PgActivity.this)
					.setTitle("错误")
					.setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							finish();
						}
					})
					.setCancelable(false)
					.create();
			if (!PgActivity.this.isFinishing()) {
				alertDialog.show();
			}
		}
	}

	@Override
	public void onLoginSuccess() {
		RceLog.d("PgActivity", "onLoginSuccess");
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A paused screen keeps the observer and still receives login callbacks; it is removed
		// when finishing or at destroy.
		if (isFinishing()) {
			AuthTask.getInstance().removeLoginStateObserver(this);
		}
	}

	@Override
	public void onReLogin(ITask.ReLoginType type) {

	}
}

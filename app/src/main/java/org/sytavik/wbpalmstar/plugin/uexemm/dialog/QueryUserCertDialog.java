/*
 * Shows a dialog with one text field and one button, in which the user types a check code to look
 * up a user certificate. onCreate inflates the layout and binds the field and button; a button
 * press hands the button view and the current text to the listener set through
 * setOnDialogButtonClickListener. The back key is swallowed, so the dialog can only be closed by
 * the code that handles the listener.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 查询用户证书的对话框
 */
public class QueryUserCertDialog extends Dialog implements View.OnClickListener {

	private OnDialogButtonClickListener listener;
	private EditText checkCodeEt;
	
	public QueryUserCertDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	public void onClick(View v) {
		// Needs setOnDialogButtonClickListener to have been called before the button is pressed;
		// the text is read at click time, so the listener gets whatever is in the field then,
		// possibly an empty string.
		listener.onDialogButtonClick(v,checkCodeEt.getText().toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_emm_query_user_cert_layout"));
		checkCodeEt = (EditText) findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_check_code_et"));
		Button checkCodeBtn = (Button) findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn"));
		checkCodeBtn.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the back key as handled, so the dialog is not closed by it; all
		// other keys keep the default Dialog handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener){
		this.listener = listener;
	}
	
	public interface OnDialogButtonClickListener{
		public void onDialogButtonClick(View v,String checkCode);
	}
}

/*
 * Embedded browser panel for the app store. It inflates a layout with a WebView, a title bar and a
 * bottom navigation bar, then loads the given URL with JavaScript and zoom enabled. With type 0
 * both bars are hidden and the back key gets default handling. With type 1 the back key steps back
 * through the history and closes the panel through EUExAppStoreMgr once no history is left. A
 * download started in the page either opens in an installed app that can view it or shows one
 * EDownloadDialog at a time, and a progress dialog covers each page load.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.EDownloadDialog;

public class ShowWapView extends RelativeLayout implements AppStoreConstant {
	 public static final String TAG = "ShowWapActivity";
	 private WebView webview;
	 private Button title_button_close;
	 private TextView title_textview;
	 private ImageView bottom_back;
	 private ImageView bottom_forward;
	 private ImageView bottom_refresh;
	 private View bottomNavigationLayout;
	 private ProgressDialog progressDialog = null;
	 private ImageView bottom_close;
	 /**
	  * 0 hides the bars and leaves the back key alone; 1 turns on back-key history navigation.
	  */
	 private int type;
	 /**
	  * Non-null while a download dialog is open; its done callback sets it back to null so a later
	  * download can open a new one.
	  */
	 protected EDownloadDialog mDialog;
	 private Context mContext;
	 
	 public ShowWapView(Context context , final EUExAppStoreMgr appStoreMgr, int type, String url) {
		super(context);
		mContext = context;
		this.type = type;
		
		View rootView = LayoutInflater.from(context).inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_wap_layout"), this, true);
		// Takes focus so key events such as back are sent to this view.
		rootView.setFocusable(true);
		rootView.requestFocus();

		View title = rootView.findViewById(EUExUtil.getResIdID("title"));
		bottomNavigationLayout = rootView.findViewById(EUExUtil.getResIdID("bottom_navigation_layout"));
		webview = (WebView) rootView.findViewById(EUExUtil.getResIdID("webview"));
		title_button_close = (Button) rootView.findViewById(EUExUtil.getResIdID("title_button_close"));
		title_textview = (TextView) rootView.findViewById(EUExUtil.getResIdID("title_textview"));
		bottom_back = (ImageView) rootView.findViewById(EUExUtil.getResIdID("bottom_back"));
		bottom_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				webview.goBack();
			}
		});
		bottom_forward = (ImageView) rootView.findViewById(EUExUtil.getResIdID("bottom_forward"));
		bottom_forward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				webview.goForward();
			}
		});
		webview.setDownloadListener(new DownloadListener() {
	
			
			public void onDownloadStart(String downloadUrl,
					String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				// regionMatches(true, 0, "attachment", 0, 10) compares the first ten characters
				// without regard to case. So "Attachment; filename=a.apk" goes straight to the
				// download dialog, while a null or "inline" disposition first tries an app that
				// can view the content.
				if(contentDisposition == null || !contentDisposition.regionMatches(true, 0, "attachment", 0, 10)){
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri url = Uri.parse(downloadUrl);
					// A URL with no scheme, such as "/sdcard/a.pdf", is treated as a local file
					// path.
					if (url.getScheme() == null) {
						url = Uri.fromFile(new File(downloadUrl));
					}
					intent.setDataAndType(url, mimetype);
					// NEW_TASK is set because the start comes from a view's context rather than
					// from an activity task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// 检测是否安装了相关的app
					if (checkInstallApp(mContext, intent)) {
						try {
							
							mContext.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(
									mContext,
									EUExUtil
											.getString("can_not_find_suitable_app_perform_this_operation"),
									Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
		
				// While a dialog is open, further downloads are ignored.
				if(mDialog == null){
				// The dialog sends the WebView's own user agent plus a fixed suffix.
				mDialog = new EDownloadDialog(mContext,downloadUrl,webview.getSettings().getUserAgentString() + " Appcan/3.1");
				mDialog.userAgent = userAgent;
				mDialog.contentDisposition = contentDisposition;
				mDialog.mimetype = mimetype;
				mDialog.contentLength = contentLength;
				ECallback callback = new ECallback() {
					
					@Override
					public void callback(Object object){
						mDialog = null;
					}
				};	
				mDialog.setDoneCallback(callback);
				mDialog.show();
				}
			}
		});
		//重新加载
		bottom_refresh = (ImageView) rootView.findViewById(EUExUtil.getResIdID("bottom_refresh"));
		bottom_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			     webview.reload();
			}
		});
		//浏览器暂停载入
		bottom_close = (ImageView) rootView.findViewById(EUExUtil.getResIdID("bottom_close"));
		bottom_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			      webview.stopLoading();
			}
		});
		//关闭当前的webview
		title_button_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appStoreMgr != null) {
					appStoreMgr.closeWebView(new String[0]);
				}
			}
		});

		// A positive title height from the main view sets the height of both bars, so they match
		// the store's own title bar.
		if (AppStoreMainView.TITLE_HEIGHT > 0) {
			LayoutParams params = (LayoutParams) title.getLayoutParams();
			params.height = AppStoreMainView.TITLE_HEIGHT;
			title.setLayoutParams(params);

			LayoutParams params2 = (LayoutParams) bottomNavigationLayout.getLayoutParams();
			params2.height = AppStoreMainView.TITLE_HEIGHT;
			bottomNavigationLayout.setLayoutParams(params2);
		}

		if (type == 0) {
			title.setVisibility(View.GONE); // 隐藏标题栏
			bottomNavigationLayout.setVisibility(View.GONE); // 隐藏底部导航栏
		}

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.loadUrl(url);
		webview.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress dialog is created once and reused for later pages; cancelling it
				// stops the load.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(context, null, EUExUtil.getString("plugin_appstore_loading"), false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							webview.stopLoading();
						}
					});
				} else {
					progressDialog.show();
				}
			}

			// Keeps every link inside this WebView instead of handing it to an outside browser.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}
	 
	 /**
		 * 检测是否有app可以接受该intent
		 */
		private boolean checkInstallApp(Context context, Intent intent) {
			PackageManager pkm = context.getPackageManager();
			// 检测是否安装了相关的app
			List<ResolveInfo> list = pkm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (list != null && list.size() > 0) {
				return true;
			} else {
				return false;
			}
		}
		 
	    //处理特殊按键事件
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
				if (KeyEvent.ACTION_DOWN == event.getAction()) {
					if(type == 1)
					return onKeyDown(event.getKeyCode(), event);
				}
			}
			return super.dispatchKeyEvent(event);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
			if(keyCode==KeyEvent.KEYCODE_BACK){
				if (type == 0) {
					return super.onKeyDown(keyCode, keyEvent);
				} else {
					if (webview.canGoBack()) {
						webview.goBack();
					} else {
						EUExAppStoreMgr.getInstance().closeWebView(new String[0]);
					}
					return true;
				}
			}
			return false;
		}

	    /**
	     * Only progress and title are handled here; JavaScript alert, confirm and prompt keep the
	     * default behaviour.
	     */
	    final class MyWebChromeClient extends WebChromeClient {
	        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	        	return super.onJsAlert(view, url, message, result);
            }

            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
	        	return super.onJsConfirm(view, url, message, result);
            }

            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                System.out.println("newProgress  = " + newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                System.out.println("WebView  title ===" + title);
                // The page title replaces the text in the title bar.
                title_textview.setText(title);
            }
        }

}

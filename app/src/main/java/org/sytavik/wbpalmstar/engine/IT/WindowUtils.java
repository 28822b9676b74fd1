/*
 * Shows a floating overlay window with an image loaded from the given file path and two buttons.
 * The close button hides and removes the overlay. The other button stores the path in the
 * "IMG_URL" preferences under "img_path", opens ITFragmentActivity, then closes the overlay. The
 * constructor adds the overlay hidden, so show() must be called before it appears. The positioning
 * helpers change the shared wmParams and push them to the WindowManager with updateViewLayout.
 */
package org.sytavik.wbpalmstar.engine.IT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.scal.portal.R;

import java.io.File;

public class WindowUtils  extends RelativeLayout  {
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int TOP = 3;
	private static final int BUTTOM = 4;
	private WindowManager wm ;
	private WindowManager.LayoutParams wmParams ;
	private float x;
	private float y;
	private float mTouchStartX;
	private float mTouchStartY;
	private int screenWidth;
	private int screenHeight ;
	private int wWidth;
	private int wHeight;
	private int dpi;
	private boolean isScroll;
	private ImageView imgcut;
	private TextView back, toIt;

	public WindowUtils(Context context,final String url) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_chat1, this);
		wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm=new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Window size comes from the density bucket: at 320 dpi, dp returns 480, giving a width of
		// 480 and a height of 480*2+96=1056.
		dpi=dp(dm.densityDpi);
		wHeight=dpi*2+dpi/5;
		wWidth=dpi;

		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = 1;
		wmParams.gravity = Gravity.CENTER;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.width = wWidth;
		wmParams.height = wHeight;
		wmParams.y = 0;
		wmParams.x = 0;
		wm.addView(this, wmParams);
		hide();
		back= (TextView) findViewById(R.id.backapp);
		// Each button takes half the width and one twelfth of the height, and the image may use
		// the remaining eleven twelfths.
		back.setWidth(wWidth/2);
		back.setHeight(wHeight/12);
		toIt= (TextView) findViewById(R.id.toque);
		toIt.setWidth(wWidth/2);
		toIt.setHeight(wHeight/12);

		imgcut= (ImageView) findViewById(R.id.show);
		imgcut.setAdjustViewBounds(true);
		imgcut.setMaxHeight(wHeight-wHeight/12);


		imgcut.setImageURI(Uri.fromFile(new File(url)));

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				destory();
			}
		});
		toIt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getContext(),
						ITFragmentActivity.class);
				// This flag is required when getContext() is not an Activity, since the activity
				// is started from the overlay's context.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SharedPreferences preferences = getContext()
						.getSharedPreferences("IMG_URL", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("img_path", url);
				// commit writes synchronously, so the path is stored before the activity that
				// reads it is started.
				edit.commit();
				getContext().startActivity(i);
				destory();
			}
		});
	}

	private void autoView()
	{
		int[] p = new int[2];
		getLocationOnScreen(p);
		// The test is true when the view's centre lies left of the screen centre, and the view
		// then snaps to the left edge.
		if (p[0] < screenWidth / 2 - getWidth() / 2) {
			updateViewPosition(LEFT);
		} else {
			updateViewPosition(RIGHT);
		}
	}

	// Maps the screen density to the base window width in pixels
	private int dp(int densityDpi){
		// Buckets: up to 120 gives 180, 121–160 gives 240, 161–240 gives 360, 241–320 gives 480,
		// and anything higher gives 560.
		if (densityDpi<=120){
			return 180;
		}else if (densityDpi>160){
			return densityDpi<=240?360:densityDpi<=320 ?480:560;
		}

		return 240;
	}




	private void updateViewPosition() {
		// The touch offset inside the view is subtracted so the window follows the finger, and y
		// is raised by a further 1/25 of the screen height.
		wmParams.x = (int) (x - mTouchStartX);
		wmParams.y = (int) (y - mTouchStartY - screenHeight/25);
		wm.updateViewLayout(this, wmParams);
	}

	private void updateViewPosition(int type) {
		switch (type) {
			case LEFT:
				wmParams.x = -(dpi);
				wmParams.width=dpi;
				break;

			case RIGHT:
				// With dpi 480 on a 1080-wide screen, x becomes 600 and the width 960.
				int x = screenWidth - dpi;
				wmParams.width=dpi+dpi;
				wmParams.x = x;
				break;
			case TOP:
				wmParams.y=0;
				break;

			case BUTTOM:
				wmParams.y=screenHeight-dpi;
				break;
			default:
				break;
		}
		wm.updateViewLayout(this, wmParams);
	}


	public void destory() {
		hide();
		// The view must still be attached here, because WindowManager rejects removing a view it
		// does not hold.
		wm.removeViewImmediate(this);
	}






	public void hide() {
		this.setVisibility(View.GONE);
	}

	public void show() {
		if (!isShown())
			this.setVisibility(View.VISIBLE);
	}


}

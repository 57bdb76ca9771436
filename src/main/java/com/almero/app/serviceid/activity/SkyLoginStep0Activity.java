/*
 * Shows a step-0 screen with a title, a message and two buttons: one closes the screen, and the
 * other opens the system Wi-Fi settings, after which this screen reports success to its caller and
 * closes. onCreate picks a layout by sync mode and then reads the optional title and message
 * resource ids from the launching intent. onResume applies those ids together with fixed label
 * texts, so the texts are set again each time the screen resumes.
 */
package com.almero.app.serviceid.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

public class SkyLoginStep0Activity extends Activity implements OnClickListener {

	private void applyTexts() {
		TextView titleView = (TextView) findViewById(R.id.titleTextView);
		TextView messageView = (TextView) findViewById(R.id.messageTextView);

		// -1 is the default read from the intent when an extra is missing, so in that case the
		// text from the layout stays.
		if (this.titleResId != -1) titleView.setText(this.titleResId);
		if (this.messageResId != -1) messageView.setText(this.messageResId);
		
		applyButtonTexts();
	}

	private void readIntentExtras(Intent intent) {
		if (DeviceUtils.isHdpi(this) || DeviceUtils.isXhdpiTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.titleResId = intent.getIntExtra("title", -1);
		this.messageResId = intent.getIntExtra("message", -1);

		Button previousButton = (Button) findViewById(R.id.previousButton);
		Button connectButton = (Button) findViewById(R.id.connectButton);

		previousButton.setOnClickListener(this);
		connectButton.setOnClickListener(this);
	}
	
	private void applyButtonTexts() {
		TextView titleTextView01 = (TextView) findViewById(R.id.textView01);
		titleTextView01.setText(R.string.sky_service_id);

		Button previousButton = (Button) findViewById(R.id.previousButton);
		Button connectButton = (Button) findViewById(R.id.connectButton);

		previousButton.setText(R.string.previous);
		connectButton.setText(R.string.wifi_connect);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info("SkyLoginStep0Activity", "onActivityResult - requestCode : "+requestCode+", resultCode : "+resultCode);
		switch (requestCode) {
		// Request code 10 is the one used for the Wi-Fi settings screen in onClick. The result
		// code is ignored, so leaving the settings screen by any means counts as success.
		case 10:
			this.setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}
	
	private int titleResId;
	private int messageResId;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
		case R.id.previousButton:
			// Finishing here sets no result, so the caller receives the default canceled result.
			finish();
			break;
		case R.id.connectButton:
			Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			startActivityForResult(intent, 10);
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(DeviceUtils.getSyncMode(this) == 0) {
			this.setContentView(R.layout.gb_make_step0);
		}
		else if(DeviceUtils.getSyncMode(this) == 2) {
			this.setContentView(R.layout.make_step0);
			TextView titleView = (TextView)findViewById(R.id.textView01);
			// setBackgroundResource can replace the view's padding with the drawable's own
			// padding, so the current values are saved and restored around it.
			int oldLeft = titleView.getPaddingLeft();
			int oldTop = titleView.getPaddingTop();
			int oldRight = titleView.getPaddingRight();
			int oldBottom = titleView.getPaddingBottom();
			titleView.setBackgroundResource(R.drawable.title_bar_portrait_blue);
			titleView.setPadding(oldLeft, oldTop, oldRight, oldBottom);
		}
		else {
			this.setContentView(R.layout.make_step0);
		}
		
		// This must run after setContentView, because it looks up the buttons in the inflated
		// layout.
		readIntentExtras(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyTexts();
	}
}

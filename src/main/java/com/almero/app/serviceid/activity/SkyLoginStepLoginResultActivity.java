/*
 * Shows whether account creation succeeded for the ID in the launching intent and returns the
 * user's choice to the caller. Success shows the first table row with one button; failure shows
 * the second row with two buttons. The activity finishes with either RESULT_OK and no data, or
 * RESULT_CANCELED with the ID as the "id" extra.
 */
package com.almero.app.serviceid.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

public class SkyLoginStepLoginResultActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Taken from the intent's "id" extra in onCreate; it is sent back on the cancel path.
	 */
	private String loginId;
	/**
	 * Taken from the "data" extra, defaulting to true, and used to choose the visible row, the
	 * button labels and the back-key result.
	 */
	private boolean isSuccess;

	private void refresh() {
		updateViews();
	}
	
	/**
	 * Only the buttons in the visible row get this activity as their click listener.
	 */
	private void showResult(String id, boolean success) {
		if(DeviceUtils.isHdpi(this) || DeviceUtils.isXhdpiTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Logger.info("SkyLoginStepLoginResultActivity", "id : " + id);
		View v1 = findViewById(R.id.tableRow01);
		View v2 = findViewById(R.id.tableRow02);
		TextView tv = (TextView) findViewById(R.id.textView03);
		if (success) {
			tv.setText(String.format(getString(R.string.join_text1), id));
			v1.setVisibility(View.VISIBLE);
			v2.setVisibility(View.GONE);
			((Button)findViewById(R.id.button01)).setOnClickListener(this);
		} else {
			tv.setText(String.format(getString(R.string.join_text3), id));
			v1.setVisibility(View.GONE);
			v2.setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.button02)).setOnClickListener(this);
			((Button)findViewById(R.id.button03)).setOnClickListener(this);
		}
	}
	
	/**
	 * Runs on every resume and reapplies the texts. The message is rewritten only when an ID is
	 * known, and only the buttons of the visible row are relabelled.
	 */
	private void updateViews() {
		((TextView)findViewById(R.id.textView01)).setText(R.string.join_step_title);
		((TextView)findViewById(R.id.textView02)).setText(R.string.join_success);
		TextView msg = (TextView)findViewById(R.id.textView03);
		if(loginId != null) {
			if(isSuccess) {
				msg.setText(String.format(getString(R.string.join_text1), loginId));
			} else {
				msg.setText(String.format(getString(R.string.join_text3), loginId));
			}
		}
		((TextView)findViewById(R.id.textView04)).setText(R.string.join_text2);
		if(isSuccess) {
			((Button)findViewById(R.id.button01)).setText(R.string.success);
		} else {
			((Button)findViewById(R.id.button02)).setText(R.string.to_later);
			((Button)findViewById(R.id.button03)).setText(R.string.login);
		}
	}
	
	/**
	 * Back behaves like the visible row's buttons: success returns RESULT_OK, and failure returns
	 * RESULT_CANCELED with the ID, the same as button03.
	 */
	@Override
	public void onBackPressed() {
		if(isSuccess) {
			setResult(RESULT_OK);
			finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra("id", loginId);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button01:
		// button02 ends the screen with RESULT_OK just like the success button, so the caller
		// cannot tell the two apart.
		case R.id.button02:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.button03:
			Intent intent = new Intent();
			intent.putExtra("id", loginId);
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DeviceUtils.getSyncMode(this)==0){
			setContentView(R.layout.gb_make_step_loginresult);
	    }else if(DeviceUtils.getSyncMode(this)==2){
	    	setContentView(R.layout.make_step_loginresult);
			TextView tv = (TextView) findViewById(R.id.textView01);

			int pLeft = tv.getPaddingLeft();
			int pTop = tv.getPaddingTop();
			int pRight = tv.getPaddingRight();
			int pBottom = tv.getPaddingBottom();
			
			tv.setBackgroundResource(R.drawable.title_bar_portrait_blue);
			tv.setPadding(pLeft, pTop, pRight, pBottom);
		}else{
			setContentView(R.layout.make_step_loginresult);
		}
		Intent intent = getIntent();
		loginId = intent.getStringExtra("id");
		// A missing "data" extra counts as success.
		isSuccess = intent.getBooleanExtra("data", true);
		
		showResult(loginId, isSuccess);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}
}

/*
 * Shows the result of account creation from the id and data extras of its launch Intent, treating
 * a missing data extra as true. A true result shows the first row with a single button; false
 * shows the second row with a later button and a login button. Most ways out finish with RESULT_OK
 * and no data. The login button, or back on a false result, finishes with RESULT_CANCELED and an
 * Intent carrying the id.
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

/**
 * 계정 생성이 완료되었습니다 세번째 화면<br/>
 * Account created complete third screen
 */
public class SkyLoginStep3Activity extends Activity implements View.OnClickListener {
	/**
	 * Read from the "data" extra in onCreate; decides the row labels in updateViews and the result
	 * sent by onBackPressed.
	 */
	private boolean registered;
	private String userId;

	private void refreshView() {
		updateViews();
	}
	
	private void showResult(String id, boolean result) {
		if (DeviceUtils.isHdpi(this) || DeviceUtils.isXhdpiTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Logger.info("SkyLoginStep3Activity", "id : " + id);
		// Only one of the two rows is visible, and only the buttons in that row get this activity
		// as their click listener.
		View tableRow1 = findViewById(R.id.tableRow01);
		View tableRow2 = findViewById(R.id.tableRow02);
		TextView join_text = (TextView)findViewById(R.id.textView03);
		if (result) {
			join_text.setText(String.format(getString(R.string.join_text1), id));
			tableRow1.setVisibility(View.VISIBLE);
			tableRow2.setVisibility(View.GONE);
			Button button = (Button)findViewById(R.id.button01);
			button.setOnClickListener(this);
		} else {
			join_text.setText(String.format(getString(R.string.join_text3), id));
			tableRow1.setVisibility(View.GONE);
			tableRow2.setVisibility(View.VISIBLE);
			Button button02 = (Button)findViewById(R.id.button02);
			Button button03 = (Button)findViewById(R.id.button03);
			button02.setOnClickListener(this);
			button03.setOnClickListener(this);
		}
	}
	
	private void updateViews() {
		TextView title = (TextView)findViewById(R.id.textView01);
		TextView join_success = (TextView)findViewById(R.id.textView02);
		TextView join_intro = (TextView)findViewById(R.id.textView03);
		TextView join_help = (TextView)findViewById(R.id.textView04);
		
		title.setText(R.string.service_id);
		join_success.setText(R.string.join_success);
		// Skipped when the id extra was missing, leaving the text written by showResult.
		if (userId != null) join_intro.setText((registered) ? 
				String.format(getString(R.string.join_text1), userId) : 
					String.format(getString(R.string.join_text3), userId));
		join_help.setText(R.string.join_text2);
		
		// Only the buttons of the visible row are relabeled.
		if (registered) {
			Button button01 = (Button)findViewById(R.id.button01);
			button01.setText(R.string.success);
		} else {
			Button button02 = (Button)findViewById(R.id.button02);
			Button button03 = (Button)findViewById(R.id.button03);
			button02.setText(R.string.to_later);
			button03.setText(R.string.login);
		}
	}

	@Override
	public void onBackPressed() {
		// Back mirrors the buttons: with a true result it acts like button01, otherwise like
		// button03, returning the id.
		if (registered) {
			setResult(RESULT_OK);
			finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra("id", userId);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button01:
		// Both buttons end the screen with RESULT_OK and no Intent, so the caller cannot tell them
		// apart.
		case R.id.button02:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.button03:
			Intent intent = new Intent();
			intent.putExtra("id", userId);
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DeviceUtils.getSyncMode(this) == 0) {
			setContentView(R.layout.gb_make_step3);
		} else if (DeviceUtils.getSyncMode(this) == 2) {
			setContentView(R.layout.make_step3);
			TextView step3_title = (TextView)findViewById(R.id.textView01);
			int left_padding = step3_title.getPaddingLeft();
			int top_padding = step3_title.getPaddingTop();
			int right_padding = step3_title.getPaddingRight();
			int bottom_padding = step3_title.getPaddingBottom();
			step3_title.setBackgroundResource(R.drawable.title_bar_portrait_blue);
			step3_title.setPadding(left_padding, top_padding, right_padding, bottom_padding);
		} else {
			setContentView(R.layout.make_step3);
		}
		
		Intent intent = getIntent();
		userId = intent.getStringExtra("id");
		registered = intent.getBooleanExtra("data", true);
		showResult(userId, registered);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies all texts from the stored fields on each resume.
		refreshView();
	}
}

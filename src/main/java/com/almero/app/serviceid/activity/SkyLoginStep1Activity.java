/*
 * Runs the terms-agreement step: the agree button returns RESULT_OK only when both terms check
 * boxes are ticked, and the disagree button just closes the screen. onCreate inflates a layout by
 * sync mode and calls setupViews, which resets both check boxes and both buttons to unchecked and
 * disabled. It then settles the UI language to Korean or English, switches the layout views and
 * starts a loader thread. The state that must survive recreation is both check box states and an
 * open confirm dialog's title and message. onSaveInstanceState writes it, and the end of onCreate
 * reads it back.
 */
package com.almero.app.serviceid.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.almero.app.dialog.ConfirmDialog;
import com.almero.app.serviceid.R;
import com.almero.app.serviceid.request.HttpConnection;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class SkyLoginStep1Activity extends Activity implements OnClickListener {
	HttpConnection client;
	String language;
	private String[] termTexts;
	CheckBox[] termCheckBoxes;
	/**
	 * Set true at the start of onDestroy, before the client is closed.
	 */
	boolean destroyed;
	/**
	 * Holds the confirm dialog built in onCreateDialog so that onSaveInstanceState can save its
	 * texts. It is null when no dialog is tracked.
	 */
	ConfirmDialog dialog;
	
	private void setupViews() {
		if (DeviceUtils.isHdpi(this) || DeviceUtils.isXhdpiTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (this.client == null)
			this.client = new HttpConnection();
		
		// The arrays are created only once, so a later call reuses them and only rebinds the
		// views.
		if (this.termTexts == null) {
			this.termTexts = new String[2];			
		}
		if (this.termCheckBoxes == null) {
			this.termCheckBoxes = new CheckBox[2];			
		}
		TextView text1 = (TextView) findViewById(R.id.terms01TextView);
		TextView text2 = (TextView) findViewById(R.id.terms02TextView);
		text1.setText(null);
		text2.setText(null);
		
		this.termCheckBoxes[0] = (CheckBox) findViewById(R.id.checkBox1);
		this.termCheckBoxes[1] = (CheckBox) findViewById(R.id.checkBox2);

		for (int i=0; i<this.termCheckBoxes.length; i++) {
			termCheckBoxes[i].setChecked(false);
			termCheckBoxes[i].setOnCheckedChangeListener(new StepOneCheckedChangeListener(this));
			// The check boxes and both buttons start disabled, and nothing in this method enables
			// them again.
			termCheckBoxes[i].setEnabled(false);
		}
		Button agBtn = (Button) findViewById(R.id.agreementButton);
		Button noagBtn = (Button)findViewById(R.id.noagreementsButton);
		agBtn.setEnabled(false);
		noagBtn.setEnabled(false);
		agBtn.setOnClickListener(this);
		noagBtn.setOnClickListener(this);
	}
	
	/**
	 * View.VISIBLE shows the waiting views layout2 and layout4. Any other value shows layout1 and
	 * layout3 and gives layout3 focus.
	 */
	final void showLayout(int showStatus) {
		View resultLayout = findViewById(R.id.layout1);
		View waitingLayout = findViewById(R.id.layout2);
		View mainLayout = findViewById(R.id.layout3);
		View subLayout = findViewById(R.id.layout4);

		// VISIBLE leaves layout1 and layout4 showing and hides layout2 and layout3. Any other
		// value does the reverse and moves focus to layout3.
		if (showStatus==View.VISIBLE) {
			waitingLayout.setVisibility(View.GONE);
			resultLayout.setVisibility(View.VISIBLE);

			mainLayout.setVisibility(View.GONE);
			subLayout.setVisibility(View.VISIBLE);
		} else {
			waitingLayout.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.GONE);

			mainLayout.setVisibility(View.VISIBLE);
			subLayout.setVisibility(View.GONE);
			mainLayout.requestFocus();
		}
	}
	
	final void goToStep0(int titleResId, int messageResId) {
		Intent intent = new Intent(getApplicationContext(), SkyLoginStep0Activity.class);
		intent.putExtra("title", titleResId);
		intent.putExtra("message", messageResId);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Index 1 or 2 selects a terms text, and any other index returns null. The Korean file is used
	 * only when language matches Locale.KOREA's language code ignoring case: "KO" reads
	 * provision01, and anything else reads provision01_en.
	 */
	final String readTermsText(int index) {
		InputStream in = null;
		switch (index) {
		case 1:
			in = Locale.KOREA.getLanguage().equalsIgnoreCase(this.language)?
					this.getResources().openRawResource(R.raw.provision01):
					this.getResources().openRawResource(R.raw.provision01_en);
			break;
		case 2:
			in = Locale.KOREA.getLanguage().equalsIgnoreCase(this.language)?
					this.getResources().openRawResource(R.raw.provision02):
					this.getResources().openRawResource(R.raw.provision02_en);
			break;
		default:
			return null;
		}

		BufferedReader reader = null;
		StringBuffer contents = new StringBuffer(1024);
		try {
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			// Each line gets a trailing '\n', so a two-line file yields "a\nb\n" even if the file
			// has no final newline.
			for (String line = null; (line = reader.readLine()) != null;) {
				contents.append(line).append('\n');
			}
		} catch (Exception e) {
			Logger.info("SkyLoginStep1Activity", e.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logger.info("SkyLoginStep1Activity", e.toString());
				}
			}
		}
		
		return contents.toString();
	}
	
	Handler uiHandler = new Step1MessageHandler(this);
	private void startProvisionLoad() {
		Thread thread = new VersionLoaderThread(this);
		thread.start();
	}
	
	Handler provisionHandler = new StepOneMessageHandler(this);

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.noagreementsButton:
			// Finishing without setResult leaves the caller with the default canceled result.
			finish();
			break;
		case R.id.agreementButton:
			// Agreement needs every check box ticked. The first unticked box stops the scan and
			// shows dialog 1 instead of finishing.
			boolean ckbAreChecked = true;
			for (int i=0; i<termCheckBoxes.length; i++) {
				if (!termCheckBoxes[i].isChecked()) {
					ckbAreChecked = false;
					break;
				}
			}
			if (!ckbAreChecked) {
				Bundle extraData = new Bundle();
				extraData.putString("title", getString(R.string.agreement));
				extraData.putString("message", getString(R.string.not_checked_agreement));
				this.showDialog(1, extraData);
				break;
			}
			this.setResult(RESULT_OK);
			finish();
			break;
		}
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(DeviceUtils.getSyncMode(this) == 0) {
			this.setContentView(R.layout.gb_make_step1);
		}
		else if(DeviceUtils.getSyncMode(this) == 2) {
			this.setContentView(R.layout.make_step1);
			TextView titleView = (TextView)findViewById(R.id.textView01);
			int oldLeft = titleView.getPaddingLeft();
			int oldTop = titleView.getPaddingTop();
			int oldRight = titleView.getPaddingRight();
			int oldBottom = titleView.getPaddingBottom();
			titleView.setBackgroundResource(R.drawable.title_bar_portrait_blue);
			titleView.setPadding(oldLeft, oldTop, oldRight, oldBottom);
		}
		else {
			this.setContentView(R.layout.make_step1);
		}
		this.setupViews();
		
		// The code is uppercased, so "ko" becomes "KO". Later comparisons use equalsIgnoreCase, so
		// case does not matter there.
		this.language = this.getResources().getConfiguration().locale.getLanguage().toUpperCase();
		Logger.info("SkyLoginStep1Activity", "locale : "+this.language);
		Logger.info("SkyLoginStep1Activity", "Locale.KOREA.getLanguage() : "+Locale.KOREA.getLanguage());
		Logger.info("SkyLoginStep1Activity", "Locale.ENGLISH.getLanguage() : "+Locale.ENGLISH.getLanguage());

		// Any language other than Korean or English falls back to "EN"; for example, a French
		// device reads the English terms.
		if (!Locale.KOREA.getLanguage().equalsIgnoreCase(this.language)
				&& !Locale.ENGLISH.getLanguage().equalsIgnoreCase(this.language)) {
			this.language = Locale.ENGLISH.getLanguage().toUpperCase();
			Logger.info("SkyLoginStep1Activity", "other locale!! set to default as "+this.language);
		}
		Logger.error("SkyLoginStep1Activity", "onCreate() RECOVER START");
		// Both branches reset the layout and start loading again. Only a recreated activity also
		// restores the check states and the dialog.
		if (savedInstanceState == null) {
			this.showLayout(View.VISIBLE);
			this.startProvisionLoad();
		} else {
			this.showLayout(View.VISIBLE);
			this.startProvisionLoad();


			// setupViews has just unchecked every box, so the saved states are applied again here.
			if(savedInstanceState.getBoolean("Term_1_check")){
				termCheckBoxes[0].setTag(true);
				termCheckBoxes[0].setChecked(true);
			}
			else{
				termCheckBoxes[0].setTag(true);
				termCheckBoxes[0].setChecked(false);
			}
			if(savedInstanceState.getBoolean("Term_2_check")){
				termCheckBoxes[1].setTag(true);
				termCheckBoxes[1].setChecked(true);
			}
			else{
				termCheckBoxes[1].setTag(true);
				termCheckBoxes[1].setChecked(false);
			}
			// Reopens the confirm dialog that onSaveInstanceState dismissed, using its saved title
			// and message.
			if(savedInstanceState.getBoolean("Dialog_Enable")){
				Bundle extraData = new Bundle();
				extraData.putString("title", savedInstanceState.getString("Dialog_Title"));
				extraData.putString("message", savedInstanceState.getString("Dialog_Msg"));
				this.showDialog(1, extraData);
			}

		}
		Logger.error("SkyLoginStep1Activity", "onCreate() RECOVER END");
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle extraData) {
		Dialog dialog = null;
		// Only id 1 with non-null extras builds a dialog; otherwise null is returned.
		if (extraData != null) {
			switch (id) {
			case 1:
				String title = extraData.getString("title");
				String message = extraData.getString("message");
				// The bundles built in this class never contain a "command" key, so this is null
				// for them.
				String command = extraData.getString("command");
				this.dialog = new ConfirmDialog(this, 1, 0, 1);
				this.dialog.setListener(new StepOneDismissListener(this, command));
				this.dialog.setBackKeyEnabled(false);
				
				this.dialog.setTitle(title);
				this.dialog.setMessage(message);
				this.dialog.setFirstButtonText(this.getResources().getString(R.string.confirm));
				dialog = this.dialog;
				break;
			}
		}
		return dialog;
	}

	protected void onDestroy() {
		this.destroyed = true;
		if (this.client != null) {
			// A close failure is only printed, and finally still clears the field.
			try {
				this.client.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.client = null;
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
	}

	protected void onSaveInstanceState(Bundle outState) {

		Logger.error("SkyLoginStep1Activity", "onSaveInstanceState() SAVE START");

		// Both states are saved because setupViews unchecks the boxes when onCreate runs again.
		outState.putBoolean("Term_1_check", termCheckBoxes[0].isChecked());
		outState.putBoolean("Term_2_check", termCheckBoxes[1].isChecked());
		if(dialog != null){
			outState.putBoolean("Dialog_Enable", true);
			outState.putString("Dialog_Title", dialog.getTitle());
			outState.putString("Dialog_Msg", dialog.getMessage());
			// The tracked dialog is dismissed and forgotten here, and onCreate shows it again from
			// the saved title and message.
			dialog.dismissDialog();
			dialog = null;
		}
		else{
			outState.putBoolean("Dialog_Enable", false);
		}
		Logger.error("SkyLoginStep1Activity", "onSaveInstanceState() SAVE END");


		super.onSaveInstanceState(outState);

	}

}

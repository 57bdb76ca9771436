/*
 * Shows the provisions a user must agree to and returns the agreement to the caller. onCreate
 * builds the layout with the next and check-all buttons disabled and reads the locale. It then
 * starts a ProvisionDataLoader task, or, after a recreation in the same language, restores the
 * provisions from the saved "m_bundle" and posts a list refresh. refreshProvisionList builds one
 * check-box row for each provision not flagged EXCEPT, wires the row listeners back to this
 * activity and re-enables the buttons. Dialog 1 is a confirm dialog that carries a command, and
 * dialog 2 shows one provision. onSaveInstanceState records and dismisses both, and onCreate
 * reopens them.
 */
package com.almero.app.serviceid.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.almero.app.dialog.ConfirmDialog;
import com.almero.app.dialog.ProvisionDialog;
import com.almero.app.serviceid.R;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class SkyLoginStepProvisionListActivity extends Activity implements View.OnClickListener{
	/**
	 * Property & Field
	 */
	ArrayList<Bundle> provisions;
	/**
	 * Saved as "m_bundle"; its "PROVISIONS" list restores provisions after recreation, and the
	 * next button adds RESULT_CHECK_ALL and returns it as "provision_agree".
	 */
	protected Bundle resultBundle;
	/**
	 * Upper-cased language code; it is compared with the saved one to decide whether the saved
	 * provisions can be reused.
	 */
	private String language;
	
	ConfirmDialog alertDialog;
	ProvisionDialog provisionDialog;
	/**
	 * The running loader; it is cancelled before a new one starts and on destroy.
	 */
	AsyncTask loadTask;
	
	/**
	 * Sets CHECK on each bundle matching both ids and, in the same pass, recomputes the check-all
	 * box, which is checked only if every non-EXCEPT provision is checked. For example, with three
	 * provisions where one is EXCEPT and the other two are checked, the box becomes checked.
	 * Nothing happens if an argument or the list is null.
	 */
	final void setProvisionChecked(String serviceId, String gubun, boolean checked)
	{
		// Find serviceId and bundle
		if (serviceId != null && gubun != null && provisions != null) {
			boolean checkAll = true;
			for (Bundle bundle : provisions) {
				if (serviceId.equals(bundle.getString("SERVICE_ID")) && gubun.equals(bundle.getString("GUBUN"))) {
					bundle.putBoolean("CHECK", checked);
				}
				if (!bundle.getBoolean("EXCEPT", false) && !bundle.getBoolean("CHECK")) {
					checkAll = false;
				}
			}
			CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_All);
			checkBox.setChecked(checkAll);
		}
	}
	
	/**
	 * Toggles every row's check box; this method writes no CHECK value itself, and each box
	 * carries a ProvisionCheckedChangeListener.
	 */
	void checkAll(boolean checked) {
		if (this.provisions == null) {
			return;
		}
		ViewGroup layout = (ViewGroup)findViewById(R.id.provisionList);
		for (int i=0; i < layout.getChildCount(); i++) {
			View convertView = layout.getChildAt(i);
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.check_agree);
			checkBox.setChecked(checked);
		}
	}
	
	private void loadLocale() {
		Configuration configuration = getResources().getConfiguration();
		language = configuration.locale.getLanguage().toUpperCase();
		Logger.info("SkyLoginStepProvisionListActivity", "locale : " + language);
		Logger.info("SkyLoginStepProvisionListActivity", "Locale.KOREA.getLanguage() : " + Locale.KOREA.getLanguage());
		Logger.info("SkyLoginStepProvisionListActivity", "Locale.ENGLISH.getLanguage() : " + Locale.ENGLISH.getLanguage());
		// Any language other than Korean or English falls back to English's code, for example "FR"
		// becomes "EN".
		if (!(Locale.KOREA.getLanguage().equalsIgnoreCase(language) ||
			  Locale.ENGLISH.getLanguage().equalsIgnoreCase(language))) {
			language = Locale.ENGLISH.getLanguage().toUpperCase();
			Logger.info("SkyLoginStepProvisionListActivity", "other locale!! set to default as " + language);
		}
	    // Clears restored state, so onCreate must call this before reading the saved bundle, not
	    // after.
	    resultBundle = null;
	    provisions = null;
	}

	/**
	 * Rebuilds the provision item views from the loaded provisions.
	 */
	final void refreshProvisionList() {
		final Button nextButton = (Button)findViewById(R.id.nextButton);
		// Next and check-all stay disabled while rows are rebuilt and are re-enabled only at the
		// end.
		nextButton.setEnabled(false);
		final CheckBox checkAllButton = (CheckBox)findViewById(R.id.checkBox_All);
		checkAllButton.setEnabled(false);
		
		final View progressBar = findViewById(R.id.listProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		final ViewGroup layout = (ViewGroup)findViewById(R.id.provisionList);
		layout.setVisibility(View.GONE);
		layout.removeAllViews();
		
		// Stays true when the list is empty or every provision is EXCEPT; a server error dialog
		// with the "finish" command is then shown.
		boolean noItem = true;
		// Iterates provisions directly, so the list must be loaded or restored before this is
		// called.
		for (Bundle bundle : provisions) {
			Logger.info("SkyLoginStepProvisionListActivity", "refreshProvisionList() loop bundle=" + bundle.toString());
			if (!bundle.getBoolean("EXCEPT", false)) {
				View view = makeProvisionItem(bundle);
				if (view != null) {
					layout.addView(view);
				}
				noItem = false;
			}
		}
		if (noItem) {
			Logger.info("SkyLoginStepProvisionListActivity", "refreshProvisionList() provDataList is EMPTY!");
			Bundle bundle = new Bundle();
			bundle.putString("title", getString(R.string.error_server));
			bundle.putString("message", getString(R.string.error_server_text01));
			bundle.putString("command", "finish");
			showDialog(1, bundle);
		}
		
		layout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		checkAllButton.setEnabled(true);
		nextButton.setEnabled(true);
	}
	
	private View makeProvisionItem(Bundle bundle) {
		View convertView = null;
		if (bundle != null) {
			Logger.info("SkyLoginStepProvisionListActivity", "makeProvisionItem() bundle=" + bundle.toString());
			if(DeviceUtils.getSyncMode(this) == 0) {
				convertView =  View.inflate(this, R.layout.gb_provisionlist_item, null);
			}else {
				convertView =  View.inflate(this, R.layout.provisionlist_item, null);
			}
			// The bundle is tagged on the row, the check box and the detail button, so whichever
			// view fires, its listener can reach the provision.
			convertView.setTag(bundle);
			
			CheckBox checkAgree = (CheckBox)convertView.findViewById(R.id.check_agree);
			checkAgree.setTag(bundle);
			// A missing CHECK is stored as false first, so the bundle and the box start out
			// agreeing.
			if (!bundle.containsKey("CHECK")) {
				bundle.putBoolean("CHECK", false);
			}
			checkAgree.setChecked(bundle.getBoolean("CHECK", false));
			checkAgree.setText(bundle.getString("PROVISION_NAME"));
			checkAgree.setText(getString(R.string.provision_agree, bundle.getString("PROVISION_NAME")));
			checkAgree.setOnCheckedChangeListener(new ProvisionCheckedChangeListener(this));

			Button detailButton = (Button)convertView.findViewById(R.id.btn_detail);
			detailButton.setTag(bundle);
			detailButton.setOnClickListener(new ProvisionItemClickListener(this));
		}
		return convertView;
	}
	
	private void loadProvisions(){
		showProvisionList();
	}
	
	private boolean showProvisionList() {
		Logger.info("SkyLoginStepProvisionListActivity", ">>> showProvisionList()");
		boolean returnValue	= true;
		// Any earlier loader is cancelled first so that only one load runs; this method always
		// returns true.
		cancelProvisionList();
		Logger.info("SkyLoginStepProvisionListActivity", "Execute ProvisionDataLoader!!");
		loadTask = new ProvisionDataLoader(this, getApplicationContext()).execute();
		Logger.info("SkyLoginStepProvisionListActivity", "showProvisionList() returns " + returnValue);
		return returnValue;
	}
	
	private boolean cancelProvisionList() {
		Logger.info("SkyLoginStepProvisionListActivity", ">>> cancelProvisionList()");
		boolean returnValue = false;
		if (loadTask != null) {
			Logger.info("SkyLoginStepProvisionListActivity", "mProvisionListTask is not null");
			// cancel(false) does not interrupt a background step that is already running; it only
			// marks the task cancelled.
			loadTask.cancel(false);
			loadTask = null;
			returnValue = true;
			Logger.info("SkyLoginStepProvisionListActivity", "cancelProvisionList() returns " + returnValue);
		} else {
			Logger.info("SkyLoginStepProvisionListActivity", "cancelProvisionList() returns " + returnValue);
		}
		return returnValue;
	}
	
	/**
	 * Sets up the layout and the button listeners.
	 */
	final void setupLayout(){
		// Layout choice follows the same sync-mode rule as the network step; in mode 2 the
		// paddings are put back after the background change.
		if(DeviceUtils.getSyncMode(this) == 0) {
			this.setContentView(R.layout.gb_make_step_provisionlist);
		}else if(DeviceUtils.getSyncMode(this) == 2) {
			this.setContentView(R.layout.make_step_provisionlist);		
			TextView textView_title = (TextView)findViewById(R.id.textView01);
    		int paddingLeft = textView_title.getPaddingLeft();
    		int paddingTop = textView_title.getPaddingTop();
    		int paddingRight = textView_title.getPaddingRight();
    		int paddingBottom = textView_title.getPaddingBottom();
    		textView_title.setBackgroundResource(R.drawable.title_bar_portrait_blue);
    		textView_title.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}else {
			this.setContentView(R.layout.make_step_provisionlist);		
		}	    
		if(DeviceUtils.isHdpi(this)||DeviceUtils.isXhdpiTablet(this)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		CheckBox checkAllButton = (CheckBox)findViewById(R.id.checkBox_All);
		checkAllButton.setEnabled(false); // enabled flag : false, When completed loading products, must be set true.
		checkAllButton.setOnClickListener(new ProvisionCheckClickListener(this));
		
		Button previousButton = (Button)findViewById(R.id.previousButton);
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setEnabled(false); // enabled flag : false, When completed loading products, must be set true.
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Loads the AsyncTask class on the main thread before any task is created; a failure
			// is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Exception e) {
		}
		setupLayout();
		loadLocale();
		if (savedInstanceState == null) {
			loadProvisions();
		} else {
			// Saved provisions are reused only in the same language, so a locale change reloads
			// them from the server.
			if (language.equals(savedInstanceState.getString("language"))) {
				// 이전 Bundle 정보를 유지.
				resultBundle = savedInstanceState.getParcelable("m_bundle");
				if (resultBundle != null) {
					// 이전 Bundle 에 약관동의 정보가 없다면 어쩔 수 없이 처음부터 로드.
					provisions = resultBundle.getParcelableArrayList("PROVISIONS");
				}
			}
			Logger.info("SkyLoginStepProvisionListActivity", new StringBuilder("onCreate() m_bundle=").append((resultBundle != null) ? resultBundle.toString() : "null").toString());
			if (provisions != null) {
				// The refresher is posted to a Handler on the main thread, so it runs after
				// onCreate returns and the layout is in place.
				new Handler().post(new ProvisionListRefresher(this));
			} else {
				loadProvisions();
			}
			// Reopens dialogs that onSaveInstanceState dismissed; the restored confirm dialog
			// carries no command.
			if (savedInstanceState.getBoolean("ProvisionDialog_Enable")) {
				showDialog(2, savedInstanceState.getBundle("ProvisionDialog_Bundle"));
			}
			if (savedInstanceState.getBoolean("Dialog_Enable")) {
				Bundle bundle = new Bundle();
				bundle.putString("title", savedInstanceState.getString("Dialog_Title"));
				bundle.putString("message", savedInstanceState.getString("Dialog_Msg"));
				showDialog(1, bundle);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// Without arguments no dialog is created, for either id.
		if (args == null) {
			return dialog;
		}
		switch (id) {
		case 1:
			String title = args.getString("title");
			String message = args.getString("message");
			final String command = args.getString("command");
			alertDialog = new ConfirmDialog(this, 1, 0, 1);
			// The callback gets the dialog's command string, such as "finish", and the back key
			// cannot close the dialog.
			alertDialog.setListener(new DialogResultCallback(this, command));
			alertDialog.setBackKeyEnabled(false);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setFirstButtonText(getResources().getString(R.string.confirm));
			dialog = alertDialog;
			break;
		case 2:
			provisionDialog = new ProvisionDialog(this, 2, args); 
			provisionDialog.setListener(new ProvisionListDismissListener(this));
			dialog = provisionDialog;
			break;
		default:
			break;
		}
		
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each open dialog is dismissed and its field cleared, so that after recreation only the
		// saved flags decide whether onCreate shows it again.
		if (alertDialog != null) {
			outState.putBoolean("Dialog_Enable", true);
			outState.putString("Dialog_Title", alertDialog.getTitle());
			outState.putString("Dialog_Msg", alertDialog.getMessage());
			alertDialog.dismissDialog();
			alertDialog = null;
		} else {
			outState.putBoolean("Dialog_Enable", false);
		}
		
		outState.putBoolean("ProvisionDialog_Enable", false);
		// The provision dialog is restored only if it has extras to rebuild it from.
		if (provisionDialog != null) {
			Bundle bundle = provisionDialog.getExtras();
			if (bundle != null) {				
				outState.putBoolean("ProvisionDialog_Enable", true);
				outState.putBundle("ProvisionDialog_Bundle", bundle);
			}
			provisionDialog.dismissDialog();
			provisionDialog = null;
		}
		if (resultBundle != null) {
			Logger.info("SkyLoginStepProvisionListActivity", "onSaveInstanceState() m_bundle=" + resultBundle.toString());
			outState.putParcelable("m_bundle", resultBundle);
		}
		// Saved so that the next onCreate can tell whether the locale changed.
		outState.putString("language", language);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Stops a pending load so it cannot report to a destroyed activity.
		cancelProvisionList();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.nextButton:
		{
			CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_All);
			// Next succeeds only when the check-all box is checked, meaning every non-EXCEPT
			// provision is agreed; otherwise an agreement dialog without a command is shown.
			if (checkBox.isChecked()) {
				// Return the agreement result to the caller
				// Pass the bundle object to m_bundle
				if (resultBundle == null) {
					resultBundle = new Bundle();
				}
				resultBundle.putBoolean("RESULT_CHECK_ALL", true);
				Intent intent = new Intent();
				intent.putExtra("provision_agree", resultBundle);
				Logger.info("SkyLoginStepProvisionListActivity", "onClick()::nextButton m_bundle=" + resultBundle.toString());
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.agreement));
				bundle.putString("message", getString(R.string.not_checked_agreement));
				showDialog(1, bundle);
			}
			break;
		}
		case R.id.previousButton:
		{
			// RESULT_FIRST_USER lets the caller tell going back from RESULT_OK and from the back
			// key's RESULT_CANCELED.
			setResult(RESULT_FIRST_USER);
			finish();
			break;
		}
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


}

/*
 * Collects the ID, password, password confirmation and email for a new account, validates them
 * locally and hands the network work to SkyLoginStepNetworkActivity. The check button validates
 * the ID format and starts that activity with request code 10 ("checkid"); onActivityResult sets
 * idConfirmed only when that reply is RESULT_OK. The make button needs idConfirmed to be true
 * before it runs the password and email checks and starts request code 11 ("createaccount"). Every
 * error is posted to the handler as what=1 with a Bundle holding "title" and "message", the keys
 * onCreateDialog reads for dialog id 1.
 */
package com.almero.app.serviceid.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.app.dialog.ConfirmDialog;
import com.almero.app.serviceid.R;
import com.almero.app.serviceid.request.HttpConnection;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkyLoginStepJoiningFormActivity extends Activity implements View.OnClickListener {

	/**
	 * Agreement bundle from the launching intent, passed on unchanged as "provision_agree" in the
	 * create request; it may be null, and onCreate only logs that case.
	 */
	private Bundle provisionAgree = null;
	private HttpConnection client;
	/**
	 * Static, so every instance of this activity shares it. It is cleared when a check starts,
	 * when a check fails and after a successful create, and it is set only by a RESULT_OK reply to
	 * request 10. It is also saved and restored under "isConfirmId".
	 */
	static boolean idConfirmed;
	/**
	 * Receives the what=1, arg1=1 messages whose obj is the title/message bundle built throughout
	 * this class.
	 */
	private Handler handler = new JoiningFormMessageHandler(this);

	/**
	 * Locks hdpi phones and xhdpi tablets to portrait. The client is created only once, so calling
	 * this again keeps the existing connection object.
	 */
	private void setupViews() {
		if(DeviceUtils.isHdpi(this) || DeviceUtils.isXhdpiTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		if(client == null) {
			client = new HttpConnection();
		}
		
		EditText id = (EditText)findViewById(R.id.editText1);
		id.requestFocus();
		id.addTextChangedListener(new JoiningFormIdTextWatcher(this));
		
		EditText email = (EditText)findViewById(R.id.editText4);
		email.setTag(true);
		email.setOnFocusChangeListener(new JoiningFormFocusListener(this));
		
		Button button1 = (Button)findViewById(R.id.checkButton);
		Button button2 = (Button)findViewById(R.id.previousButton);
		Button button3 = (Button)findViewById(R.id.makeButton);
		
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
	}
			
	/**
	 * Null-safe. The ID must be 4 to 12 characters, all ASCII letters or digits. For example,
	 * "ab1" fails on length and "abc_12" fails on the underscore.
	 */
	private boolean isValidId(String id) {
		if ( ((id != null) && (id.length() >= 4) && (id.length() <= 12)) && (isAlphanumeric(id)) ) { 
			return true; 
		} else { 
			return false; 
		} 
	}

	/**
	 * Needs an ID of at least 3 characters and a 4 to 12 character password that mixes letters and
	 * digits and has no character outside hasInvalidChars' class. For example, "abcd12" passes,
	 * while "abcdef" fails the mix and "abc12!" fails on '!'.
	 */
	private boolean isValidPassword(String id, String pwd) {
		if ( (id != null) && (pwd != null) &&
				(id.length() >= 3) && (pwd.length() >= 4) && (pwd.length() <= 12) && isLetterDigitMix(pwd) && !hasInvalidChars(pwd) ) { 
			return true; 
		} else {
			return false;
		} 
	}
	
	/**
	 * Called from onResume, so labels, hints and button texts are reapplied on every resume, not
	 * just at creation.
	 */
	private void refreshLabels() {
		setLabelTexts();
	}
	
	private boolean isValidEmail(String email){
		boolean ret;
		boolean err = false;

		if(email == null){
			err = true;
			return !err;
		}
		
		String regex = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
		ret = email.matches(regex);

		err = (false == ret) ? true : false;

		return !err;
	}

	private void setLabelTexts() {
		TextView tv1 = (TextView)findViewById(R.id.textView01);
		TextView tv2 = (TextView)findViewById(R.id.textView02);
		TextView tv3 = (TextView)findViewById(R.id.textView03);
		TextView tv4 = (TextView)findViewById(R.id.textView04);
		TextView tv5 = (TextView)findViewById(R.id.textView05);
		TextView tv6 = (TextView)findViewById(R.id.textView06);

		tv1.setText(R.string.join_step_title);		
		tv2.setText(R.string.join_info);		
		tv3.setText(R.string.join_essential);		
		tv4.setText(R.string.join_essential_text1);		
		tv5.setText(R.string.join_essential_text2);		
		tv6.setText(R.string.join_essential_text4);		

		EditText et1 = (EditText)findViewById(R.id.editText1);
		EditText et2 = (EditText)findViewById(R.id.editText2);
		EditText et3 = (EditText)findViewById(R.id.editText3);
		
		et1.setHint(R.string.join_essential_id);
		et2.setHint(R.string.join_essential_pw);
		et3.setHint(R.string.join_essential_pw_ok);
		
		Button btn1 = (Button)findViewById(R.id.checkButton);
		Button btn2 = (Button)findViewById(R.id.previousButton);
		Button btn3 = (Button)findViewById(R.id.makeButton);
		
		btn1.setText(R.string.join_essential_ok);
		btn2.setText(R.string.join_step_prev);
		btn3.setText(R.string.join_essential_text5);
	}
	
    /**
     * Returns true when the string holds at least one character outside the regex class, and false
     * for null or empty input. replaceFirst removes the first disallowed character, so any change
     * in length means one was found. For example, "abc12!" becomes "abc12", which differs, so the
     * result is true.
     */
    private boolean hasInvalidChars(String inString) {
    	boolean ret;
    	boolean err = false;

    	if ( (inString == null) || (inString.length() == 0) ) {
    		err = true;
    		return !err;
    	} 

    	String temp = inString.replaceFirst("[^가-힣xfe0-9a-zA-Z\\s]", "");
    	// ret: "실패(true), 성공(false), 오류 발생(false)"
    	ret = inString.equals(temp) ? false : true;

    	// err is the negation of ret, so the method returns ret itself.
    	err = (false == ret) ? true : false;
    	return !err;
    }
    
    /**
     * Returns false for null or empty input; otherwise the whole string must be ASCII letters and
     * digits.
     */
    private boolean isAlphanumeric(String inString) {
    	boolean ret = false;

    	if ( (inString == null) || (inString.length() == 0) ) return ret;
    	    	ret = Pattern.matches("[a-zA-Z0-9]+", inString);
    	// ret: "성공(true), 실패(false), 오류 발생(false)"
    	return ret;
    }

    /**
     * Looks for a run of letters directly followed by digits, or digits directly followed by
     * letters, anywhere in the string. "ab12" and "12ab" pass; "a-1" fails because the letter and
     * digit are not adjacent.
     */
    private boolean isLetterDigitMix(String inString) {
    	boolean ret = false;

    	if( (inString == null) || (inString.length() == 0) ) return ret;

    	Matcher m0 = Pattern.compile("[a-zA-Z]+[0-9]+").matcher(inString);
    	// "문자+숫자" 조합 경우 성공
    	if ( m0.find() == true ) { 
    		ret = true; 
    	} else {
    		Matcher m1 = Pattern.compile("[0-9]+[a-zA-Z]+").matcher(inString);
    		if ( m1.find() == true ) { 
    			ret = true; 
    		} else { 
    			ret = false; 
    		}
    	}
    	// ret: "성공(true), 실패(false)"
    	return ret;
    }

    /**
     * Replies with other request codes, or with result codes not handled below, are ignored.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info("SkyLoginStepJoiningFormActivity", "onActivityResult - requestCode : " + requestCode + ", resultCode : " + resultCode);
		switch(requestCode) {
		// Account creation reply. A reply with null data does nothing.
		case 11:
			if(data != null) {
				switch(resultCode) {
				case Activity.RESULT_OK:
					// The account now exists, so the confirmation is dropped before this screen
					// finishes.
					idConfirmed = false;
					Intent intt = new Intent();
					String id = data.getStringExtra("id");
					// A missing "data" extra defaults to true and is forwarded to this activity's
					// caller along with the ID.
					boolean saveSetting = data.getBooleanExtra("data", true);
					intt.putExtra("id", id);
					intt.putExtra("data", saveSetting);
					setResult(Activity.RESULT_OK, intt);
					finish();
					break;
				case Activity.RESULT_CANCELED:
					// A cancel without a "dialog" bundle leaves the form as it was and shows
					// nothing.
					Bundle bundle = data.getBundleExtra("dialog");
					if(bundle != null) {
						Message msg = handler.obtainMessage(1, 1, 0, bundle);
						handler.sendMessage(msg);
					}
					break;
				}
			}
			break;
		case 10:
			// idConfirmed was already cleared when the check started, so a reply with no data leaves
			// the ID unconfirmed.
			if(data == null) {
				Logger.info("SkyLoginStepJoiningFormActivity", "data == null");
			} else if(resultCode == Activity.RESULT_OK) {
				idConfirmed = true;
				String id = data.getStringExtra("id");
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.checked_id));
				bundle.putString("message", String.format(getString(R.string.successed_check_id), id));
				Message msg = handler.obtainMessage(1, 1, 0, bundle);
				handler.sendMessage(msg);
			} else {
				idConfirmed = false;
				String id = data.getStringExtra("id");
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.checked_id));
				// A missing ID in the failure reply is shown as a server error rather than as a
				// rejected ID.
				if(id == null) {
					bundle.putString("message", getString(R.string.error_server_text01));
				} else {
					bundle.putString("message", String.format(getString(R.string.failed_check_id), id));
				}
				Message msg = handler.obtainMessage(1, 1, 0, bundle);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.checkButton:
			// Cleared before validation, so pressing check always drops an earlier confirmation,
			// even when the new ID fails the format rule.
			idConfirmed = false;
			EditText idText = (EditText)findViewById(R.id.editText1);
			String id = idText.getText().toString();

			// The keyboard is hidden only while the ID field has focus, so the reply's message is
			// not covered.
			if(idText.isFocused()) {
				InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(idText.getWindowToken(), 0);
			}

			if(isValidId(id)) {
				Intent intent = new Intent(getApplicationContext(), SkyLoginStepNetworkActivity.class);
				intent.putExtra("type", "checkid");
				intent.putExtra("id", id);
				startActivityForResult(intent, 10);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.join_essential_id));
				bundle.putString("message", getString(R.string.failed_rule_id));
				Message msg = handler.obtainMessage(1, 1, 0, bundle);
				handler.sendMessage(msg);
			}
			break;
		case R.id.previousButton:
			// RESULT_FIRST_USER is distinct from RESULT_OK and RESULT_CANCELED, so the caller can
			// tell "go back" apart from them.
			setResult(RESULT_FIRST_USER);
			finish();
			break;
		// Checks run in a fixed order and stop at the first failure: ID present, ID format, ID
		// confirmed, both passwords present, passwords equal, password rules, email. Only when all
		// pass is request 11 sent.
		case R.id.makeButton:
			// Re-read and re-checked here, because the text may have changed since the
			// confirmation.
			id = ((EditText)findViewById(R.id.editText1)).getText().toString();
			if(id.length() == 0) {
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.join_essential_id));
				bundle.putString("message", getString(R.string.sky_input_id));
				Message msg = handler.obtainMessage(1, 1, 0, bundle);
				handler.sendMessage(msg);
			} else if(isValidId(id) == false) {
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.join_essential_id));
				bundle.putString("message", getString(R.string.failed_rule_id));
				Message msg = handler.obtainMessage(1, 1, 0, bundle);
				handler.sendMessage(msg);
			} else if(!idConfirmed) {
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.join_essential_id));
				bundle.putString("message", getString(R.string.confirm_check_id));
				Message msg = handler.obtainMessage(1, 1, 0, bundle);
				handler.sendMessage(msg);
			} else {
				EditText pwdText = (EditText)findViewById(R.id.editText2);
				EditText pwdOkText = (EditText)findViewById(R.id.editText3);
				String pwd = pwdText.getText().toString();
				String pwdOk = pwdOkText.getText().toString();
				if(pwd.length() == 0 || pwdOk.length() == 0) {
					Bundle bundle = new Bundle();
					bundle.putString("title", getString(R.string.join_essential_pw_ok));
					bundle.putString("message", getString(R.string.sky_input_password));
					Message msg = handler.obtainMessage(1, 1, 0, bundle);
					handler.sendMessage(msg);
				} else if(!(pwd.equals(pwdOk) )) {
					// A mismatch clears only the confirmation field, so the first password can be
					// kept.
					pwdOkText.setText(null);
					pwdOkText.requestFocus();

					Bundle bundle = new Bundle();
					bundle.putString("title", getString(R.string.join_essential_pw_ok));
					bundle.putString("message", getString(R.string.not_equal_password));
					Message msg = handler.obtainMessage(1, 1, 0, bundle);
					handler.sendMessage(msg);
				} else if(!isValidPassword(id, pwd)) {
					// A rule failure clears both password fields, because the confirmation would
					// have to be retyped anyway.
					pwdText.setText(null);
					pwdOkText.setText(null);
					pwdText.requestFocus();

					Bundle bundle = new Bundle();
					bundle.putString("title", getString(R.string.join_essential_pw_ok));
					bundle.putString("message", getString(R.string.failed_rule_password));
					Message msg = handler.obtainMessage(1, 1, 0, bundle);
					handler.sendMessage(msg);
				} else {
					EditText emailText = (EditText)findViewById(R.id.editText4);
					String email = emailText.getText().toString();

					if ( ( email == null ) || ( email.length() == 0 ) || !isValidEmail( email ) ) {
						Bundle bundle = new Bundle();
						bundle.putString("title", getString(R.string.join_essential_email));
						bundle.putString("message", getString(R.string.failed_email));
						Message msg = handler.obtainMessage(1, 1, 0, bundle);
						handler.sendMessage(msg);
					} else {
						// The device ID and phone number are sent with the credentials in the
						// create request.
						String deviceid = DeviceUtils.getDeviceId(getApplicationContext());
						String phone = DeviceUtils.getPhoneNumber(getApplicationContext());
						Intent intent = new Intent(getApplicationContext(), SkyLoginStepNetworkActivity.class);
						intent.putExtra("type", "createaccount");
						intent.putExtra("id", id);
						intent.putExtra("password", pwd);
						intent.putExtra("email", email);
						intent.putExtra("deviceid", deviceid);
						intent.putExtra("phone", phone);
						intent.putExtra("provision_agree", provisionAgree);
						startActivityForResult(intent, 11);
					}
				}
			}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sync mode 0 uses the "gb" layout. Mode 2 uses the standard layout with a blue title bar.
		// Any other value uses the standard layout unchanged.
		if(DeviceUtils.getSyncMode(this)==0){
			setContentView(R.layout.gb_make_step_joiningform);
	    }else if(DeviceUtils.getSyncMode(this)==2){
	    	setContentView(R.layout.make_step_joiningform);
			TextView tv = (TextView) findViewById(R.id.textView01);

			// Setting a background resource can replace the view's padding with the drawable's
			// own, so the padding is saved first and put back afterwards.
			int pLeft = tv.getPaddingLeft();
			int pTop = tv.getPaddingTop();
			int pRight = tv.getPaddingRight();
			int pBottom = tv.getPaddingBottom();
			
			tv.setBackgroundResource(R.drawable.title_bar_portrait_blue);
			tv.setPadding(pLeft, pTop, pRight, pBottom);
		}else{
			setContentView(R.layout.make_step_joiningform);
		}
		
		provisionAgree = (Bundle)getIntent().getParcelableExtra("provision_agree");
		if(provisionAgree == null) {
			Log.i("SkyLoginStepJoiningFormActivity", "ERR::onCreate() does not have provision_agree");
		}
		if(provisionAgree!=null){
			Logger.info("SkyLoginStepJoiningFormActivity", "onCreate() provision_agree=" + provisionAgree.toString());
		}else{
			Logger.info("SkyLoginStepJoiningFormActivity", "onCreate() provision_agree=null");
		}
		
        setupViews();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	/**
	 * Builds a dialog only for id 1 with a non-null bundle; every other case returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		if(bundle != null) {
			ConfirmDialog confirmDialog = null;
			switch(id) {
			case 1:
				String title = bundle.getString("title");
				String message = bundle.getString("message");
				confirmDialog = new ConfirmDialog(this, 1, 0, 1);
				confirmDialog.setListener(new JoiningFormDismissListener(this, confirmDialog));
				// With the back key disabled, the dialog can only be closed with its single
				// confirm button.
				confirmDialog.setBackKeyEnabled(false);
				confirmDialog.setTitle(title);
				confirmDialog.setMessage(message);
				confirmDialog.setFirstButtonText(getResources().getString(R.string.confirm));
				dialog = confirmDialog;
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getBoolean returns false when the key is absent, so a bundle without it leaves the ID
		// unconfirmed.
		idConfirmed = savedInstanceState.getBoolean("isConfirmId");
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshLabels();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so that recreation keeps a completed ID check; onRestoreInstanceState reads it
		// back.
		outState.putBoolean("isConfirmId", idConfirmed);
		super.onSaveInstanceState(outState);
	}
}

/*
 * Runs the second sign-up screen. It collects an id, a password typed twice and an email, and
 * checks each one locally. Server work goes to SkyLoginStepNetworkActivity: request code 10 checks
 * for a duplicate id and 11 creates the account. onActivityResult then either sets the static
 * idConfirmed flag or finishes with the new account's id and result. Every validation or server
 * message is posted to messageHandler as what 1 with a Bundle holding title and message, the same
 * dialog id and keys that onCreateDialog(int, Bundle) reads to build its ConfirmDialog. The make
 * button only proceeds once idConfirmed is true, so a successful id check must come first.
 */
package com.almero.app.serviceid.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * 새 계정을 만드는 두번째 화면<br/>
 * Creates a new account second screen
 */
public class SkyLoginStep2Activity extends Activity implements View.OnClickListener {
	private HttpConnection client;
	private Handler messageHandler;
	/**
	 * Static, so every instance of this screen shares it. A new check clears it, a successful
	 * check result sets it, and a created account clears it again. It survives recreation through
	 * the saved-state key isConfirmId.
	 */
	static boolean idConfirmed;
	
	public SkyLoginStep2Activity() {
		// Built in the constructor so it exists before onCreate and before any result callback
		// posts to it.
		messageHandler = new StepTwoMessageHandler(this);
	}

	private void initViews() {
		// Locks the screen to portrait only on hdpi devices and xhdpi tablets; other devices keep
		// the default orientation.
		if (DeviceUtils.isHdpi(this) || DeviceUtils.isXhdpiTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Created only when absent, so calling initViews again keeps the existing connection
		// object.
		if (client == null) client = new HttpConnection();
		
		EditText idEditText = (EditText)findViewById(R.id.editText1);
		idEditText.requestFocus();
		idEditText.addTextChangedListener(new IdTextWatcher(this));
		
		EditText passwordEditText = (EditText)findViewById(R.id.editText2);
		EditText passwordConfirmEditText = (EditText)findViewById(R.id.editText3);
		
		passwordEditText.setOnFocusChangeListener(new StepTwoFocusListener(this));
		passwordConfirmEditText.setOnFocusChangeListener(new StepTwoPasswordConfirmFocusListener(this));
		
		Button checkButton = (Button)findViewById(R.id.checkButton);
		Button preButton = (Button)findViewById(R.id.previousButton);
		Button makeButton = (Button)findViewById(R.id.makeButton);
		
		checkButton.setOnClickListener(this);
		preButton.setOnClickListener(this);
		makeButton.setOnClickListener(this);
	}
	
	/**
	 * Accepts 4 to 12 characters, ASCII letters and digits only; for example "ab1" fails on length
	 * and "abc_12" fails on the underscore.
	 */
	private boolean isValidId(String id) {
		if (id == null) return false;
		if (id.length() < 4) return false;
		if (id.length() > 12) return false;
		if (! isAlphanumeric(id)) return false;
		return true;
	}

	/**
	 * Uses the id only for its length check, which needs at least 3 characters. The password
	 * itself must be 4 to 12 characters long, must have a letter directly beside a digit, and must
	 * pass hasInvalidChars.
	 */
	private boolean isValidPassword(String id, String text) {
		if (id == null) return false;
		if (text == null) return false;
		if (id.length() < 3) return false;
		if (text.length() < 4) return false;
		if (text.length() > 12) return false;
		if (! containsLettersAndDigits(text)) return false;
		if (hasInvalidChars(text)) return false;
		return true;
	}
	
	private void updateLabels() {
		setLabelTexts();
	}

	private boolean isValidEmail(String target) {
		if (target == null) return false;
		return target.matches("^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$");
	}
	
	/**
	 * Reapplies every label, hint and button text from string resources. The edit fields only get
	 * hints, so text the user has typed is left as it is.
	 */
	private void setLabelTexts() {
		TextView title = (TextView)findViewById(R.id.textView01);
		TextView join_info = (TextView)findViewById(R.id.textView02);
		TextView join_essential = (TextView)findViewById(R.id.textView03);
		TextView join_essential_text1 = (TextView)findViewById(R.id.textView04);
		TextView join_essential_text2 = (TextView)findViewById(R.id.textView05);
		TextView join_essential_text4 = (TextView)findViewById(R.id.textView06);
		
		title.setText(R.string.service_id);
		join_info.setText(R.string.join_info);
		join_essential.setText(R.string.join_essential);
		join_essential_text1.setText(R.string.join_essential_text1);
		join_essential_text2.setText(R.string.join_essential_text2);
		join_essential_text4.setText(R.string.join_essential_text4);
		
		EditText id = (EditText)findViewById(R.id.editText1);
		EditText password = (EditText)findViewById(R.id.editText2);
		EditText passwordConfirm = (EditText)findViewById(R.id.editText3);
		
		id.setHint(R.string.join_essential_id);
		password.setHint(R.string.join_essential_pw);
		passwordConfirm.setHint(R.string.join_essential_pw_ok);
		
		Button check = (Button)findViewById(R.id.checkButton);
		Button previous = (Button)findViewById(R.id.previousButton);
		Button make = (Button)findViewById(R.id.makeButton);
		
		check.setText(R.string.join_essential_ok);
		previous.setText(R.string.previous);
		make.setText(R.string.join_essential_text5);
	}
	
    private boolean hasInvalidChars(String password) {
    	if (password == null) return false;
    	// A null or empty password counts as having no invalid characters; the length rules in
    	// isValidPassword reject it instead.
    	if (password.length() == 0) return false;
    	boolean result = false;
    	// Removes the first character outside the allowed class; if the string changed, at least
    	// one disallowed character was present. For example "abc!12" loses "!" and is reported as
    	// invalid.
    	String replace = password.replaceFirst("[^가-힣xfe0-9a-zA-Z\\s]", "");
    	result = (!password.equals(replace));
    	return result;
    }
    
    private boolean isAlphanumeric(String id) {
    	if (id == null) return false;
    	if (id.length() == 0) return false;
    	return Pattern.matches("[a-zA-Z0-9]+", id);
    }
    
	private boolean containsLettersAndDigits(String password) {
		if (password == null) return false;
		if (password.length() == 0) return false;
		boolean hasDigits = false;
		// Looks for a letter run immediately followed by digits, then tries the reverse order.
		// Letters and digits must touch, so "ab12" and "12ab" pass while "ab!12" fails even though
		// it has both.
		Pattern p0 = Pattern.compile("[a-zA-Z]+[0-9]+");
		Matcher m0 = p0.matcher(password);
		if (m0.find()) hasDigits = true;
		
		if (! hasDigits) {
			Pattern p1 = Pattern.compile("[0-9]+[a-zA-Z]+");
			Matcher m1 = p1.matcher(password);
			if (m1.find()) hasDigits = true;
		}
		return hasDigits;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info("SkyLoginStep2Activity", "onActivityResult - requestCode : " + requestCode + ", resultCode : " + resultCode);
		String id = null;
		Bundle bundle = null;
		String title = null;
		String message = null;
		
		switch(requestCode) {
		// 아이디 중복체크 결과
		case 10:
			// With no result Intent nothing is shown, and idConfirmed keeps the false value set
			// when the check began.
			if (data == null) {
				Logger.info("SkyLoginStep2Activity", "data == null");
				break;
			}
			
	    	// 성공이면 성공 메세지를 작성하고 실패이면 실패 메세지를 작성한다.
	    	switch(resultCode) {
	    	case RESULT_OK:
	    		idConfirmed = true;
				id = data.getStringExtra("id");
				bundle = new Bundle();
				title = getString(R.string.checked_id);
				message = String.format(getString(R.string.successed_check_id), id);
				bundle.putString("title", title);
				bundle.putString("message", message);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				break;
	    	default:
	    		idConfirmed = false;
	    		id = data.getStringExtra("id");
	    		bundle = new Bundle();
				title = getString(R.string.checked_id);
				// A missing id extra on a failed check is reported as a server error rather than
				// as a taken id.
				if (id == null) message = getString(R.string.error_server_text01);
				else message = String.format(getString(R.string.failed_check_id), id);
				bundle.putString("title", title);
				bundle.putString("message", message);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				break;
	    	}
			
			break;
		// 계정 생성 결과
		case 11:
	    	// Returning here also skips dialogs. Result codes other than OK and CANCELED are ignored.
	    	if (data == null) return;
	    	
	    	// 성공이면 결과를 돌려주고 종료하며, 실패이면 전달받은 다이얼로그를 보여준다.
	    	switch(resultCode) {
	    	case RESULT_OK:
	    		idConfirmed = false;
	    		id = data.getStringExtra("id");
	    		// The "data" flag defaults to true when the extra is absent; both the id and the
	    		// flag are passed on unchanged to the activity that started this screen.
	    		boolean result = data.getBooleanExtra("data", true);
	    		Intent intent = new Intent();
	    		intent.putExtra("id", id);
	    		intent.putExtra("data", result);
	    		setResult(RESULT_OK, intent);
	    		finish();
	    		break;
	    	case RESULT_CANCELED:
	    		// A cancelled creation may carry a ready-made dialog Bundle; when it does not, no
	    		// message is shown.
	    		bundle = data.getBundleExtra("dialog");
				if (bundle != null) {
					messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				}
	    		break;
	    	}
	    	
	    	break;
		}
	    
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.checkButton:
			// Starting a new check drops the previous confirmation until this check's result
			// arrives in onActivityResult.
			idConfirmed = false;
			EditText idEditText = (EditText)findViewById(R.id.editText1);
			String id = idEditText.getText().toString();
			
			// 아이디의 포커스를 가지고 있을 경우에도 
			// 키패드를 빠져나가게 한다.
			if (idEditText.isFocused()) {
				InputMethodManager imm = (InputMethodManager) 
						this.getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(idEditText.getWindowToken(), 0);	
			}
			
			// 아이디 중복체크를 시작한다.
			// 아이디의 조건이 맞지 않을 경우 경고 다이얼로그를 보여준다.
			if (isValidId(id)) {
				Intent intent = new Intent(getApplicationContext(), SkyLoginStepNetworkActivity.class);
				intent.putExtra("type", "checkid");
				intent.putExtra("id", id);
				startActivityForResult(intent, 10);
			} else {
				Bundle bundle = new Bundle();
				String title = getString(R.string.join_essential_id);
				String msg = getString(R.string.failed_rule_id);
				bundle.putString("title", title);
				bundle.putString("message", msg);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
			}
			break;
		case R.id.previousButton:
			finish();
			break;
		case R.id.makeButton:
			String id2 = null;
			String password = null;
			String passwordConfirm = null;
			String phone = null;
			String deviceid = null;
			String email = null;
			
			// 아이디 값이 없으면 에러 메세지를 보여준다.
			idEditText = (EditText)findViewById(R.id.editText1);
			id2 = idEditText.getText().toString();
			// The checks below run in a fixed order, and each failure posts one message and
			// breaks, so the user sees only the first problem found.
			if (id2.length() == 0) {
				Bundle bundle = new Bundle();
				String title = getString(R.string.join_essential_id);
				String msg = getString(R.string.sky_input_id);
				bundle.putString("title", title);
				bundle.putString("message", msg);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				break;
			}
			
			// 아이디가 형식과 일치하지 않으면 에러 메세지를 보여준다.
			if (! isValidId(id2)) {
				Bundle bundle = new Bundle();
				String title = getString(R.string.join_essential_id);
				String msg = getString(R.string.failed_rule_id);
				bundle.putString("title", title);
				bundle.putString("message", msg);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				break;
			}
			
			// 아이디 중복체크를 하지 않은 경우 에러 메세지를 보여준다.
			if (! idConfirmed) {
				Bundle bundle = new Bundle();
				String title = getString(R.string.join_essential_id);
				String msg = getString(R.string.confirm_check_id);
				bundle.putString("title", title);
				bundle.putString("message", msg);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				break;
			}
			
			// 비밀번호가 없을 경우와 비밀번호가 일치하지 않을 경우
			// 에러 메세지를 보여준다.
			EditText passwordEditText = (EditText)findViewById(R.id.editText2);
			EditText passwordConfirmEditText = (EditText)findViewById(R.id.editText3);
			password = passwordEditText.getText().toString();
			passwordConfirm = passwordConfirmEditText.getText().toString();
			if (password.length() == 0 || passwordConfirm.length() == 0) {
				Bundle bundle = new Bundle();
				String title = getString(R.string.join_essential_pw_ok);
				String msg = getString(R.string.sky_input_password);
				bundle.putString("title", title);
				bundle.putString("message", msg);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				break;
			}
			if (!password.equals(passwordConfirm)) {
				// On a mismatch only the confirmation field is cleared and focused, keeping the
				// first password.
				passwordConfirmEditText.setText(null);
				passwordConfirmEditText.requestFocus();
				Bundle bundle = new Bundle();
				String title = getString(R.string.join_essential_pw_ok);
				String msg = getString(R.string.not_equal_password);
				bundle.putString("title", title);
				bundle.putString("message", msg);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				break;
			}
			
			// 비밀번호가 형식이 맞지 않을 경우 에러 메세지를 보여준다.
			if (! isValidPassword(id2, password)) {
				// A rule failure clears both password fields and focuses the first one, so the
				// pair is typed again together.
				passwordEditText.setText(null);
				passwordConfirmEditText.setText(null);
				passwordEditText.requestFocus();
				Bundle bundle = new Bundle();
				String title = getString(R.string.join_essential_pw_ok);
				String msg = getString(R.string.failed_rule_password);
				bundle.putString("title", title);
				bundle.putString("message", msg);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				break;
			}
			
			// 이메일 주소가 없을 경우와 이메일 형식에 맞지 않을 경우 에러 메세지를 보여준다.
			EditText emailEditText = (EditText)findViewById(R.id.editText4);
			email = emailEditText.getText().toString();
			// Empty input and malformed addresses both get the same failed_email message.
			if (email == null || email.length() == 0 || !isValidEmail(email)) {
				Bundle bundle = new Bundle();
				String title = getString(R.string.join_essential_email);
				String msg = getString(R.string.failed_email);
				bundle.putString("title", title);
				bundle.putString("message", msg);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, 1, 0, bundle));
				break;	
			}
			
			// 모든 조건이 정상이면 계정을 생성하기 위해 서버로 넘어간다.
			deviceid = DeviceUtils.getDeviceId(getApplicationContext());
			phone = DeviceUtils.getPhoneNumber(getApplicationContext());
	    	Intent intent = new Intent(getApplicationContext(), SkyLoginStepNetworkActivity.class);
	    	intent.putExtra("type", "createaccount");
	    	intent.putExtra("id", id2);
	    	intent.putExtra("password", password);
	    	intent.putExtra("email", email);
	    	intent.putExtra("deviceid", deviceid);
	    	intent.putExtra("phone", phone);
	    	startActivityForResult(intent, 11);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sync mode 0 uses the gb_ layout, mode 2 uses the standard layout with a blue title bar,
		// and any other value uses the standard layout unchanged.
		if (DeviceUtils.getSyncMode(this) == 0) {
			setContentView(R.layout.gb_make_step2);
		} else if (DeviceUtils.getSyncMode(this) == 2) {
			setContentView(R.layout.make_step2);
			TextView step2_title = (TextView)findViewById(R.id.textView01);
			// Setting a background drawable can replace a view's padding with the drawable's own,
			// so the title's padding is read first and reapplied afterwards.
			int left_padding = step2_title.getPaddingLeft();
			int top_padding = step2_title.getPaddingTop();
			int right_padding = step2_title.getPaddingRight();
			int bottom_padding = step2_title.getPaddingBottom();
			step2_title.setBackgroundResource(R.drawable.title_bar_portrait_blue);
			step2_title.setPadding(left_padding, top_padding, right_padding, bottom_padding);
		} else {
			setContentView(R.layout.make_step2);
		}
		
		// Must follow setContentView, since initViews looks up the fields and buttons by id in the
		// layout chosen above.
		initViews();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		ConfirmDialog dialog = null;
		// Returns null when no Bundle is given or when the id is not 1.
		if (bundle != null) {
			switch(id) {
			case 1:
				String title = bundle.getString("title");
				String message = bundle.getString("message");
				dialog = new ConfirmDialog(this, 1, 0, 1);
				dialog.setListener(new StepTwoDismissListener(this, dialog));
				dialog.setBackKeyEnabled(false);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setFirstButtonText(getResources().getString(R.string.confirm));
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
		// Android calls this only when saved state exists, so the Bundle is non-null here; the key
		// must match the one written in onSaveInstanceState.
		idConfirmed = savedInstanceState.getBoolean("isConfirmId");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so label texts are refreshed after returning from the network
		// screen or after recreation.
		updateLabels();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isConfirmId", idConfirmed);
		super.onSaveInstanceState(outState);
	}

	
}

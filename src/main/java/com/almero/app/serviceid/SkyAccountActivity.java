/*
 * Runs the Sky account login screen as an account authenticator activity. onCreate accepts only
 * the com.almero.skyaccount.action intent, reads the calling app name, service id and
 * updateCredentials flag, builds the form and counts the launch. Button clicks start the network,
 * provision-list or step-0 screens with startActivityForResult. onActivityResult chains those
 * screens to the joining form and the login result screen, sets the authenticator result and
 * finishes. Work from threads and results goes through the handler field, whose messages show the
 * confirm dialog built by onCreateDialog or reset the form.
 */
package com.almero.app.serviceid;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.app.dialog.ConfirmDialog;
import com.almero.app.dialog.DialogResultListener;
import com.almero.app.serviceid.activity.SkyLoginStep0Activity;
import com.almero.app.serviceid.activity.SkyLoginStepJoiningFormActivity;
import com.almero.app.serviceid.activity.SkyLoginStepLoginResultActivity;
import com.almero.app.serviceid.activity.SkyLoginStepNetworkActivity;
import com.almero.app.serviceid.activity.SkyLoginStepProvisionListActivity;
import com.almero.app.serviceid.request.HttpConnection;
import com.almero.app.serviceid.util.AesEncryptor;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

import java.io.File;

public class SkyAccountActivity extends AccountAuthenticatorActivity implements OnClickListener {

	private static final String TAG = "SkyAccountActivity";
	private static final String DEBUG_LOG_FILE_NAME = "xptmxmzmffkdnemdlaehk";
	private static final String SKY_ACCOUNT_TYPE = "com.almero.skyunifiedlogin.sky";

	static final int MESSAGE_INITIAL_CHECK = 1;
	static final int MESSAGE_SHOW_DIALOG = 2;
	static final int MESSAGE_CLEAR_FORM = 3;

	/**
	 * Request codes for startActivityForResult. onActivityResult branches on them and stores the
	 * last one for onBackPressed.
	 */
	private static final int REQUEST_LAUNCH_PROVISION = 0x0b;
	private static final int REQUEST_JOINING = 0x0c;
	private static final int REQUEST_LOGIN_RESULT = 0x0d;
	private static final int REQUEST_LOGIN_TRY = 0x0e;
	private static final int REQUEST_LAUNCH_LOGIN_FAIL = 0x0a;

	/**
	 * Static, so it counts live non-update instances across the process and a second concurrent
	 * launch shows the duplicate-run dialog. onDestroy decrements it for every counted instance and
	 * clamps it at 0.
	 */
	private static int launchCount = 0;
	/**
	 * True only for an instance that added to launchCount, so onDestroy takes back only what that
	 * instance added.
	 */
	private boolean counted;

	private HttpConnection loginHelper;

	String appName; // 실행한 앱의 이름
	private String serviceId; // 앱에서 입력
	/**
	 * Set when the joining form reports success, which stops onResume from rerunning the
	 * existing-account check.
	 */
	private boolean loginSucceeded;

	/**
	 * Comes from the updateCredentials extra. True means re-entering the password of an existing
	 * account instead of making a new login.
	 */
	private boolean updateCredentials;
	/**
	 * The last request code seen by onActivityResult. onBackPressed ignores Back while it equals
	 * REQUEST_LOGIN_RESULT.
	 */
	private int requestCode;

	Handler handler = new AccountMessageHandler(this);

	/**
	 * Turns debug logging on only when a file with the fixed name exists at the root of external
	 * storage, and off otherwise.
	 */
	public static void enableDebugLog() {

		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DEBUG_LOG_FILE_NAME);

		if (file != null && file.exists()) {
			Logger.setEnabled(true);
		} else {
			Logger.setEnabled(false);
		}

		Logger.info(TAG, "setDebugLog()::isDebug=" + Logger.enabled);
	}

	/**
	 * Shows the step-0 screen with the given title and message string ids. Its result comes back
	 * under REQUEST_LAUNCH_LOGIN_FAIL, which onActivityResult sends to the default branch.
	 */
	private void startStep0Activity(int title_id, int message_id) {

		Intent intent = new Intent(getApplicationContext(), SkyLoginStep0Activity.class);
		intent.putExtra("title", title_id);
		intent.putExtra("message", message_id);
		startActivityForResult(intent, REQUEST_LAUNCH_LOGIN_FAIL);
	}

	private void startAccountCheck(Handler handler) {

		if (handler != null) {

			Thread thread = new AccountCheckThread(this, handler);
			thread.start();
		}
	}

	/**
	 * Both the authenticator result and the activity result carry the account name, the Sky
	 * account type and a true boolean result. A null id is passed through as it is.
	 */
	private void setAccountResult(String id) {

		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, id);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, SKY_ACCOUNT_TYPE);
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
	}

	/**
	 * Builds the login form for either a new login or a credential update. Sync mode 0 uses the
	 * gb_login layout, mode 2 uses the login layout with a blue title bar, and any other mode uses
	 * the plain login layout. In update mode account creation is disabled and the id is fixed to
	 * the first Sky account's name when one exists.
	 */
	private void setupLoginView(boolean update) {

		if (DeviceUtils.isHdpi(this) || DeviceUtils.isXhdpiTablet(this)) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (loginHelper == null) {

			loginHelper = new HttpConnection();
		}

		if (DeviceUtils.getSyncMode(this) == 0) {

			setContentView(R.layout.gb_login);

		} else if (DeviceUtils.getSyncMode(this) == 2) {

			setContentView(R.layout.login);

			TextView title = (TextView) findViewById(R.id.textView01);
			// The padding is saved and put back because setting a background drawable can replace
			// a view's padding with the drawable's own.
			int paddingLeft = title.getPaddingLeft();
			int paddingTop = title.getPaddingTop();
			int paddingRight = title.getPaddingRight();
			int paddingBottom = title.getPaddingBottom();
			title.setBackgroundResource(R.drawable.title_bar_portrait_blue); // Portrait 타이틀바 리소스 지정
			title.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		} else {

			setContentView(R.layout.login);
		}

		final EditText id_text = (EditText) findViewById(R.id.editText1);
		final EditText pw_text = (EditText) findViewById(R.id.editText2);

		final Button login_btn = (Button) findViewById(R.id.loginButton);
		final Button account_btn = (Button) findViewById(R.id.accountButton);
		final Button to_later_btn = (Button) findViewById(R.id.toLaterButton);

		final TextView id_label = (TextView) findViewById(R.id.textView05);
		final TextView pw_label = (TextView) findViewById(R.id.textView06);

		if (update == true) {

			final Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType(SKY_ACCOUNT_TYPE);

			if (accounts.length > 0) {
				id_text.setEnabled(false);
				id_text.setText(accounts[0].name);
			}

			pw_text.requestFocus();
			pw_text.setText(null);
			id_label.setTextColor(getResources().getColor(R.color.bcbcbc));
			pw_label.setTextColor(getResources().getColor(R.color.dce7e7));

			account_btn.setEnabled(false);

		} else {

			id_text.setEnabled(true);

			id_text.setText(null);
			pw_text.setText(null);
			id_label.setTextColor(getResources().getColor(R.color.black));
			pw_label.setTextColor(getResources().getColor(R.color.c78a0a0));

			account_btn.setEnabled(true);
		}

		login_btn.setOnClickListener(this);
		account_btn.setOnClickListener(this);
		to_later_btn.setOnClickListener(this);
	}

	/**
	 * Sets every label, hint and button text from string resources. onResume and a confirm dialog
	 * without the finish command call it again through refreshTexts.
	 */
	private void setTexts() {

		TextView title = (TextView) findViewById(R.id.textView01);
		TextView login_title = (TextView) findViewById(R.id.textView02);
		TextView text01 = (TextView) findViewById(R.id.textView03);
		TextView text02 = (TextView) findViewById(R.id.textView04);
		TextView text03 = (TextView) findViewById(R.id.textView05);
		TextView text04 = (TextView) findViewById(R.id.textView06);

		title.setText(R.string.sky_service_id);
		login_title.setText(R.string.sky_service_id_login);

		text01.setText(R.string.sky_login_text01);
		text02.setText(R.string.sky_login_text02);
		text03.setText(R.string.sky_login_text03);
		text04.setText(R.string.sky_login_text04);

		final EditText id_text = (EditText) findViewById(R.id.editText1);
		final EditText pw_text = (EditText) findViewById(R.id.editText2);

		id_text.setHint(R.string.id);
		pw_text.setHint(R.string.password);

		final Button login_btn = (Button) findViewById(R.id.loginButton);
		final Button account_btn = (Button) findViewById(R.id.accountButton);
		final Button to_later_btn = (Button) findViewById(R.id.toLaterButton);

		login_btn.setText(R.string.login);
		account_btn.setText(R.string.make_account);
		to_later_btn.setText(R.string.to_later);
	}

	/**
	 * Only the space character 0x20 counts as blank. For example, null, an empty string and three
	 * spaces give true, while a tab or " a" gives false.
	 */
	private boolean isBlank(String text) {

		if (text == null) {

			return true;
		}

		for (int i = 0; i < text.length(); i++) {

			if (text.charAt(i) != 0x20) {

				return false;
			}
		}

		return true;
	}

	final void refreshTexts() {

		setTexts();
	}

	/**
	 * Chains the steps. An accepted provision list leads to the joining form, and a successful
	 * join leads to the login result screen. The login result and the network attempt either
	 * finish the activity or return to the form.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Logger.info(TAG, "onActivityResult - requestCode : " + requestCode + ", resultCode : " + resultCode);

		// Stored before branching, so onBackPressed sees the request whose result arrived last.
		this.requestCode = requestCode;

		Bundle dialog;

		switch (requestCode) {

		case (REQUEST_LAUNCH_PROVISION):

			if (resultCode == RESULT_OK) {

				Intent step1Intent = new Intent(getApplicationContext(), SkyLoginStepJoiningFormActivity.class);
				// Passes the agreement parcel from the provision list on to the joining form.
				step1Intent.putExtra("provision_agree", (Parcelable) intent.getParcelableExtra("provision_agree"));
				startActivityForResult(step1Intent, REQUEST_JOINING);
			}

			break;

		// 로그인 성공했을 경우의 처리
		case (REQUEST_JOINING):

			switch (resultCode) {

			case SkyLoginStepJoiningFormActivity.RESULT_OK:

				// On Success Login
				loginSucceeded = true;
				String id = intent.getStringExtra("id");
				// data defaults to true when the joining form sends no such extra.
				boolean data = intent.getBooleanExtra("data", true);

				// Without an id, loginSucceeded is still set, but no result is recorded and no
				// result screen opens.
				if (id != null) {

					setAccountResult(id);

					Intent step4Intent = new Intent(getApplicationContext(), SkyLoginStepLoginResultActivity.class);
					step4Intent.putExtra("id", id);
					step4Intent.putExtra("data", data);

					startActivityForResult(step4Intent, REQUEST_LOGIN_RESULT);
				}

				break;
			// RESULT_FIRST_USER from the joining form goes back to the provision list.
			case SkyLoginStepJoiningFormActivity.RESULT_FIRST_USER:
				startActivityForResult(new Intent(getApplicationContext(), SkyLoginStepProvisionListActivity.class), REQUEST_LAUNCH_PROVISION);

				break;
			default:

				break;
			}

			break;

		case (REQUEST_LOGIN_RESULT):

			if (resultCode == SkyLoginStepLoginResultActivity.RESULT_OK) {

				if ("setupwizard".equals(appName)) {

					Thread thread = new SetupWizardFinishThread(this);
					thread.start();

				} else {

					finish();
				}
			} else {
				// A null result intent clears the whole form. Otherwise the returned id is kept
				// and only the password is cleared.
				if (intent == null) {

					handler.sendMessage(handler.obtainMessage(MESSAGE_CLEAR_FORM));

				} else {

					handler.sendMessage(handler.obtainMessage(MESSAGE_CLEAR_FORM, intent.getStringExtra("id")));
				}
			}
		break;

		// Each branch below returns by itself, so the super call after the outer switch is never
		// reached for this request code.
		case (REQUEST_LOGIN_TRY):
			switch (resultCode) {
			case (SkyLoginStepNetworkActivity.RESULT_OK):
				if (intent != null) {
					dialog = intent.getBundleExtra("data");
					// With a data bundle present, no account result is set here. Without it, the
					// account name is set as the result even when null, but the activity finishes
					// only for a non-null name.
					if (dialog == null) {
						String accountName = intent.getStringExtra("id");
						setAccountResult(accountName);

						if (accountName != null) {

							if ("setupwizard".equals(appName)) {
								Thread thread = new AccountFinishThread(this);
								thread.start();
							} else {
								finish();
							}
						}
					}
					super.onActivityResult(requestCode, resultCode, intent);
				}

				return;
			case (SkyLoginStepNetworkActivity.RESULT_CANCELED):

				if (intent != null) {
					// A dialog bundle from the network step is shown in the confirm dialog.
					// Without one, nothing else happens.
					dialog = intent.getBundleExtra("dialog");

					if (dialog != null) {
						handler.sendMessage(handler.obtainMessage(MESSAGE_SHOW_DIALOG, 1, 0, dialog));
						super.onActivityResult(requestCode, resultCode, intent);
					}
				}
				return;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				return;

			}

		default:

			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {

		// Back is ignored while the last result came from the login result screen. Otherwise the
		// login is cancelled, setupwizard callers get the home broadcast first, and the activity
		// finishes.
		if (requestCode == REQUEST_LOGIN_RESULT) {
			// Nothing happen
		} else
		// 로그인 도중 취소했을때의 처리
		{
			if ("setupwizard".equals(appName)) {
				DeviceUtils.sendHomeBroadcast(getApplicationContext());
			}

			// cancel login
			setResult(Activity.RESULT_CANCELED);

			finish();
		}
	}

	@Override
	public void onClick(View v) {

		String id, pw;

		Intent intent;

		String deviceId;

		switch (v.getId()) {

		case (R.id.loginButton):

			EditText id_obj = (EditText) findViewById(R.id.editText1);
			EditText pw_obj = (EditText) findViewById(R.id.editText2);

			// Hides the keyboard from whichever field has focus before both fields are read.
			if (id_obj.isFocused()) {

				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				im.hideSoftInputFromWindow(id_obj.getWindowToken(), 0);

			} else if (pw_obj.isFocused()) {

				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				im.hideSoftInputFromWindow(pw_obj.getWindowToken(), 0);
			}

			id = id_obj.getText().toString();
			pw = pw_obj.getText().toString();
			deviceId = DeviceUtils.getDeviceId(getApplicationContext());

			// The id is checked before the password. A blank field is emptied, and a dialog with
			// no command asks for the missing value, so its button only reapplies the texts.
			if (isBlank(id)) {

				id_obj.setText("");

				Bundle dialog = new Bundle();
				dialog.putString("title", getString(R.string.check_id_pw));
				dialog.putString("message", getString(R.string.sky_input_id));

				handler.sendMessage(handler.obtainMessage(MESSAGE_SHOW_DIALOG, 1, 0, dialog));

			} else if (isBlank(pw)) {

				pw_obj.setText("");

				Bundle dialog = new Bundle();
				dialog.putString("title", getString(R.string.check_id_pw));
				dialog.putString("message", getString(R.string.sky_input_password));

				handler.sendMessage(handler.obtainMessage(MESSAGE_SHOW_DIALOG, 1, 0, dialog));

			} else {

				// Account reset
				if (updateCredentials) {

					intent = new Intent(getApplicationContext(), SkyLoginStepNetworkActivity.class);

					// If encryption throws, the exception is only logged and the request goes out
					// with a null password.
					pw = null;

					try {
						pw = new AesEncryptor().encrypt(pw_obj.getText().toString());

					} catch (Exception ex) {

						Logger.info(TAG, ex.toString());
					}

					// The update request uses type authtoken and also carries the service id. A
					// new login uses type login with the password as typed and no service id.
					intent.putExtra("type", "authtoken");
					intent.putExtra("id", id);
					intent.putExtra("password", pw);
					intent.putExtra("serviceid", serviceId);
					intent.putExtra("deviceid", deviceId);

					startActivityForResult(intent, REQUEST_LOGIN_TRY);

				} else {

					intent = new Intent(getApplicationContext(), SkyLoginStepNetworkActivity.class);
					intent.putExtra("type", "login");
					intent.putExtra("id", id);
					intent.putExtra("password", pw);
					intent.putExtra("deviceid", deviceId);

					startActivityForResult(intent, REQUEST_LOGIN_TRY);
				}
			}

			break;

		case (R.id.accountButton):

			// Account creation starts at the provision list only when a network is connected.
			// Otherwise the step-0 screen asks for a Wi-Fi connection.
			if (DeviceUtils.isNetworkConnected(getApplicationContext())) {

				startActivityForResult(new Intent(getApplicationContext(), SkyLoginStepProvisionListActivity.class), REQUEST_LAUNCH_PROVISION);

			} else {

				startStep0Activity(R.string.wifi_connect, R.string.sky_wifi_text01);
			}

			break;

		case (R.id.toLaterButton):

			if ("setupwizard".equals(appName)) {
				DeviceUtils.sendHomeBroadcast(getApplicationContext());
			}

			id_obj = (EditText) findViewById(R.id.editText1);
			pw_obj = (EditText) findViewById(R.id.editText2);

			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			im.hideSoftInputFromWindow(id_obj.getWindowToken(), 0);
			im.hideSoftInputFromWindow(pw_obj.getWindowToken(), 0);

			// Unlike Back, this path sets no result before finishing.
			finish();

			break;

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Logging is decided first, so StrictMode defaults are enabled, when logging is on, before
		// the rest of onCreate runs.
		enableDebugLog();

		if (Logger.enabled) {
			StrictMode.enableDefaults();
		}

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();

		Logger.info(TAG, "action : " + action);

		// Any other action finishes the activity at once, without building the form.
		if ("com.almero.skyaccount.action".equals(action)) {
			appName = intent.getStringExtra("application");

			updateCredentials = intent.getBooleanExtra("updateCredentials", false);

			Logger.info(TAG, "runFromAppName : " + appName + ", isUpdateCredentials : " + updateCredentials);

			serviceId = intent.getStringExtra("serviceid");

			setupLoginView(updateCredentials);

			// Only new logins are counted, and an update instance never sets counted. For example,
			// with one login screen open the count is 1, and a second launch makes it 2, so the
			// second instance shows the duplicate-run dialog whose button finishes it.
			if (!updateCredentials) {

				if (launchCount < 0) {

					launchCount = 0;
				}

				launchCount += 1;
				counted = true;

				if (launchCount > 1) {

					Bundle bundle = new Bundle();
					bundle.putString("title", getString(R.string.account_sky));
					bundle.putString("message", getString(R.string.sky_duplicate_run));
					bundle.putString("command", "finish");

					handler.sendMessage(handler.obtainMessage(MESSAGE_SHOW_DIALOG, 1, 0, bundle));
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * Builds the confirm dialog for id 1 from the bundle's title, message and command, with the
	 * back key disabled and one confirm button. Any other id, or a null bundle, returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {

		ConfirmDialog dialog = null;

		String title;
		String message;
		String command;

		DialogResultListener listener;

		if (bundle != null) {

			switch (id) {

			case 1:

				title = bundle.getString("title");
				message = bundle.getString("message");
				command = bundle.getString("command");

				dialog = new ConfirmDialog(this, 1, 0, 1);

				listener = new ConfirmDialogListener(this, dialog, command);

				dialog.setListener(listener);

				dialog.setBackKeyEnabled(false);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setFirstButtonText(getString(R.string.confirm));

				break;

			default:

				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (counted) launchCount -= 1;

		if (launchCount < 0) {

			launchCount = 0;
		}

	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	/**
	 * Reapplies the texts on every resume. For a new login not yet succeeded, it also rechecks for
	 * an existing Sky account, which leads to the already-exists dialog when one is found.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		refreshTexts();

		if (!updateCredentials && !loginSucceeded) {

			startAccountCheck(handler);
		}
	}
}

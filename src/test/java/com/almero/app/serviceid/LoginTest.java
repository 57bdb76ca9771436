/*
 * Drives SkyAccountActivity from the intent that Phone.addAccount gets from the authenticator,
 * typing into its fields, clicking its buttons and following each screen it starts with Phone.next
 * and Phone.finishInto. Results are checked in AccountManager, in the screens' result intents and
 * dialogs, and through SkyAccountProvider. Each test starts a fresh server. Every screen built by
 * open is kept in screens, so tearDown takes it through pause, stop and destroy before the server
 * stops.
 */
package com.almero.app.serviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.app.serviceid.activity.SkyLoginStep0Activity;
import com.almero.app.serviceid.activity.SkyLoginStepNetworkActivity;
import com.almero.app.serviceid.db.SkyAccountProvider;
import com.almero.app.serviceid.util.AesEncryptor;
import com.almero.stubs.SkyServerStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 1 to 4, 8 and 11: the login screen, logging in, later, no network, update credentials, the token provider. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	SkyServerStub server;
	AccountManager accounts;
	final List<ActivityController<SkyAccountActivity>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = Phone.start();
		accounts = AccountManager.get(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		for (ActivityController<SkyAccountActivity> screen : screens) screen.pause().stop().destroy();
		server.stop();
	}

	SkyAccountActivity open(Intent intent) throws Exception {
		// setup runs the activity through create, start, resume and visible, so the form is on
		// screen when open returns.
		ActivityController<SkyAccountActivity> screen = Robolectric.buildActivity(SkyAccountActivity.class, intent).setup();
		screens.add(screen);
		Phone.waitUntil(() -> true);
		return screen.get();
	}

	/** Types the id and password and presses login: the network screen that it starts, run to its end. */
	SkyLoginStepNetworkActivity logIn(SkyAccountActivity login, String id, String password) throws Exception {
		((EditText) login.findViewById(R.id.editText1)).setText(id);
		((EditText) login.findViewById(R.id.editText2)).setText(password);
		// The login button starts the network screen for a result. next checks its class and
		// builds it from that intent. finishInto waits for it to finish, delivers its result to
		// login and idles the main looper, so login has handled the result before logIn returns.
		login.findViewById(R.id.loginButton).performClick();
		SkyLoginStepNetworkActivity network = Phone.next(login, SkyLoginStepNetworkActivity.class);
		Phone.finishInto(network, login);
		return network;
	}

	@Test
	public void addAccountOpensTheLoginForm() throws Exception {
		SkyAccountActivity login = open(Phone.addAccount());

		// The literal English texts of the title, subtitle and button are checked, and no dialog
		// may show on a first launch.
		assertEquals("Sky Service ID", ((TextView) login.findViewById(R.id.textView01)).getText().toString());
		assertEquals("Log in with your Sky Service ID", ((TextView) login.findViewById(R.id.textView02)).getText().toString());
		assertEquals("Log in", ((TextView) login.findViewById(R.id.loginButton)).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void anAccountOnThePhoneShowsAlreadyExistsAndItsButtonCloses() throws Exception {
		// One account of the app's type already on the phone is enough for the already-exists
		// dialog, whose first button finishes the screen.
		accounts.addAccountExplicitly(new Account("someone", Phone.ACCOUNT_TYPE), "x", null);
		SkyAccountActivity login = open(Phone.addAccount());

		assertEquals(login.getString(R.string.account_already_exist), Phone.dialogMessage());
		Phone.confirmDialog();
		assertTrue(login.isFinishing());
	}

	@Test
	public void aSecondLaunchShowsTheDuplicateRunDialog() throws Exception {
		// The first screen is still open, since screens are destroyed only in tearDown, when the
		// second launch shows the duplicate-run dialog.
		open(Phone.addAccount());
		SkyAccountActivity second = open(Phone.addAccount());

		assertEquals(second.getString(R.string.sky_duplicate_run), Phone.dialogMessage());
		Phone.confirmDialog();
		assertTrue(second.isFinishing());
	}

	@Test
	public void logInAddsTheAccountWithItsTokens() throws Exception {
		String encrypted = Phone.join("tester1", "pass1234");
		SkyAccountActivity login = open(Phone.addAccount());

		logIn(login, "tester1", "pass1234");

		Account[] added = accounts.getAccountsByType(Phone.ACCOUNT_TYPE);
		assertEquals(1, added.length);
		assertEquals("tester1", added[0].name);
		// The stored password equals what Phone.join returned, so the account keeps the
		// AES-encrypted form, not the typed text.
		assertEquals(encrypted, accounts.getPassword(added[0]));
		// A plain login stores tokens for both APP_00000 and APP_00001, each under its service id.
		assertEquals(server.tokens.get("tester1").get("APP_00000"), accounts.getUserData(added[0], "APP_00000"));
		assertEquals(server.tokens.get("tester1").get("APP_00001"), accounts.getUserData(added[0], "APP_00001"));
		assertTrue(login.isFinishing());
		// The result intent carries the account name under KEY_ACCOUNT_NAME.
		assertEquals("tester1", shadowOf(login).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
	}

	@Test
	public void aLoginWhoseAccountCannotBeAddedReportsNoAccount() throws Exception {
		Phone.join("tester1", "pass1234");
		SkyAccountActivity login = open(Phone.addAccount());
		// another caller adds the same account while the login screen is open
		accounts.addAccountExplicitly(new Account("tester1", Phone.ACCOUNT_TYPE), "x", null);

		// With the same account already added, the network screen ends with RESULT_CANCELED, and
		// login neither finishes nor sets a result.
		SkyLoginStepNetworkActivity network = logIn(login, "tester1", "pass1234");

		assertEquals(Activity.RESULT_CANCELED, shadowOf(network).getResultCode());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getResultIntent());
	}

	@Test
	public void afterALoginTheProviderGivesTheTokenRow() throws Exception {
		Phone.join("tester1", "pass1234");
		logIn(open(Phone.addAccount()), "tester1", "pass1234");
		Robolectric.setupContentProvider(SkyAccountProvider.class, "com.almero.provider.skyunifiedlogin");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse("content://com.almero.provider.skyunifiedlogin/token");

		// A selection on serviceid gives a row of service id, token and an empty third column. An
		// unknown service gives an empty cursor, and an unknown path throws
		// IllegalArgumentException.
		try (Cursor row = resolver.query(uri, null, "serviceid='APP_00001'", null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("APP_00001", row.getString(0));
			assertEquals(server.tokens.get("tester1").get("APP_00001"), row.getString(1));
			assertEquals("", row.getString(2));
		}
		try (Cursor none = resolver.query(uri, null, "serviceid='APP_00009'", null, null)) {
			assertEquals(0, none.getCount());
		}
		assertThrows(IllegalArgumentException.class,
				() -> resolver.query(Uri.parse("content://com.almero.provider.skyunifiedlogin/other"), null, null, null, null));
	}

	@Test
	public void blankIdOrPasswordShowsADialogAndSendsNothing() throws Exception {
		SkyAccountActivity login = open(Phone.addAccount());

		((EditText) login.findViewById(R.id.editText1)).setText("  ");
		((EditText) login.findViewById(R.id.editText2)).setText("pass1234");
		// An id of spaces counts as blank and gives sky_input_id; that dialog is confirmed before
		// the second try, so the message read next belongs to the new dialog.
		login.findViewById(R.id.loginButton).performClick();
		assertEquals(login.getString(R.string.sky_input_id), Phone.dialogMessage());
		Phone.confirmDialog();

		((EditText) login.findViewById(R.id.editText1)).setText("tester1");
		((EditText) login.findViewById(R.id.editText2)).setText("   ");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals(login.getString(R.string.sky_input_password), Phone.dialogMessage());
		// Neither blank case starts the network screen.
		assertNull(shadowOf(login).getNextStartedActivityForResult());
	}

	@Test
	public void wrongPasswordShowsTheFailedLoginDialog() throws Exception {
		Phone.join("tester1", "pass1234");
		SkyAccountActivity login = open(Phone.addAccount());

		// The wrong password still goes through the network screen; login then shows
		// fail_result_0006, adds no account and stays open.
		logIn(login, "tester1", "wrong999");

		assertEquals(login.getString(R.string.fail_result_0006), Phone.dialogMessage());
		assertEquals(0, accounts.getAccountsByType(Phone.ACCOUNT_TYPE).length);
		assertFalse(login.isFinishing());
	}

	@Test
	public void laterClosesWithoutAnAccount() throws Exception {
		SkyAccountActivity login = open(Phone.addAccount());

		// Later finishes the screen at once and adds no account.
		login.findViewById(R.id.toLaterButton).performClick();

		assertTrue(login.isFinishing());
		assertEquals(0, accounts.getAccountsByType(Phone.ACCOUNT_TYPE).length);
	}

	@Test
	public void makeAccountWithoutNetworkAsksForWifi() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are set DISCONNECTED, so the app sees no network of either type.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		SkyAccountActivity login = open(Phone.addAccount());

		// With no network, the make-account button starts SkyLoginStep0Activity for a result,
		// showing the Wi-Fi title and message.
		login.findViewById(R.id.accountButton).performClick();
		SkyLoginStep0Activity wifi = Phone.next(login, SkyLoginStep0Activity.class);

		assertEquals(login.getString(R.string.wifi_connect), ((TextView) wifi.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals(login.getString(R.string.sky_wifi_text01), ((TextView) wifi.findViewById(R.id.messageTextView)).getText().toString());
		// Its connect button opens the system Wi-Fi settings, and its previous button finishes it.
		wifi.findViewById(R.id.connectButton).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wifi).getNextStartedActivityForResult().intent.getAction());
		wifi.findViewById(R.id.previousButton).performClick();
		assertTrue(wifi.isFinishing());
	}

	@Test
	public void updateCredentialsStoresTheNewTokenAndPassword() throws Exception {
		Phone.join("tester1", "pass1234");
		Account account = new Account("tester1", Phone.ACCOUNT_TYPE);
		// The account starts with the password "old", so the later check shows that the login
		// replaced it.
		accounts.addAccountExplicitly(account, "old", null);
		Bundle options = new Bundle();
		options.putString("serviceid", "APP_00002");
		Phone.Answer answer = new Phone.Answer();
		// updateCredentials with the app's token type answers the login screen's intent under
		// KEY_INTENT, and open then launches it.
		Phone.authenticator().updateCredentials(answer, account, "com.almero.account.sky.authtoken_type", options);
		SkyAccountActivity login = open((Intent) answer.result.getParcelable(AccountManager.KEY_INTENT));

		EditText id = login.findViewById(R.id.editText1);
		assertEquals("tester1", id.getText().toString());
		// The id comes filled with the account name and disabled, so only the password can be
		// typed.
		assertFalse(id.isEnabled());
		logIn(login, "tester1", "pass1234");

		// The APP_00002 token is stored under its id, and the password is rewritten as the AES
		// encryption of the typed one.
		assertEquals(server.tokens.get("tester1").get("APP_00002"), accounts.getUserData(account, "APP_00002"));
		assertEquals(new AesEncryptor().encrypt("pass1234"), accounts.getPassword(account));
		assertTrue(login.isFinishing());
	}
}

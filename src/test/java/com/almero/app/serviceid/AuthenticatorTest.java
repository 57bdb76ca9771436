/*
 * Calls the app's authenticator binder as AccountManager would, with Phone.Answer capturing
 * onResult and onError, and checks what lands in the account's user data. Each test gets a fresh
 * server from Phone.start, which tearDown stops. The confirm and service helpers build the
 * confirmCredentials call and its serviceid and relogin options.
 */
package com.almero.app.serviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.os.Bundle;

import com.almero.stubs.SkyServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 9 and 10: the authenticator's calls as AccountManager makes them for other apps. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

	SkyServerStub server;
	AccountManager accounts;
	IAccountAuthenticator authenticator;
	/**
	 * confirm always asks about this field, so a test that reassigns it changes the account the
	 * authenticator sees.
	 */
	Account account = new Account("tester1", Phone.ACCOUNT_TYPE);

	@Before
	public void setUp() throws Exception {
		server = Phone.start();
		accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		authenticator = Phone.authenticator();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	Phone.Answer confirm(Bundle options) throws Exception {
		Phone.Answer answer = new Phone.Answer();
		// answer.result is read as soon as confirmCredentials returns, with no wait, so these
		// tests expect the authenticator to answer before the call returns.
		authenticator.confirmCredentials(answer, account, options);
		return answer;
	}

	static Bundle service(String serviceId, boolean relogin) {
		Bundle options = new Bundle();
		options.putString("serviceid", serviceId);
		options.putBoolean("relogin", relogin);
		return options;
	}

	@Test
	public void confirmCredentialsStoresTheServersToken() throws Exception {
		// Phone.join returns the AES-encrypted password, and the account holds that form, as the
		// app stores it.
		accounts.addAccountExplicitly(account, Phone.join("tester1", "pass1234"), null);

		Phone.Answer answer = confirm(service("APP_00005", false));

		assertTrue(answer.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
		assertEquals("tester1", answer.result.getString(AccountManager.KEY_ACCOUNT_NAME));
		// The token is stored in user data with the service id as key, equal to the server's token
		// for that member and service.
		assertEquals(server.tokens.get("tester1").get("APP_00005"), accounts.getUserData(account, "APP_00005"));
	}

	@Test
	public void confirmCredentialsMakesTheAccountWhenNoneOfTheTypeIsOnThePhone() throws Exception {
		// the caller's account holds the password, but no account of the app's type is on the phone
		account = new Account("tester1", "com.example.other");
		accounts.addAccountExplicitly(account, Phone.join("tester1", "pass1234"), null);

		assertTrue(confirm(service("APP_00001", false)).result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

		// Index 0 expects the authenticator to have made an account of the app's type; with none,
		// the lookup throws ArrayIndexOutOfBoundsException.
		Account made = accounts.getAccountsByType(Phone.ACCOUNT_TYPE)[0];
		assertEquals("tester1", made.name);
		assertEquals(server.tokens.get("tester1").get("APP_00001"), accounts.getUserData(made, "APP_00001"));
	}

	@Test
	public void reloginStoresEveryToken() throws Exception {
		accounts.addAccountExplicitly(account, Phone.join("tester1", "pass1234"), null);

		// Only APP_00001 is asked for, yet the APP_00000 token is checked too: with relogin true,
		// the member's other tokens are stored as well.
		Phone.Answer answer = confirm(service("APP_00001", true));

		assertTrue(answer.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
		assertEquals(server.tokens.get("tester1").get("APP_00000"), accounts.getUserData(account, "APP_00000"));
		assertEquals(server.tokens.get("tester1").get("APP_00001"), accounts.getUserData(account, "APP_00001"));
	}

	@Test
	public void confirmCredentialsRefusesMissingOptionsAndWrongPasswords() throws Exception {
		Phone.join("tester1", "pass1234");
		// The account holds a password the server never received, so this login must be refused.
		accounts.addAccountExplicitly(account, "not-the-password", null);

		Phone.Answer noOptions = new Phone.Answer();
		// Null options give "options == null", while an empty Bundle, which lacks serviceid, gives
		// "Invalid service Id".
		authenticator.confirmCredentials(noOptions, account, null);
		assertEquals("options == null", noOptions.result.getString(AccountManager.KEY_ERROR_MESSAGE));
		assertEquals("Invalid service Id", confirm(new Bundle()).result.getString(AccountManager.KEY_ERROR_MESSAGE));

		Phone.Answer wrong = confirm(service("APP_00001", false));
		assertFalse(wrong.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
		// A refused login answers false with the error code RESULT-0006 and stores no token for
		// the service.
		assertEquals("RESULT-0006", wrong.result.getString(AccountManager.KEY_ERROR_CODE));
		assertNull(accounts.getUserData(account, "APP_00001"));
	}

	@Test
	public void otherCallsAnswerAsCoded() throws Exception {
		Phone.Answer token = new Phone.Answer();
		authenticator.getAuthToken(token, account, "any", new Bundle());
		// getAuthToken and hasFeatures both answer false for these inputs.
		assertFalse(token.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

		Phone.Answer features = new Phone.Answer();
		authenticator.hasFeatures(features, account, new String[] {"f"});
		assertFalse(features.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

		Phone.Answer wrongType = new Phone.Answer();
		// With a token type other than the app's, updateCredentials answers an error message and
		// no login intent.
		authenticator.updateCredentials(wrongType, account, "other_type", service("APP_00001", false));
		assertEquals("Invalid authTokenType", wrongType.result.getString(AccountManager.KEY_ERROR_MESSAGE));
		assertNull(wrongType.result.getParcelable(AccountManager.KEY_INTENT));

		Phone.Answer noOptions = new Phone.Answer();
		authenticator.updateCredentials(noOptions, account, "com.almero.account.sky.authtoken_type", null);
		assertEquals("options == null", noOptions.result.getString(AccountManager.KEY_ERROR_MESSAGE));

		Phone.Answer properties = new Phone.Answer();
		authenticator.editProperties(properties, Phone.ACCOUNT_TYPE);
		// editProperties reports through onError rather than onResult, so the code is read from
		// errorCode.
		assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, properties.errorCode);
	}
}

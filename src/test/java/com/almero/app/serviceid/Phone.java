package com.almero.app.serviceid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.almero.account.SkyAuthenticationService;
import com.almero.app.serviceid.util.AesEncryptor;
import com.almero.stubs.SkyServerStub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone's and the host's part under Robolectric: the stand-in servers, a device id, the
 * manifest's permissions, moving from screen to screen and handing results back.
 */
public final class Phone {

	public static final String ACCOUNT_TYPE = "com.almero.skyunifiedlogin.sky";
	public static final String DEVICE_ID = "356938035643809";

	private Phone() {
	}

	/** Starts the stand-in on a free port and points the app at it. */
	public static SkyServerStub start() throws Exception {
		SkyServerStub server = new SkyServerStub(0);
		String url = "http://127.0.0.1:" + server.start();
		System.setProperty("sync.server.url", url);
		System.setProperty("mds.server.url", url);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.READ_PHONE_STATE", "android.permission.VIBRATE", "android.permission.GET_ACCOUNTS",
				"android.permission.MANAGE_ACCOUNTS", "android.permission.AUTHENTICATE_ACCOUNTS");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		return server;
	}

	/** AccountManager's part: the binder of the app's authenticator service. */
	public static IAccountAuthenticator authenticator() {
		// the binder answers only AccountManager, which holds this permission
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		return IAccountAuthenticator.Stub.asInterface(
				Robolectric.setupService(SkyAuthenticationService.class).onBind(new Intent("android.accounts.AccountAuthenticator")));
	}

	/** What the authenticator answers AccountManager. */
	public static class Answer extends IAccountAuthenticatorResponse.Stub {
		public Bundle result;
		public int errorCode;

		public void onResult(Bundle value) {
			result = value;
		}

		public void onRequestContinued() {
		}

		public void onError(int code, String message) {
			errorCode = code;
		}
	}

	/** AccountManager.addAccount for the app's type: the intent of the screen that it starts. */
	public static Intent addAccount() throws Exception {
		Answer answer = new Answer();
		authenticator().addAccount(answer, ACCOUNT_TYPE, null, null, new Bundle());
		return answer.result.getParcelable(AccountManager.KEY_INTENT);
	}

	/** A member of the sync stand-in, joined as the app joins: the password AES-encrypted. */
	public static String join(String id, String password) throws Exception {
		String encrypted = new AesEncryptor().encrypt(password);
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("sync.server.url") + "/sync/api/setup/join").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("id=" + id + "&password=" + URLEncoder.encode(encrypted, "UTF-8") + "&email=a%40b.com").getBytes());
		assertEquals(200, connection.getResponseCode());
		return encrypted;
	}

	/** Runs the main looper, with real time for the app's threads, until the condition holds. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The screen that the activity started for a result, built as the host would. */
	public static <T extends Activity> T next(Activity parent, Class<T> screen) {
		IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Waits for the screen to finish, then hands its result to the screen that started it. */
	public static void finishInto(Activity child, Activity parent) throws InterruptedException {
		waitUntil(child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the newest dialog, once one shows. */
	public static String dialogMessage() throws InterruptedException {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogContentTextView)).getText().toString();
	}

	/** Clicks the newest dialog's first button. */
	public static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Drives the terms screen, the account form and the result screen one at a time, building each
 * directly with Robolectric. It also calls HttpConnection's login and relogin requests with a
 * Handler on the main looper. The terms helper returns once its screen reaches any of the outcomes
 * the tests use. Every test gets a fresh server, which tearDown stops.
 */
package com.almero.app.serviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.TextView;

import com.almero.app.serviceid.activity.SkyLoginStep0Activity;
import com.almero.app.serviceid.activity.SkyLoginStep1Activity;
import com.almero.app.serviceid.activity.SkyLoginStep2Activity;
import com.almero.app.serviceid.activity.SkyLoginStep3Activity;
import com.almero.app.serviceid.request.HttpConnection;
import com.almero.app.serviceid.util.PreferenceHelper;
import com.almero.stubs.SkyServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 13 to 16: the terms screen, the account form and result screens, the relogin request. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/**
	 * The expected text of the first terms document, compared with terms01TextView on both loads.
	 */
	static final String TERMS = "Terms of Service 2.0\nOne ID serves every service.\n";

	SkyServerStub server;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = Phone.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The terms screen once its texts are shown, it is gone, or a dialog shows. */
	SkyLoginStep1Activity terms() throws Exception {
		SkyLoginStep1Activity terms = Robolectric.buildActivity(SkyLoginStep1Activity.class).setup().get();
		// The screen either finishes, enables its agreement button or shows a dialog; the wait
		// ends on whichever comes first, so one helper serves every outcome.
		Phone.waitUntil(() -> terms.isFinishing() || terms.findViewById(R.id.agreementButton).isEnabled()
				|| ShadowDialog.getLatestDialog() != null);
		return terms;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void termsLoadAreSavedAndComeFromTheSavedCopyWhenCurrent() throws Exception {
		SkyLoginStep1Activity first = terms();
		assertEquals(TERMS, text(first, R.id.terms01TextView));
		// The first load saves the served terms version under provision_version_en, so the second
		// screen opens with that version already stored.
		assertEquals(SkyServerStub.TERMS_VERSION, PreferenceHelper.getString(app, "provision_version_en"));
		assertTrue(first.findViewById(R.id.checkBox1).isEnabled());

		SkyLoginStep1Activity second = terms();
		assertEquals(TERMS, text(second, R.id.terms01TextView));
		assertEquals("Privacy Policy 2.0\nThe ID and e-mail address are collected.\n", text(second, R.id.terms02TextView));

		((CheckBox) second.findViewById(R.id.checkBox1)).setChecked(true);
		second.findViewById(R.id.agreementButton).performClick();
		assertEquals(second.getString(R.string.not_checked_agreement), Phone.dialogMessage());
		Phone.confirmDialog();
		assertFalse(second.isFinishing());
		((CheckBox) second.findViewById(R.id.checkBox2)).setChecked(true);
		second.findViewById(R.id.agreementButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
		assertTrue(second.isFinishing());
	}

	@Test
	public void aServerErrorShowsTheDialogThatCloses() throws Exception {
		// A stored version of "unreadable" leads to the error_server_text01 dialog, whose first
		// button closes the screen.
		PreferenceHelper.putString(app, "provision_version_en", "unreadable");
		SkyLoginStep1Activity terms = terms();

		assertEquals(terms.getString(R.string.error_server_text01), Phone.dialogMessage());
		Phone.confirmDialog();
		assertTrue(terms.isFinishing());
	}

	@Test
	public void noAnswerOpensTheNetworkScreen() throws Exception {
		// With the server stopped nothing answers, so the terms screen starts
		// SkyLoginStep0Activity titled not_connected_network and finishes.
		server.stop();
		SkyLoginStep1Activity terms = terms();

		Intent next = shadowOf(terms).getNextStartedActivity();
		assertEquals(SkyLoginStep0Activity.class.getName(), next.getComponent().getClassName());
		assertEquals(R.string.not_connected_network, next.getIntExtra("title", 0));
		assertTrue(terms.isFinishing());
	}

	@Test
	public void theAccountFormChecksTheIdAndReturnsTheNewId() throws Exception {
		SkyLoginStep2Activity form = Robolectric.buildActivity(SkyLoginStep2Activity.class).setup().get();
		// The id "a_b1" is refused with failed_rule_id.
		SignUpTest.type(form, R.id.editText1, "a_b1");
		form.findViewById(R.id.checkButton).performClick();
		assertEquals(form.getString(R.string.failed_rule_id), Phone.dialogMessage());
		Phone.confirmDialog();

		SignUpTest.type(form, R.id.editText1, "newuser1");
		form.findViewById(R.id.checkButton).performClick();
		SignUpTest.network(form);
		// A free id is reported with its name in successed_check_id.
		assertEquals(form.getString(R.string.successed_check_id, "newuser1"), Phone.dialogMessage());
		Phone.confirmDialog();
		// Typing a new id after a successful check clears that check, so pressing make asks for
		// the check again with confirm_check_id.
		SignUpTest.type(form, R.id.editText1, "newuser2");
		form.findViewById(R.id.makeButton).performClick();
		assertEquals(form.getString(R.string.confirm_check_id), Phone.dialogMessage());
		Phone.confirmDialog();

		// Once newuser2 is checked and the passwords and e-mail are filled, make sends the join.
		// The form then finishes with RESULT_OK and the new id, which the server now holds.
		form.findViewById(R.id.checkButton).performClick();
		SignUpTest.network(form);
		Phone.confirmDialog();
		SignUpTest.type(form, R.id.editText2, "pass1234");
		SignUpTest.type(form, R.id.editText3, "pass1234");
		SignUpTest.type(form, R.id.editText4, "new@user.com");
		form.findViewById(R.id.makeButton).performClick();
		SignUpTest.network(form);

		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("newuser2", shadowOf(form).getResultIntent().getStringExtra("id"));
		assertTrue(server.tokens.containsKey("newuser2"));
	}

	@Test
	public void theResultScreenShowsTheOutcomeAndReturnsAsCoded() throws Exception {
		// Without a data extra, the screen shows join_text1 and button01 returns RESULT_OK; with
		// data false, it shows join_text3 and button03 returns RESULT_CANCELED with the id.
		Intent created = new Intent(app, SkyLoginStep3Activity.class).putExtra("id", "newuser1");
		SkyLoginStep3Activity done = Robolectric.buildActivity(SkyLoginStep3Activity.class, created).setup().get();
		assertEquals(app.getString(R.string.join_text1, "newuser1"), text(done, R.id.textView03));
		done.findViewById(R.id.button01).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());

		SkyLoginStep3Activity failed = Robolectric.buildActivity(SkyLoginStep3Activity.class,
				new Intent(created).putExtra("data", false)).setup().get();
		assertEquals(app.getString(R.string.join_text3, "newuser1"), text(failed, R.id.textView03));
		failed.findViewById(R.id.button03).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		assertEquals("newuser1", shadowOf(failed).getResultIntent().getStringExtra("id"));
	}

	@Test
	public void reloginGivesTheTokenForTheDevicesMember() throws Exception {
		Phone.join("tester1", "pass1234");
		// A one-slot array lets the anonymous Handler hand its message out; Message.obtain copies
		// it because the looper recycles the original after handleMessage.
		Message[] answer = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				answer[0] = Message.obtain(msg);
			}
		};
		HttpConnection connection = new HttpConnection();
		// Before any login from this device, relogin answers resultCode0005 and no TOKEN.
		connection.requestReloginAsync("com.example.app", Phone.DEVICE_ID, handler);
		Phone.waitUntil(() -> answer[0] != null);
		assertEquals(HttpConnection.resultCode0005, answer[0].getData().getString("RESULTCODE"));
		assertNull(answer[0].getData().getString("TOKEN"));

		// The slot is cleared before each request so the wait stops only on the new reply; the
		// login with the same device id comes before the relogin that then succeeds.
		answer[0] = null;
		connection.requestLoginAsync("tester1", "pass1234", Phone.DEVICE_ID, handler);
		Phone.waitUntil(() -> answer[0] != null);
		answer[0] = null;
		connection.requestReloginAsync("com.example.app", Phone.DEVICE_ID, handler);
		Phone.waitUntil(() -> answer[0] != null);

		// The relogin reply arrives as what 13, with the success code and the server's token for
		// the package name sent as serviceid.
		assertEquals(13, answer[0].what);
		assertEquals(HttpConnection.successResult, answer[0].getData().getString("RESULTCODE"));
		assertEquals(server.tokens.get("tester1").get("com.example.app"), answer[0].getData().getString("TOKEN"));
	}
}

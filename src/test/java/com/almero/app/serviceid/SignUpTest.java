package com.almero.app.serviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.app.serviceid.activity.SkyLoginStepJoiningFormActivity;
import com.almero.app.serviceid.activity.SkyLoginStepLoginResultActivity;
import com.almero.app.serviceid.activity.SkyLoginStepNetworkActivity;
import com.almero.app.serviceid.activity.SkyLoginStepProvisionListActivity;
import com.almero.app.serviceid.network.ProvisionResponseXmlParser;
import com.almero.stubs.SkyServerStub;

import java.io.File;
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

/** Jobs 5 to 7: the provision list, a provision's text, the joining form and its result. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	SkyServerStub server;
	ActivityController<SkyAccountActivity> screen;
	SkyAccountActivity login;

	@Before
	public void setUp() throws Exception {
		server = Phone.start();
		screen = Robolectric.buildActivity(SkyAccountActivity.class, Phone.addAccount()).setup();
		login = screen.get();
		Phone.waitUntil(() -> true);
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
		server.stop();
	}

	SkyLoginStepProvisionListActivity provisionList() throws Exception {
		login.findViewById(R.id.accountButton).performClick();
		SkyLoginStepProvisionListActivity list = Phone.next(login, SkyLoginStepProvisionListActivity.class);
		Phone.waitUntil(() -> list.isFinishing() || rows(list).getChildCount() > 0 || ShadowDialog.getLatestDialog() != null);
		return list;
	}

	static ViewGroup rows(Activity list) {
		return list.findViewById(R.id.provisionList);
	}

	static CheckBox row(Activity list, int index) {
		return rows(list).getChildAt(index).findViewById(R.id.check_agree);
	}

	/** The joining form, after every provision was agreed to. */
	SkyLoginStepJoiningFormActivity joiningForm() throws Exception {
		SkyLoginStepProvisionListActivity list = provisionList();
		list.findViewById(R.id.checkBox_All).performClick();
		list.findViewById(R.id.nextButton).performClick();
		Phone.finishInto(list, login);
		return Phone.next(login, SkyLoginStepJoiningFormActivity.class);
	}

	/** The joining form with the id checked free on the server. */
	SkyLoginStepJoiningFormActivity checkedForm(String id) throws Exception {
		SkyLoginStepJoiningFormActivity form = joiningForm();
		type(form, R.id.editText1, id);
		form.findViewById(R.id.checkButton).performClick();
		network(form);
		Phone.confirmDialog();
		return form;
	}

	/** Runs the network screen that the form started, and hands its result back. */
	static void network(Activity form) throws Exception {
		Phone.finishInto(Phone.next(form, SkyLoginStepNetworkActivity.class), form);
	}

	static void type(Activity form, int field, String text) {
		((EditText) form.findViewById(field)).setText(text);
	}

	@Test
	public void theProvisionListNeedsEveryAgreement() throws Exception {
		SkyLoginStepProvisionListActivity list = provisionList();
		CheckBox all = list.findViewById(R.id.checkBox_All);

		assertEquals(2, rows(list).getChildCount());
		assertEquals(list.getString(R.string.provision_agree, "Terms of Service"), row(list, 0).getText().toString());
		assertEquals(list.getString(R.string.provision_agree, "Privacy Policy"), row(list, 1).getText().toString());

		row(list, 0).setChecked(true);
		assertFalse(all.isChecked());
		list.findViewById(R.id.nextButton).performClick();
		assertEquals(list.getString(R.string.not_checked_agreement), Phone.dialogMessage());
		Phone.confirmDialog();
		row(list, 1).setChecked(true);
		assertTrue(all.isChecked());

		all.performClick();
		assertFalse(row(list, 0).isChecked() || row(list, 1).isChecked());
		all.performClick();
		assertTrue(row(list, 0).isChecked() && row(list, 1).isChecked());
		list.findViewById(R.id.nextButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Bundle agreed = shadowOf(list).getResultIntent().getBundleExtra("provision_agree");
		assertTrue(agreed.getBoolean("RESULT_CHECK_ALL"));
	}

	@Test
	public void aProvisionReplyIsDecodedInTheCharsetItWasEncodedIn() throws Exception {
		Bundle reply = ProvisionResponseXmlParser.parse("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
				+ "<SYNCML><SYNCHDR><CRED><RESULTMESSAGE>이용약관</RESULTMESSAGE></CRED></SYNCHDR></SYNCML>", "UTF-8");

		assertEquals("이용약관", reply.getString("RESULTMESSAGE"));
	}

	@Test
	public void previousGoesBackToTheLoginScreen() throws Exception {
		SkyLoginStepProvisionListActivity list = provisionList();

		list.findViewById(R.id.previousButton).performClick();
		Phone.finishInto(list, login);

		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(list).getResultCode());
		assertFalse(login.isFinishing());
		assertEquals(null, shadowOf(login).getNextStartedActivityForResult());
	}

	@Test
	public void noAnswerShowsTheErrorDialogThatClosesTheList() throws Exception {
		server.stop();
		SkyLoginStepProvisionListActivity list = provisionList();

		assertEquals(list.getString(R.string.error_server_text01), Phone.dialogMessage());
		Phone.confirmDialog();
		assertTrue(list.isFinishing());
	}

	@Test
	public void theDetailButtonShowsTheProvisionText() throws Exception {
		SkyLoginStepProvisionListActivity list = provisionList();

		rows(list).getChildAt(1).findViewById(R.id.btn_detail).performClick();
		Phone.waitUntil(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogContentTextView)).length() > 0);

		TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitleTextView);
		assertEquals("Privacy Policy", title.getText().toString());
		assertEquals("Privacy Policy text.\nThe ID, e-mail address and device id are collected.", Phone.dialogMessage());

		Phone.confirmDialog();
		server.stop();
		rows(list).getChildAt(0).findViewById(R.id.btn_detail).performClick();
		Phone.waitUntil(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogContentTextView)).length() > 0);
		title = ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitleTextView);
		assertEquals(list.getString(R.string.provision_network_error), title.getText().toString());
		assertEquals(list.getString(R.string.provision_network_error_try_again), Phone.dialogMessage());
	}

	@Test
	public void theIdRulesAndTheIdCheck() throws Exception {
		Phone.join("taken01", "pass1234");
		SkyLoginStepJoiningFormActivity form = joiningForm();

		type(form, R.id.editText1, "ab");
		form.findViewById(R.id.checkButton).performClick();
		assertEquals(form.getString(R.string.failed_rule_id), Phone.dialogMessage());
		Phone.confirmDialog();

		type(form, R.id.editText1, "taken01");
		form.findViewById(R.id.checkButton).performClick();
		network(form);
		assertEquals(form.getString(R.string.failed_check_id, "taken01"), Phone.dialogMessage());
		Phone.confirmDialog();

		type(form, R.id.editText1, "newuser1");
		form.findViewById(R.id.checkButton).performClick();
		network(form);
		assertEquals(form.getString(R.string.successed_check_id, "newuser1"), Phone.dialogMessage());
		Phone.confirmDialog();

		type(form, R.id.editText1, "newuser2");
		form.findViewById(R.id.makeButton).performClick();
		assertEquals(form.getString(R.string.confirm_check_id), Phone.dialogMessage());
	}

	@Test
	public void thePasswordAndEmailRules() throws Exception {
		SkyLoginStepJoiningFormActivity form = checkedForm("newuser1");

		String[][] cases = {
				{"", "", "a@b.com", form.getString(R.string.sky_input_password)},
				{"pass1234", "pass9999", "a@b.com", form.getString(R.string.not_equal_password)},
				{"password", "password", "a@b.com", form.getString(R.string.failed_rule_password)},
				{"pass12!", "pass12!", "a@b.com", form.getString(R.string.failed_rule_password)},
				{"pass1234", "pass1234", "a.b.com", form.getString(R.string.failed_email)}};
		for (String[] c : cases) {
			type(form, R.id.editText2, c[0]);
			type(form, R.id.editText3, c[1]);
			type(form, R.id.editText4, c[2]);
			form.findViewById(R.id.makeButton).performClick();
			assertEquals(c[3], Phone.dialogMessage());
			Phone.confirmDialog();
		}
		assertEquals(null, shadowOf(form).getNextStartedActivityForResult());
	}

	@Test
	public void createJoinsLogsInAndSendsTheApproval() throws Exception {
		// a file that any app can write on shared storage moves neither server
		new File(Environment.getExternalStorageDirectory(), "xptmxm12tjqjdyddlqslek").createNewFile();
		SkyLoginStepJoiningFormActivity form = checkedForm("newuser1");
		type(form, R.id.editText2, "pass1234");
		type(form, R.id.editText3, "pass1234");
		type(form, R.id.editText4, "new@user.com");

		form.findViewById(R.id.makeButton).performClick();
		network(form);
		Phone.finishInto(form, login);

		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = accounts.getAccountsByType(Phone.ACCOUNT_TYPE)[0];
		assertEquals("newuser1", account.name);
		assertEquals(server.tokens.get("newuser1").get("APP_00001"), accounts.getUserData(account, "APP_00001"));
		assertEquals("Y", accounts.getUserData(account, "new_provision_agree"));
		assertEquals(List.of("APP_00000/VG_PV01/1.2", "APP_00000/VG_PV02/1.1"), server.approvals.get("newuser1"));

		SkyLoginStepLoginResultActivity result = Phone.next(login, SkyLoginStepLoginResultActivity.class);
		assertEquals(login.getString(R.string.join_text1, "newuser1"), ((TextView) result.findViewById(R.id.textView03)).getText().toString());
		result.findViewById(R.id.button01).performClick();
		Phone.finishInto(result, login);
		assertTrue(login.isFinishing());
		assertEquals("newuser1", shadowOf(login).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
	}

	@Test
	public void aFailedAutomaticLoginShowsTheFailureVariant() throws Exception {
		SkyLoginStepJoiningFormActivity form = joiningForm();
		// what the form hands back when the join went through and the automatic login did not
		shadowOf(login).receiveResult(form.getIntent(), Activity.RESULT_OK, new Intent().putExtra("id", "newuser1").putExtra("data", false));

		SkyLoginStepLoginResultActivity result = Phone.next(login, SkyLoginStepLoginResultActivity.class);
		assertEquals(login.getString(R.string.join_text3, "newuser1"), ((TextView) result.findViewById(R.id.textView03)).getText().toString());
		result.findViewById(R.id.button03).performClick();
		Phone.finishInto(result, login);
		assertEquals("newuser1", ((EditText) login.findViewById(R.id.editText1)).getText().toString());
		assertFalse(login.isFinishing());
	}
}

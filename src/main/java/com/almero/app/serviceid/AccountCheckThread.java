/*
 * On a background thread, checks whether any account of the Sky account type exists. It reports
 * the answer to the given handler as a MESSAGE_INITIAL_CHECK message whose obj is a Boolean, true
 * when at least one account is found.
 */
package com.almero.app.serviceid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;

class AccountCheckThread extends Thread {

	final SkyAccountActivity activity;
	private final Handler handler;

	/**
	 * 생성자
	 * 
	 * @param activity
	 * @param handler
	 */
	AccountCheckThread(final SkyAccountActivity activity, final Handler handler) {

		this.activity = activity;
		this.handler = handler;
	}

	public void run() {

		Account[] accounts;

		accounts = AccountManager.get(activity.getApplicationContext()).getAccountsByType("com.almero.skyunifiedlogin.sky");

		final boolean initialCheck = accounts.length > 0;

		this.handler.sendMessage(this.handler.obtainMessage(SkyAccountActivity.MESSAGE_INITIAL_CHECK, initialCheck));
	}
}

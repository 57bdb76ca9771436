/*
 * Android service that hosts the account authenticator: onCreate builds one SkyAuthenticator, and
 * onBind hands its binder to the client that binds.
 */
package com.almero.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SkyAuthenticationService extends Service {
	private SkyAuthenticator authenticator;
	
	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.authenticator = new SkyAuthenticator(this);
	}
	
}

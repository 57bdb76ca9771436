/*
 * Service that exposes the sync adapter's binder. onCreate builds one SkySyncAdapter under a
 * static lock with a null check, so overlapping creations in this instance cannot build it twice.
 */
package com.almero.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SkyContactsSyncAdapterService extends Service {
	private static final Object syncLock = new Object();
	private SkySyncAdapter syncAdapter;
	
	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
	
	@Override
	public void onCreate() {
		synchronized (syncLock) {
			if (syncAdapter == null) {
				syncAdapter = new SkySyncAdapter(getApplicationContext(), false);
			}
		}
	}
}

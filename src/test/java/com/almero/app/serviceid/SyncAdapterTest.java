package com.almero.app.serviceid;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.almero.account.SkyContactsSyncAdapterService;
import com.almero.app.serviceid.db.SkyAccountProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/** Job 12: the sync adapter cancels the sync that the sync manager asks it for. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

	@Test
	public void theAdapterCancelsItsSync() throws Exception {
		Account account = new Account("tester1", Phone.ACCOUNT_TYPE);
		// the phone's contacts provider, which the sync manager hands the adapter; the adapter reads none of it
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new SkyAccountProvider());
		ContentResolver.requestSync(account, "com.android.contacts", new Bundle());
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
				Robolectric.setupService(SkyContactsSyncAdapterService.class).onBind(new Intent("android.content.SyncAdapter")));
		SyncResult[] finished = new SyncResult[1];
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager calls from the system

		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				finished[0] = result;
			}
		}, "com.android.contacts", account, new Bundle());
		Phone.waitUntil(() -> finished[0] != null);

		assertEquals(0, ShadowContentResolver.getStatus(account, "com.android.contacts").syncRequests);
	}
}

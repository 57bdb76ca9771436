/*
 * Sync adapter that transfers no data: each onPerformSync call simply cancels the sync for the
 * given account and authority.
 */
package com.almero.account;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class SkySyncAdapter extends AbstractThreadedSyncAdapter {
	public SkySyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// Nothing is read from provider or extras, and syncResult is left as it was passed in.
		ContentResolver.cancelSync(account, authority);
	}
}

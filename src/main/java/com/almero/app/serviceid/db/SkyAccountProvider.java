/*
 * Serves a single read-only content URI, token, which returns at most one row of account data.
 * query parses a serviceid='<id>' selection and reads the first account of a fixed type through
 * AccountManager. The row holds the user-data value stored under that id, along with the
 * new_provision_agree flag. Insert, update, delete and any unmatched URI throw
 * IllegalArgumentException.
 */
package com.almero.app.serviceid.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.almero.app.serviceid.util.Logger;

public class SkyAccountProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.almero.provider.skyunifiedlogin");
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {

		// Code 0 is the only registered match; getType and query switch on it and treat any other
		// result, including NO_MATCH, as unsupported.
		URI_MATCHER.addURI("com.almero.provider.skyunifiedlogin", "token", 0);
	}

	@Override
	public int delete(Uri uri, String where, String[] args) {
		throw new IllegalArgumentException("Unsupported URI : " + uri);
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {

		case 0:
			return "vnd.almero.cursor.dir/com.almero.provider.skyunifiedlogin";

			default:
				throw new IllegalArgumentException("Unsupported URI : " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalArgumentException("Unsupported URI : " + uri);
	}

	@Override
	public boolean onCreate() {
		// Nothing is prepared here because query fetches AccountManager fresh on each call.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
		Logger.info("SkyAccountProvider", "query : " + where);

		switch (URI_MATCHER.match(uri)) {

		case 0:
			// The cursor is returned even when no row gets added, so a missing or malformed
			// selection gives an empty result rather than null.
			MatrixCursor cursor = new MatrixCursor(new String[] {"serviceid", "token", "new_provision_agree"});

			if (where != null && where.length() > 0) {
				// selection is expected in the form serviceid='<id>'
				String[] ret = where.replaceAll(" ", "").split("='|'");

				// Stripping spaces and splitting on =' or a lone quote turns serviceid = 'abc'
				// into [serviceid, abc]; selectionArgs are never read, so serviceid=? splits to
				// one element and yields no row.
				if (ret != null && ret.length >= 2 && "serviceid".equals(ret[0])) {
					AccountManager am = AccountManager.get(getContext());
					Account[] accounts = am.getAccountsByType("com.almero.skyunifiedlogin.sky");

					if (accounts.length > 0) {
						// Only the first account is read, and the requested id is used directly as
						// the user-data key; a null value for that key leaves the cursor empty.
						String value = am.getUserData(accounts[0], ret[1]);
						String status = am.getUserData(accounts[0], "new_provision_agree");
						
						// A missing flag becomes an empty string so the third column is never
						// null.
						status = (status == null) ? "" : status;

						if (value != null) {
							cursor.addRow(new Object[] {ret[1], value, status});
						}
					}
				}
			}

			return cursor;

			default:
				throw new IllegalArgumentException("Unsupported URI : " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		throw new IllegalArgumentException("Unsupported URI : " + uri);
	}
}

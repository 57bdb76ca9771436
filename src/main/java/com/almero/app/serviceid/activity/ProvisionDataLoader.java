/*
 * Loads the newest provision list in the background and hands it to the list activity.
 * onPreExecute clears result and sets up the layout on the UI thread. doInBackground fetches
 * through ProvisionMgr, filters the bundle and stores an outcome code in requestResult.
 * onPostExecute reads that code on the UI thread and then refreshes the list, finishes with
 * RESULT_OK, or shows a server error dialog. The result and requestResult fields carry state from
 * the background step to the UI step.
 */
package com.almero.app.serviceid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.network.ProvisionMgr;
import com.almero.app.serviceid.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

class ProvisionDataLoader extends AsyncTask<Void, Integer, Void> {
	/**
	 * The filtered bundle, or null until a fetch succeeds and filtering keeps a usable entry.
	 */
	Bundle result = null;
	/**
	 * Outcome codes: 0 means no context, 1 a list ready, 2 nothing usable after filtering, -1 a
	 * failed request and -2 server code 2013.
	 */
	int requestResult = 0;
	Context context = null;
	final SkyLoginStepProvisionListActivity activity;

	public ProvisionDataLoader(
			SkyLoginStepProvisionListActivity activity, Context context) {
		this.activity = activity;
		this.result = null;
		this.context = context;
		this.requestResult = 0;
	}

	/**
	 * Keeps only APP_00000 entries, then marks with EXCEPT every unexcepted entry whose GUBUN is
	 * not VG_PV01, VG_PV02 or VG_PV03. It returns null for a missing or empty list or when no
	 * entry has a usable GUBUN. For example, APP_00000/VG_PV01 plus APP_00001/VG_PV02 drops the
	 * second, and the first sets availGubun, so the bundle returns with one entry.
	 */
	private Bundle filterLogin(Bundle data) {
		boolean availGubun = false;
		Bundle result = null;

		if (data != null) {
			Logger.info("SkyLoginStepProvisionListActivity",
					"ProvisionDataLoader.filter_login()::in=" + data);
			ArrayList<Bundle> provisions = data
					.getParcelableArrayList("PROVISIONS");
			if (provisions == null || provisions.size() == 0) {
				return result;
			}
			Iterator<Bundle> it = provisions.iterator();
			while (it.hasNext()) {
				Bundle provision = it.next();
				String serviceID = provision.getString("SERVICE_ID");
				if (!"APP_00000".equals(serviceID)) {
					// Removing through the iterator avoids a ConcurrentModificationException
					// during the loop.
					it.remove();
				}
			}
			it = provisions.iterator();

			while (it.hasNext()) {
				Bundle provision = it.next();
				// Entries already marked EXCEPT are skipped and never count toward availGubun.
				if (provision.getBoolean("EXCEPT", false)) {
					continue;
				}
				String gubun = provision.getString("GUBUN");
				if ("VG_PV01".equals(gubun)) {
					availGubun = true;
				} else if ("VG_PV02".equals(gubun)) {
					availGubun = true;
				} else if ("VG_PV03".equals(gubun)) {
					availGubun = true;
				} else {
					provision.putBoolean("EXCEPT", true);
					continue;
				}
			}

			if (!availGubun) {
				return result;
			}
			data.putParcelableArrayList("PROVISIONS", provisions);
			Logger.info("SkyLoginStepProvisionListActivity",
					"ProvisionDataLoader.filter_login()::out=" + data);
		}
		result = data;

		return result;
	}

	/**
	 * Logs the bundle and returns it unchanged.
	 */
	private Bundle filterLoginExcept(Bundle data) {
		Logger.info("SkyLoginStepProvisionListActivity",
				"ProvisionDataLoader.filter_login_except()::in="
						+ data);
		Logger.info("SkyLoginStepProvisionListActivity",
				"ProvisionDataLoader.filter_login_except()::out="
						+ data);

		return data;
	}

	protected Void loadProvisions(Void... params) {
		Logger.info("SkyLoginStepProvisionListActivity",
				">>> ProvisionDataLoader.doInBackground()");
		// Without a context requestResult stays 0, which handleResult treats as an error.
		if (context == null) {
			return null;
		}

		try {
			Bundle maxVersions = ProvisionMgr.getMaxVersionProvisions(
					context, null);
			if (maxVersions == null) {
				requestResult = -1;
				return null;
			}

			int resultCode = maxVersions.getInt("RESULTCODE");
			if (resultCode != 200) {
				// Server code 2013 maps to -2 and any other non-200 code to -1. Both lead to the
				// error dialog.
				requestResult = (resultCode == 2013 ? -2 : -1);
				return null;
			}

			result = filterLoginExcept(maxVersions);
			result = filterLogin(result);
			// No usable entry counts as outcome 2, which finishes with RESULT_OK instead of
			// showing an error.
			if (result == null) {
				requestResult = 2;
				return null;
			}

			requestResult = 1;
			return null;
		} finally {
			Logger.info("SkyLoginStepProvisionListActivity",
					"ProvisionDataLoader.doInBackground()::requestResult="
							+ requestResult);
			Logger.info("SkyLoginStepProvisionListActivity",
					"ProvisionDataLoader.doInBackground()::data=" + result);
		}
	}

	protected void handleResult(Void unused) {
		Logger.info("SkyLoginStepProvisionListActivity",
				">>> ProvisionDataLoader.onPostExecute()");
		Logger.info("SkyLoginStepProvisionListActivity",
				"ProvisionDataLoader.onPostExecute()::requestResult="
						+ requestResult);
		Logger.info("SkyLoginStepProvisionListActivity",
				"ProvisionDataLoader.onPostExecute()::data=" + result);
		// Cleared before branching, so the activity's reference is dropped for every outcome.
		activity.loadTask = null;
		Bundle title;
		if (requestResult == 1) {
			if (result != null) {
				activity.resultBundle = result;
				activity.provisions = activity.resultBundle
						.getParcelableArrayList("PROVISIONS");
				activity.refreshProvisionList();
			} else {
				Intent intent = new Intent();
				intent.putExtra("provision_agree", result);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		} else if (requestResult == 2) {
			Intent intent = new Intent();
			// result is null on this path, so the provision_agree extra carries no bundle.
			intent.putExtra("provision_agree", result);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else {
			title = new Bundle();
			title.putString("title", activity.getString(R.string.error_server));
			title.putString("message",
					activity.getString(R.string.error_server_text01));
			title.putString("command", "finish");
			activity.showDialog(1, title);
		}

		super.onPostExecute(unused);
	}

	protected void handleProgress(Integer... params) {
		super.onProgressUpdate(params);
	}

	/**
	 * The AsyncTask callbacks only forward to the named methods above.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		return loadProvisions(params);
	}

	@Override
	protected void onPostExecute(Void unused) {
		handleResult(unused);
	}

	@Override
	protected void onProgressUpdate(Integer... params) {
		handleProgress(params);
	}

	/**
	 * Runs on the UI thread before doInBackground, so result starts as null for each run.
	 */
	protected void onPreExecute() {
		Logger.info("SkyLoginStepProvisionListActivity",
				">>> ProvisionDataLoader.onPreExecute()");
		this.result = null;
		activity.setupLayout();
		super.onPreExecute();
	}
}

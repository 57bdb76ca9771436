/*
 * Loads a provision text for a ProvisionDialog off the UI thread and shows it in that dialog.
 * onPreExecute hides the content scroll view and shows the progress bar. doInBackground stores the
 * text in the content field, taken from ProvisionMgr or, failing that, from a raw resource.
 * onPostExecute then puts that text, or a network-error title and message, into the dialog and
 * swaps the two views back.
 */
package com.almero.app.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.network.ProvisionMgr;
import com.almero.app.serviceid.util.Logger;

class ProvisionLoadTask extends AsyncTask<Void, Integer, Boolean> {

	final ProvisionDialog dialog;

	String content;

	Bundle args;

	/**
	 * 생성자
	 * 
	 * @param dialog
	 * @param args
	 */
	public ProvisionLoadTask(final ProvisionDialog dialog, final Bundle args) {

		this.dialog = dialog;
		this.args = args;
		this.content = null;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		// Null arguments, or a missing SERVICE_ID, GUBUN or VERSION string, end as a failure,
		// which onPostExecute shows as the network error.
		if (args == null) {
			return false;
		}

		final String serviceId = args.getString("SERVICE_ID");
		final String gubun = args.getString("GUBUN");
		final String version = args.getString("VERSION");
		final int raw = args.getInt("RAW", 0);

		if (serviceId == null || gubun == null || version == null) {
			return false;
		}

		final Bundle param = new Bundle();
		param.putString("SERVICE_ID", serviceId);
		param.putString("GUBUN", gubun);
		param.putString("VERSION", version);
		final Bundle result = ProvisionMgr.getProvision(dialog.context, param);

		if (result != null && result.size() > 0 && result.containsKey("CONTENT_MOBILE")) {

			content = result.getString("CONTENT_MOBILE");

		} else {

			// RAW matters only when the server gave no CONTENT_MOBILE. A value of 0, also the
			// default when the key is absent, means there is no local fallback and the load fails.
			if (raw == 0) {

				return false;
			}

			content = dialog.readRawResource(raw);
		}

		try {

			// Holds the result back for half a second. An interrupt only prints its stack trace,
			// and the load still counts as a success.
			Thread.sleep(500);

		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		Logger.info("ProvisionDialog", "loading_content=" + content);

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		dialog.loadTask = null;

		// A true result with null content, as when CONTENT_MOBILE is present but null, still shows
		// the error texts.
		if (result && content != null) {

			dialog.setMessage(content);

		} else {

			dialog.setTitle(dialog.context.getString(R.string.provision_network_error));
			dialog.setMessage(dialog.context.getString(R.string.provision_network_error_try_again));
		}

		dialog.findViewById(R.id.listProgressBar).setVisibility(View.GONE);
		dialog.findViewById(R.id.dialogContentScrollView).setVisibility(View.VISIBLE);

		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPreExecute() {

		content = null;
		dialog.findViewById(R.id.dialogContentScrollView).setVisibility(View.GONE);
		dialog.findViewById(R.id.listProgressBar).setVisibility(View.VISIBLE);
		super.onPreExecute();
	}
}

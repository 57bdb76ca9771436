/*
 * Reads the stored terms version for Korean or, for any other language, for English, and passes it
 * with the language to client.requestProvisionAsync. Running as a thread keeps the preference read
 * off the UI thread.
 */
package com.almero.app.serviceid.activity;

import com.almero.app.serviceid.util.Logger;
import com.almero.app.serviceid.util.PreferenceHelper;

import java.util.Locale;

/**
 * Starts the terms request with the terms version stored for the current language. The reply goes to
 * uiHandler.
 */
class VersionLoaderThread extends Thread {
	final SkyLoginStep1Activity activity;

	VersionLoaderThread(SkyLoginStep1Activity step1Activity) {
		super();
		activity = step1Activity;
	}

	public void run() {
		String provisionVersion;
		boolean isKorean = Locale.KOREA.getLanguage().equalsIgnoreCase(
				activity.language);
		if (isKorean)
			provisionVersion = PreferenceHelper.getString(
					activity.getApplicationContext(), "provision_version_ko");
		else {
			provisionVersion = PreferenceHelper.getString(
					activity.getApplicationContext(), "provision_version_en");
		}

		Logger.info("SkyLoginStep1Activity", "version : " + provisionVersion);
		// A missing version, as after ProvisionTextSaver clears preferences on a failed write, is
		// sent as 1.0.
		if (provisionVersion == null) {
			activity.client.requestProvisionAsync("1.0", activity.language, activity.uiHandler);
			return;
		}
		activity.client.requestProvisionAsync(provisionVersion, activity.language, activity.uiHandler);
	}
}

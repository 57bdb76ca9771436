package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Message;

import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;
import com.almero.app.serviceid.util.PreferenceHelper;

import java.util.Locale;

/**
 * Caches both terms texts for the current language. Afterwards it always posts them to
 * provisionHandler, whether or not the write worked.
 */
class ProvisionTextSaver extends Thread {
	final Step1MessageHandler activity;
	private final String provision1Text;
	private final String provision2Text;
	private final String version;

	ProvisionTextSaver(Step1MessageHandler activity, String paramString1,
			String paramString2, String paramString3) {
		super();
		this.activity = activity;
		this.provision1Text = paramString1;
		this.provision2Text = paramString2;
		this.version = paramString3;
	}

	public void run() {
		String str1;
		boolean result01;
		boolean result02;
		boolean isKorean;

		// Only a case-insensitive "ko" match picks the Korean files. Any other language, or null,
		// uses the _en files.
		isKorean = Locale.KOREA.getLanguage().equalsIgnoreCase(
				activity.step1Activity.language);
		if (isKorean) {
			str1 = "provision01.txt";
			result01 = DeviceUtils.writeFile(
					activity.step1Activity.getApplicationContext(), str1, provision1Text);
			str1 = "provision02.txt";
			result02 = DeviceUtils.writeFile(
					activity.step1Activity.getApplicationContext(), str1, provision2Text);
		} else {
			str1 = "provision01_en.txt";
			result01 = DeviceUtils.writeFile(
					activity.step1Activity.getApplicationContext(), str1, provision1Text);
			str1 = "provision02_en.txt";
			result02 = DeviceUtils.writeFile(
					activity.step1Activity.getApplicationContext(), str1, provision2Text);
		}

		Logger.info("SkyLoginStep1Activity", "result01 : " + result01
				+ ", result02 : " + result02);

		// The version is recorded only when both files were written, under the key for this
		// language.
		if (result01 && result02) {
			if (isKorean) {
				PreferenceHelper.putString(
						activity.step1Activity.getApplicationContext(),
						"provision_version_ko", this.version);
			} else {
				PreferenceHelper.putString(
						activity.step1Activity.getApplicationContext(),
						"provision_version_en", this.version);
			}

		} else {
			// A failed write clears all preferences and deletes this language's two files.
			// ProvisionTextLoader then falls back to readTermsText and VersionLoaderThread to
			// version 1.0.
			PreferenceHelper
					.clear(activity.step1Activity.getApplicationContext());
			if (isKorean) {
				activity.step1Activity.deleteFile("provision01.txt");
				activity.step1Activity.deleteFile("provision02.txt");
			} else {
				activity.step1Activity.deleteFile("provision01_en.txt");
				activity.step1Activity.deleteFile("provision02_en.txt");
			}
		}

		Message localMessage = activity.step1Activity.provisionHandler
				.obtainMessage();
		Bundle localBundle = new Bundle();
		// Keys "1" and "2" are the ones StepOneMessageHandler reads.
		localBundle.putString(String.valueOf(1), provision1Text);
		localBundle.putString(String.valueOf(2), provision2Text);
		localMessage.setData(localBundle);
		activity.step1Activity.provisionHandler.sendMessage(localMessage);
	}
}

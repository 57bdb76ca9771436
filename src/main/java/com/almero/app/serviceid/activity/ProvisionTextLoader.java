package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Message;

import com.almero.app.serviceid.util.DeviceUtils;

import java.io.File;
import java.util.Locale;

/**
 * Loads both terms texts for the current language. It prefers the cached files and falls back to
 * readTermsText for any file that does not exist.
 */
class ProvisionTextLoader extends Thread {
	final Step1MessageHandler activity;

	ProvisionTextLoader(Step1MessageHandler step1MessageHandler) {
		super();
		this.activity = step1MessageHandler;
	}

	public void run() {
		boolean isKorean;
		String str1;
		String provision1Text;
		String provision2Text;

		// A language that is not "ko", including null, selects the _en file names.
		isKorean = Locale.KOREA.getLanguage().equalsIgnoreCase(
				activity.step1Activity.language);
		if (isKorean)
			str1 = "provision01.txt";
		else
			str1 = "provision01_en.txt";
		File localFile1 = activity.step1Activity.getFileStreamPath(str1);
		// Each file is checked separately, so one text can come from cache and the other from
		// readTermsText.
		if (localFile1.exists()) {
			if (isKorean) {
				str1 = "provision01.txt";
				provision1Text = DeviceUtils.readFile(
						activity.step1Activity.getApplicationContext(), str1);
			} else {
				str1 = "provision01_en.txt";
				provision1Text = DeviceUtils.readFile(
						activity.step1Activity.getApplicationContext(), str1);
			}
		} else {
			provision1Text = activity.step1Activity.readTermsText(1);
		}

		if (isKorean)
			str1 = "provision02.txt";
		else
			str1 = "provision02_en.txt";

		File localFile2 = activity.step1Activity.getFileStreamPath(str1);
		if (localFile2.exists()) {
			if (isKorean) {
				str1 = "provision02.txt";
				provision2Text = DeviceUtils.readFile(
						activity.step1Activity.getApplicationContext(), str1);
			} else {
				str1 = "provision02_en.txt";
				provision2Text = DeviceUtils.readFile(
						activity.step1Activity.getApplicationContext(), str1);
			}
		} else {
			provision2Text = activity.step1Activity.readTermsText(2);
		}

		Message localMessage1 = activity.step1Activity.provisionHandler
				.obtainMessage();
		Bundle localBundle1 = new Bundle();
		// Same keys as ProvisionTextSaver, so either thread can feed the same handler.
		localBundle1.putString(String.valueOf(1), provision1Text);
		localBundle1.putString(String.valueOf(2), provision2Text);
		localMessage1.setData(localBundle1);
		activity.step1Activity.provisionHandler.sendMessage(localMessage1);
	}
}

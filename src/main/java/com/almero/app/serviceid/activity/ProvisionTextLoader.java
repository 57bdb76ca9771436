/*
 * Loads the two terms texts off the UI thread and posts them to the activity's provisionHandler
 * under keys "1" and "2". For each text it prefers a copy saved in app-private files for the
 * current language. If no such file exists, it falls back to readTermsText with the text's number.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Message;

import com.almero.app.serviceid.util.DeviceUtils;

import java.io.File;
import java.util.Locale;

class ProvisionTextLoader extends Thread {
	final Step1MessageHandler handler;

	ProvisionTextLoader(Step1MessageHandler step1MessageHandler) {
		super();
		this.handler = step1MessageHandler;
	}

	public void run() {
		boolean isKorean;
		String fileName;
		String provision1Text;
		String provision2Text;

		// Only the Korean language code, compared ignoring case, picks the plain file names; every
		// other language uses the _en files.
		isKorean = Locale.KOREA.getLanguage().equalsIgnoreCase(
				handler.step1Activity.language);
		if (isKorean)
			fileName = "provision01.txt";
		else
			fileName = "provision01_en.txt";
		// getFileStreamPath only builds the path, and exists shows whether a copy was saved
		// earlier.
		File file1 = handler.step1Activity.getFileStreamPath(fileName);
		if (file1.exists()) {
			provision1Text = DeviceUtils.readFile(
					handler.step1Activity.getApplicationContext(), fileName);
		} else {
			provision1Text = handler.step1Activity.readTermsText(1);
		}

		if (isKorean)
			fileName = "provision02.txt";
		else
			fileName = "provision02_en.txt";

		File file2 = handler.step1Activity.getFileStreamPath(fileName);
		if (file2.exists()) {
			provision2Text = DeviceUtils.readFile(
					handler.step1Activity.getApplicationContext(), fileName);
		} else {
			provision2Text = handler.step1Activity.readTermsText(2);
		}

		Message message = handler.step1Activity.provisionHandler
				.obtainMessage();
		Bundle texts = new Bundle();
		texts.putString(String.valueOf(1), provision1Text);
		texts.putString(String.valueOf(2), provision2Text);
		message.setData(texts);
		handler.step1Activity.provisionHandler.sendMessage(message);
	}
}

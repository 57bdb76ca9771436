/*
 * Saves the two downloaded terms texts to app-private files for the current language, then posts
 * the same texts to provisionHandler in the layout ProvisionTextLoader uses. The version is stored
 * only when both writes succeed, so a saved version always has both files behind it. A failed
 * write leaves no version for this language, so VersionLoaderThread later asks for version 1.0.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Message;

import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;
import com.almero.app.serviceid.util.PreferenceHelper;

import java.util.Locale;

class ProvisionTextSaver extends Thread {
	final Step1MessageHandler handler;
	private final String provision1Text;
	private final String provision2Text;
	private final String version;

	ProvisionTextSaver(Step1MessageHandler handler, String provision1Text,
			String provision2Text, String version) {
		super();
		this.handler = handler;
		this.provision1Text = provision1Text;
		this.provision2Text = provision2Text;
		this.version = version;
	}

	public void run() {
		boolean result01;
		boolean result02;
		boolean isKorean;

		isKorean = Locale.KOREA.getLanguage().equalsIgnoreCase(
				handler.step1Activity.language);
		if (isKorean) {
			result01 = DeviceUtils.writeFile(
					handler.step1Activity.getApplicationContext(), "provision01.txt", provision1Text);
			result02 = DeviceUtils.writeFile(
					handler.step1Activity.getApplicationContext(), "provision02.txt", provision2Text);
		} else {
			result01 = DeviceUtils.writeFile(
					handler.step1Activity.getApplicationContext(), "provision01_en.txt", provision1Text);
			result02 = DeviceUtils.writeFile(
					handler.step1Activity.getApplicationContext(), "provision02_en.txt", provision2Text);
		}

		Logger.info("SkyLoginStep1Activity", "result01 : " + result01
				+ ", result02 : " + result02);

		// Both writes must succeed, otherwise one language's files could mix texts from different
		// versions.
		if (result01 && result02) {
			if (isKorean) {
				PreferenceHelper.putString(
						handler.step1Activity.getApplicationContext(),
						"provision_version_ko", this.version);
			} else {
				PreferenceHelper.putString(
						handler.step1Activity.getApplicationContext(),
						"provision_version_en", this.version);
			}

		} else {
			// On failure the preferences are cleared and both files for this language are deleted.
			// ProvisionTextLoader then finds no file and falls back to readTermsText.
			PreferenceHelper
					.clear(handler.step1Activity.getApplicationContext());
			if (isKorean) {
				handler.step1Activity.deleteFile("provision01.txt");
				handler.step1Activity.deleteFile("provision02.txt");
			} else {
				handler.step1Activity.deleteFile("provision01_en.txt");
				handler.step1Activity.deleteFile("provision02_en.txt");
			}
		}

		// The texts are posted whatever the write outcome, so the screen still shows them.
		Message message = handler.step1Activity.provisionHandler
				.obtainMessage();
		Bundle texts = new Bundle();
		texts.putString(String.valueOf(1), provision1Text);
		texts.putString(String.valueOf(2), provision2Text);
		message.setData(texts);
		handler.step1Activity.provisionHandler.sendMessage(message);
	}
}

/*
 * Adds Progress_ani_count 1 to the bundle and posts it as the data of a what-14 message to the
 * step 1 activity's uiHandler, carrying msg as obj.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Message;

class ProgressBundleTask implements Runnable {
	private final Bundle bundle;
	private final Object msg;
	final Step1MessageHandler handler;

	ProgressBundleTask(Step1MessageHandler handler, Bundle bundle,
			Object msg) {
		this.handler = handler;
		this.bundle = bundle;
		this.msg = msg;
	}

	public void run() {
		// The bundle is changed in place, so the caller's bundle also gains this key.
		this.bundle.putInt("Progress_ani_count", 1);
		Message message = handler.step1Activity.uiHandler
				.obtainMessage(14, this.msg);
		message.setData(this.bundle);
		handler.step1Activity.uiHandler.sendMessage(message);
	}
}

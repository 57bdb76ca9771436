package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Message;

/**
 * Posts a what-14 message to the UI handler, with msg as its object and bundle as its data.
 */
class ProgressBundleTask implements Runnable {
	private final Bundle bundle;
	private final Object msg;
	final Step1MessageHandler activity;

	ProgressBundleTask(Step1MessageHandler activity, Bundle paramBundle,
			Object paramString) {
		this.activity = activity;
		this.bundle = paramBundle;
		this.msg = paramString;
	}

	public void run() {
		// Writes into the caller's bundle; that same object becomes the message data.
		this.bundle.putInt("Progress_ani_count", 1);
		Message localMessage = activity.step1Activity.uiHandler
				.obtainMessage(14, this.msg);
		localMessage.setData(this.bundle);
		activity.step1Activity.uiHandler.sendMessage(localMessage);
	}
}

/*
 * Drives the network step activity from messages and ignores them all once the activity is flagged
 * destroyed. Code 1 starts a 60-unit progress animation and a NetworkTimerThread, which sends the
 * request after a delay. Code 2 sets the activity result from the message data and finishes.
 */
package com.almero.app.serviceid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class NetworkMessageHandler extends Handler {
	final SkyLoginStepNetworkActivity activity;

	NetworkMessageHandler(SkyLoginStepNetworkActivity skyLoginStepNetworkActivity) {
		super();
		this.activity = skyLoginStepNetworkActivity;
	}

	public void handleMessage(Message msg) {
		if (!activity.destroyed) {
			switch (msg.what) {
			case 1:
				activity.startProgressAnimation(60);
				new NetworkTimerThread(this).start();
				break;
			case 2:
				Bundle data = msg.getData();
				Intent resultIntent;
				// Without a RESULT_INT key no result is set, but the activity still finishes.
				if (data != null && data.containsKey("RESULT_INT")) {
					int resultCode = data.getInt("RESULT_INT");
					resultIntent = (Intent) data
							.getParcelable("INTENT_OBJ");
					if (resultIntent != null)
						activity.setResult(resultCode, resultIntent);
					else
						activity.setResult(resultCode);
				}

				activity.finish();
			}

		}
	}
}

/*
 * Message what 1 becomes activity.showDialog, with arg1 as the dialog id and obj as its Bundle.
 * Any other code is ignored.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class JoiningFormMessageHandler extends Handler {
	final SkyLoginStepJoiningFormActivity activity;

	JoiningFormMessageHandler(SkyLoginStepJoiningFormActivity activity) {
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.showDialog(msg.arg1, (Bundle) msg.obj);
			break;
		}
	}
}

/*
 * Reacts to the confirm dialog's button by dismissing the dialog. For the command finish it then
 * finishes the activity, sending the home broadcast first when the caller was setupwizard. For any
 * other command, null included, it reapplies the login screen texts.
 */
package com.almero.app.serviceid;

import android.os.Bundle;

import com.almero.app.dialog.ConfirmDialog;
import com.almero.app.dialog.DialogResultListener;
import com.almero.app.serviceid.util.DeviceUtils;

class ConfirmDialogListener implements DialogResultListener {

	final SkyAccountActivity activity;
	private final ConfirmDialog dialog;
	private final String command;

	ConfirmDialogListener(final SkyAccountActivity activity, final ConfirmDialog dialog, final String command) {
		this.activity = activity;
		this.dialog = dialog;
		this.command = command;
	}

	@Override
	public void onDialogResult(int result, String data, int what, Bundle bundle) {

		this.dialog.dismissDialog();

		if ("finish".equals(command)) {

			if ("setupwizard".equals(activity.appName)) {
				DeviceUtils.sendHomeBroadcast(activity.getApplicationContext());
			}

			activity.finish();

		} else {

			activity.refreshTexts();
		}
	}
}

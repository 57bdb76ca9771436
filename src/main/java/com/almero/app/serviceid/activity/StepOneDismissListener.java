/*
 * Dismisses the activity's current dialog and clears its reference. It then finishes the activity
 * only when the command given at construction is "finish".
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;

import com.almero.app.dialog.DialogResultListener;

class StepOneDismissListener implements DialogResultListener {
	private final String action;
	final SkyLoginStep1Activity activity;

	StepOneDismissListener(SkyLoginStep1Activity activity,
			String command) {
		super();
		this.activity = activity;
		this.action = command;
	}

	@Override
	public void onDialogResult(int dialogId, String id, int resultCode,
			Bundle bundle) {
		activity.dialog.dismissDialog();
		activity.dialog = null;
		if ("finish".equals(this.action)) {
			activity.finish();
		}
	}
}

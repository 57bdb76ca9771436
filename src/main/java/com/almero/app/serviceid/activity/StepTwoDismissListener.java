/*
 * Dismisses the ConfirmDialog this listener was built with when that dialog reports any result.
 * The activity reference is kept but not used.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;

import com.almero.app.dialog.ConfirmDialog;
import com.almero.app.dialog.DialogResultListener;

class StepTwoDismissListener implements DialogResultListener {
	private final ConfirmDialog dialog;
	final SkyLoginStep2Activity activity;

	StepTwoDismissListener(SkyLoginStep2Activity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onDialogResult(int dialogId, String id, int resultCode,
			Bundle bundle) {
		this.dialog.dismissDialog();
	}
}

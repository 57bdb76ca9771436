/*
 * Dismisses the ConfirmDialog this listener was built with whenever that dialog reports a result.
 * The dialog id, result code and bundle are ignored.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;

import com.almero.app.dialog.ConfirmDialog;
import com.almero.app.dialog.DialogResultListener;

class JoiningFormDismissListener implements DialogResultListener {
	/**
	 * Holding the dialog here means each listener closes only the dialog it was paired with.
	 */
	private final ConfirmDialog dialog;
	final SkyLoginStepJoiningFormActivity activity;

	JoiningFormDismissListener(SkyLoginStepJoiningFormActivity activity,
			ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onDialogResult(int dialogId, String id, int resultCode,
			Bundle bundle) {
		this.dialog.dismissDialog();
	}
}

/*
 * On any result from the provision dialog, dismisses it and clears the activity's reference. This
 * leaves provisionDialog null once the dialog closes.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;

import com.almero.app.dialog.DialogResultListener;

class ProvisionListDismissListener implements DialogResultListener {
	final SkyLoginStepProvisionListActivity activity;

	ProvisionListDismissListener(SkyLoginStepProvisionListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDialogResult(int dialogId, String id, int resultCode,
			Bundle bundle) {
		activity.provisionDialog.dismissDialog();
		activity.provisionDialog = null;
	}
}

/*
 * Closes the provision-list activity's alertDialog and clears that field on any dialog result,
 * ignoring every callback argument. The activity is finished only when the callback was built with
 * the action "finish".
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;

import com.almero.app.dialog.DialogResultListener;

class DialogResultCallback implements DialogResultListener {

    final SkyLoginStepProvisionListActivity activity;

    private final String finishAction;

    DialogResultCallback(SkyLoginStepProvisionListActivity provisionListActivity, String action) {
        super();
        activity = provisionListActivity;
        finishAction = action;
    }

    @Override
    public void onDialogResult(int index, String command, int type, Bundle extra) {

        // Dismiss dialog.
        activity.alertDialog.dismiss();
        activity.alertDialog = null;

        // If action is "finish", finish activity.
        if ("finish".equals(finishAction)) {
            activity.finish();
        }
    }

}

/*
 * Callback receiving a dialog's id, clicked button label, index and extras.
 */
package com.almero.app.dialog;

import android.os.Bundle;

public interface DialogResultListener {
	void onDialogResult(int dialogId, String buttonLabel, int buttonIndex, Bundle extra);
}

/*
 * When a field tagged Boolean.TRUE gains focus, its tag is switched off. If the field is empty, it
 * is filled with the device's Google account name, and the whole name is selected so typing
 * replaces it.
 */
package com.almero.app.serviceid.activity;

import android.view.View;
import android.widget.EditText;

import com.almero.app.serviceid.util.DeviceUtils;

class JoiningFormFocusListener implements View.OnFocusChangeListener {
	final SkyLoginStepJoiningFormActivity activity;

	JoiningFormFocusListener(SkyLoginStepJoiningFormActivity activity) {
		this.activity = activity;
	}

	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			EditText editText = (EditText) view;
			// == compares identity, so only the Boolean.TRUE instance passes. A null or FALSE tag
			// means no prefill.
			boolean prefill = Boolean.TRUE == (Boolean) editText.getTag();
			if (prefill) {
				// The tag is cleared before the empty check, so the prefill is tried once even if
				// the field stays empty.
				editText.setTag(Boolean.FALSE);
				if (editText.getText().length() == 0) {
					String accountName = DeviceUtils
							.getGoogleAccountName(editText.getContext());
					if (accountName != null)
						if (accountName.length() != 0) {
							editText.setText(accountName);
							editText.setSelection(0, accountName.length());
						}

				}
			}
		}
	}
}

package com.almero.app.serviceid.activity;

import android.view.View;
import android.widget.EditText;

import com.almero.app.serviceid.util.DeviceUtils;

/**
 * One-time prefill: the first focus on a field tagged TRUE fills an empty field with the Google
 * account name.
 */
class JoiningFormFocusListener implements View.OnFocusChangeListener {
	final SkyLoginStepJoiningFormActivity activity;

	JoiningFormFocusListener(SkyLoginStepJoiningFormActivity activity) {
		this.activity = activity;
	}

	public void onFocusChange(View paramView, boolean paramBoolean) {
		if (paramBoolean) {
			EditText localEditText = (EditText) paramView;
			// A non-Boolean tag throws ClassCastException. A null tag is treated as no prefill.
			boolean bool = Boolean.TRUE == (Boolean) localEditText.getTag();
			if (bool) {
				// Clearing the flag first means later focus changes never prefill, even if nothing
				// was filled.
				localEditText.setTag(Boolean.FALSE);
				int i = localEditText.getText().length();
				if (i == 0) {
					String str = DeviceUtils
							.getGoogleAccountName(localEditText.getContext());
					// A null or empty account name leaves the field empty.
					if (str != null)
						if (str.length() != 0) {
							localEditText.setText(str);
							// The whole name is selected, so typing replaces it.
							localEditText.setSelection(0, str.length());
						}

				}
			}
		}
	}
}

package com.almero.app.serviceid.activity;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * On gaining focus, the field is set to the password input type and the soft keyboard is
 * requested.
 */
class StepTwoFocusListener implements View.OnFocusChangeListener {
	final SkyLoginStep2Activity activity;

	StepTwoFocusListener(SkyLoginStep2Activity activity) {
		this.activity = activity;
	}

	public void onFocusChange(View view, boolean hasFocus) {
		// The type is set to text (1) and then to text with the password variation (129). The
		// field always ends as 129.
		if (hasFocus) {
			((EditText) view).setInputType(1);
			((EditText) view).setInputType(129);
			((InputMethodManager) activity.getSystemService("input_method"))
					.showSoftInput(view, 0);
		}
	}
}

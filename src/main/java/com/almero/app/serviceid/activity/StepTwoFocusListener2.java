package com.almero.app.serviceid.activity;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Same behaviour as StepTwoFocusListener: password input type and soft keyboard on gaining focus.
 */
class StepTwoFocusListener2 implements View.OnFocusChangeListener {
	final SkyLoginStep2Activity activity;

	StepTwoFocusListener2(SkyLoginStep2Activity activity) {
		this.activity = activity;
	}

	public void onFocusChange(View view, boolean hasFocus) {
		// The field ends with input type 129, text with the password variation.
		if (hasFocus) {
			((EditText) view).setInputType(1);
			((EditText) view).setInputType(129);
			((InputMethodManager) activity.getSystemService("input_method"))
					.showSoftInput(view, 0);
		}
	}
}

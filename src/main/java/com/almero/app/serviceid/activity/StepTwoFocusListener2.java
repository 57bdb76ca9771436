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

	public void onFocusChange(View paramView, boolean paramBoolean) {
		// The field ends with input type 129, text with the password variation.
		if (paramBoolean) {
			((EditText) paramView).setInputType(1);
			((EditText) paramView).setInputType(129);
			((InputMethodManager) activity.getSystemService("input_method"))
					.showSoftInput(paramView, 0);
		}
	}
}

/*
 * On focus gain, sets the field's input type to plain text and then to a text password type. It
 * then asks the input method to show the soft keyboard for that field.
 */
package com.almero.app.serviceid.activity;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class StepTwoPasswordConfirmFocusListener implements View.OnFocusChangeListener {
	final SkyLoginStep2Activity activity;

	StepTwoPasswordConfirmFocusListener(SkyLoginStep2Activity activity) {
		this.activity = activity;
	}

	/**
	 * Nothing happens on focus loss, and the types are set again on every focus gain.
	 */
	public void onFocusChange(View view, boolean hasFocus) {
		// The field ends as text with the password variation.
		if (hasFocus) {
			((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT);
			((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(view, 0);
		}
	}
}

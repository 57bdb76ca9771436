package com.almero.app.serviceid.activity;

import android.content.Context;
import android.text.InputType;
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
		// The type is set to text and then to text with the password variation. The field always
		// ends as a password field.
		if (hasFocus) {
			((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT);
			((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(view, 0);
		}
	}
}

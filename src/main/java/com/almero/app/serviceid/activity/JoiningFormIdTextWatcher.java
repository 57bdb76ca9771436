package com.almero.app.serviceid.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Same as IdTextWatcher, for the joining form: an edited id must be checked again.
 */
class JoiningFormIdTextWatcher implements TextWatcher {
	final SkyLoginStepJoiningFormActivity activity;

	JoiningFormIdTextWatcher(SkyLoginStepJoiningFormActivity activity) {
		this.activity = activity;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		SkyLoginStepJoiningFormActivity.idConfirmed = false;
	}

	public void afterTextChanged(Editable s) {
	}
}

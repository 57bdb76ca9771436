package com.almero.app.serviceid.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Same as IdTextWatcher, for the joining form: an edited id must be checked again.
 */
class IdTextWatcher2 implements TextWatcher {
	final SkyLoginStepJoiningFormActivity activity;

	IdTextWatcher2(SkyLoginStepJoiningFormActivity activity) {
		this.activity = activity;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		SkyLoginStepJoiningFormActivity.confirmId = false;
	}

	public void afterTextChanged(Editable s) {
	}
}

package com.almero.app.serviceid.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Any change to the id text clears the id check, so an edited id must be checked again.
 */
class IdTextWatcher implements TextWatcher {
	final SkyLoginStep2Activity activity;

	IdTextWatcher(SkyLoginStep2Activity activity) {
		this.activity = activity;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		SkyLoginStep2Activity.idConfirmed = false;
	}

	public void afterTextChanged(Editable s) {
	}
}

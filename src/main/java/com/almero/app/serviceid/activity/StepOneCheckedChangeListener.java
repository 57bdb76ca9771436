/*
 * Vibrates for 40 ms on a checkbox change unless the box's tag is Boolean true, then clears the
 * tag.
 */
package com.almero.app.serviceid.activity;

import android.content.Context;
import android.os.Vibrator;
import android.widget.CompoundButton;

class StepOneCheckedChangeListener implements
		CompoundButton.OnCheckedChangeListener {
	final SkyLoginStep1Activity activity;

	StepOneCheckedChangeListener(SkyLoginStep1Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
		checkBox.setChecked(checked);
		Object tag = checkBox.getTag();
		// A true tag skips the vibration for one change only, since the tag is reset to null
		// below; null or false vibrates.
		boolean ignore = true;
		if (tag != null) {
			ignore = !((Boolean)tag).booleanValue();
		}
		if (ignore) {
			((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
		}

		checkBox.setTag(null);
	}
}

/*
 * Casts the clicked view to a CheckBox and passes its checked state to the activity's checkAll.
 */
package com.almero.app.serviceid.activity;

import android.view.View;
import android.widget.CheckBox;

class ProvisionCheckClickListener implements View.OnClickListener {
	final SkyLoginStepProvisionListActivity activity;

	ProvisionCheckClickListener(SkyLoginStepProvisionListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		activity.checkAll(checked);
	}
}

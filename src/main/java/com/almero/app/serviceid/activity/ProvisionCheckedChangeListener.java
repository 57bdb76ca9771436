/*
 * Reports each checkbox change to the activity as the SERVICE_ID and GUBUN pair read from the
 * Bundle kept in the box's tag.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

class ProvisionCheckedChangeListener implements
		CompoundButton.OnCheckedChangeListener {
	final SkyLoginStepProvisionListActivity activity;

	ProvisionCheckedChangeListener(SkyLoginStepProvisionListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		buttonView.setChecked(isChecked);
		// The tag must be a Bundle; a null tag throws on the next line.
		Bundle provision = (Bundle) buttonView.getTag();
		String serviceID = provision.getString("SERVICE_ID");
		String gubun = provision.getString("GUBUN");
		activity.setProvisionChecked(serviceID, gubun, isChecked);
	}
}

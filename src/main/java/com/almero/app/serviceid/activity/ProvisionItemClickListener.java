/*
 * Opens dialog 2, passing the Bundle stored in the clicked view's tag as its arguments.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.view.View;

class ProvisionItemClickListener implements View.OnClickListener {
	final SkyLoginStepProvisionListActivity activity;

	ProvisionItemClickListener(SkyLoginStepProvisionListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showDialog(2, (Bundle) view.getTag());
	}
}

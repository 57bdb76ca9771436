/*
 * On a background thread, calls DeviceUtils.notifyHome when DeviceUtils.isCloudLiveInstalled
 * returns true and sends the home broadcast otherwise, then finishes the given activity.
 */
package com.almero.app.serviceid;

import com.almero.app.serviceid.util.DeviceUtils;

class SetupWizardFinishThread extends Thread {

	final SkyAccountActivity activity;

	/**
	 * 생성자
	 * 
	 * @param activity
	 */
	SetupWizardFinishThread(final SkyAccountActivity activity) {

		this.activity = activity;
	}

	public void run() {

		if (DeviceUtils.isCloudLiveInstalled(activity.getApplicationContext())) {

			DeviceUtils.notifyHome(activity.getApplicationContext());

		} else {

			DeviceUtils.sendHomeBroadcast(activity.getApplicationContext());
		}

		activity.finish();
	}
}

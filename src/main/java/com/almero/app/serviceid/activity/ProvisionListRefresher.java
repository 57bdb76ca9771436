package com.almero.app.serviceid.activity;

/**
 * Runnable wrapper so refreshProvisionList can be posted and run later.
 */
class ProvisionListRefresher implements Runnable {

    final SkyLoginStepProvisionListActivity activity;


    ProvisionListRefresher(SkyLoginStepProvisionListActivity loginStepProvisionListActivity) {
        activity = loginStepProvisionListActivity;
    }


    @Override
    public void run() {
        activity.refreshProvisionList();
    }

}

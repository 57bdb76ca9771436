/*
 * Polls network connectivity once a second on a background thread. As soon as the network is
 * connected, it sends empty message 1 to activity.progressHandler and exits. Each failed poll
 * moves the progress animation forward by the poll count. After about 30 failed polls it shows the
 * not-connected screen. If the activity is destroyed, it stops without doing anything.
 */
package com.almero.app.serviceid.activity;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

class NetworkWaitThread extends Thread {

    final SkyLoginStepNetworkActivity activity;


    NetworkWaitThread(SkyLoginStepNetworkActivity loginStepNetworkActivity) {
        super();
        activity = loginStepNetworkActivity;
    }


    @Override
    public void run() {

        int i = 0;

        while (true) {

            // It returns false, if network is disconnected.
            boolean isNetworkState = DeviceUtils.isNetworkConnected(activity.getApplicationContext());

            // destroyed is checked after each probe and before acting on it, so no message is sent
            // to a destroyed activity.
            if (activity.destroyed) {
                return;
            }

            // If network is connected, exit thread.
            if (isNetworkState) {

                activity.progressHandler.sendEmptyMessage(1);
                return;
            }

            // Repeat 30 times.
            else {
                try {
                    // An interrupt is only logged; the loop goes on, so interrupting does not stop
                    // this thread early.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {

                    Logger.info("SkyLoginStepNetworkActivity", e.toString());
                }

                i++;

                // Trace: probes run with i from 0 to 30, which is 31 checks in about 31 seconds.
                // Progress reaches 30 at most, and the loop breaks when i becomes 31.
                if (i > 30) {
                    break;
                }

                activity.startProgressAnimation(i);
            }
        }

        // destroyed is checked again because the activity may have been destroyed during the last
        // sleep.
        if (!activity.destroyed) {

            activity.showMessageScreen(R.string.not_connected_network, R.string.sky_wifi_text02);
        }
    }

}

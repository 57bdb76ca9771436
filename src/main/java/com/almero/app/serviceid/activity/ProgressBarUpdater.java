/*
 * Draws the login progress bar by setting right padding on an image view, so only a share of its
 * width stays visible. The drawable width is the view width minus a 23dp left offset, and the
 * visible share follows the percent in progress. It touches the view, so it must run on the UI
 * thread.
 */
package com.almero.app.serviceid.activity;

import android.widget.ImageView;

import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

class ProgressBarUpdater implements Runnable {

    final SkyLoginStepNetworkActivity activity;

    private final int progress;
    private final ImageView progressView;


    ProgressBarUpdater(SkyLoginStepNetworkActivity loginStepNetworkActivity, int nProgress, ImageView imageView) {
        activity = loginStepNetworkActivity;
        progress = nProgress;
        progressView = imageView;
    }


    @Override
    public void run() {

        int lineOffsetLeft = (int)DeviceUtils.dpToPx(activity.getApplicationContext(), 23.0F);
        // At 0 the padding covers the whole drawable width, so only the 23dp offset part of the
        // bar shows.
        if (progress == 0){
            progressView.setPadding(0, 0, progressView.getWidth() - lineOffsetLeft, 0);
        } else {
            int width = progressView.getWidth() - lineOffsetLeft;

            Logger.info("SkyLoginStepNetworkActivity", "width * progress / 100 : " + ((width * progress) / 100));

            // Integer math truncates. Example: a 300px view at 3x density gives an offset of 69,
            // so width is 231. At progress 90, 231*90/100 is 207, so the padding is 24. At
            // progress 100 the padding is 0.
            progressView.setPadding(0, 0, width - ((width * progress) / 100), 0);

            progressView.invalidate();
        }
    }

}

/*
 * Receives the two terms texts under keys "1" and "2" and shows them in the two terms views. Then
 * it enables every term checkbox and both agreement buttons and hides the layout through
 * showLayout(View.GONE). The controls are made usable here, once the texts arrive.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.serviceid.R;

class StepOneMessageHandler extends Handler {
	final SkyLoginStep1Activity activity;

	StepOneMessageHandler(SkyLoginStep1Activity activity) {
		super();
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		Bundle texts = msg.getData();

		// A message without a data bundle leaves the views and controls as they are.
		if (texts == null) {
			return;
		}

		String provision1Text = texts.getString(String.valueOf(1));
		String provision2Text = texts.getString(String.valueOf(2));

		TextView terms1TextView = (TextView) activity
				.findViewById(R.id.terms01TextView);
		TextView terms2TextView = (TextView) activity
				.findViewById(R.id.terms02TextView);
		// A missing key yields null, which TextView shows as empty text.
		terms1TextView.setText(provision1Text);
		terms2TextView.setText(provision2Text);

		for (int i = 0; i < activity.termCheckBoxes.length; i++) {
			activity.termCheckBoxes[i].setEnabled(true);
		}

		Button agreementButton = (Button) activity
				.findViewById(R.id.agreementButton);
		Button noAgreementButton = (Button) activity
				.findViewById(R.id.noagreementsButton);
		agreementButton.setEnabled(true);
		noAgreementButton.setEnabled(true);
		activity.showLayout(View.GONE);
	}
}

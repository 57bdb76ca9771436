package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.serviceid.R;

/**
 * Shows both terms texts, then enables the term check boxes and both buttons.
 */
class StepOneMessageHandler extends Handler {
	final SkyLoginStep1Activity activity;

	StepOneMessageHandler(SkyLoginStep1Activity activity) {
		super();
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		Bundle localBundle = msg.getData();

		// Without data the controls stay as they were and the layout is not changed.
		if (localBundle == null) {
			return;
		}

		// Keys "1" and "2" match those written by ProvisionTextLoader and ProvisionTextSaver.
		String provision1Text = localBundle.getString(String.valueOf(1));
		String provision2Text = localBundle.getString(String.valueOf(2));

		TextView localTextView1 = (TextView) activity
				.findViewById(R.id.terms01TextView);
		TextView localTextView2 = (TextView) activity
				.findViewById(R.id.terms02TextView);
		localTextView1.setText(provision1Text);
		localTextView2.setText(provision2Text);

		// The controls are enabled only after the texts are set.
		for (int i = 0; i < activity.termCheckBoxes.length; i++) {
			activity.termCheckBoxes[i].setEnabled(true);
		}

		Button localButton1 = (Button) activity
				.findViewById(R.id.agreementButton);
		Button localButton2 = (Button) activity
				.findViewById(R.id.noagreementsButton);
		localButton1.setEnabled(true);
		localButton2.setEnabled(true);
		activity.showLayout(8);
	}
}

package com.almero.app.serviceid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyAccountActivityTest {

	@Test
	public void loginFormShowsItsTexts() {
		SkyAccountActivity activity = Robolectric.buildActivity(SkyAccountActivity.class,
				new Intent("com.almero.skyaccount.action")).setup().get();

		assertEquals(activity.getString(R.string.sky_service_id), ((TextView) activity.findViewById(R.id.textView01)).getText().toString());
		assertEquals(activity.getString(R.string.login), ((Button) activity.findViewById(R.id.loginButton)).getText().toString());
	}
}

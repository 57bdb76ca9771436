package com.almero.app.serviceid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.almero.stubs.SkyServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in servers, then the app as a phone runs it. AccountManager creates the
 * authenticator service, asks the binder it returns to add an account of the app's type, and
 * starts the intent that comes back; the login screen is saved to target/login-screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		SkyServerStub server = Phone.start();
		try {
			Intent intent = Phone.addAccount();
			SkyAccountActivity activity = Robolectric.buildActivity(SkyAccountActivity.class, intent).setup().visible().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(activity.getString(R.string.login), ((Button) activity.findViewById(R.id.loginButton)).getText().toString());

			View view = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File("target/login-screen.png");
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Login screen saved to " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}

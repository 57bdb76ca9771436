/*
 * Static helpers over Android system services: display density and size, telephony identifiers and
 * call state, connectivity, accounts, private files and a home broadcast. The density checks feed
 * getSyncMode. getDensityDpi refills one shared static DisplayMetrics on each call. File I/O
 * failures are logged and reported as null or false instead of being thrown.
 */
package com.almero.app.serviceid.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class DeviceUtils {
	private static String TAG = "Utils";
	private static String HOME_ACTION = "com.almero.home.action";
	/**
	 * Reused by getDensityDpi rather than allocated per call; it is assigned only here, so the
	 * null check there passes.
	 */
	private static DisplayMetrics displayMetrics = new DisplayMetrics();;

	public static final float dpToPx(Context context, float dp) {
	    // Scales relative to the 160 dpi baseline, so at 320 dpi, 10 dp gives 20 px.
	    float px = (float) context.getResources().getDisplayMetrics().densityDpi * dp / (float) DisplayMetrics.DENSITY_DEFAULT;
	    return px;	
	}

	public static final String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		// The telephony service may return null or an empty string when the number is not
		// available.
		return tm.getLine1Number();  
	}	

	public static String readFile(Context context, String name) {
		BufferedInputStream is = null;
		String ret = null;

		try {
			is = new BufferedInputStream(context.openFileInput(name));

			// The buffer is sized from available() and filled by one read; any exception while
			// opening or reading leaves the result null.
			byte[] buffer = new byte[is.available()];
			int size = is.read(buffer);
			Logger.info(TAG, "size : " + size);

			ret = new String(buffer);
		}
		catch(Exception e) {
			Logger.info(TAG, e.toString());
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					Logger.info(TAG, e.toString());
				}
			}
		}

		return ret;
	}

	public static final boolean writeFile(Context context, String name, String data) {
		BufferedOutputStream os = null;
		boolean ret = true;

		Logger.info(TAG, "name : " + name + ", text : " + data);

		try {
			// MODE_PRIVATE replaces any existing file of that name; null data throws inside the
			// try and is reported as false.
			os = new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			os.write(data.getBytes());
			os.flush();
		}
		catch(Exception e) {
			Logger.info(TAG, e.toString());
			ret = false;
		}
		finally {
			if (os != null) {
				try {
					os.close();
				}
				catch (IOException e) {
					Logger.info(TAG, e.toString());
				}
			}
		}		

		return ret;
	}

	public static final String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		Logger.info(TAG, "getDeviceId : " + tm.getDeviceId());
		return tm.getDeviceId();
	}		

	public static final boolean isCallIdle(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}

	public static void sendHomeBroadcast(Context context) {
		Intent homeIntent = new Intent(HOME_ACTION);
		context.sendBroadcast(homeIntent);		
	}

	public static void notifyHome(Context context) {
		sendHomeBroadcast(context);
	}

	public static boolean isCloudLiveInstalled(Context context) {
		boolean installed = false;
		PackageManager pm = context.getPackageManager();
		try {
			// An exception such as the package not being installed leaves installed false; a null
			// installer name still counts as installed.
			pm.getInstallerPackageName("com.almero.app.cloudlive");
			installed = true;
		}
		catch (Exception e) {
			Logger.info(TAG, e.toString());
		}

		return installed;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			boolean isWifiConnected = false;
			boolean isMobileConnected = false;

			// Only Wi-Fi and mobile are checked; either being connected gives true, and a type
			// that is not present counts as disconnected.
			NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (network != null) {
				isWifiConnected = network.isConnected();
			}

			network = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (network != null) {
				isMobileConnected = network.isConnected();
			}

			return isWifiConnected || isMobileConnected;
		}

		return false;
	}

	public static boolean isHdpi(Context context) {
		int dpi = getDensityDpi(context);

		return DisplayMetrics.DENSITY_HIGH == dpi;
	}

	public static boolean isXhdpiTablet(Context context) {
		int densityDpi = getDensityDpi(context);

		if (DisplayMetrics.DENSITY_XHIGH == densityDpi) {
			Point size = getScreenSize(context);
			// True for xhdpi displays with 800 or 1280 in either dimension, covering both 1280x800
			// and 800x1280.
			return 800 == size.x || 1280 == size.y || 1280 == size.x || 800 == size.y;
		}

		return false;
	}

	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();

		// getSize exists only from Honeycomb MR2, so older releases read the width and height
		// separately.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			size.x = wm.getDefaultDisplay().getWidth();
			size.y = wm.getDefaultDisplay().getHeight();
		}
		else {
			wm.getDefaultDisplay().getSize(size);
		}

		return size;
	}

	public static int getSyncMode(Context context) {
		// Mode 0 applies only to hdpi displays or matching xhdpi tablets running below Honeycomb;
		// every other device gets 2.
		if ((isHdpi(context) || isXhdpiTablet(context)) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
			return 0;
		}
		else {
			return 2;
		}
	}


	public static String getGoogleAccountName(Context context) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType("com.google");

		// Gives the first Google account's name, or null when the device has none.
		return (accounts.length > 0) ? accounts[0].name : null;
	}

	private static int getDensityDpi(Context context) {
		if (displayMetrics != null) {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			// Overwrites the shared metrics with the default display's values before densityDpi is
			// read.
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			return displayMetrics.densityDpi;
		}

		return 0;
	}
}

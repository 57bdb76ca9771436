/*
 * Reads details about the user and device: the name and one stored user-data value of an account
 * of a fixed type, the telephony device identifier, and the current display language in upper
 * case. The two account methods check that such an account exists, look it up again, and turn any
 * exception into a null result.
 */
package com.almero.app.serviceid.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Account lookups here use only the first account of type "com.almero.skyunifiedlogin.sky". When
 * several exist, the array order decides which one is used.
 */
public class DeviceInfo {
    public static String getAccountName(Context context) {
        String accountName = null;
        try{
            // hasAccount runs the same lookup first, so the accounts are queried twice; an
            // exception from either query is printed, and null is returned.
            if (hasAccount(context)) {
                AccountManager am = AccountManager.get(context);
                Account[] accounts = am.getAccountsByType("com.almero.skyunifiedlogin.sky");
                if(accounts.length>0) accountName = accounts[0].name;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return accountName;
    }
    
    public static String getAccountUserData(Context context, String key) {
        String userData = null;
        try{
            if (hasAccount(context)) {
                AccountManager am = AccountManager.get(context);
                Account[] accounts = am.getAccountsByType("com.almero.skyunifiedlogin.sky");
                // getUserData also returns null when the account has no value for key, so a null
                // result can mean either a missing key or a missing account.
                if(accounts.length>0) userData = am.getUserData(accounts[0], key); 
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return userData;
    }
    
    private static boolean hasAccount(Context context) {
        boolean result = false;
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.almero.skyunifiedlogin.sky");
        if(accounts.length>0) result = true;
        return  result;
    }
    
    public static String getDeviceId(Context context) {
        TelephonyManager mTelephonyMgr       = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike the account methods, nothing here catches exceptions, so any failure, including a
        // null context, reaches the caller.
        String deviceId = mTelephonyMgr.getDeviceId();
        return deviceId;
    }
    
    public static String getLanguage(Context context) {
        if(context == null) return null;
        Locale active_locale = context.getResources().getConfiguration().locale;
        // toUpperCase uses the default locale, so "en" becomes "EN"; only the language code is
        // returned, without a country.
        String lang = active_locale.getLanguage().toUpperCase();
        return lang;
    }

}

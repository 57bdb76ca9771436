/*
 * Logs a user in on a background thread and reports to a Handler with message code 11. The
 * password is encrypted with AesEncryptor before being posted with the id and device id; an
 * encryption failure sends an unknownErrorResult bundle and stops. On a success code the reply's
 * SERVICETOKENLIST becomes a serviceID-to-token map sent as the message obj, while the codes, id
 * and password as entered go into the message data; a failure code sends the same data with no
 * obj.
 */
package com.almero.app.serviceid.request;

import android.os.Bundle;
import android.os.Handler;

import com.almero.app.serviceid.util.AesEncryptor;
import com.almero.app.serviceid.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONArray;
import org.json.JSONObject;

class LoginThread extends Thread{

	final private String pw;
	final private Handler handler;
	final private String userId;
	final private String deviceId;

	final HttpConnection	client;

	LoginThread(final HttpConnection client, final String pw, final Handler handler, final String userId, final String deviceId){
		this.client	= client;
		this.pw		= pw;
		this.handler	= handler;
		this.userId		= userId;
		this.deviceId	= deviceId;
	}

	@Override
	public void run(){

		String tmpPw = null;
		try {
			// An AesEncryptor failure stops the thread before any network use and is reported with
			// unknownErrorResult rather than ioExceptionResult.
			tmpPw = new AesEncryptor().encrypt(pw);
		} catch (Exception e) {
			Logger.info( "HttpConnection", e.toString());
			Bundle retBundle = new Bundle();
			retBundle.putString("RESULTCODE", HttpConnection.unknownErrorResult);
			retBundle.putString("RESULTMSG", e.toString());
			client.sendResult(handler, 11, null, retBundle);
			return;
		}

		QueryParams params = new QueryParams();
		params.put("id", userId);
		params.put("password", tmpPw);
		params.put("deviceid", deviceId);

		UrlEncodedFormEntity entity = params.toFormEntity();

		try {
			JSONObject response = client.post( client.serverUrl + "/sync/api/setup/login", entity );

			if(response!=null){
				JSONObject res = response.getJSONObject("RESPONSE");
				String resultcode = res.getString("RESULTCODE");
				String resultmsg = res.getString("RESULTMSG");

				Logger.info( "HttpConnection", "RESULTCODE : " + resultcode + ", RESULTMSG : " + resultmsg);

				Bundle retBundle = new Bundle();
				retBundle.putString("RESULTCODE", resultcode);
				retBundle.putString("RESULTMSG", resultmsg);
				retBundle.putString("id", userId);
				retBundle.putString("password", pw);

				Map<String, String> tokenMap = null;
				if(HttpConnection.successResult.equals(resultcode)){
					JSONArray token_array = res.getJSONArray("SERVICETOKENLIST");
					// Created even when the list is empty, so a success always sends a non-null
					// map, which may hold no entries.
					tokenMap = new HashMap<String, String>();

					for( int index = 0 ; index < token_array.length() ; index++ ) {
						JSONObject token_object = token_array.getJSONObject(index);
						// Entries with a null serviceID or token are skipped; if two entries share
						// a serviceID, the later token replaces the earlier one in the map.
						if(token_object.isNull("serviceID") || token_object.isNull("token"))
							continue;
						String serviceId = token_object.getString("serviceID");
						String token = token_object.getString("token");

						Logger.info( "HttpConnection", "serviceid : " + serviceId);

						tokenMap.put(serviceId, token);
					}

					// A missing SERVICETOKENLIST on success throws before this line and is
					// reported as ioExceptionResult instead.
					client.sendResult(handler, 11, tokenMap, retBundle);
				}else{
					client.sendResult(handler, 11, null, retBundle);
				}
			}else{
				client.sendResult(handler, 11, null, null);
			}
		} catch (Exception e) {
			Logger.info( "HttpConnection", e.toString());
			Bundle retBundle = new Bundle();
			retBundle.putString("RESULTCODE", HttpConnection.ioExceptionResult);
			retBundle.putString("RESULTMSG", e.toString());
			client.sendResult(handler, 11, null, retBundle);
		}
	}
}

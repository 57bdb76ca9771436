/*
 * Posts the serviceid and deviceid as a form to the servicelogin endpoint on a worker thread and
 * passes the outcome to the caller's Handler through client.sendResult. A parsed reply yields a
 * Bundle with RESULTCODE, RESULTMSG and the serviceid, plus TOKEN when the code equals
 * successResult. A null reply yields no Bundle, and any exception yields ioExceptionResult with
 * the exception text as RESULTMSG.
 */
package com.almero.app.serviceid.request;

import android.os.Bundle;
import android.os.Handler;

import com.almero.app.serviceid.util.Logger;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONObject;

/**
 * Service login for the member last logged in on this device: only serviceid and deviceid are
 * sent. Replies with message 13.
 */
class ServiceLoginThreadRelogin extends Thread{

	final private String packageName;
	final private String deviceId;
	final private Handler handler;

	final HttpConnection	client;
	ServiceLoginThreadRelogin(final HttpConnection client, final String packageName, final String deviceId, final Handler handler) {

		this.client			= client;
		this.packageName	= packageName;
		this.deviceId		= deviceId;
		this.handler		= handler;
	}

	@Override
	public void run(){

    	QueryParams params = new QueryParams();
    	params.put("serviceid", packageName);
    	params.put("deviceid", deviceId);

    	Logger.info("HttpConnection", "serviceid : " + packageName + ", deviceid : " + deviceId);

    	UrlEncodedFormEntity entity = params.toFormEntity();

    	try {
			// The path is appended to client.serverUrl, so the host comes from the HttpConnection
			// passed in.
			JSONObject response = client.post( client.serverUrl + "/sync/api/setup/servicelogin", entity );

			if(response!=null){
				JSONObject res = response.getJSONObject("RESPONSE");
				String resultcode = res.getString("RESULTCODE");
				String resultmsg = res.getString("RESULTMSG");

				Logger.info( "HttpConnection", "RESULTCODE : " + resultcode + ", RESULTMSG : " + resultmsg);
				Bundle retBundle = new Bundle();
				retBundle.putString("RESULTCODE", resultcode);
				retBundle.putString("RESULTMSG", resultmsg);
				retBundle.putString("serviceid", packageName);

				// TOKEN is read only on success; a missing key there throws JSONException, which
				// the catch below reports the same way as a network failure.
				if(HttpConnection.successResult.equals(resultcode)){
					retBundle.putString("TOKEN", res.getString("TOKEN"));
				}
				client.sendResult(handler, 13, null, retBundle);
			}else{
				client.sendResult(handler, 13, null, null);
			}
		} catch (Exception e) {
			Logger.info( "HttpConnection", e.toString());
			Bundle retBundle = new Bundle();
			retBundle.putString("RESULTCODE", HttpConnection.ioExceptionResult);
			retBundle.putString("RESULTMSG", e.toString());
			client.sendResult(handler, 13, null, retBundle);
		}
	}
}

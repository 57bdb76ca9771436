/*
 * Logs a user into one service on a background thread and reports to a Handler with message code
 * 13. It posts the id, password, service id and device id to the servicelogin endpoint, then
 * returns RESULTCODE, RESULTMSG, the id, the password and the service id in the message data,
 * adding TOKEN only when the code is successResult. A reply with no body sends the message with no
 * data, and any exception, including a missing TOKEN on success, sends an ioExceptionResult
 * bundle.
 */
package com.almero.app.serviceid.request;

import android.os.Bundle;
import android.os.Handler;

import com.almero.app.serviceid.util.Logger;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONObject;

class ServiceLoginThread extends Thread{

	final private String userId;
	final private String password;
	final private String serviceId;
	final private String deviceId;
	final private Handler handler;

	final HttpConnection	client;
	ServiceLoginThread(final HttpConnection client, final String userId, final String password, final String serviceId, final String deviceId,
			final Handler handler) {

		this.client		= client;
		this.userId		= userId;
		this.password	= password;
		this.serviceId	= serviceId;
		this.deviceId	= deviceId;
		this.handler	= handler;
	}

	@Override
	public void run(){

    	QueryParams params = new QueryParams();
    	params.put("id", userId);
    	// Sent exactly as passed in; this request does not encrypt the password the way
    	// LoginThread does.
    	params.put("password", password);
    	params.put("serviceid", serviceId);
    	params.put("deviceid", deviceId);

    	Logger.info(
        		"HttpConnection",
        		"id : "			+ userId
        		+ ", serviceid : "	+ serviceId
        		+ ", deviceid : " 	+ deviceId);

    	UrlEncodedFormEntity entity = params.toFormEntity();

    	try {
			JSONObject response = client.post( client.serverUrl + "/sync/api/setup/servicelogin", entity );

			if(response!=null){
				JSONObject res = response.getJSONObject("RESPONSE");
				String resultcode = res.getString("RESULTCODE");
				String resultmsg = res.getString("RESULTMSG");

				Logger.info( "HttpConnection", "RESULTCODE : " + resultcode + ", RESULTMSG : " + resultmsg);
				Bundle retBundle = new Bundle();
				retBundle.putString("RESULTCODE", resultcode);
				retBundle.putString("RESULTMSG", resultmsg);
				retBundle.putString("id", userId);
				retBundle.putString("password", password);
				retBundle.putString("serviceid", serviceId);

				// Both branches send the same message; they differ only in whether TOKEN was
				// added, so receivers should check RESULTCODE before reading TOKEN.
				if(HttpConnection.successResult.equals(resultcode)){
					String token = res.getString("TOKEN");
					retBundle.putString("TOKEN", token);

					client.sendResult(handler, 13, null, retBundle);
				}else{
					client.sendResult(handler, 13, null, retBundle);
				}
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

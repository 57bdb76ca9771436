/*
 * Registers a new account on a background thread and reports to a Handler with message code 12.
 * The password is first encrypted with AesEncryptor; if that fails, an unknownErrorResult bundle
 * is sent and no request is made. Otherwise the id, encrypted password, device id, email, phone
 * and a fixed use_terms value are posted to the join endpoint, and the reply codes come back in
 * the message data together with the id, the password as the caller gave it, and the device id.
 */
package com.almero.app.serviceid.request;

import android.os.Bundle;
import android.os.Handler;

import com.almero.app.serviceid.util.AesEncryptor;
import com.almero.app.serviceid.util.Logger;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONObject;

class JoinThread extends Thread{

	final private String pw;
	final private Handler handler;
	final private String userId;
	final private String deviceId;
	final private String email;
	final private String phone;

	final HttpConnection	client;
	JoinThread(final HttpConnection client, final String pw, final Handler handler, final String userId, final String deviceId, final String email, final String phone){

		this.client		= client;
		this.pw			= pw;
		this.handler	= handler;
		this.userId		= userId;
		this.deviceId	= deviceId;
		this.email		= email;
		this.phone		= phone;
	}

	@Override
	public void run(){

		String tmpPw = null;
		try {
			// Encryption happens here, off the caller's thread, so only the encrypted form goes
			// into the request.
			tmpPw = new AesEncryptor().encrypt(pw);
		} catch (Exception e) {
			Logger.info( "HttpConnection", e.toString());
			Bundle retBundle = new Bundle();
			retBundle.putString("RESULTCODE", HttpConnection.unknownErrorResult);
			retBundle.putString("RESULTMSG", e.toString());
			client.sendResult(handler, 12, null, retBundle);
			return;
		}

        	QueryParams params = new QueryParams();
	    	params.put("id", userId);
	    	params.put("password", tmpPw);
	    	params.put("deviceid", deviceId);
	    	params.put("email", email);
	    	// Always sends "Y", so calling this request counts as accepting the terms.
	    	params.put("use_terms", "Y");
	    	params.put("hp", phone);

        	UrlEncodedFormEntity entity = params.toFormEntity();

        	try {
				JSONObject response = client.post( client.serverUrl + "/sync/api/setup/join", entity );

				if(response!=null){
					JSONObject res = response.getJSONObject("RESPONSE");

					String resultcode = res.getString("RESULTCODE");
					String resultmsg = res.getString("RESULTMSG");

					Logger.info( "HttpConnection", "RESULTCODE : " + resultcode + ", RESULTMSG : " + resultmsg);
					Bundle retBundle = new Bundle();
					retBundle.putString("RESULTCODE", resultcode);
					retBundle.putString("RESULTMSG", resultmsg);
					retBundle.putString("id", userId);
					// Stores the password as entered, not tmpPw, so the receiver gets back what
					// the user typed.
					retBundle.putString("password", pw);
					retBundle.putString("deviceid", deviceId);
					client.sendResult(handler, 12, null, retBundle);

				}else{
					// No body (or an aborted request) gives a message with no data, which the
					// receiver must check for before reading RESULTCODE.
					client.sendResult(handler, 12, null, null);
				}
			} catch (Exception e) {
				Logger.info( "HttpConnection", e.toString());
				Bundle retBundle = new Bundle();
				retBundle.putString("RESULTCODE", HttpConnection.ioExceptionResult);
				retBundle.putString("RESULTMSG", e.toString());
				client.sendResult(handler, 12, null, retBundle);
			}
    	}
    }

/*
 * Checks a login id against the server on a background thread and reports to a Handler with
 * message code 10. The reply's RESULTCODE and RESULTMSG go into the message data together with the
 * id that was checked; a reply with no body sends the message with no data, and any exception
 * sends an ioExceptionResult bundle. HttpConnection builds it only after checking that the id is
 * not empty.
 */
package com.almero.app.serviceid.request;

import android.os.Bundle;
import android.os.Handler;

import com.almero.app.serviceid.util.Logger;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONObject;

class IdCheckThread extends Thread{

	final private String loginID;
	final private Handler handler;

	final HttpConnection	client;
	IdCheckThread(final HttpConnection client, final String loginID, final Handler handler){

		this.client		= client;
		this.loginID	= loginID;
		this.handler	= handler;
	}

	@Override
	public void run(){

    	QueryParams params = new QueryParams();
    	params.put("id", loginID);

    	UrlEncodedFormEntity entity = params.toFormEntity();

    	try {
			// Runs on this worker thread and blocks it for as long as the request takes, up to the
			// 30-second timeouts.
			JSONObject response = client.post( client.serverUrl + "/sync/api/setup/idcheck", entity );

			if(response!=null){
				JSONObject res = response.getJSONObject("RESPONSE");
				String resultcode = res.getString("RESULTCODE");
				String resultmsg = res.getString("RESULTMSG");

				Logger.info( "HttpConnection", "RESULTCODE : " + resultcode + ", RESULTMSG : " + resultmsg);
				Bundle retBundle = new Bundle();
				retBundle.putString("RESULTCODE", resultcode);
				retBundle.putString("RESULTMSG", resultmsg);
				retBundle.putString("id", loginID);

				client.sendResult(handler, 10, null, retBundle);

			}else{
				// A null response also covers a request aborted through close(), so the receiver
				// cannot tell the two apart.
				client.sendResult(handler, 10, null, null);
			}
		} catch (Exception e) {
			Logger.info( "HttpConnection", e.toString());
			Bundle retBundle = new Bundle();
			retBundle.putString("RESULTCODE", HttpConnection.ioExceptionResult);
			retBundle.putString("RESULTMSG", e.toString());
			client.sendResult(handler, 10, null, retBundle);
		}
	}
}

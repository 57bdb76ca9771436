/*
 * Posts the provision request on its own thread and reports the outcome to a Handler through the
 * shared client, always with message code 14. Version and language become form fields only when
 * they are non-null. Whenever the JSON reply is non-null and parses, RESPONSE.RESULTCODE is passed
 * back. On success, each usable PROVISIONS entry also becomes a Bundle keyed by its GUBUN value.
 */
package com.almero.app.serviceid.request;

import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import com.almero.app.serviceid.util.Logger;

class ProvisionThread extends Thread {
	final HttpConnection client;
	private final String version;
	private final String language;
	private final Handler handler;

	ProvisionThread(HttpConnection client, String version, String language, Handler handler) {
		this.client = client;
		this.version = version;
		this.language = language;
		this.handler = handler;
	}

	public void run() {
		Logger.info("HttpConnection", "version : " + version);
		String endpoint = client.serverUrl + "/sync/api/setup/provision";
		QueryParams qparam = new QueryParams();
		// Null values are left out of the form rather than sent empty.
		if (version!=null) qparam.put("version", version);
		if (language!=null) qparam.put("language", language);
		UrlEncodedFormEntity entity = qparam.toFormEntity();
		try {
			JSONObject resultJson = client.post(endpoint, entity);
			
			if (resultJson!=null) {
				JSONObject response = resultJson.getJSONObject("RESPONSE");
				String resultcode = response.getString("RESULTCODE");
				Logger.info("HttpConnection", "RESULTCODE : "+resultcode);
				
				HashMap<String, Bundle> result = null;
				Bundle extraData = new Bundle();
				extraData.putString("RESULTCODE", resultcode);
				
				// For any other result code the map stays null, and only the code is sent.
				if (HttpConnection.successResult.equals(resultcode)) {
					JSONArray jsonarray = response.getJSONArray("PROVISIONS");
					result = new HashMap<String, Bundle>();
					
					int length = jsonarray.length();
					for (int i=0; i<length; i++) {
						JSONObject elem = jsonarray.getJSONObject(i);
						// Entries missing any of the three fields are skipped. A repeated GUBUN
						// overwrites the earlier entry.
						if (elem.isNull("GUBUN") || elem.isNull("VERSION") || elem.isNull("CONTENT")) continue;						
						String gubun = elem.getString("GUBUN");
						String vers = elem.getString("VERSION");
						String content_old = elem.getString("CONTENT");
						
						// For example, "A<br />\r\nB" becomes "A\r\nB\n" here and "A \nB\n" after
						// the next step.
						String content = content_old.replaceAll("<br />", "")+"\n";
						// every whitespace except the line feed becomes a plain space
						content = content.replaceAll("[\\p{Z}\\t\\x0B\\f\\r\\u0085]", " ");
						
						Bundle bundle = new Bundle();
						bundle.putString("VERSION", vers);
						bundle.putString("CONTENT", content);
						result.put(gubun, bundle);
						Logger.info("HttpConnection", "gubun : "+gubun);
						Logger.info("HttpConnection", "version : "+vers);
						Logger.info("HttpConnection", "content : "+content);
					}
				}
				client.sendResult(handler, 14, result, extraData);
			} else {
				// A null reply sends neither a map nor a result code.
				client.sendResult(handler, 14, null, null);
			}
		} catch (Exception e) {
			Logger.info("HttpConnection", e.toString());
			Bundle extraData = new Bundle();
			extraData.putString("RESULTCODE", HttpConnection.ioExceptionResult);
			extraData.putString("RESULTMSG", e.toString());
			client.sendResult(handler, 14, null, extraData);
		}
	}
}

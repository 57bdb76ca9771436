/*
 * Sends form-encoded POST requests to a sync server and turns its JSON replies into Android
 * Bundles or Handler messages. Each request method checks its arguments, then either does the work
 * itself and returns a Bundle (requestRelogin, requestServiceLogin) or starts a worker thread that
 * calls back into post() and sendResult(). post() builds a fresh DefaultHttpClient on every call
 * and keeps it in a field that close() shuts down, so every request run on one instance shares
 * that field and the cancelled flag. A reply is read as a RESPONSE object carrying RESULTCODE and
 * RESULTMSG, and RESULTCODE is compared with the RESULT-xxxx constants below.
 */
package com.almero.app.serviceid.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnection {
	
	private static final String TAG = "HttpConnection";
	
	/**
	 * Made on the client, not sent by the server: every catch block that wraps a failed request
	 * puts this code in RESULTCODE, with the exception text in RESULTMSG.
	 */
	public static String ioExceptionResult			= "RESULT_IOEXCEPTION";
	/**
	 * Used by LoginThread and JoinThread when encrypting the password fails, before any request is
	 * sent.
	 */
	public static String unknownErrorResult			= "RESULT-9999";
	
	/**
	 * Only this code makes the login paths read SERVICETOKENLIST or TOKEN from the reply.
	 */
	public static String successResult				= "RESULT-0000";
	public static String resultCode0001				= "RESULT-0001";
	public static String resultCode0002				= "RESULT-0002";
	public static String resultCode0003				= "RESULT-0003";
	public static String resultCode0004				= "RESULT-0004";
	public static String resultCode0005				= "RESULT-0005";
	public static String resultCode0006				= "RESULT-0006";
	public static String resultCode0007				= "RESULT-0007";
	public static String resultCode0008				= "RESULT-0008";
	public static String resultCode0009				= "RESULT-0009";
	public static String resultCode0010				= "RESULT-0010";
	public static String resultCode0011				= "RESULT-0011";
	public static String resultCode0012				= "RESULT-0012";
	public static String resultCode0013				= "RESULT-0013";
	public static String resultCode0014				= "RESULT-0014";
	public static String resultCode0015				= "RESULT-0015";
	public static String resultCode0016				= "RESULT-0016";
	public static String resultCode0017				= "RESULT-0017";
	public static String resultCode0018				= "RESULT-0018";
	public static String resultCode0019				= "RESULT-0019";
	public static String resultCode0020				= "RESULT-0020";
	public static String resultCode0021				= "RESULT-0021";
	public static String resultCode0022				= "RESULT-0022";
	public static String resultCode0023				= "RESULT-0023";
	public static String resultCode0024				= "RESULT-0024";
	public static String resultCode0025				= "RESULT-0025";
	public static String resultCode0026				= "RESULT-0026";
	public static String resultCode0027				= "RESULT-0027";
	public static String resultCode0028				= "RESULT-0028";
	public static String resultCode0029				= "RESULT-0029";
	public static String resultCode0030				= "RESULT-0030";
	public static String resultCode0031				= "RESULT-0031";
	public static String resultCode0032				= "RESULT-0032";
	public static String resultCode0033				= "RESULT-0033";
	public static String resultCode0034				= "RESULT-0034";
	public static String resultCode0035				= "RESULT-0035";
	public static String resultCode0100				= "RESULT-0100";
	
	public static String resultCode1111				= "RESULT-1111";
	public static String resultCode1112				= "RESULT-1112";

	/**
	 * The constructor always replaces this value, either with the development address or with the
	 * system property, which falls back to the same address.
	 */
	String serverUrl = "https://sync-server.example";
	
    public HttpConnection(){
        // A marker file in the app's own data folder, which only the app (or a developer through
        // run-as) can write, switches to the development server
        String dataDir= Environment.getDataDirectory().getAbsolutePath() + "/data/com.almero.app.serviceid";
        String filePath = dataDir + "/" + "xptmxm12tjqjdyddlqslek";
        File f = new File(filePath);
        if(f!=null && f.exists()){
            serverUrl =  "http://dev-sync-server.example:8080";
            Log.i(TAG, "Set to Development Server : " + serverUrl);
        }else{
            // Without the marker file, the JVM property sync.server.url can point requests
            // elsewhere.
            serverUrl = System.getProperty("sync.server.url", "https://sync-server.example");
        }
        Logger.info("HttpConnection", "Server is : "+serverUrl);
    }
	
	/**
	 * Maps eight of the codes to localized strings from the resources; every other code, including
	 * success and null, gives null, so callers need their own fallback text.
	 */
	public static String getFailMessage(Context context, String resultCode){
		
		String failmessage = null;
		
		if( resultCode0005.equals(resultCode))
			failmessage = context.getString(R.string.fail_result_0005);
		else if ( resultCode0006.equals(resultCode) )
			failmessage = context.getString(R.string.fail_result_0006);
		else if ( resultCode0012.equals(resultCode) )
			failmessage = context.getString(R.string.fail_result_0012);
		else if ( resultCode0013.equals(resultCode) )
			failmessage = context.getString(R.string.fail_result_0013);
		else if ( resultCode0027.equals(resultCode) )
			failmessage = context.getString(R.string.fail_result_0027);
		else if ( resultCode0029.equals(resultCode) )
			failmessage = context.getString(R.string.fail_result_0029);
		else if ( resultCode0031.equals(resultCode) )
			failmessage = context.getString(R.string.fail_result_0031);
		else if ( resultCode0032.equals(resultCode) )
			failmessage = context.getString(R.string.fail_result_0032);
		
		
		return failmessage;
	}
	
	/**
	 * Reads the whole body line by line and adds "\n" after each line, so the result always ends
	 * with a newline when the body is not empty, and any original CRLF endings become LF.
	 */
	private String readStream(InputStream in) throws IOException {
	    BufferedReader reader = null;
	    StringBuilder builder = new StringBuilder();
        reader = new BufferedReader(new InputStreamReader(in));
        String line = "";
        try {
			while ((line = reader.readLine()) != null) {
			    builder.append(line + "\n");
			}
		} catch (IOException e) {
			throw e;
		}
	    return builder.toString();
	}
	
    /**
     * Returns null when the reply has no entity or when the request was aborted by close(); throws
     * on other network failures and throws JSONException, with the raw body as its message, when
     * the body is not a JSON object.
     */
    JSONObject post(String url, UrlEncodedFormEntity params) throws Exception {
    	// Clears a flag left set by an earlier close(), so that a real failure in this request is
    	// not mistaken for a cancellation.
    	cancelled = false;
    	
        String result = null;
    	JSONObject response = null;
        
        try {
			httpClient = new DefaultHttpClient();
			// Both the connect timeout and the read timeout are 30000 ms, so a silent server fails
			// the call after about 30 seconds.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
        
			HttpPost request = new HttpPost(url);
			request.setEntity(params);

			HttpResponse httpResponse = httpClient.execute(request);

			HttpEntity entity = httpResponse.getEntity();
			if(entity!=null)
				result = readStream(entity.getContent());
			
		} catch (Exception e){
			Logger.info(TAG, e.toString());
			// a failure caused by close() counts as a cancellation
			if(!cancelled)
				throw e;
			return response;
		} finally{
			// Runs on every path, releasing the client and leaving cancelled set to true after
			// each call.
			close();
        }
        
		if(result != null){
			Logger.info(TAG, "result : " + String.valueOf(result.length())); 
            try {
                response = new JSONObject(result);
            } catch (JSONException e) {
				Logger.info(TAG, e.toString());
                // The body text becomes the exception message, so it ends up in RESULTMSG of the
                // caller's error bundle.
                throw new JSONException(result);
            }
		}
		
		return response;
    }
    
    /**
     * Shared between post() and close(); it is non-null only while a post() is running, and each
     * post() overwrites it.
     */
    private DefaultHttpClient httpClient;
    boolean cancelled;
    /**
     * Shuts down the current client's connection manager, which makes a blocked execute() throw;
     * because cancelled is set first, post() then returns null instead of throwing.
     */
    public void close(){
    	cancelled = true;
    	if(httpClient!=null){
			httpClient.getConnectionManager().closeExpiredConnections();
	    	httpClient.getConnectionManager().shutdown();
	    	httpClient = null;
    	}
    }
    
	/**
	 * Does nothing when handler is null; obj is set only when map is non-null, and the bundle, if
	 * any, goes into the message data.
	 */
	void sendResult(Handler handler, int what, Object map, Bundle bundle){
		if(handler!=null){
			Message msg = null;
			if(map == null){
				msg = handler.obtainMessage(what);
			}else{
				msg = handler.obtainMessage(what, map);
			}
			if(bundle!=null)
				msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
    
    /**
     * Message code 10 is used for every id-check result, including the null-bundle reply sent here
     * for an empty id.
     */
    public void requestIdCheck(String loginID, Handler handler){
    	
		if(loginID!=null && loginID.length()!=0)
			new IdCheckThread(this, loginID, handler).start();
		else
			sendResult(handler, 10, null, null);
    }
    
    /**
     * No argument check here, unlike the other async requests; whatever is passed goes straight to
     * the thread.
     */
    public void requestReloginAsync(String packageName, String deviceId, Handler handler){
    	new ServiceLoginThreadRelogin(this, packageName, deviceId, handler).start();
    }
    
    /**
     * On success the result message's obj is a map whose key is the serviceID and value is the token.
     */
    public void requestLoginAsync(String reqUserId, String pw, String deviceId, Handler handler){
    	Logger.info(TAG, "requestLogin as Async");
    	
		// Any missing or empty value sends code 11 with neither obj nor data, which is the same
		// message the thread sends when the server returns no body.
		if(reqUserId!=null && reqUserId.length()!=0 && pw!=null && pw.length()!=0 && deviceId!=null && deviceId.length()!=0)
	    	new LoginThread(this, pw, handler, reqUserId, deviceId).start();
		else
			sendResult(handler, 11, null, null);
    }
    
    public void requestServiceLoginAsync(String userId, String password, String serviceId, String deviceId, Handler handler){
		// Failing the check sends code 13 with no data; the thread reports every result under the
		// same code.
		if(	userId!=null && userId.length()!=0
				&& password!=null && password.length()!=0
				&& serviceId!=null && serviceId.length()!=0
				&& deviceId!=null && deviceId.length()!=0)
			new ServiceLoginThread(this, userId, password, serviceId, deviceId, handler).start();
		else
			sendResult(handler, 13, null, null);
    }
    
    public void requestProvisionAsync(String version, String language, Handler handler){
    	new ProvisionThread(this, version, language, handler).start();
    }
    
    /**
     * phone is not checked and may be null or empty; the other four values must be non-empty or
     * code 12 is sent with no data.
     */
    public void requestJoinAsync(String userId, String password, String email, String deviceId, String phone, Handler handler){
		if(userId!=null && userId.length()!=0 && password!=null && password.length()!=0 && email!=null && email.length()!=0 && deviceId!=null && deviceId.length()!=0){    	
			new JoinThread(this, password, handler, userId, deviceId, email, phone).start();
		}else{
			sendResult(handler, 12, null, null);
		}
    }

		/**
		 * Returns null when an argument is empty or the server sent no response;
		 * on success the bundle also holds "service_list" and "token_list".
		 */
		public Bundle requestRelogin( final String reqUserId, final String pw,  final String deviceId ){
			Logger.info(TAG, "requestRelogin as Sync");
			Bundle retBundle = null;

			// Returns null here, as it does for a reply with no body; callers must treat null
			// apart from the error bundle built in the catch block.
			if (reqUserId == null || reqUserId.length() == 0
					|| pw == null || pw.length() == 0
					|| deviceId == null || deviceId.length() == 0 )
				return retBundle;

			Logger.info(
					TAG,
					"id : " + reqUserId
							+ ", deviceid : " 	+ deviceId);

			// Unlike LoginThread, this path sends the password as given, without encrypting it
			// first.
			QueryParams params = new QueryParams();
			params.put( "id", reqUserId );
			params.put( "password", pw );
			params.put( "deviceid", deviceId );

			UrlEncodedFormEntity entity = params.toFormEntity();

			try {
				JSONObject response = post(serverUrl + "/sync/api/setup/login", entity);

				if( response != null ){
					// getJSONObject and getString throw when a key is missing, and that lands in
					// the catch block below as an ioExceptionResult bundle.
					JSONObject res = response.getJSONObject( "RESPONSE" );
					String resultcode = res.getString( "RESULTCODE" );
					String resultmsg = res.getString( "RESULTMSG" );

					Logger.info(TAG, "RESULTCODE : " + resultcode + ", RESULTMSG : " + resultmsg);

					retBundle = new Bundle();
					retBundle.putString("RESULTCODE", resultcode);
					retBundle.putString("RESULTMSG", resultmsg);
					retBundle.putString("id", reqUserId);
					retBundle.putString("password", pw);

					ArrayList<String> service_list = null;
					ArrayList<String> token_list = null;
					if( HttpConnection.successResult.equals( resultcode )){

							// Only read on success, so a failed login never carries the lists and
							// a success without SERVICETOKENLIST ends in the catch block.
							JSONArray token_array = res.getJSONArray( "SERVICETOKENLIST" );
							service_list = new ArrayList<String>(10);
							token_list = new ArrayList<String>(10);

							for( int index = 0 ; index < token_array.length() ; index++ ) {
								JSONObject token_object = token_array.getJSONObject(index);

								// Pairs with a null serviceID or token are dropped; with three
								// entries where one token is null, both lists end up holding two
								// items.
								if(token_object.isNull("serviceID") || token_object.isNull("token"))
									continue;

								String serviceId = token_object.getString("serviceID");
								String token = token_object.getString("token");

								Logger.info(TAG, "serviceid : " + serviceId);

								service_list.add(serviceId);
								token_list.add(token);
							}
					}

					// Both lists grow together, so their sizes always match; the check mainly
					// keeps the keys out of the bundle when no pair survived.
					if(service_list!=null && service_list.size()>0 && token_list!=null && token_list.size()>0 && service_list.size()==token_list.size()){
						retBundle.putStringArrayList("service_list", service_list);
						retBundle.putStringArrayList("token_list", token_list);
					}

				}

			} catch (Exception e) {
				Logger.info(TAG, e.toString());
				// Replaces any partly filled bundle, so on error only RESULTCODE and RESULTMSG are
				// present.
				retBundle = new Bundle();
				retBundle.putString("RESULTCODE", HttpConnection.ioExceptionResult);
				retBundle.putString("RESULTMSG", e.toString());
			}

			return retBundle;
		}

    /**
     * Same flow as ServiceLoginThread, but synchronous: returns null for an empty argument or a
     * reply with no body, and an ioExceptionResult bundle on any exception.
     */
    public Bundle requestServiceLogin( final String userId, final String password, final String serviceId, final String deviceId ){
		Bundle retBundle = null;

		if(	userId!=null && userId.length()!=0
				&& password!=null && password.length()!=0
				&& serviceId!=null && serviceId.length()!=0
				&& deviceId!=null && deviceId.length()!=0){
	    	
	    	QueryParams params = new QueryParams();
	    	params.put( "id", userId );
	    	params.put( "password", password );
	    	params.put( "serviceid", serviceId );
	    	params.put( "deviceid", deviceId );
	    	
	    	Logger.info(
	        		TAG, 
	        		"id : "			+ userId 
	        		+ ", serviceid : "	+ serviceId
	        		+ ", deviceid : " 	+ deviceId);
        	
        	UrlEncodedFormEntity entity = params.toFormEntity();
            
        	try {
				JSONObject response = post(serverUrl + "/sync/api/setup/servicelogin", entity);
				if(response!=null){
					JSONObject res = response.getJSONObject("RESPONSE");
					String resultcode = res.getString("RESULTCODE");
					String resultmsg = res.getString("RESULTMSG");
					
					Logger.info(TAG, "RESULTCODE : " + resultcode + ", RESULTMSG : " + resultmsg);
					retBundle = new Bundle();
					retBundle.putString("RESULTCODE", resultcode);
					retBundle.putString("RESULTMSG", resultmsg);
					retBundle.putString("id", userId);
					retBundle.putString("password", password);
					retBundle.putString("serviceid", serviceId);
					
					// TOKEN is required on success; if it is missing, getString throws and the
					// whole result becomes the error bundle.
					if(HttpConnection.successResult.equals(resultcode)){
						String token = res.getString("TOKEN");
						retBundle.putString("TOKEN", token);
					}
				}
			} catch (Exception e) {
				Logger.info(TAG, e.toString());
				retBundle = new Bundle();
				retBundle.putString("RESULTCODE", HttpConnection.ioExceptionResult);
				retBundle.putString("RESULTMSG", e.toString());
			}
		}

		return retBundle;
	}
}

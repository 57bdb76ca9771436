/*
 * Handles message 14 for SkyLoginStep1Activity, the result of loading the terms and privacy
 * provision texts, and chooses the next action from the RESULTCODE in the message data. A success
 * or 1112 result with a zero Progress_ani_count is deferred for a second through
 * ProgressBundleTask. Otherwise, a success with both texts complete starts a ProvisionTextSaver
 * and 1112 starts a ProvisionTextLoader. Code 1111 or incomplete data shows a server error dialog
 * that finishes, and a missing bundle or any other code sends the activity to step 0 with a
 * network error.
 */
package com.almero.app.serviceid.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.request.HttpConnection;

import java.util.HashMap;

/**
 * Handles the result of loading the provision texts for the first login step.
 */
class Step1MessageHandler extends Handler {

	final SkyLoginStep1Activity step1Activity;
	
	Step1MessageHandler(SkyLoginStep1Activity activity) {
		super();
		step1Activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive after the activity's destroyed flag is set are dropped, so no
		// dialog or navigation follows.
		if(step1Activity.destroyed) return;
		
		switch(msg.what){
			case 14:{// Provision load result
				Bundle bundle = msg.getData();
				
				if(bundle==null){
					step1Activity.goToStep0(R.string.not_connected_network, R.string.sky_wifi_text02);
				}else{
					String resultCode = bundle.getString("RESULTCODE");
					// getInt returns 0 when Progress_ani_count is absent, so such a bundle is also
					// deferred; the task gets this handler, the bundle and msg.obj and runs 1000
					// ms later. Only a nonzero count reaches the branches below for these two
					// codes.
					if(bundle.getInt("Progress_ani_count")==0&&(HttpConnection.successResult.equals(resultCode)||HttpConnection.resultCode1112.equals(resultCode))){
						postDelayed(new ProgressBundleTask(this, bundle, msg.obj), 1000);
					}else{
						
						if(HttpConnection.successResult.equals(resultCode)){
							// On success, obj is read as a map from provision number to bundle:
							// key "1" is the terms and key "2" is the privacy text.
							HashMap<String, Bundle> hMap = (HashMap<String, Bundle>)msg.obj;
							
							if(hMap!=null){
								
								Bundle terms = hMap.get("1");
								Bundle privacy = hMap.get("2");
								
								if(terms!=null&&privacy!=null){
									
									String tVersion = terms.getString("VERSION");
									String tContent = terms.getString("CONTENT");
									
									String pVersion = privacy.getString("VERSION");
									String pContent = privacy.getString("CONTENT");
									
									// All four values must be present; only the terms version is
									// passed on, together with both contents.
									if(tVersion!=null&&tContent!=null&&pVersion!=null&&pContent!=null){
										new ProvisionTextSaver(this, tContent, pContent, tVersion).start();
									}else{
										
										Bundle bundle2 = new Bundle();
										bundle2.putString("title", step1Activity.getString(R.string.error_server));
										bundle2.putString("message", step1Activity.getString(R.string.error_server_text01));
										bundle2.putString("command", "finish");
										step1Activity.showDialog(1, bundle2);
									}
								}else{
									
									Bundle bundle2 = new Bundle();
									bundle2.putString("title", step1Activity.getString(R.string.error_server));
									bundle2.putString("message", step1Activity.getString(R.string.error_server_text01));
									bundle2.putString("command", "finish");
									step1Activity.showDialog(1, bundle2);
								}
							}else{
								
								Bundle bundle2 = new Bundle();
								bundle2.putString("title", step1Activity.getString(R.string.error_server));
								bundle2.putString("message", step1Activity.getString(R.string.error_server_text01));
								bundle2.putString("command", "finish");
								step1Activity.showDialog(1, bundle2);
							}
						}else if(HttpConnection.resultCode1112.equals(resultCode)){
							// Code 1112 starts a ProvisionTextLoader with this handler instead of
							// showing an error.
							new ProvisionTextLoader(this).start();
						}else if(HttpConnection.resultCode1111.equals(resultCode)){
							
							Bundle bundle2 = new Bundle();
							bundle2.putString("title", step1Activity.getString(R.string.error_server));
							bundle2.putString("message", step1Activity.getString(R.string.error_server_text01));
							bundle2.putString("command", "finish");
							step1Activity.showDialog(1, bundle2);
						}else{
							step1Activity.goToStep0(R.string.not_connected_network,R.string.sky_wifi_text02);
						}
					}
					
				}
				break;
			}

		}
	}
}

/*
 * Runs one network step of the sign-in flow, chosen by the "type" extra: login, ID check, account
 * creation or auth token. It shows a waiting screen with a cancel button and a progress image.
 * onCreate picks the layout, then initFromIntent copies the type's extras into fields and sets the
 * texts. startRequest then starts the progress animation at 0 and a NetworkWaitThread built with
 * this activity. The destroyed flag and the session are shared state; cancelRequest sets the flag,
 * closes the session and finishes. showMessageScreen opens SkyLoginStep0Activity with request code
 * 10, and onActivityResult retries on OK or finishes otherwise.
 */
package com.almero.app.serviceid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.request.HttpConnection;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

public class SkyLoginStepNetworkActivity extends Activity implements View.OnClickListener{

	/**
	 * One of "login", "checkid", "createaccount" or "authtoken"; initFromIntent finishes on any
	 * other value, and updateTexts and onBackPressed branch on it.
	 */
	String runType;
	String userId;
	String password;
	String email;
	String deviceId;
	String serviceId;
	String phone;
	/**
	 * Created in initFromIntent only while null, so re-running initFromIntent after a rotation
	 * keeps the same connection; cancelRequest closes it and sets it to null.
	 */
	HttpConnection session;
	/**
	 * Set to true by cancelRequest and onDestroy and never reset here, so once set it holds for
	 * the rest of the activity's life.
	 */
	boolean destroyed;
	int retryCount;
	
	/**
	 * Filled only for "createaccount", from the "provision_agree" parcelable extra, and may stay
	 * null.
	 */
	Bundle provisionAgree = null;
	Context appContext = null;
	
	Handler progressHandler = new NetworkMessageHandler(this);
	
	Handler taskHandler = new LoginMessageHandler(this);
	
	/**
	 * Reloading screen depend on locale
	 */
	private void refreshScreen(){
		updateTexts();
	}
	
	void startProgressAnimation(int percent){
		// The percent is stored as the image's tag before the updater is posted, so getProgress
		// can read it back when a rotation rebuilds the layout.
		ImageView progressImage = (ImageView)findViewById(R.id.progressImageView);
		progressImage.setTag(percent);
		progressImage.post(new ProgressBarUpdater(this, percent, progressImage));
	}
	
	final void showMessageScreen(int titleRes, int messageRes){
    	
    	// Request code 10 routes the message screen's result to onActivityResult, which restarts
    	// the request only on RESULT_OK.
    	Intent intent = new Intent(getApplicationContext(), SkyLoginStep0Activity.class);
    	intent.putExtra("title", titleRes);
    	intent.putExtra("message", messageRes);
		startActivityForResult(intent, 10);
	}
	
	/**
	 * Initialize this activity depend on which run as 'request'
	 */
	private void initFromIntent(Intent intent){
		// Portrait is locked when DeviceUtils reports hdpi or an xhdpi tablet; other devices may
		// rotate and go through onConfigurationChanged.
		if(DeviceUtils.isHdpi(this)||DeviceUtils.isXhdpiTablet(this)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		if(session==null)
			session = new HttpConnection();
		
		// Reset each time the intent is read, which includes every rotation.
		retryCount = 0;
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		TextView messageTextView = (TextView)findViewById(R.id.messageTextView);
		TextView waitTextView = (TextView)findViewById(R.id.waitTextView);
		
		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		
		runType = intent.getStringExtra("type");

		// Without a type there is nothing to request, so the activity finishes.
		if(runType == null){
			finish();
		}else{
			Logger.info("SkyLoginStepNetworkActivity","runType : " + runType);
			if("login".equals(runType)){
				// id, password, email 등 받는것 변수처리.
				userId = intent.getStringExtra("id");
				password = intent.getStringExtra("password");
				deviceId = intent.getStringExtra("deviceid");
				
				titleTextView.setText(R.string.dologin);
				messageTextView.setText(R.string.waitting_network01);
				waitTextView.setVisibility(View.GONE);
				
			}else if("checkid".equals(runType)){
				userId = intent.getStringExtra("id");
				titleTextView.setText(R.string.waitting_title02);
				messageTextView.setText(R.string.waitting_network02);
				waitTextView.setVisibility(View.GONE);
				
			}else if("createaccount".equals(runType)){
				userId = intent.getStringExtra("id");
				password = intent.getStringExtra("password");
				email = intent.getStringExtra("email");
				deviceId = intent.getStringExtra("deviceid");
				phone = intent.getStringExtra("phone");
				provisionAgree = intent.getParcelableExtra("provision_agree");
				if (provisionAgree != null) {
					Logger.info("SkyLoginStepNetworkActivity", "onCreate() provision_agree=" + provisionAgree.toString());
				} else {
					Logger.info("SkyLoginStepNetworkActivity", "onCreate() provision_agree=null");
				}
				
				titleTextView.setText(R.string.waitting_title03);
				messageTextView.setText(R.string.waitting_network01);
				
				// Only account creation hides linearLayout1 and shows the wait text; the other
				// three types hide the wait text.
				LinearLayout linearLayout1 = (LinearLayout)findViewById(R.id.linearLayout1);
				linearLayout1.setVisibility(View.GONE);
				waitTextView.setVisibility(View.VISIBLE);
				
			}else if("authtoken".equals(runType)){
				// id, password, email 등 받는것 변수처리. 
				userId = intent.getStringExtra("id");
				password = intent.getStringExtra("password");
				serviceId = intent.getStringExtra("serviceid");
				deviceId = intent.getStringExtra("deviceid");
				
				titleTextView.setText(R.string.dologin);
				messageTextView.setText(R.string.waitting_network01);
				waitTextView.setVisibility(View.GONE);
				
			}else{
				// An unknown type finishes and returns before any field is set.
				finish();
				return;
			}
		}
	}
	/**
	 * Sends a message to the handler, attaching the object and the data bundle when given.
	 */
	public static void sendMessage(Handler handler, int token, Object o, Bundle bundle){
		// A null handler makes this a no-op; msg.obj stays null when o is null, and the data
		// bundle is attached only when one is given.
		if(handler!=null){
			Message msg = null;
			if(o == null)
				msg = handler.obtainMessage(token);
			else
				msg = handler.obtainMessage(token, o);
			
			if(bundle!=null)
				msg.setData(bundle);
			
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Cancel the network process
	 */
	private void cancelRequest(){
		// The flag is set before the session is closed; a failure while closing is only logged,
		// and finish still runs.
		destroyed = true;
		try{
			session.close();
			session = null;
		}catch(Exception e){
			Logger.info("SkyLoginStepNetworkActivity", e.toString());
		}
		finish();
	}
	
	/**
	 * Update texts on screen, using each locale resources
	 */
	private void updateTexts(){
		
		TextView textView01 = (TextView)findViewById(R.id.textView01);
		textView01.setText(R.string.sky_service_id);
		
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		TextView messageTextView = (TextView)findViewById(R.id.messageTextView);
		
		// Uses the same text pairs as initFromIntent, so reloading the texts on resume after a
		// locale change keeps each type's title and message.
		if("login".equals(runType)){
			titleTextView.setText(R.string.dologin);
			messageTextView.setText(R.string.waitting_network01);
		}else if("checkid".equals(runType)){
			titleTextView.setText(R.string.waitting_title02);
			messageTextView.setText(R.string.waitting_network02);
		}else if("createaccount".equals(runType)){
			titleTextView.setText(R.string.waitting_title03);
			messageTextView.setText(R.string.waitting_network01);
		}else if("authtoken".equals(runType)){
			titleTextView.setText(R.string.dologin);
			messageTextView.setText(R.string.waitting_network01);
		}

		Button cancel = (Button)findViewById(R.id.cancelButton);
		cancel.setText(R.string.cancel);
	}
	
	private int getProgress(){
		ImageView progressImage = (ImageView)findViewById(R.id.progressImageView);
		Object tag = progressImage.getTag();
		// Before any animation has started there is no tag, which reads as 0 percent.
		if(tag==null)
			return 0;
		return (Integer)tag;
	}
	
	/**
	 * Starting network process
	 */
	final void startRequest(){
		// Progress restarts at 0 for every request, including a retry from the message screen.
		startProgressAnimation(0);
		NetworkWaitThread thread = new NetworkWaitThread(this);
		thread.start();
	}

	/**
	 * The back key cancels the request, except while an account is being created.
	 */
	@Override
	public void onBackPressed() {
		// The back key is ignored while an account is being created, so that request cannot be
		// cancelled this way.
		if(!"createaccount".equals(runType)){
			cancelRequest();
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View view) {
       	switch(view.getId()){
        	case R.id.cancelButton:{// Cancel button about network bar view
        		cancelRequest();
            	break;
        	}
        }
	}
	@Override
	public void onConfigurationChanged(Configuration config) {
		switch(config.orientation){
		case Configuration.ORIENTATION_LANDSCAPE:
		case Configuration.ORIENTATION_PORTRAIT:
		{
			// The percent must be read before setContentView replaces the image; for example, a
			// tag of 40 is read here and the new image resumes at 40. No new request is started.
			int percent = getProgress();
			
			if(DeviceUtils.getSyncMode(this) == 0) {
				this.setContentView(R.layout.gb_make_step_network);
			}else if(DeviceUtils.getSyncMode(this) == 2) {
				this.setContentView(R.layout.make_step_network);				
				TextView textView_title = (TextView)findViewById(R.id.textView01);
        		int paddingLeft = textView_title.getPaddingLeft();
        		int paddingTop = textView_title.getPaddingTop();
        		int paddingRight = textView_title.getPaddingRight();
        		int paddingBottom = textView_title.getPaddingBottom();
        		// setBackgroundResource can replace the view's padding with the drawable's, so the
        		// four paddings read above are put back afterwards.
        		textView_title.setBackgroundResource(R.drawable.title_bar_portrait_blue);
        		textView_title.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			}else {
				this.setContentView(R.layout.make_step_network);				
			}
			
			// Re-applies the intent to the new views; this also resets retryCount.
			initFromIntent(this.getIntent());
			startProgressAnimation(percent);
			break;
		}
		}
		
		super.onConfigurationChanged(config);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();
		
		// Sync mode 0 uses the gb layout, and mode 2 uses the standard layout with a blue title
		// bar; any other mode uses the standard layout unchanged.
		if(DeviceUtils.getSyncMode(this) == 0) {
			this.setContentView(R.layout.gb_make_step_network);
		}else if(DeviceUtils.getSyncMode(this) == 2) {
			this.setContentView(R.layout.make_step_network);		
			TextView textView_title = (TextView)findViewById(R.id.textView01);
    		int paddingLeft = textView_title.getPaddingLeft();
    		int paddingTop = textView_title.getPaddingTop();
    		int paddingRight = textView_title.getPaddingRight();
    		int paddingBottom = textView_title.getPaddingBottom();
    		textView_title.setBackgroundResource(R.drawable.title_bar_portrait_blue);
    		textView_title.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}else {
			this.setContentView(R.layout.make_step_network);		
		}
		initFromIntent(this.getIntent());
		
		// The request is started only here and on a retry, never on rotation or resume.
		startRequest();
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resume reloads the locale-dependent texts through updateTexts.
		refreshScreen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Logger.info("SkyLoginStepNetworkActivity","onActivityResult - requestCode : "+requestCode+", resultCode : "+resultCode);
		switch(requestCode){
			case 10:{// Result of the message screen: retry on OK, otherwise finish
				// Either way the retry count starts from 0 again.
				retryCount = 0;
				if(resultCode==RESULT_OK){
					startRequest();
				}else{
					finish();
				}
				break;
			}
			default:{
				break;
			}
		}
	}
	
}

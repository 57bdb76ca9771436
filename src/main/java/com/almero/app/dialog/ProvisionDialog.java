/*
 * One-button dialog that shows a provision text loaded in the background. The constructor builds
 * the view with the title from the PROVISION_NAME extra, hides the content behind a progress bar,
 * then starts a ProvisionLoadTask with the same extras. Clicking the button, or pressing back
 * while it is enabled, cancels the pending task and removes the dialog from its Activity.
 * readRawResource reads a raw resource as UTF-8 text.
 */
package com.almero.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProvisionDialog extends BaseDialog implements View.OnClickListener {
	private Handler handler;
	private AlertSoundPlayer soundPlayer;
	private boolean backKeyEnabled = true;
	private TextView messageView;
	AsyncTask loadTask = null;

	/**
	 * args must not be null, because initView reads PROVISION_NAME from it before startLoad
	 * checks for null.
	 */
	public ProvisionDialog(Context context, int dialogId, Bundle args) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		try {
			// Loads the AsyncTask class before any task is created here; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Exception e) {
		}
		initView(context, dialogId, args);
		startLoad(args);
	}

	String readRawResource(int resource){
		String html = null;
		Context cx = context;
		// context is set in initView, so before that this returns null.
		if (cx != null) {
			InputStream reader = cx.getResources().openRawResource(resource);
			StringBuffer buffer = new StringBuffer(1024);
			BufferedReader rd = null;
			try {
				rd = new BufferedReader(new InputStreamReader(reader, "UTF-8"));
				String line;
				while ((line = rd.readLine()) != null) {
					buffer.append(line);
					// A newline follows every line, including the last, so "a" with no trailing
					// newline comes back as "a\n". On a read error the text read so far is
					// returned.
					buffer.append('\n');
				}
			} catch (Exception e) {
				Logger.info("ProvisionDialog", e.toString());
			} finally {
				if (rd != null) {
					try {
						rd.close();
					} catch (IOException e) {
						Logger.info("ProvisionDialog", e.toString());
					}
				}
			}
			html = buffer.toString();
		}
		return html;
	}

	private void initView(Context context, int dialogId, Bundle extra) {
		this.context = context;
		this.dialogId = dialogId;
		extras = extra;
		// As in ConfirmDialog, the sound player is created only below Ice Cream Sandwich.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			soundPlayer = new AlertSoundPlayer(context);
		}
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.8f;
		lp.windowAnimations = android.R.style.Animation_Dialog;
		getWindow().setAttributes(lp);
		if(DeviceUtils.getSyncMode(context) == 0) {
			setContentView(R.layout.gb_dialog_provision);
		}else {
			setContentView(R.layout.dialog_provision);
		}		
		
		titleView = (TextView) findViewById(R.id.dialogTitleTextView);
		messageView = (TextView) findViewById(R.id.dialogContentTextView);
		
		setTitle(extras.getString("PROVISION_NAME"));
		View v = findViewById(R.id.dialogContentScrollView);
		// The dialog starts with the content hidden and the progress bar shown.
		v.setVisibility(View.GONE);
		v = findViewById(R.id.listProgressBar);
		v.setVisibility(View.VISIBLE);

		firstButton = (Button) findViewById(R.id.dialogFirstButton);
		firstButton.setOnClickListener(this);
		secondButton = (Button) findViewById(R.id.dialogSecondButton);
		// Only the first button is shown; the second button and its separator are hidden.
		secondButton.setVisibility(View.GONE);
		View seperator = findViewById(R.id.btn_seperator);
		seperator.setVisibility(View.GONE);
		if (soundPlayer != null) {
			soundPlayer.play();
		}
	}
	
	private void startLoad(Bundle extras) {
		if (extras != null) {
			cancelLoad();
			// Any earlier task is cancelled first, so the dialog holds at most one running load.
			loadTask = new ProvisionLoadTask(this, extras).execute();
		}
	}
	
	private void cancelLoad() {
		if (loadTask != null) {
			// cancel(false) lets a running background step finish, but AsyncTask then calls
			// onCancelled instead of onPostExecute.
			loadTask.cancel(false);
			loadTask = null;
		}
	}
	
	/**
	 * Returns the same Bundle passed to the constructor, which the load task also received.
	 */
	public Bundle getExtras() {
		return extras;
	}
	
	public void setMessage(String message) {
		if (messageView != null)
			messageView.setText(message);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialogFirstButton:
			if (listener != null) {
				listener.onDialogResult(dialogId, firstButton.getText()
						.toString(), 0, extras);
			}
			dismissDialog();
			break;
		case R.id.dialogSecondButton:
			if (listener != null) {
				listener.onDialogResult(dialogId, secondButton.getText()
						.toString(), 1, extras);
			}
			dismissDialog();
			break;
		}
	}

	public void dismissDialog() {
		// Cancelling before removal keeps a finished load from touching a dialog that is already
		// gone.
		cancelLoad();
		((Activity) context).removeDialog(dialogId);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed whether or not it is enabled; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backKeyEnabled) {
				dismissDialog();
				if (handler != null)
					handler.sendEmptyMessage(5000);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}

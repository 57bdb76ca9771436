/*
 * Confirmation dialog with one or two buttons. initView dims the window, picks one of two layouts
 * by DeviceUtils.getSyncMode and, only when theme is 1, wires the buttons and plays the alert
 * sound. A click passes dialogId, the button's label, its index (0 first, 1 second) and extras to
 * the DialogResultListener, then removes the dialog from its Activity. The back key dismisses the
 * same way unless setBackKeyEnabled(false) was called.
 */
package com.almero.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.util.DeviceUtils;

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {
    
    private Handler handler;
    private AlertSoundPlayer soundPlayer;
    private boolean backKeyEnabled = true;
    private TextView messageView;

    public ConfirmDialog(Context context, int dialogId, int buttons, int theme) {
        // The window style is always Theme_Translucent_NoTitleBar; the theme argument only
        // controls the button wiring in initView.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // extras is null here, so listeners receive a null Bundle from this dialog.
        initView(context, dialogId, buttons, theme, null);
    }
    
    private void initView(Context context, int dialogId, int buttons, int theme, Bundle extra) {
        this.context = context;
        this.dialogId = dialogId;
        extras = extra;
        // The sound player exists only below Ice Cream Sandwich, so on later versions no alert
        // sound is played.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            soundPlayer = new AlertSoundPlayer(context);
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(); 
        // Dims whatever is behind the dialog to 80%.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount=0.8f;
        lp.windowAnimations = android.R.style.Animation_Dialog;
        getWindow().setAttributes(lp); 
        // Sync mode 0 selects the gb_ layout; any other value uses dialog_common. Both must
        // provide the view ids looked up below.
        if(DeviceUtils.getSyncMode(context) == 0) {
        	setContentView(R.layout.gb_dialog_common);
        }else {
        	setContentView(R.layout.dialog_common);
        }        

        titleView = (TextView)findViewById(R.id.dialogTitleTextView);
        messageView = (TextView)findViewById(R.id.dialogContentTextView);
        // Buttons are wired and the sound is played only when theme is 1; with any other value the
        // dialog has no click handler. buttons 2 also shows the second button.
        if (theme == 1) {
            LinearLayout buttonLinearLayout = (LinearLayout) findViewById(R.id.dialogButtonLinearLayout);
            firstButton = (Button)buttonLinearLayout.findViewById(R.id.dialogFirstButton);
            firstButton.setOnClickListener(this);
            if (buttons == 2) {
                // The second button is null-checked, but the first button and its container are
                // assumed to be present in the layout.
                secondButton = (Button)findViewById(R.id.dialogSecondButton);
                if (secondButton != null) {
                    secondButton.setVisibility(View.VISIBLE);
                    secondButton.setOnClickListener(this);
                }
            }
            
            if (soundPlayer != null) {
                soundPlayer.play();
            }
        }
    }
        
    public void setBackKeyEnabled(boolean enabled) {
		backKeyEnabled = enabled;
    }

    public void setMessage(String message) {
		if(messageView != null) messageView.setText(message);
    }
    
    public String getMessage() {
		return (messageView == null) ? null : messageView.getText().toString();
    }
    
	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialogFirstButton:
			if (listener != null) {
				// Index 0 marks the first button; the label is read at click time, so
				// setFirstButtonText changes what the listener gets.
				listener.onDialogResult(dialogId, firstButton.getText().toString(), 0, extras);
			}
			dismissDialog();
			break;
		case R.id.dialogSecondButton:
			if (listener != null) {
				listener.onDialogResult(dialogId, secondButton.getText().toString(), 1, extras);
			}
			dismissDialog();
			break;
		}
    }

    public void dismissDialog() {
    	((Activity)context).removeDialog(dialogId);
        System.gc();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed either way; when disabled, the dialog stays open and nothing
        // else happens.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (backKeyEnabled) {
                dismissDialog();
                if (handler != null)
                    handler.sendEmptyMessage(5000);
            }
        } else {
            // Keys other than back keep the default Dialog handling.
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}

/*
 * Abstract base for the app's dialogs, holding the views, id, extras and result listener that
 * subclasses assign during setup. The title and first-button setters do nothing until a subclass
 * has set titleView or firstButton, and getTitle returns null in that case.
 */
package com.almero.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public abstract class BaseDialog extends Dialog{
    protected Bundle extras;
    protected Button firstButton;
    protected Button secondButton;
    protected TextView titleView;
    protected Context context;
    protected int dialogId;
    protected DialogResultListener listener = null;
	
	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	public String getTitle() {
		return (titleView == null) ? null : titleView.getText().toString();
	}
	
    public void setListener(DialogResultListener resultListener) {
        listener = resultListener;
    }
    
	public void setTitle(String title) {
		if (titleView != null)
			titleView.setText(title);
	}
	
	public void setFirstButtonText(String text) {
		if (firstButton != null)
			firstButton.setText(text);
	}

}

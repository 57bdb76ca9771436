/*
 * Handles the activity's UI messages on the handler's thread: the result of the initial account
 * check, requests to show a dialog and requests to reset the login form.
 */
package com.almero.app.serviceid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

class AccountMessageHandler extends Handler {

	final SkyAccountActivity activity;

	/**
	 * 생성자
	 * 
	 * @param activity
	 */
	AccountMessageHandler(final SkyAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {

			case (SkyAccountActivity.MESSAGE_INITIAL_CHECK):

				Bundle bundle;

				Boolean login = (Boolean) msg.obj;
				// A missing obj counts as no account found, so no dialog is shown.
				login = (login == null) ? false : login;

				if (login) {

					bundle = new Bundle();
					bundle.putString("title", activity.getString(R.string.account_sky));
					bundle.putString("message", activity.getString(R.string.account_already_exist));
					bundle.putString("command", "finish");

					// arg1 1 is the only dialog id that onCreateDialog builds. The finish command
					// makes the dialog's button close the activity.
					activity.handler.sendMessage(activity.handler.obtainMessage(SkyAccountActivity.MESSAGE_SHOW_DIALOG, 1, 0, bundle));
				}

				break;

			case (SkyAccountActivity.MESSAGE_SHOW_DIALOG):

				activity.showDialog(msg.arg1, (Bundle) msg.obj);

				break;

			case (SkyAccountActivity.MESSAGE_CLEAR_FORM):

				String id = (String) msg.obj;

				EditText id_text = (EditText) activity.findViewById(R.id.editText1);
				EditText pw_text = (EditText) activity.findViewById(R.id.editText2);

				// A null id clears both fields and focuses the id field. A given id is kept, and
				// only the password is cleared and focused.
				if (id == null) {

					id_text.setText(null);
					pw_text.setText(null);
					id_text.requestFocus();

				} else {

					id_text.setText(id);
					pw_text.setText(null);
					pw_text.requestFocus();
				}

				break;

			default:

				break;

		}

	}

}

/*
 * Waits one second, then sends the session request chosen by the activity's runType, with
 * taskHandler as the receiver of the reply. It reads the user, password, device and other fields
 * from the activity through the handler that started it, so those fields must be set before that
 * handler gets message 1.
 */
package com.almero.app.serviceid.activity;

import com.almero.app.serviceid.util.Logger;

class NetworkTimerThread extends Thread {
	final NetworkMessageHandler handler;

	NetworkTimerThread(NetworkMessageHandler networkMessageHandler) {
		super();
		this.handler = networkMessageHandler;
	}

	public void run() {
		try {
			// An interrupted sleep is only logged, and the request still goes out early.
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			Logger.info("SkyLoginStepNetworkActivity", e.toString());
		}

		// Checked after the sleep because the activity can be destroyed or lose its session during
		// the wait.
		if (handler.activity.destroyed
				|| handler.activity.session == null)
			return;

		// A runType matching none of the four values sends nothing, so taskHandler gets no reply
		// from this thread.
		if ("login".equals(handler.activity.runType)) {
			this.handler.activity.session.requestLoginAsync(
					handler.activity.userId, handler.activity.password,
					handler.activity.deviceId,
					handler.activity.taskHandler);
		} else if ("checkid".equals(handler.activity.runType)) {
			this.handler.activity.session.requestIdCheck(
					handler.activity.userId,
					handler.activity.taskHandler);
		} else if ("createaccount".equals(handler.activity.runType)){
			this.handler.activity.session.requestJoinAsync(
					handler.activity.userId, handler.activity.password,
					handler.activity.email, handler.activity.deviceId,
					handler.activity.phone,
					handler.activity.taskHandler);
		} else if ("authtoken".equals(handler.activity.runType)){
			this.handler.activity.session.requestServiceLoginAsync(
					handler.activity.userId, handler.activity.password,
					handler.activity.serviceId, handler.activity.deviceId,
					handler.activity.taskHandler);
		}
	}
}

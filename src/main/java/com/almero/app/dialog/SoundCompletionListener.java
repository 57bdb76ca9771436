/*
 * Completion callback that releases the shared MediaPlayer of the thread's AlertSoundPlayer when
 * playback ends; that player must not be used again afterward.
 */
package com.almero.app.dialog;

import android.media.MediaPlayer;

class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
	final SoundPlayThread thread;
	SoundCompletionListener(SoundPlayThread thread) {
		this.thread = thread;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		thread.player.mediaPlayer.release();
	}
}

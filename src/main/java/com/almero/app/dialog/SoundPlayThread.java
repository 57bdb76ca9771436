/*
 * Background thread that plays the alert sound once. It returns early when the call state is not
 * idle or no sound path is found. Otherwise it resets, configures, prepares and starts the shared
 * MediaPlayer on the notification stream, then attaches the listener that releases it on
 * completion.
 */
package com.almero.app.dialog;

import android.media.AudioManager;

import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

class  SoundPlayThread extends Thread {
	final AlertSoundPlayer player;
	
	SoundPlayThread(AlertSoundPlayer player) {
		this.player = player;
	}

    @Override
    public void run() {
        if (!DeviceUtils.isCallIdle(player.context))//do not sound while callstate is not idle
            return;
        
        String path = player.queryAlertSoundPath();
        if (path == null)
	    	return;
	    	
		try {
			// Errors while preparing are only logged, and start is still attempted below, with its
			// own errors logged as well.
			player.mediaPlayer.reset();
			player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			player.mediaPlayer.setDataSource(path); 
			player.mediaPlayer.prepare();
		}
        catch (Exception ex) { 
        	Logger.info("ContextDialogSound", ex.toString());
        }

        try{
            player.mediaPlayer.start(); 
        }
        catch(Exception ex) { 
        	Logger.info("ContextDialogSound", ex.toString());
        }            
                			
        // The release listener is attached even when preparing or starting failed.
        player.mediaPlayer.setOnCompletionListener(new SoundCompletionListener(this));
	}
		
}

package com.almero.app.dialog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;

public class AlertSoundPlayer  {
	Context context;
	/**
	 * Released by SoundCompletionListener when playback ends, so it is not usable after a
	 * completed play.
	 */
	MediaPlayer mediaPlayer;
	
	private String nameColumn = "name";
	private String valueColumn = "value";
    private String soundPathKey = "alert_dialog_sound_path";
    private Uri settingsUri = Uri.parse("content://skysounds_set/skysounds");
    
	public AlertSoundPlayer(Context context) {
		this.context = context;
		mediaPlayer = new MediaPlayer();
	}
	
	final String queryAlertSoundPath() {
		ContentResolver resolver = context.getContentResolver();
		Cursor co = resolver.query(settingsUri, null, null, null, null);
		String value = null;
		
		if (co != null) {
			if (co.moveToFirst()) {
				// An empty cursor leaves value null, and the fallback lookup is not tried.
				if (co.getColumnIndex(soundPathKey) > -1) {
					value = co.getString(co.getColumnIndex(soundPathKey));
				} else {
					value = lookupSoundPath(resolver, soundPathKey);
				}
			}
			co.close();
		}
		return value;
	}
	
    public String lookupSoundPath(ContentResolver resolver, String name) {
        String value = null;
        // The name is quoted straight into the LIKE clause, so the provider may return several
        // candidate rows.
        String selection = nameColumn + " LIKE " +"'" + name + "'";
        Cursor cursor = resolver.query(settingsUri, null, selection, null, null);
        
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                return value;
            }
            
            // Walks the rows until one whose name equals the key, ignoring case. Reaching the last
            // row without a match returns null.
            while(!cursor.getString(cursor.getColumnIndex(nameColumn)).equalsIgnoreCase(name)) {
                if (cursor.isLast()) {
                    cursor.close();
                    return value;
                }
                
                if (!cursor.moveToNext())
                    break;
            }
            
            value = cursor.getString(cursor.getColumnIndex(valueColumn));
            cursor.close();
        }
        
        return value;
    }
    
	/**
	 * Each call starts a new thread; nothing stops two plays from overlapping on the same
	 * MediaPlayer.
	 */
	public void play() {
		SoundPlayThread thread = new SoundPlayThread(this);
		thread.start();
	}
	
}

package power.droid.security;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;

public class AlarmService extends IntentService {
	MediaPlayer mPlayer;

	
	public AlarmService() {
		super("AlarmService");
		}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A new player is created on each intent, replacing the field's earlier reference.
		mPlayer = MediaPlayer.create(this, R.raw.alarm1);
		mPlayer.start();
	}

	protected void onStop(){
		mPlayer.stop();
	}

}

package power.droid.security;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;

public class AlarmService extends IntentService {
	MediaPlayer mPlayer;

	
	public AlarmService() {
		super("AlarmService");
		}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A new player is created on each intent, replacing the field's earlier reference.
		// The service stays while it plays, so that stopping the service stops the sound.
		mPlayer = MediaPlayer.create(this, R.raw.alarm1);
		mPlayer.start();
		SystemClock.sleep(mPlayer.getDuration());
	}

	protected void onStop(){
		mPlayer.stop();
		mPlayer.release();
	}

	@Override
	public void onDestroy() {
		if (mPlayer != null) onStop();
		super.onDestroy();
	}

}

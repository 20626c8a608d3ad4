/*
 * Watches the accelerometer while the activity is in the foreground and, when movement passes a
 * threshold, shows the readings and flips the background between red and green. onResume registers
 * the listener and takes a screen-dim wake lock, and onPause undoes both. Alarmonoff, run from the
 * toggle, arms the alarm at full music volume or disarms it and stops AlarmService. An armed alarm
 * starts the service only while the counter k is zero.
 */
package power.droid.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

public class DroidSecurity extends Activity implements SensorEventListener {
	public int k = 0;
	public boolean alarm = false;
	public boolean color = true;
	public double sensor_sens = 1.1; // you can change senosors sensibility here
	
	TextView AccelerometerText;
	ToggleButton buttonT1;
	private SensorManager mSensorManager;
	private long lastUpdate;
	
	private PowerManager.WakeLock wakeLock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_droid_security);
		
		buttonT1=findViewById(R.id.toggleButton1);
		AccelerometerText = findViewById(R.id.textView2);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		lastUpdate = System.currentTimeMillis();
		//init power manager
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is taken in onResume and let go in onPause, so each acquire has one matching
		// release.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "DroidSecurity");
		
	}
	//Get sensors data
	@Override
	public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				getAccelerometer(event);
			}
		
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
	}
	//Update informations and wake actions
	private void getAccelerometer(SensorEvent event) {
		
		
		float[] values = event.values;
		float x = values[0];
		float y = values[1];
		float z = values[2];
		// Dividing by g squared makes a device at rest read about 1.0, so the default 1.1 means a
		// magnitude about 5% above gravity, since the square root of 1.1 is about 1.049.
		float accelerationSquared = (x * x + y * y + z * z)/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
		long actualTime = System.currentTimeMillis();
		
		if (accelerationSquared >= sensor_sens)
		{
			// Movements within 200 ms of the last accepted one are dropped, and lastUpdate moves
			// forward only on an accepted movement.
			if (actualTime - lastUpdate < 200) { // increase if it's too sensitive or decrease
				return;
			}
			lastUpdate = actualTime;
			AccelerometerText.setText("Device move \nx: " + x + "\ny:" + y +"\nz:" + z +"\ncounter:"+ k);
			// The service starts right after arming, because Alarmonoff sets k to 0, and then
			// again on every eleventh accepted movement, as k runs from 0 to 10 and 11 resets it
			// to 0.
			if(k < 1)
				if(alarm){
					// START ALARM SERVICE
					Intent intent = new Intent(this, AlarmService.class);
					startService(intent);
				}
			if(color){
				findViewById(R.id.myLayout).setBackgroundColor(Color.RED);
			}
			else{
				findViewById(R.id.myLayout).setBackgroundColor(Color.GREEN);
			}
			color = !color;
			
			k++;
			if(k > 10){
				k = 0;
			}
		}
	}


	
	public void Alarmonoff(View view){
		if (buttonT1.isChecked()){
			k = 0;
			alarm = true;
			AudioManager mAudioManager;
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			findViewById(R.id.myLayout).setBackgroundColor(Color.BLUE);
			findViewById(R.id.textView3).setBackgroundColor(Color.WHITE);
			
		}
		else
		{
			alarm = false;
			// Stopping the service runs its onDestroy, which stops and releases the player.
			stopService(new Intent(this, AlarmService.class));
		}
	
	}
	
	@Override
	protected void onResume() {
	super.onResume();
	// register this class as a listener for the accelerometer sensor
	mSensorManager.registerListener(this,
	mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	SensorManager.SENSOR_DELAY_NORMAL);
	//Keep screen alive
	wakeLock.acquire();
	}
	
	@Override
	protected void onPause() {
	super.onPause();
	findViewById(R.id.myLayout).setBackgroundColor(Color.BLACK);
	// Once the listener is removed, no events arrive while the activity is paused.
	mSensorManager.unregisterListener(this);
	//Let the screen sleep again
	wakeLock.release();
	}

}

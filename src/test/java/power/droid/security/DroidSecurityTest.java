/*
 * Tests the DroidSecurity screen under Robolectric by feeding it fake accelerometer readings, then
 * checking its view colours, its status text, its counter, its wake lock and the services it
 * starts or stops. Each test begins from launch(), which builds the screen from the launcher
 * intent and adds an accelerometer before start and resume. The helpers send readings, click the
 * toggle and read a view's background colour or the status text. move() sleeps for real time, so
 * each call slows the suite by about 210 ms.
 */
package power.droid.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DroidSecurityTest {
	private ActivityController<DroidSecurity> controller;
	private DroidSecurity activity;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	/** Opens the screen from the launcher intent, on a device with an accelerometer. */
	@Before
	public void launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails the whole suite if the launcher entry in the manifest names another activity.
		assertEquals(DroidSecurity.class.getName(), launcher.getComponent().getClassName());
		controller = Robolectric.buildActivity(DroidSecurity.class, launcher).create();
		activity = controller.get();
		sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added after create but before start and resume, so the sensor exists when resume
		// registers a listener, as the first test checks.
		sensors.addSensor(accelerometer);
		controller.start().resume().visible();
	}

	private void send(float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
	}

	/** A strong move, more than 200 ms after the last counted one. */
	private void move() throws InterruptedException {
		// 210 ms leaves a 10 ms margin over the 200 ms window in which a second move is dropped.
		Thread.sleep(210);
		// (12² + 3² + 9.81²) / 9.81² = 249.24 / 96.24, about 2.59, well over the 1.1 threshold.
		send(12f, 3f, 9.81f);
	}

	private int background(int id) {
		// Throws ClassCastException if the view's background is not a plain ColorDrawable.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	private String shown() {
		return ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
	}

	private void toggle() {
		activity.findViewById(R.id.toggleButton1).performClick();
	}

	@Test
	public void monitorScreenWatchesWhileResumedAndGoesBlackOnPause() {
		// Taken as the activity's lock because it is the most recent one created since launch.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(sensors.hasListener(activity, accelerometer));
		assertTrue(lock.isHeld());

		controller.pause();
		assertEquals(0xff000000, background(R.id.myLayout));
		assertFalse(sensors.hasListener(activity));
		assertFalse(lock.isHeld());
	}

	@Test
	public void movesAreShownAndFlipTheScreenRedThenGreen() throws InterruptedException {
		move();
		// The first counted move shows counter:0, so the text shows the count from before that
		// move is added.
		assertTrue(shown().startsWith("Device move \nx: 12.0\ny:3.0\nz:9.81\ncounter:0"));
		assertEquals(0xffff0000, background(R.id.myLayout));
		move();
		assertTrue(shown().endsWith("counter:1"));
		assertEquals(0xff00ff00, background(R.id.myLayout));
	}

	@Test
	public void restAndMovesWithin200msAreDropped() throws InterruptedException {
		String before = shown();
		Thread.sleep(210);
		send(0f, 0f, 10.2f); // (x²+y²+z²)/g² is about 1.08, under 1.1
		assertEquals(before, shown());
		send(0f, 0f, 10.3f); // about 1.103: counted
		send(12f, 3f, 9.81f); // within 200 ms of it: dropped
		assertTrue(shown().contains("z:10.3"));
		// Only the 10.3 reading counted: the first was too weak and the third came too soon.
		assertEquals(1, activity.k);
	}

	@Test
	public void toggleArmsAtFullVolumeAndDisarms() throws InterruptedException {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Makes k nonzero, so the next check shows that arming resets the counter.
		move();
		toggle();
		assertTrue(activity.alarm);
		assertEquals(0, activity.k);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A blue layout and a white textView3 mark the armed state.
		assertEquals(0xff0000ff, background(R.id.myLayout));
		assertEquals(0xffffffff, background(R.id.textView3));

		toggle();
		assertFalse(activity.alarm);
		assertEquals(AlarmService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		// Once disarmed, a strong move must start no service.
		move();
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void armedMoveAtCounterZeroPlaysTheAlarmAndOnlyThen() throws Exception {
		toggle();
		move();
		Intent started = shadowOf(activity).getNextStartedService();
		ComponentName service = activity.getPackageManager().resolveService(started, 0)
				.serviceInfo.getComponentName();
		assertEquals(new ComponentName(activity, AlarmService.class), service);

		// Gives the shadow player a 1500 ms sound with no preparation delay, so the elapsed uptime
		// below can be checked against that length.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://power.droid.security/" + R.raw.alarm1),
				new ShadowMediaPlayer.MediaInfo(1500, 0));
		ServiceController<AlarmService> alarmController = Robolectric.buildService(AlarmService.class).create();
		AlarmService alarmService = alarmController.get();
		long before = SystemClock.uptimeMillis();
		// Called directly, so it runs on the test thread and returns only after the wait.
		alarmService.onHandleIntent(started);
		assertTrue(SystemClock.uptimeMillis() - before >= 1500); // the service lasts as long as the sound
		assertEquals(R.raw.alarm1, shadowOf(alarmService.mPlayer).getSourceResId());
		assertTrue(alarmService.mPlayer.isPlaying());
		alarmController.destroy(); // as after the sound, or when disarmed
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarmService.mPlayer).getState());

		activity.k = 10; // the counter wraps to 0 without starting it
		move();
		assertEquals(0, activity.k);
		assertNull(shadowOf(activity).getNextStartedService());
		// Once the counter is back at 0, the next counted move starts the alarm service again.
		move();
		assertEquals(service, shadowOf(activity).getNextStartedService().getComponent());
	}
}

package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.common.voicefeedback.VoiceService;

import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class WorkoutSensorsTest {

	Application app;
	LocalService service;
	ActivityController<ActivityWorkout> controller;
	ActivityWorkout workout;
	SensorManager sm;
	Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.prepare();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "km").commit();
		sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(magnetic);
	}

	/** Ends the monitor's connection thread, which would otherwise hold up later background tasks. */
	@After
	public void tearDown() {
		if (service != null) {
			service.disconnectHeartRateMonitor();
		}
	}

	private void openWorkout() {
		controller = AppHost.openWorkout();
		workout = controller.get();
		service = workout.localService;
	}

	private String text(int id) {
		return ((TextView) workout.findViewById(id)).getText().toString();
	}

	/** Waits up to twenty seconds for what a background thread brings to reach the screen. */
	private void waitFor(java.util.function.BooleanSupplier shown) throws InterruptedException {
		for (int i = 0; i < 1000 && !shown.getAsBoolean(); i++) {
			Thread.sleep(20);
			AppHost.idle();
		}
		assertTrue(shown.getAsBoolean());
	}

	/**
	 * Presses Go and sends 512 sensor samples, 40 ms apart, whose strength swells and ebbs at the
	 * given steps a minute: the window the listener needs for its first estimate.
	 */
	private void runAtCadence(double stepsPerMinute) {
		workout.findViewById(R.id.start_btn).performClick();
		AppHost.idle();
		for (int i = 0; i < 512; i++) {
			float x = (float) (30 + 8 * Math.sin(2 * Math.PI * stepsPerMinute / 60 * i * 0.04));
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
					.setTimestamp(1000000000L + i * 40000000L).setValues(new float[] { x, 20, 10 }).build());
		}
		AppHost.idle();
	}

	private int keptCadence() {
		return app.getSharedPreferences("music", 0).getInt(LocalService.LAST_WORKOUT_BPM, -1);
	}

	@Test
	public void cadenceFromTheSensorsShowsOnTheMusicTabAndIsKept() throws Exception {
		openWorkout();
		assertEquals("Fit 160 bpm", text(R.id.table_layout_music_current_bpm_default));
		runAtCadence(150);
		waitFor(() -> text(R.id.table_layout_music_current_bpm_default).equals("Fit 150 bpm"));
		assertEquals("Pace 155 bpm", text(R.id.table_layout_music_pace_label));
		workout.findViewById(R.id.stop_btn).performClick();
		AppHost.idle();
		assertEquals(150, keptCadence());
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void theMovementSimulatorFeedsSamplesUntilInterrupted() throws Exception {
		final int[] samples = { 0 };
		MovementSimulator simulator = new MovementSimulator(
				new dk.quamevan.recordbeater.common.stepdetection.MySensorEventListener(AppHost.bindable(LocalService.class)) {
					public void handleNewAcceleration(double a, long timestamp, android.hardware.SensorEvent event) {
						samples[0]++;
					}
				});
		simulator.start();
		waitFor(() -> samples[0] > 5);
		simulator.interrupt();
		simulator.join(2000);
		assertFalse(simulator.isAlive());
	}

	@Test
	public void cadenceOutsideTheRunningRangeIsDoubledHalvedOrRejected() {
		// The estimate runs at once, so a rejected one has surely come and gone.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		openWorkout();
		// 70 steps a minute doubles into the range 130 to 210 (the estimate is 140.8).
		runAtCadence(70);
		assertEquals("Fit 141 bpm", text(R.id.table_layout_music_current_bpm_default));
		workout.findViewById(R.id.stop_btn).performClick();
		AppHost.idle();
		// 115 doubles past 210 and halves back below 130; 250 halves below 130: both are dropped.
		for (double rejected : new double[] { 115, 250 }) {
			runAtCadence(rejected);
			assertEquals("Fit 141 bpm", text(R.id.table_layout_music_current_bpm_default));
			workout.findViewById(R.id.stop_btn).performClick();
			AppHost.idle();
			assertEquals(141, keptCadence());
		}
	}
	/** An HxM data packet: STX, id 0x26, 55 data bytes with the heart rate at packet index 12, CRC, ETX. */
	private static byte[] packet(int heartRate) {
		byte[] p = new byte[60];
		p[0] = 0x02;
		p[1] = 0x26;
		p[2] = 55;
		p[12] = (byte) heartRate;
		p[59] = 0x03;
		return p;
	}

	/** Pairs an HxM monitor with the phone and hands back what feeds its serial socket. */
	private PipedOutputStream pairMonitor() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setName("Headset");
		BluetoothDevice hxm = ShadowBluetoothDevice.newInstance("00:07:80:12:34:56");
		shadowOf(hxm).setName("HXM012345");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, hxm)));
		return shadowOf(hxm.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
	}

	@Test
	public void heartRateFromThePairedMonitorShowsOnTheStatsTab() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_heart_rate_monitor_zephyr", true).commit();
		PipedOutputStream monitor = pairMonitor();
		openWorkout();
		monitor.write(packet(120));
		// Rest 50 and max 190 by default: 120 is half the reserve.
		waitFor(() -> text(R.id.stats_body_3_unit).equals("percent (120 bpm)"));
		assertEquals("50", text(R.id.stats_body_3_value));
		assertTrue(service.isConnectedAndHaveReceivedHrmMessage());
	}

	@Test
	public void monitorRatesAreSignedBytesClampedToTheReserveAndSilenceOrTheSettingDisconnects() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("preference_heart_rate_monitor_zephyr", true).commit();
		PipedOutputStream monitor = pairMonitor();
		openWorkout();
		// Noise and a packet with a wrong end byte are skipped; 200 comes as the signed byte -56.
		monitor.write(new byte[] { 0x02, 0x26, 0x02, 0x11 });
		byte[] broken = packet(90);
		broken[59] = 0x04;
		monitor.write(broken);
		monitor.write(packet(200));
		waitFor(() -> text(R.id.stats_body_3_unit).equals("percent (200 bpm)"));
		assertEquals("100", text(R.id.stats_body_3_value));
		monitor.write(packet(40));
		waitFor(() -> text(R.id.stats_body_3_unit).equals("percent (40 bpm)"));
		assertEquals("0", text(R.id.stats_body_3_value));

		// A monitor silent for more than 10 s counts as disconnected.
		service.lastHeartRateTime = new Date(System.currentTimeMillis() - 10500);
		assertFalse(service.isConnectedToHrm());

		// Turned off in the settings, the connection ends when the workout screen comes back;
		// turned on again, it connects anew.
		prefs.edit().putBoolean("preference_heart_rate_monitor_zephyr", false).commit();
		controller.pause().resume();
		waitFor(() -> !service.threadStarted);
		assertEquals(null, service.heartRateListener);
		assertEquals(0, service.getHeartRatePct());
		ShadowBluetoothDevice.reset();
		monitor = pairMonitor();
		prefs.edit().putBoolean("preference_heart_rate_monitor_zephyr", true).commit();
		controller.pause().resume();
		waitFor(() -> service.heartRateListener != null);
		monitor.write(packet(155));
		waitFor(() -> text(R.id.stats_body_3_unit).equals("percent (155 bpm)"));
		assertEquals("75", text(R.id.stats_body_3_value));
	}

	@Test
	public void paceAndSplitAreSpokenAtEachKilometre() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_voice_feedback", true).commit();
		// The speech engine has English and reports itself ready.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		AppHost.bindable(VoiceService.class);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		openWorkout();
		workout.findViewById(R.id.start_btn).performClick();
		AppHost.idle();
		// Fixes 40 m apart, 2.12 km in all: the first kilometre is passed at the 28th fix, the
		// second at the 53rd.
		for (int i = 1; i <= 55; i++) {
			AppHost.feed(i * 40);
		}
		LocationDbAdapter db = LocationDbAdapter.open(app);
		Cursor splits = db.fetchSplitTimes(db.getCurrentTrackId(), false);
		long[] t = new long[2];
		float[] d = new float[2];
		for (int i = 0; i < 2; i++) {
			splits.moveToPosition(i);
			t[i] = splits.getLong(0);
			d[i] = splits.getFloat(1);
		}
		splits.close();
		db.close();
		assertEquals(Arrays.asList(
				"Average pace after 1 kilometer is: " + pace(d[0], t[0] / 1000) + ".",
				"Average pace after 2 kilometers is: " + pace(d[1], t[1] / 1000) + ".",
				"Last split time was: " + pace(1000, (t[1] - t[0]) / 1000) + "."), shadowOf(tts).getSpokenTextList());
	}

	@Test
	public void anEngineWithExactlyUsEnglishSpeaks() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		VoiceService voice = AppHost.bindable(VoiceService.class);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		voice.speakBpm(170);
		assertEquals(Arrays.asList("170 beats per minute."), shadowOf(tts).getSpokenTextList());
	}

	private String pace(float metres, long seconds) {
		int min = Formatter.getPaceMinutes(metres, seconds, app);
		int sec = Formatter.getPaceSeconds(metres, seconds, app);
		return (min == 1 ? "1 minute" : min + " minutes") + " and " + (sec == 1 ? "1 second" : sec + " seconds");
	}
}

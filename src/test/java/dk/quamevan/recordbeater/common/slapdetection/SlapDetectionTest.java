/*
 * Checks that a workout started from the home list's first row records the magnetic field to a CSV
 * file. A magnetometer is added to the shadow sensor manager and a GPS fix is simulated before the
 * workout screen is built. Three field readings are sent between the start and stop taps, and then
 * exactly one CSV must sit in the app's folder on external storage. Once stopped, no listener
 * still registered with the sensor manager may be a SlapDetector.
 */
package dk.quamevan.recordbeater.common.slapdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import dk.quamevan.recordbeater.common.ActivityWorkout;
import dk.quamevan.recordbeater.common.AppHost;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.pro.Start;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SlapDetectionTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.prepare();
	}

	@Test
	public void aRunRecordsMagneticFieldAndMicrophoneToACsv() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The magnetometer is added before the workout exists so the sensor can be found while
		// recording.
		shadowOf(sensors).addSensor(magnetic);
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		shadowOf(start.getListView()).performItemClick(0);
		Intent intent = shadowOf(start).getNextStartedActivity();
		AppHost.bindable(LocalService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// A fix 10 m accurate, stamped now, is delivered before the workout screen is built.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ActivityWorkout workout = Robolectric.buildActivity(ActivityWorkout.class, intent).setup().get();
		AppHost.idle();

		workout.findViewById(R.id.start_btn).performClick();
		AppHost.idle();
		// Readings 1 to 3 have Z values 31 to 33 and time stamps 1000 to 3000, which become the
		// three expected CSV lines.
		for (int i = 1; i <= 3; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
					.setValues(new float[] { 10, 20, 30 + i }).setTimestamp(1000L * i).build());
		workout.findViewById(R.id.stop_btn).performClick();
		AppHost.idle();

		File[] written = new File(Environment.getExternalStorageDirectory(), "RecordBeater").listFiles((dir, name) -> name.endsWith(".csv"));
		assertEquals(1, written.length);
		// Time stamp, the field's Z value, and the microphone's amplitude (silent here).
		assertEquals("1000,31.0,0.0\r\n2000,32.0,0.0\r\n3000,33.0,0.0\r\n", new String(Files.readAllBytes(written[0].toPath())));
		for (android.hardware.SensorEventListener l : shadowOf(sensors).getListeners())
			assertTrue(!(l instanceof SlapDetector));
	}
}

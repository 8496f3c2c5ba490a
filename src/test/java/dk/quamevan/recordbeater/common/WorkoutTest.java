/*
 * Robolectric tests that drive the workout screen from start to stop and then check what it shows
 * and stores. Each test opens the screen through AppHost, presses its buttons and feeds locations
 * with AppHost.feed. It then reads the screen's text views, the service's state, the
 * notifications, the map's canvas and the track saved in LocationDbAdapter. setUp sets kilometre
 * units so the expected strings such as "m" and "min/km" hold. openWorkout must run before any
 * view or service lookup, because it fills workout and service.
 */
package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapView;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

	/**
	 * JUnit builds a new instance for each test, so these fields never carry over between tests.
	 */
	Application app;
	LocalService service;
	ActivityWorkout workout;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.prepare();
		// Kilometre units fix the unit strings and the min/km pace that the assertions compare
		// against.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "km").commit();
	}

	/** Opens the workout from the home list, with the service the screen starts and binds. */
	private void openWorkout() {
		workout = AppHost.openWorkout().get();
		service = workout.localService;
		// The screen must also start LocalService, not only bind it; getNextStartedService takes
		// the first started-service intent recorded for this activity.
		assertEquals(LocalService.class.getName(), shadowOf(workout).getNextStartedService().getComponent().getClassName());
		// The service must point back to this screen as its host.
		assertEquals(workout, service.hostActivity);
	}

	private String text(int id) {
		return ((TextView) workout.findViewById(id)).getText().toString();
	}

	@Test
	public void runIsTrackedShownAndStored() throws Exception {
		openWorkout();
		assertEquals(View.VISIBLE, workout.findViewById(R.id.start_btn).getVisibility());
		// Taken before the start click, so the elapsed time at the stop gives an upper bound on
		// the stored duration.
		long before = System.currentTimeMillis();
		workout.findViewById(R.id.start_btn).performClick();
		AppHost.idle();
		assertTrue(service.state instanceof NewTrackState);
		assertEquals(View.VISIBLE, workout.findViewById(R.id.stop_btn).getVisibility());

		// While it runs, the notification leads back to the workout.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first notification, which must be the one for the running workout.
		Notification running = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(ActivityWorkout.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

		// Eleven fixes 40 m apart: the five-fix moving average trails the last two steps, and each
		// smoothed step counts 1.02 times, so 1.02 * (400 - 80) metres are tracked.
		for (int i = 1; i <= 11; i++) {
			// The eleven 100 ms sleeps make the run last at least 1.1 s of wall time, which the
			// duration check below relies on.
			Thread.sleep(100);
			AppHost.feed(i * 40);
		}
		// Runs the main-looper work due within the next second, so the stats tab holds its latest
		// values before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String shown = text(R.id.stats_body_1_value);
		// 1.02 * 320 = 326.4 metres, with a tolerance of one metre.
		assertEquals(326.4, Float.parseFloat(shown), 1.0);
		assertEquals("m", text(R.id.stats_body_1_unit));
		assertEquals("min/km", text(R.id.stats_header_unit));

		workout.findViewById(R.id.stop_btn).performClick();
		AppHost.idle();
		long elapsed = System.currentTimeMillis() - before;
		assertTrue(service.state instanceof StopTrackState);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		LocationDbAdapter db = LocationDbAdapter.open(app);
		long trackId = db.getCurrentTrackId();
		Cursor track = db.fetchTrack(trackId);
		track.moveToFirst();
		float distance = track.getFloat(0);
		long duration = track.getLong(1);
		track.close();
		Cursor points = db.fetchTrackNotesForGpxExport(trackId);
		int count = points.getCount();
		points.close();
		db.close();
		assertEquals(326.4, distance, 1.0);
		// The lower bound is the sleeps between locations, and the upper bound is the wall time
		// from before the start click to after the stop.
		assertTrue("duration " + duration, duration >= 1000 && duration <= elapsed);
		// One stored point for each of the eleven locations fed.
		assertEquals(11, count);
		// The stopped screen shows the stored run.
		assertEquals(shown, text(R.id.stats_body_1_value));
		// The screen shows the stored distance rounded to whole metres, for example 326.4 as
		// "326".
		assertEquals(shown, String.valueOf(Math.round(distance)));
		// Stored durations are in milliseconds, and the formatters take seconds.
		assertEquals(Formatter.minSecToString(duration / 1000), text(R.id.stats_body_2_value));
		assertEquals(Formatter.getPaceStr(distance, duration / 1000, "-:--", app), text(R.id.stats_header_value));
	}

	@Test
	public void autoPauseHoldsTheTimeWhileWalkingSlowerThanHalfAMetreASecond() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_auto_pause", true).commit();
		openWorkout();
		workout.findViewById(R.id.start_btn).performClick();
		AppHost.idle();
		// 1.2 m in 2.5 s is 0.48 m/s: the interval adds no time.
		AppHost.feed(1.2);
		Thread.sleep(2500);
		AppHost.feed(2.4);
		// No time has been added yet, because the only interval so far was slower than 0.5 m/s.
		assertEquals(0, ((NewTrackState) service.state).getAccTime());
		Thread.sleep(1000);
		// 7.6 m after at least a second is far above 0.5 m/s, so this interval counts and adds at
		// least the sleep's 1000 ms.
		AppHost.feed(10);
		assertTrue(((NewTrackState) service.state).getAccTime() >= 1000);
	}

	@Test
	public void mapTabDrawsTheRunColouredByPace() throws Exception {
		openWorkout();
		workout.findViewById(R.id.start_btn).performClick();
		AppHost.idle();
		// Three hundred fixes 5 m apart; at the map's zoom every hundredth point is drawn. The last
		// hundred take six seconds longer, so their segment is slower than the average (towards red)
		// and the earlier one not slower (yellow to green).
		for (int i = 1; i <= 300; i++) {
			if (i == 250) Thread.sleep(6000);
			AppHost.feed(i * 5);
		}
		// Lets 30 s of the looper's clock pass, so that work the map depends on has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

		// On this screen the map tab is registered under "tab_test1".
		ActivityTabMap map = (ActivityTabMap) workout.getLocalActivityManager().getActivity("tab_test1");
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		assertEquals(13, mapView.getZoomLevel());
		// A 480 by 800 layout puts the view's centre at (240, 400), which the pixel checks below
		// use.
		mapView.layout(0, 0, 480, 800);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		mapView.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// Three drawn points out of three hundred make two segments, so two lines are drawn.
		assertEquals(2, drawn.getLinePaintHistoryCount());
		int slow = drawn.getDrawnLine(0).paint.getColor();
		// Full red, partial green and no blue is the slow end of the colour scale.
		assertTrue(Color.red(slow) == 255 && Color.green(slow) < 255 && Color.blue(slow) == 0);
		int fast = drawn.getDrawnLine(1).paint.getColor();
		assertTrue(Color.green(fast) == 255 && Color.blue(fast) == 0);
		// The newest part lies east of the older one.
		assertTrue(drawn.getDrawnLine(0).startX > drawn.getDrawnLine(1).startX);
		// The map is centred on the fix known when the tab opened, the start (240, 400), so the run
		// lies inside the view, due east of the centre; at zoom 13 and latitude 55 a pixel is about
		// 10.96 m, so the newest point, 1500 m east, is about 137 pixels right of the centre.
		for (int i = 0; i < 2; i++) {
			ShadowCanvas.LinePaintHistoryEvent line = drawn.getDrawnLine(i);
			assertTrue(line.startX > 240 && line.startX < 480 && line.stopX > 240 && line.stopX < 480);
			assertTrue(line.startY == 400 && line.stopY == 400);
		}
		// 1500 / 10.96 is about 136.9, so the newest line starts near x = 376.9, within 2 pixels.
		assertEquals(240 + 1500 / 10.96, drawn.getDrawnLine(0).startX, 2);
	}

	@Test
	public void crashOnAWorkoutScreenIsSavedThenHandedOn() {
		final Throwable[] handedOn = new Throwable[1];
		// Installed before the workout opens, so the handler in place when the crash is raised
		// must reach this one for handedOn to be filled.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn[0] = e;
			}
		});
		openWorkout();
		File folder = new File("/sdcard/RecordBeater");
		File[] old = folder.listFiles();
		RuntimeException crash = new RuntimeException("crash in a test");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(crash, handedOn[0]);
		File written = null;
		for (File f : folder.listFiles()) {
			if (f.getName().endsWith(".stacktrace") && (old == null || !java.util.Arrays.asList(old).contains(f))) written = f;
		}
		assertNotNull(written);
		try {
			String trace = new String(java.nio.file.Files.readAllBytes(written.toPath()));
			// The saved trace must hold both the message and this test class from the stack.
			assertTrue(trace.contains("crash in a test") && trace.contains("WorkoutTest"));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		} finally {
			// The written trace is removed whether or not the content check passes.
			written.delete();
		}
	}

	@Test
	public void sensorsSilentWhileTheScreenWasOffRaisesTheWarning() {
		openWorkout();
		workout.findViewById(R.id.start_btn).performClick();
		AppHost.idle();
		// No sensor events are sent between screen off and screen on, which is the silence that
		// the warning reports.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.idle();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppHost.idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The warning notification is looked up with R.layout.sensor_event_warning as its id.
		Notification warning = shadowOf(nm).getNotification(R.layout.sensor_event_warning);
		assertEquals("Cadence detection was disabled", shadowOf(warning).getContentText());
		Intent open = shadowOf(warning.contentIntent).getSavedIntent();
		// Opens the screen with the intent the warning notification carries, as tapping the
		// notification would.
		ActivitySensorEventWarning screen = Robolectric.buildActivity(ActivitySensorEventWarning.class, open).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) screen.findViewById(android.R.id.content);
		// The explanation is the first child of the first child of the content view.
		TextView explanation = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertTrue(explanation.getText().toString().startsWith("Cadence detection was disabled"));
	}
}

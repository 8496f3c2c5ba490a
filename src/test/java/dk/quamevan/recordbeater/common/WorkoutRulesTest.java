/*
 * Checks the rules behind a workout outside the options menu. It tests which GPS fixes
 * LocalService accepts and how Formatter turns metres and seconds into distance and pace strings
 * for each unit setting. It also checks where LocationDbAdapter puts split times, and how the
 * workout screen's buttons and service state follow Start, with and without a fix and with a
 * delayed start. setUp clears the formatter cache in every test because the unit preference
 * changes between tests.
 */
package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkoutRulesTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.prepare();
		Formatter.clearCache();
	}

	/**
	 * Only provider and accuracy are set, so locationIsValid decides on those and on the distance
	 * and time passed beside them.
	 */
	private static Location fix(String provider, float accuracy) {
		Location l = new Location(provider);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void onlyAccurateGpsFixesAtRunningSpeedAreValid() {
		// A network fix is rejected even when accurate; for GPS, accuracy 127 passes and 128 does
		// not.
		assertFalse(LocalService.locationIsValid(fix(LocationManager.NETWORK_PROVIDER, 10), 10, 1000));
		assertFalse(LocalService.locationIsValid(fix(LocationManager.GPS_PROVIDER, 128), 10, 1000));
		assertTrue(LocalService.locationIsValid(fix(LocationManager.GPS_PROVIDER, 127), 10, 1000));
		// Up to 50 m any time will do; beyond, the move must take more than 50 ms a metre.
		assertTrue(LocalService.locationIsValid(fix(LocationManager.GPS_PROVIDER, 10), 50, 0));
		// 200 m in 10000 ms is exactly 50 ms a metre and is rejected; 10001 ms passes, since the
		// rule is strictly more than.
		assertFalse(LocalService.locationIsValid(fix(LocationManager.GPS_PROVIDER, 10), 200, 10000));
		assertTrue(LocalService.locationIsValid(fix(LocationManager.GPS_PROVIDER, 10), 200, 10001));
	}

	@Test
	public void distancesAndPacesFollowTheUnitSetting() {
		// Unset, the unit is miles.
		assertEquals("3.11", Formatter.getDistanceStr(5000, app, null));
		assertEquals("miles", Formatter.getDistanceUnitStr(5000, app, null));
		// 1800 s over 3.107 miles is 579 s a mile, or 9:39.
		assertEquals("9:39", Formatter.getPaceStr(5000, 1800, "-:--", app));
		assertEquals("min/mile", Formatter.getPaceUnitStr(app));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "km").commit();
		Formatter.clearCache();
		assertEquals("1.50", Formatter.getDistanceStr(1500, app, null));
		assertEquals("km", Formatter.getDistanceUnitStr(1500, app, null));
		// Under 1000 m the distance is shown in whole metres, so 999.4 becomes 999 m.
		assertEquals("999", Formatter.getDistanceStr(999.4f, app, null));
		assertEquals("m", Formatter.getDistanceUnitStr(999.4f, app, null));
		// 1800 s over 5 km is 360 s a km, or 6:00.
		assertEquals("6:00", Formatter.getPaceStr(5000, 1800, "-:--", app));
		assertEquals("min/km", Formatter.getPaceUnitStr(app));
		// No distance, or more than 99 minutes a kilometre, gives the default.
		assertEquals("-:--", Formatter.getPaceStr(0, 1800, "-:--", app));
		// 600 s over 0.1 km is 6000 s a km, which is 100 minutes and so over the limit.
		assertEquals("-:--", Formatter.getPaceStr(100, 600, "-:--", app));
		// Seconds are padded to two digits: 125 s is 2:05.
		assertEquals("2:05", Formatter.minSecToString(125));
	}

	@Test
	public void splitsFallAtEachKilometreOrMile() {
		LocationDbAdapter db = LocationDbAdapter.open(app);
		long track = db.makeNewTrack(new Date());
		// Points every 300 m, one minute apart.
		for (int i = 1; i <= 8; i++) {
			// Each point is 300 m further on, so the track ends at 2400 m: two whole kilometres
			// and one whole mile.
			db.insertLocation(12, 55, 60000, i * 60000L, 300f, i * 300f, track);
		}
		Cursor km = db.fetchSplitTimes(track, false);
		assertEquals(2, km.getCount());
		km.moveToFirst();
		// Column 1 holds 1200, the first point past 1000 m; the next split is 2100, the first
		// point past 2000 m.
		assertEquals(1200f, km.getFloat(1), 0.01f);
		km.moveToNext();
		assertEquals(2100f, km.getFloat(1), 0.01f);
		km.close();
		Cursor miles = db.fetchSplitTimes(track, true);
		assertEquals(1, miles.getCount());
		miles.moveToFirst();
		// The mile of 1609 m is first passed at the 1800 m point.
		assertEquals(1800f, miles.getFloat(1), 0.01f);
		miles.close();
		db.close();
	}

	/** The workout screen bound to its service, with no GPS fix yet. */
	private ActivityWorkout openWorkout() {
		// The intent carries no service class extra, unlike the one built from the home screen.
		ActivityWorkout workout = Robolectric.buildActivity(ActivityWorkout.class, new Intent(app, ActivityWorkout.class)).setup().get();
		AppHost.idle();
		return workout;
	}

	@Test
	public void withoutAFixStartAsksFirstAndTheStatesSwitchTheButtons() {
		LocalService service = AppHost.bindable(LocalService.class);
		ActivityWorkout workout = openWorkout();
		// Stopped: Go and the options show, Stop and the warm-up do not, and GPS is not ready.
		assertEquals(View.VISIBLE, workout.findViewById(R.id.start_btn).getVisibility());
		assertEquals(View.VISIBLE, workout.findViewById(R.id.options_btn).getVisibility());
		assertEquals(View.GONE, workout.findViewById(R.id.stop_btn).getVisibility());
		assertEquals(View.GONE, workout.findViewById(R.id.warmup_btn).getVisibility());
		assertTrue(shadowOf(((android.widget.ImageView) workout.findViewById(R.id.image_gps_status)).getDrawable())
				.getCreatedFromResId() == R.drawable.gps_not_ready);

		workout.findViewById(R.id.start_btn).performClick();
		AlertDialog notReady = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS not ready", shadowOf(notReady).getTitle());
		// The negative button dismisses the warning and leaves the service stopped; the positive
		// button below starts the track without a fix.
		notReady.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(service.state instanceof StopTrackState);

		workout.findViewById(R.id.start_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(service.state instanceof NewTrackState);
		// Running: only Stop shows, and the GPS status is cleared.
		assertEquals(View.GONE, workout.findViewById(R.id.start_btn).getVisibility());
		assertEquals(View.GONE, workout.findViewById(R.id.options_btn).getVisibility());
		assertEquals(View.VISIBLE, workout.findViewById(R.id.stop_btn).getVisibility());
		assertEquals(null, ((android.widget.ImageView) workout.findViewById(R.id.image_gps_status)).getDrawable());
	}

	@Test
	public void delayedStartCountsDownBeforeTheTrackBegins() throws Exception {
		// Turns on the delayed start before the workout is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_start_workout_with_delay", true).commit();
		LocalService service = AppHost.bindable(LocalService.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setAccuracy(10);
		// An accurate GPS fix is set first, so Start skips the GPS warning and goes straight to
		// the countdown.
		service.setLastKnownLocation(fix);
		ActivityWorkout workout = openWorkout();

		workout.findViewById(R.id.start_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("Countdown...", ShadowToast.getTextOfLatestToast());
		assertTrue(service.state instanceof StopTrackState);
		// During the countdown the service is still stopped, and this stat shows a value that
		// begins with a minus sign.
		assertTrue(((TextView) workout.findViewById(R.id.stats_body_2_value)).getText().toString().startsWith("-"));
		// The countdown runs for 20 s of the phone's clock and ends when the 3-2-1 sound is done.
		long end = System.currentTimeMillis() + 30000;
		// The loop sleeps in real time because the countdown follows the wall clock; idling the
		// main looper lets its callbacks switch the state. It gives up after 30 s, and the
		// assertion below then fails.
		while (!(service.state instanceof NewTrackState) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertTrue(service.state instanceof NewTrackState);
	}
}

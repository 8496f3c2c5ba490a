package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.pro.Start;

import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {

	Application app;
	LocalRaceService service;
	ActivityRace race;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.prepare();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "km").commit();
	}

	/**
	 * Stores a past run as the workout does: a point every second at an even pace, from the given
	 * second on, then the totals. Its start day at noon names it in the race, e.g. "3/5".
	 */
	private long storeTrack(int day, float metresPerSecond, int firstSecond, int seconds) {
		LocationDbAdapter db = LocationDbAdapter.open(app);
		long id = db.makeNewTrack(new Date(new GregorianCalendar(2011, 4, day, 12, 0).getTimeInMillis()));
		for (int s = firstSecond; s <= seconds; s++) {
			db.insertLocation(12.0 + s * 0.00001, 55.0, 1000, s * 1000L, metresPerSecond, metresPerSecond * s, id);
		}
		db.updateTrack(id, metresPerSecond * seconds, seconds * 1000L);
		db.close();
		return id;
	}

	/** Opens Race yourself from the home list. */
	private ActivityRaceSetup openSetup() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		shadowOf(start.getListView()).performItemClick(2);
		Intent intent = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityRaceSetup.class, intent).setup().get();
	}

	/** Taps a track in the list and one of the two choices of its dialog. */
	private void pick(ActivityRaceSetup setup, int row, int choice) {
		shadowOf(setup.getListView()).performItemClick(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(choice);
		AppHost.idle();
	}

	/**
	 * Opens the race the setup started. The service gets the start command the screen sends before
	 * the screen binds to it, as the system orders them; then the race tab is shown and a first fix
	 * makes the GPS ready.
	 */
	private void openRace(ActivityRaceSetup setup) {
		assertTrue(setup.isFinishing());
		Intent intent = shadowOf(setup).getNextStartedActivity();
		service = AppHost.bindable(LocalRaceService.class);
		ActivityController<ActivityRace> controller = Robolectric.buildActivity(ActivityRace.class, intent).create();
		race = controller.get();
		Intent start = shadowOf(race).getNextStartedService();
		assertEquals(LocalRaceService.class.getName(), start.getComponent().getClassName());
		service.onStartCommand(start, 0, 1);
		controller.start().postCreate(null).resume().visible();
		AppHost.idle();
		race.getTabHost().setCurrentTabByTag("tab_test4");
		feed(0);
		assertEquals(race, service.hostActivity);
	}

	/** Taps Go on the race tab; returns a time no earlier than the track's start. */
	private long go() {
		race.findViewById(R.id.start_stop_btn_race).performClick();
		AppHost.idle();
		assertTrue(service.state instanceof NewTrackState);
		assertEquals(app.getString(R.string.state_stop), text(R.id.start_stop_btn_race));
		return System.currentTimeMillis();
	}

	/** A GPS fix the given number of metres east of the start, after a second; waits for the race to be placed. */
	private void feed(double metresEast) {
		AppHost.feed(metresEast);
		while (service.asyncFetchInProgress) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			AppHost.idle();
		}
	}

	private static void sleepUntil(long time) throws InterruptedException {
		Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
	}

	private String text(int id) {
		return ((TextView) race.findViewById(id)).getText().toString();
	}

	/** A distance shown in metres, as a number. */
	private float metres(int id) {
		String shown = text(id);
		assertTrue(shown, shown.endsWith("m"));
		return Float.parseFloat(shown.substring(0, shown.length() - 1));
	}

	/** The four announcements, lead to fourth place: P playing, d played, - never started. */
	private String announced() {
		MediaPlayer[] mp = ReflectionHelpers.getField(service, "mp");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < mp.length; i++) {
			State state = shadowOf(mp[i]).getState();
			s.append(state == State.STARTED ? "P" : state == State.PLAYBACK_COMPLETED ? "d" : "-");
		}
		return s.toString();
	}

	@Test
	public void raceAgainstTwoPastTracksShowsAndAnnouncesYourPlace() throws Exception {
		long walk = storeTrack(3, 1f, 1, 120);
		long run = storeTrack(10, 4f, 1, 120);

		ActivityRaceSetup setup = openSetup();
		ListView list = setup.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(" 10/5/2011", ((TextView) row.findViewById(R.id.StartTime_Date)).getText().toString());
		assertEquals(", 12:00", ((TextView) row.findViewById(R.id.StartTime_Time)).getText().toString());
		assertEquals("480m", ((TextView) row.findViewById(R.id.Distance)).getText().toString());
		assertEquals(" in 2:00 min,", ((TextView) row.findViewById(R.id.Duration)).getText().toString());
		assertEquals(" at 4:10min/km", ((TextView) row.findViewById(R.id.Pace)).getText().toString());

		// The walk is added, then the run is added and the race starts.
		pick(setup, 1, 0);
		assertTrue(shadowOf(setup).getNextStartedActivity() == null && !setup.isFinishing());
		pick(setup, 0, 1);
		SharedPreferences picks = app.getSharedPreferences("personal_opponents", 0);
		assertEquals(2, picks.getInt("number_of_opponents", 0));
		assertEquals(walk, picks.getLong("opponent_1_trackid", 0));
		assertEquals(run, picks.getLong("opponent_2_trackid", 0));
		openRace(setup);
		assertEquals(app.getString(R.string.race_empty), text(R.id.race_top));

		// Four seconds after Go you are still at the start line: the walk (1 m/s) is at least 4 m
		// and the run (4 m/s) at least 16 m ahead, so you are third and hear it once.
		long started = go();
		sleepUntil(started + 4000);
		feed(2);
		assertEquals("--P-", announced());
		assertTrue(text(R.id.race_top), text(R.id.race_top).matches("3: \\d+m up"));
		assertEquals(Color.argb(255, 238, 238, 238), ((TextView) race.findViewById(R.id.race_top)).getCurrentTextColor());
		assertEquals("10/5", text(R.id.race1_label));
		assertEquals("ahead", text(R.id.race1_unit));
		assertEquals("3/5", text(R.id.race2_label));
		assertEquals("today", text(R.id.race3_label));
		assertEquals("0m", text(R.id.race3_value));
		assertEquals("total distance", text(R.id.race3_unit));
		assertEquals("", text(R.id.race4_label));
		feed(4);
		assertEquals("--d-", announced());

		// 15 m run passes the walk (under 10 m within 10 s) but not the run (16 m or more).
		feed(44);
		assertEquals("-Pd-", announced());
		assertEquals("3/5", text(R.id.race3_label));
		assertEquals("behind", text(R.id.race3_unit));
		assertEquals("today", text(R.id.race2_label));
		assertEquals(15.0, metres(R.id.race2_value), 0.5);

		// 124 m passes the run too while it is under 31 s into its track.
		for (int m = 84; m <= 204; m += 40) {
			feed(m);
		}
		assertTrue(System.currentTimeMillis() - started < 31000);
		assertTrue(announced(), announced().matches("[Pd]dd-"));
		assertEquals("today", text(R.id.race1_label));
		assertEquals(124.4, metres(R.id.race1_value), 1.0);
		assertEquals("10/5", text(R.id.race2_label));
		assertTrue(text(R.id.race2_value).startsWith("-"));
		assertEquals("behind", text(R.id.race2_unit));
		assertTrue(text(R.id.race_top), text(R.id.race_top).matches("1: \\d+m ftw"));
		assertEquals(Color.argb(255, 255, 221, 68), ((TextView) race.findViewById(R.id.race_top)).getCurrentTextColor());
	}

	@Test
	public void theThirdPickStartsTheRaceAndFourPlacesAreShown() throws Exception {
		long[] ids = { storeTrack(1, 1f, 1, 30), storeTrack(2, 2f, 1, 30), storeTrack(3, 3f, 1, 30) };
		ActivityRaceSetup setup = openSetup();
		pick(setup, 0, 0);
		pick(setup, 1, 0);
		assertTrue(!setup.isFinishing());
		pick(setup, 2, 0);
		SharedPreferences picks = app.getSharedPreferences("personal_opponents", 0);
		assertEquals(3, picks.getInt("number_of_opponents", 0));
		for (int i = 1; i <= 3; i++) {
			assertEquals(ids[3 - i], picks.getLong("opponent_" + i + "_trackid", 0));
		}
		openRace(setup);

		// A second and a half after Go all three are ahead of you: fourth.
		long started = go();
		sleepUntil(started + 1500);
		feed(2);
		assertEquals("---P", announced());
		assertTrue(text(R.id.race_top), text(R.id.race_top).matches("4: \\d+m up"));
		assertEquals("3/5", text(R.id.race1_label));
		assertEquals("2/5", text(R.id.race2_label));
		assertEquals("1/5", text(R.id.race3_label));
		assertEquals("today", text(R.id.race4_label));
	}

	@Test
	public void againstOneTrackNotYetUnderwayYouLeadSilently() throws Exception {
		// The past run's first point came five seconds in: until then it stands at the start.
		storeTrack(3, 2f, 5, 60);
		ActivityRaceSetup setup = openSetup();
		pick(setup, 0, 1);
		assertEquals(1, app.getSharedPreferences("personal_opponents", 0).getInt("number_of_opponents", 0));
		openRace(setup);

		go();
		feed(2);
		// A tie keeps you first and counts the opponent as behind; first from the start is no news.
		assertEquals("1: 0m ftw", text(R.id.race_top));
		assertEquals("today", text(R.id.race1_label));
		assertEquals("3/5", text(R.id.race2_label));
		assertEquals("-0m", text(R.id.race2_value));
		assertEquals("behind", text(R.id.race2_unit));
		feed(42);
		assertEquals("1: 20m ftw", text(R.id.race_top));
		assertEquals("-20m", text(R.id.race2_value));
		assertEquals("", text(R.id.race3_label));
		assertEquals("----", announced());
	}
}

/*
 * Robolectric tests for interval training. They cover the setup screen opened from the home list,
 * the choices it saves in the "interval" preferences, and LocalIntervalService. The service moves
 * between Workout and Pause as fed locations and the main looper's clock advance, and it adds list
 * rows and plays music for each phase. startInterval joins service and screen by hand: it creates
 * the service, builds the interval activity and hands the service the start command before the
 * activity starts and binds. waitFor and song poll with real sleeps and looper idling, because the
 * run depends on both wall time and the looper's clock. Private service fields are read through
 * ReflectionHelpers.
 */
package dk.quamevan.recordbeater.common.interval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import dk.quamevan.recordbeater.common.AppHost;
import dk.quamevan.recordbeater.common.DistanceDurationView;
import dk.quamevan.recordbeater.common.Formatter;
import dk.quamevan.recordbeater.common.IntervalType;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.PlaylistItem;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.common.StopTrackState;
import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.common.programs.RunningProgramItem;
import dk.quamevan.recordbeater.pro.Start;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntervalTest {

	/**
	 * Set by startInterval or directly by a test; service stays null in tests that never create
	 * it.
	 */
	Application app;
	LocalIntervalService service;
	ActivityInterval interval;
	/**
	 * The list tab of the interval screen, where finished repetitions appear as rows.
	 */
	ActivityTabInterval tab;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.prepare();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "km").commit();
	}

	private ActivityController<ActivityIntervalSetup> openSetupFromHome() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// The second entry of the home list leads to the interval setup.
		shadowOf(start.getListView()).performItemClick(1);
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(ActivityIntervalSetup.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityIntervalSetup.class, intent).setup();
	}

	/**
	 * Picks the first spinner entry equal to the given string and fails if none matches, so a
	 * renamed entry breaks the test loudly rather than leaving the old choice.
	 */
	private static void select(ActivityIntervalSetup setup, int spinnerId, String entry) {
		Spinner s = (Spinner) setup.findViewById(spinnerId);
		for (int i = 0; i < s.getCount(); i++) {
			if (entry.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	private static String selected(ActivityIntervalSetup setup, int spinnerId) {
		// The cast relies on the spinners holding their entries as Strings.
		return (String) ((Spinner) setup.findViewById(spinnerId)).getSelectedItem();
	}

	/**
	 * Presses Start on the setup and opens the interval screen it asks for; the system creates the
	 * service the screen starts and hands it the start command before the screen binds.
	 */
	private void startInterval(ActivityIntervalSetup setup) {
		setup.findViewById(R.id.interval_start).performClick();
		Intent intent = shadowOf(setup).getNextStartedActivity();
		assertEquals(ActivityInterval.class.getName(), intent.getComponent().getClassName());
		service = AppHost.bindable(LocalIntervalService.class);
		ActivityController<ActivityInterval> c = Robolectric.buildActivity(ActivityInterval.class, intent).create();
		// Hands the service the intent the screen asked to start, with start id 1, before onStart,
		// so the service already has its settings when the screen binds.
		service.onStartCommand(shadowOf(c.get()).getNextStartedService(), 0, 1);
		interval = c.start().postCreate(null).resume().visible().get();
		AppHost.idle();
		// "tab_test1" is the interval list tab here; it is selected before its activity is looked
		// up.
		interval.getTabHost().setCurrentTabByTag("tab_test1");
		tab = (ActivityTabInterval) interval.getLocalActivityManager().getActivity("tab_test1");
	}

	/**
	 * Lets wall time and the app's clock pass until the service is in the given phase with the
	 * given rows; returns the wall time just before the step that got it there.
	 */
	private long waitFor(IntervalCurrentState state, int rows) throws InterruptedException {
		// Gives up after 30 s of wall time; the assertions below then report the state actually
		// reached.
		long end = System.currentTimeMillis() + 30000;
		long before = System.currentTimeMillis();
		while ((service.currentState != state || tab.getListAdapter().getCount() != rows) && System.currentTimeMillis() < end) {
			// Updated on every round, so the value returned is the wall time just before the sleep
			// after which the condition first held; if it held after the third sleep, the result
			// is the time taken before that third sleep.
			before = System.currentTimeMillis();
			Thread.sleep(250);
			// Each round sleeps 250 ms of wall time and moves the main looper's clock 500 ms, so
			// the looper's clock runs ahead of wall time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertEquals(state, service.currentState);
		assertEquals(rows, tab.getListAdapter().getCount());
		return before;
	}

	/** The music tab's song, given time to show the one expected: players pick songs off the main thread. */
	private String song(String expected) throws InterruptedException {
		// Returns the last text shown even if it never matched, so the caller's assertEquals
		// prints what was actually on screen.
		long end = System.currentTimeMillis() + 10000;
		String shown;
		do {
			Thread.sleep(50);
			AppHost.idle();
			shown = text(interval, R.id.table_layout_music_song_name);
		} while (!shown.equals(expected) && System.currentTimeMillis() < end);
		return shown;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Checks the list row of a finished repetition against what was run and the time it may have taken. */
	private void assertRow(int position, float metres, long minMillis, long maxMillis) {
		ListAdapter rows = tab.getListAdapter();
		// Each row's item carries the repetition's distance and its duration in milliseconds.
		DistanceDurationView rep = (DistanceDurationView) rows.getItem(position);
		View row = rows.getView(position, null, tab.getListView());
		// Row numbers count from one, so position 0 shows "#1".
		assertEquals("#" + (position + 1), text(row, R.id.interval_row_number));
		// Distance is shown rounded to whole metres, for example 200 as "200m".
		assertEquals(Math.round(metres) + "m", text(row, R.id.interval_row_Distance));
		assertTrue("duration " + rep.duration, rep.duration >= minMillis && rep.duration <= maxMillis);
		assertEquals(" in " + DistanceDurationView.getDurationStr(rep.duration) + "min", text(row, R.id.interval_row_Duration));
		// Pace is worked out from whole seconds; dividing by 1000 drops the leftover milliseconds.
		assertEquals(Formatter.getPaceStr(rep.distance, rep.duration / 1000, "-:--", app) + "min/km", text(row, R.id.interval_row_Pace));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private File song(File folder, String name, int bpm) throws Exception {
		File f = new File(folder, name);
		// The song file is 100 zero bytes; its tempo comes from the bpm entry stored under its
		// path.
		Files.write(f.toPath(), new byte[100]);
		LocationDbAdapter db = LocationDbAdapter.open(app);
		// Stores the song's bpm under its file path so the app can match it to a chosen tempo.
		db.insertBpmCacheEntry(f.getPath(), bpm, true);
		db.close();
		return f;
	}

	@Test
	public void twoRepetitionsOf200MetresWithAPauseAndMusicForEachPart() throws Exception {
		File folder = Files.createTempDirectory("music").toFile();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_mymusic_folder", folder.getPath()).commit();
		File fast = song(folder, "160bpm fast.mp3", 160);
		File slow = song(folder, "120bpm slow.mp3", 120);
		// Songs last minutes, as songs do; the app's own short sounds keep their half second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String s = ReflectionHelpers.getField(source, "dataSource");
			// Songs in the music folder report 600000 ms (ten minutes) and every other source
			// reports 500 ms.
			return new ShadowMediaPlayer.MediaInfo(s.startsWith(folder.getPath()) ? 600000 : 500, 0);
		});

		ActivityIntervalSetup setup = openSetupFromHome().get();
		select(setup, R.id.interval_workout_spinner, "200 metres");
		select(setup, R.id.interval_pause_spinner, "0:10 min");
		select(setup, R.id.interval_repetitions_spinner, "2");
		select(setup, R.id.interval_workout_music_spinner, "160");
		select(setup, R.id.interval_pause_music_spinner, "120");
		startInterval(setup);
		// A first location at 0 m before Start is pressed.
		AppHost.feed(0);
		assertEquals(0, tab.getListAdapter().getCount());
		assertEquals(View.VISIBLE, interval.findViewById(R.id.warmup_btn).getVisibility());

		long workStart = System.currentTimeMillis();
		interval.findViewById(R.id.start_btn).performClick();
		AppHost.idle();
		assertTrue(service.isIntervalTrainingStarted());
		assertEquals(View.VISIBLE, interval.findViewById(R.id.stop_btn).getVisibility());
		assertEquals(View.GONE, interval.findViewById(R.id.start_btn).getVisibility());

		// Fixes 45 m apart: the first after the start begins the count, five more run 225 m and the
		// repetition is booked at its 200 m.
		for (int i = 1; i <= 3; i++) AppHost.feed(i * 45);
		// The first location after Start begins the count, so 45 and 90 m more make 90 m run and
		// 200 - 90 = 110 m left.
		assertEquals(110, Float.parseFloat(text(tab, R.id.interval_header_top).replace("m left", "")), 1);
		assertEquals("Workout #1: ", text(tab, R.id.interval_header_details).substring(0, 12));
		assertEquals("160bpm fast", song("160bpm fast"));
		// Taken before the location that ends the first repetition, so the pause measured from
		// here must reach the 10 s chosen.
		long beforeEnd = System.currentTimeMillis();
		for (int i = 4; i <= 6; i++) AppHost.feed(i * 45);
		long firstEnded = System.currentTimeMillis();
		assertEquals(IntervalCurrentState.Pause, service.currentState);
		assertEquals(1, tab.getListAdapter().getCount());
		// The booked time can be no longer than the wall time from the Start click to after the
		// last location.
		assertRow(0, 200, 0, firstEnded - workStart);

		// The pause counts down on the screen with its own music.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Pause #1", text(tab, R.id.interval_header_top));
		// The countdown shows from "0:00" to "0:09" minutes.
		assertTrue(text(tab, R.id.interval_header_details).matches("0:0[0-9] min to next workout"));
		assertEquals("120bpm slow", song("120bpm slow"));
		assertTrue(service.getCurrentMediaPlayer().isPlaying());

		// Wall time from just before the step that began the second repetition; it bounds that
		// row's duration.
		long secondStart = waitFor(IntervalCurrentState.Workout, 1);
		assertTrue("pause " + (System.currentTimeMillis() - beforeEnd), System.currentTimeMillis() - beforeEnd >= 10000);
		assertEquals(2, service.currentRepetition);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("160bpm fast", song("160bpm fast"));
		assertTrue(service.getCurrentMediaPlayer().isPlaying());

		// Five more locations finish the second 200 m.
		for (int i = 7; i <= 11; i++) AppHost.feed(i * 45);
		long secondEnded = System.currentTimeMillis();
		assertEquals(2, tab.getListAdapter().getCount());
		assertRow(1, 200, 0, secondEnded - secondStart);
		// The training is over: the music stops, no pause counts down and more running adds no row.
		assertFalse(service.getCurrentMediaPlayer().isPlaying());
		AppHost.feed(12 * 45);
		AppHost.feed(13 * 45);
		assertEquals("0m left", text(tab, R.id.interval_header_top));
		assertEquals(2, tab.getListAdapter().getCount());
		// More running after the end neither starts another repetition nor adds a row.
		assertEquals(2, service.currentRepetition);

		// Both parts' songs are on the run's playlist.
		boolean fastPlayed = false, slowPlayed = false;
		// Each flag is set if any playlist entry has that song's path with its bpm.
		for (PlaylistItem p : service.getPlaylistForCurrentTrack()) {
			fastPlayed |= fast.getPath().equals(p.file) && p.bpm == 160;
			slowPlayed |= slow.getPath().equals(p.file) && p.bpm == 120;
		}
		assertTrue(fastPlayed && slowPlayed);

		interval.findViewById(R.id.stop_btn).performClick();
		AppHost.idle();
		assertTrue(service.state instanceof StopTrackState);
	}

	@Test
	public void aLastDistanceRunBeforeTheClockLooksEndsTheTraining() {
		// The setup is left at its defaults, 50 metres and one repetition, as checked in the setup
		// test.
		startInterval(openSetupFromHome().get());
		AppHost.feed(0);
		interval.findViewById(R.id.start_btn).performClick();
		// Fixes 30 m apart that come in together finish the one 50 m repetition at once.
		for (int i = 0; i <= 2; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(55.0);
			// One degree of longitude at latitude 55 is about 111320 * cos 55° ≈ 63850 m, so each
			// step adds 30 m eastward.
			l.setLongitude(12.0 + i * 30 / (111320.0 * Math.cos(Math.toRadians(55.0))));
			// Given straight to the service with no looper idling between them, so the three
			// locations arrive together.
			service.onLocationChanged(l);
		}
		assertEquals(1, tab.getListAdapter().getCount());
		// The header only shows the finished state after the looper has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0m left", text(tab, R.id.interval_header_top));
	}

	@Test
	public void warmUpThenATimedRepetitionEndsOnTheClock() throws Exception {
		ActivityIntervalSetup setup = openSetupFromHome().get();
		// A timed repetition of ten seconds, done once.
		select(setup, R.id.interval_workout_spinner, "0:10 min");
		select(setup, R.id.interval_repetitions_spinner, "1");
		startInterval(setup);
		AppHost.feed(0);

		interval.findViewById(R.id.warmup_btn).performClick();
		AppHost.idle();
		assertTrue(service.state.isWarmingUp());
		assertFalse(service.isIntervalTrainingStarted());
		assertEquals(View.GONE, interval.findViewById(R.id.warmup_btn).getVisibility());
		assertEquals(View.GONE, interval.findViewById(R.id.stop_btn).getVisibility());
		assertEquals(View.VISIBLE, interval.findViewById(R.id.start_btn).getVisibility());
		// During warm-up the start button carries the state_start label, the one that begins the
		// training.
		assertEquals(app.getString(R.string.state_start), text(interval, R.id.start_btn));
		// Warm-up is tracked on the stats tab but is no repetition.
		AppHost.feed(40);
		AppHost.feed(80);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(Float.parseFloat(text(interval, R.id.stats_body_1_value)) > 0);
		assertEquals(0, tab.getListAdapter().getCount());
		// Warm-up distance is kept out of the interval distance.
		assertEquals(0, service.accDistance, 0);

		long workStart = System.currentTimeMillis();
		interval.findViewById(R.id.start_btn).performClick();
		AppHost.idle();
		assertTrue(service.isIntervalTrainingStarted());
		assertEquals(View.VISIBLE, interval.findViewById(R.id.stop_btn).getVisibility());
		// Distance does not end a timed repetition; the clock does.
		for (int i = 3; i <= 6; i++) AppHost.feed(i * 40);
		assertEquals(IntervalCurrentState.Workout, service.currentState);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(text(tab, R.id.interval_header_top).matches("0:0[0-9] min left"));
		// The first location after Start begins the count, and 160, 200 and 240 then run 120 m.
		assertEquals("Workout #1: 120m", text(tab, R.id.interval_header_details));

		waitFor(IntervalCurrentState.Pause, 1);
		assertTrue(System.currentTimeMillis() - workStart >= 10000);
		// Booked at exactly 10000 ms: the repetition's duration is its set time, not the wall time
		// that passed.
		assertRow(0, 120, 10000, 10000);
		// The countdown stops at zero when the repetition ends.
		assertEquals("0:00 min left", text(tab, R.id.interval_header_top));

		interval.findViewById(R.id.stop_btn).performClick();
		AppHost.idle();
		// Stopping leaves the service in the stopped track state.
		assertTrue(service.state instanceof StopTrackState);
		// The stored run holds the warm-up too.
		assertTrue(Float.parseFloat(text(interval, R.id.stats_body_1_value)) > 120);
	}

	@Test
	public void setupKeepsTheChoicesProgramsPresetThemAndReturningEndsTheWorkout() {
		ActivityIntervalSetup first = openSetupFromHome().get();
		// Defaults of a fresh setup, before any choice has been saved.
		assertEquals("50 metres", selected(first, R.id.interval_workout_spinner));
		assertEquals("0:10 min", selected(first, R.id.interval_pause_spinner));
		assertEquals("1", selected(first, R.id.interval_repetitions_spinner));
		assertEquals("No music", selected(first, R.id.interval_workout_music_spinner));
		select(first, R.id.interval_workout_spinner, "400 metres");
		select(first, R.id.interval_pause_spinner, "1:30 min");
		select(first, R.id.interval_repetitions_spinner, "5");
		select(first, R.id.interval_workout_music_spinner, "170");
		first.findViewById(R.id.interval_start).performClick();
		assertEquals(ActivityInterval.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// The setup saves each spinner's text in the "interval" preferences under its own key.
		SharedPreferences saved = app.getSharedPreferences("interval", Context.MODE_PRIVATE);
		assertEquals("400 metres", saved.getString("workout_mode", null));
		assertEquals("1:30 min", saved.getString("pause_mode", null));
		assertEquals("5", saved.getString("repetitions_mode", null));
		assertEquals("170", saved.getString("workout_music", null));
		// The pause music was never changed, so it is saved as its default "No music".
		assertEquals("No music", saved.getString("pause_music", null));

		ActivityController<ActivityIntervalSetup> again = openSetupFromHome();
		// Reopening the setup restores the saved choices.
		assertEquals("400 metres", selected(again.get(), R.id.interval_workout_spinner));
		assertEquals("1:30 min", selected(again.get(), R.id.interval_pause_spinner));
		assertEquals("5", selected(again.get(), R.id.interval_repetitions_spinner));
		assertEquals("170", selected(again.get(), R.id.interval_workout_music_spinner));

		// A program's item (8 x 200 m, 45 s breaks) presets the run, the pause and the count.
		RunningProgramItem item = new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval, 8, 200, 45, IntervalType.Distance);
		Intent fromProgram = new Intent(app, ActivityIntervalSetup.class);
		// The extras are the item's index fields, which the setup uses as spinner positions.
		fromProgram.putExtra("Workout", item.WorkoutSiIndex);
		fromProgram.putExtra("Pause", item.PauseSiIndex);
		fromProgram.putExtra("Iterations", item.IterationIndex);
		ActivityIntervalSetup preset = Robolectric.buildActivity(ActivityIntervalSetup.class, fromProgram).setup().get();
		assertEquals("200 metres", selected(preset, R.id.interval_workout_spinner));
		assertEquals("0:45 min", selected(preset, R.id.interval_pause_spinner));
		assertEquals("8", selected(preset, R.id.interval_repetitions_spinner));
		// A program item carries no music, so the saved workout music of 170 stays.
		assertEquals("170", selected(preset, R.id.interval_workout_music_spinner));

		// Coming back to the setup from the workout ends the workout's services.
		while (shadowOf(app).getNextStoppedService() != null) {
		}
		// The empty loop before this line drains earlier stop records, so only the stops caused by
		// returning to the setup are read; the interval service is stopped first, then
		// LocalService.
		again.pause().stop().restart();
		assertEquals(new ComponentName(app, LocalIntervalService.class), shadowOf(app).getNextStoppedService().getComponent());
		assertEquals(new ComponentName(app, LocalService.class), shadowOf(app).getNextStoppedService().getComponent());
	}

	/**
	 * The service reads its choices from the "interval" preferences on each start command, so
	 * writing them and sending a bare intent sets it up without the setup screen.
	 */
	private void startWith(String workout, String pause, String repetitions, String music) {
		app.getSharedPreferences("interval", Context.MODE_PRIVATE).edit().putString("workout_mode", workout)
				.putString("pause_mode", pause).putString("repetitions_mode", repetitions)
				.putString("workout_music", music).putString("pause_music", "No music").commit();
		service.onStartCommand(new Intent(app, LocalIntervalService.class), 0, 1);
	}

	@Test
	public void everyChoiceMeansWhatTheProgramTablesSay() {
		// Built on its own with no screen, so startWith can drive it directly.
		service = Robolectric.buildService(LocalIntervalService.class).create().get();
		Resources res = app.getResources();
		String[] work = res.getStringArray(R.array.workout_intervals);
		String[] pauses = res.getStringArray(R.array.workout_pauses);
		String[] reps = res.getStringArray(R.array.workout_repetitions);

		// The tables as the programs use them: index to metres, and index to seconds.
		TreeMap<Integer, Integer> metres = new TreeMap<Integer, Integer>();
		TreeMap<Integer, Integer> seconds = new TreeMap<Integer, Integer>();
		for (int m = 1; m <= 3000; m++) {
			// 50 m is index 0 and is let in by name; assertNull fails if two distances share an
			// index, so each index maps to exactly one distance.
			if (m == 50 || RunningProgramItem.distanceToIndex(m) != 0) assertNull(metres.put(RunningProgramItem.distanceToIndex(m), m));
		}
		for (int s = 1; s <= 720; s++) {
			if (s == 10 || RunningProgramItem.durationToIndex(s, true) != 0) {
				assertNull(seconds.put(RunningProgramItem.durationToIndex(s, true), s));
				// Duration indexes in the workout list follow all the distance indexes, so the
				// list holds distances first and then durations.
				assertEquals(metres.size() + RunningProgramItem.durationToIndex(s, true), RunningProgramItem.durationToIndex(s, false));
			}
		}
		// The workout list must hold exactly the distance entries followed by the duration
		// entries, and the pause list exactly the duration entries.
		assertEquals(metres.size() + seconds.size(), work.length);
		assertEquals(seconds.size(), pauses.length);

		for (int i = 0; i < work.length; i++) {
			// The pause and repetition positions cycle alongside the workout position, so a single
			// loop tries combinations of all three lists.
			int p = i % pauses.length, r = i % reps.length;
			startWith(work[i], pauses[p], reps[r], "No music");
			if (i < metres.size()) {
				assertEquals(work[i], IntervalType.Distance, ReflectionHelpers.getField(service, "intervalType"));
				// The metres expected for entry i are looked up by its position, index i.
				assertEquals(work[i], (double) metres.get(i), service.workoutMetres, 0);
			} else {
				assertEquals(work[i], IntervalType.Duration, ReflectionHelpers.getField(service, "intervalType"));
				// Duration entries start after the distances, so entry i uses seconds index i -
				// metres.size() and is compared in milliseconds.
				assertEquals(work[i], seconds.get(i - metres.size()) * 1000L, service.workoutMilSec);
			}
			assertEquals(pauses[p], seconds.get(p) * 1000L, service.pauseMilSec);
			// A program's count n is passed as position n - 1.
			int count = ReflectionHelpers.getField(service, "repetitions");
			// Checks that the count taken from repetition position r gives back r as the program
			// item's IterationIndex.
			assertEquals(r, new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval, count, 200, 60, IntervalType.Distance).IterationIndex);
			// "No music" leaves the service with no media player.
			assertNull(service.getCurrentMediaPlayer());
		}

		// Distances in miles are turned into whole metres; a bpm chooses music at that tempo.
		startWith("0.5 mile", "10:00 min", "20", "150");
		// Half a mile is 0.5 * 1609.344 = 804.672 m, kept as 804 whole metres.
		assertEquals(804, service.workoutMetres, 0);
		// Ten minutes is 600000 ms.
		assertEquals(600000, service.pauseMilSec);
		assertNotNull(service.getCurrentMediaPlayer());
		// The player's tempo source reports the chosen 150 bpm.
		assertEquals(150, service.getCurrentMediaPlayer().stepsPerMinProvider.getLastBpm());
	}
}

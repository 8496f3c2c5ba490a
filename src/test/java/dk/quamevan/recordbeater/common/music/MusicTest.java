/*
 * Builds the fixture and helpers that the music tests share, and tests the music tab end to end
 * under Robolectric. The helpers write mp3 files with hand-made ID3v2.3 tags and put songs into a
 * new catalog of the music service. They then open the workout through the home list and run the
 * main looper one task at a time until a condition holds. Tests chain them in a fixed order:
 * setUp, then files and preferences, then openWorkout, and only after that pickFolder, click or
 * text, which use the activity and service it stores. The cache helper reads back the tempos the
 * analysis stored, keyed by file name.
 */
package dk.quamevan.recordbeater.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.eldavia.api.v4.Catalog;
import com.eldavia.api.v4.CatalogItem;
import com.eldavia.api.v4.CatalogUpdater;
import com.eldavia.api.v4.EldaViaAPI;

import dk.quamevan.recordbeater.common.ActivityWorkout;
import dk.quamevan.recordbeater.common.AppHost;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.pro.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	Application app;
	LocalService service;
	ActivityController<ActivityWorkout> controller;
	ActivityWorkout workout;
	File folder;

	/**
	 * Registers the media content provider under the "media" authority and creates Music/Run in
	 * external storage, the folder every test writes into.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.prepare();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		folder = new File(Environment.getExternalStorageDirectory(), "Music/Run");
		folder.mkdirs();
	}

	/** An mp3-named file: an ID3v2.3 tag holding the given frames (id, text, ...) after padding bytes, then some audio bytes. */
	static File mp3(File f, int padding, String... frames) throws Exception {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		if (padding > 0)
			frame(tag, "PRIV", new byte[padding]);
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes("ISO-8859-1");
			// Byte 0 is left as 0, the text encoding byte of an ID3v2 text frame, which selects
			// ISO-8859-1. The text follows it.
			byte[] data = new byte[text.length + 1];
			System.arraycopy(text, 0, data, 1, text.length);
			frame(tag, frames[i], data);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag.size() > 0) {
			int n = tag.size();
			// The header holds "ID3", version 3.0, no flags, then the tag size as four 7-bit
			// bytes. For padding 2900 and a TBPM of "150" the size is 2910 + 14 = 2924, written as
			// 0, 0, 22, 108 (22 × 128 + 108).
			out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) });
			tag.writeTo(out);
		}
		// 200 bytes of alternating filler follow the tag, so the file has content beyond its tag.
		for (int i = 0; i < 200; i++)
			out.write(i % 2 == 0 ? 0xff : 0xfb);
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	/**
	 * Writes a 10-byte frame header, the 4-letter id, the size as a plain big-endian 32-bit number
	 * and two zero flag bytes, then the data. The header's 10 bytes are why padding 2900 yields a
	 * 2910-byte frame.
	 */
	private static void frame(ByteArrayOutputStream tag, String id, byte[] data) throws Exception {
		tag.write(id.getBytes("ISO-8859-1"));
		int n = data.length;
		tag.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0 });
		tag.write(data);
	}

	/** Puts a song with its tempo in a new catalog of the music service. */
	static void catalogSong(String artist, String title, double tempo) throws Exception {
		EldaViaAPI api = new EldaViaAPI();
		// Each call makes its own catalog, named with nanoTime so the names never repeat, and the
		// assert fails if the update is not processed within the 1000 wait.
		Catalog catalog = api.createCatalog("songs " + System.nanoTime());
		CatalogItem song = new CatalogItem("song " + System.nanoTime());
		song.set("artist", artist);
		song.set("title", title);
		song.set("tempo", String.valueOf(tempo));
		CatalogUpdater updater = new CatalogUpdater();
		updater.update(song);
		assertTrue(catalog.waitForUpdates(catalog.update(updater), 1000));
	}

	/** Runs the main thread's messages until the condition holds; returns the status line's texts seen on the way. */
	static List<String> until(Callable<Boolean> done, TextView status) throws Exception {
		List<String> seen = new ArrayList<String>();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Twenty seconds of wall time, because background analysis threads run in real time while
		// the main looper is driven by hand.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// When the looper is idle, a 2 ms sleep lets background work post its results, instead
			// of spinning without pause.
			if (main.isIdle()) {
				Thread.sleep(2);
			} else {
				main.runOneTask();
				// Records each distinct text the visible status view shows, in order of first
				// appearance, after every task. A null status skips this.
				if (status != null && status.getVisibility() == View.VISIBLE && !seen.contains(status.getText().toString()))
					seen.add(status.getText().toString());
			}
		}
		return seen;
	}

	static Callable<Boolean> analysed(final LocalService service) {
		return () -> service.getCurrentMediaPlayer().asyncBpmAnalyser.getStatus() == AsyncTask.Status.FINISHED;
	}

	static Callable<Boolean> played(final LocalService service) {
		// Both are needed: the started flag clears once the play task ends, but only isPlaying
		// shows that the song actually started.
		return () -> !service.getCurrentMediaPlayer().playRandomAsyncTaskStarted && service.getCurrentMediaPlayer().isPlaying();
	}

	/** Opens the workout from the home list, with the service it starts and binds; waits for the first analysis. */
	void openWorkout() throws Exception {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Taps the home list's first item and takes the intent it started, so the workout opens as
		// it would from the app.
		shadowOf(start.getListView()).performItemClick(0);
		Intent intent = shadowOf(start).getNextStartedActivity();
		service = AppHost.bindable(LocalService.class);
		controller = Robolectric.buildActivity(ActivityWorkout.class, intent).setup();
		workout = controller.get();
		AppHost.idle();
		// Stores service, controller and workout in fields for the later helpers, then waits for
		// the first analysis to finish.
		until(analysed(service), null);
	}

	/** Leaves the workout for the settings, where the music folder is picked, and comes back. */
	void pickFolder(String path) throws Exception {
		// The preference is written between pause and resume, so the resumed activity reads the
		// new folder. The wait ends once service.hostActivity is set.
		controller.pause();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_mymusic_folder", path).commit();
		controller.resume();
		until(() -> service.hostActivity != null, null);
	}

	String text(int id) {
		return ((TextView) workout.findViewById(id)).getText().toString();
	}

	void click(int id) {
		workout.findViewById(id).performClick();
	}

	Map<String, Double> cache() {
		Map<String, Double> rows = new HashMap<String, Double>();
		LocationDbAdapter db = LocationDbAdapter.open(app);
		// Column 1 is the file path and column 2 its tempo. Rows are keyed by file name only, so
		// equal names in different folders would collide.
		Cursor c = db.fetchAllNotes(folder.getPath());
		while (c.moveToNext())
			rows.put(new File(c.getString(1)).getName(), c.getDouble(2));
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void musicTabAnalysesTheFolderThenPlaysToTheCadence() throws Exception {
		mp3(new File(folder, "170bpm run.mp3"), 0);
		mp3(new File(folder, "tagged.mp3"), 0, "TBPM", "85");
		mp3(new File(folder, "Runner - Steady.mp3"), 0, "TPE1", "Runner", "TIT2", "Steady");
		mp3(new File(folder, "176bpm tempo.mp3"), 0);
		mp3(new File(folder, "95 bpm.mp3"), 0);
		catalogSong("Runner", "Steady", 150.4);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_cadence_basis", "fixed")
				.putString("preference_fixed_workout_bpm", "170").commit();
		openWorkout();

		pickFolder(folder.getPath());
		TextView status = (TextView) workout.findViewById(R.id.table_layout_music_analyse);
		// Collects the status texts while the analysis runs. The last is "5 of 5" because all five
		// files are counted, though only four get a tempo.
		List<String> seen = until(analysed(service), status);
		assertEquals("Bpm analysing songs...", seen.get(0));
		assertEquals("Bpm analysing 5 of 5 songs", seen.get(seen.size() - 1));
		assertEquals(View.GONE, status.getVisibility());
		assertEquals("Fixed cadence: 170 steps/min", text(R.id.table_layout_music_song_name));
		assertEquals("Fit 170 bpm", text(R.id.table_layout_music_current_bpm_default));
		// The pace is the cadence plus an offset of 5, so 175 for 170.
		assertEquals("Pace 175 bpm", text(R.id.table_layout_music_pace_label));
		assertEquals("Fixed", text(R.id.table_layout_music_mode));
		// Each file under its tempo and twice its tempo; the name with a space before "bpm" is not read.
		Map<String, Double> cache = cache();
		// Four rows: "95 bpm.mp3" has a space before "bpm" and no tag or catalog entry, so it gets
		// no tempo.
		assertEquals(4, cache.size());
		assertEquals(170, cache.get("170bpm run.mp3"), 0);
		assertEquals(85, cache.get("tagged.mp3"), 0);
		assertEquals(150.4, cache.get("Runner - Steady.mp3"), 0.001);
		assertEquals(176, cache.get("176bpm tempo.mp3"), 0);
		String run = new File(folder, "170bpm run.mp3").getPath(), tagged = new File(folder, "tagged.mp3").getPath();
		// 170 holds both files in this order: 170 from the name, and 85 doubled from the tag.
		// "Runner - Steady" sits under 150, its 150.4 rounded.
		assertEquals(java.util.Arrays.asList(run, tagged), service.getMusicMap().get(170));
		assertEquals(java.util.Arrays.asList(new File(folder, "Runner - Steady.mp3").getPath()), service.getMusicMap().get(150));

		// Play: a song within 1 bpm of the cadence, the 85 bpm one counting at its double.
		click(R.id.table_layout_music_play_bpm);
		until(played(service), null);
		String first = text(R.id.table_layout_music_song_name);
		assertTrue(first, first.equals("170bpm run") || first.equals("tagged"));
		assertEquals("170 bpm", text(R.id.table_layout_music_song_bpm));
		assertEquals("Next 170 bpm", text(R.id.table_layout_music_current_bpm_default));
		assertEquals("Skip current song", text(R.id.table_layout_music_play_long_label));

		// Don't like: that song is left out from now on, and the other one plays.
		click(R.id.table_layout_music_dont_like);
		until(played(service), null);
		String second = text(R.id.table_layout_music_song_name);
		assertNotEquals(first, second);
		assertTrue(second, second.equals("170bpm run") || second.equals("tagged"));
		click(R.id.table_layout_music_play_bpm);
		until(played(service), null);
		assertEquals(second, text(R.id.table_layout_music_song_name));

		// Faster: the cadence plus the pace offset of 5.
		click(R.id.table_layout_music_play_faster);
		until(played(service), null);
		assertEquals("176bpm tempo", text(R.id.table_layout_music_song_name));
		assertEquals("176 bpm", text(R.id.table_layout_music_song_bpm));

		click(R.id.table_layout_music_stop);
		AppHost.idle();
		assertFalse(service.getCurrentMediaPlayer().isPlaying());
		assertEquals("Fixed cadence: 170 steps/min", text(R.id.table_layout_music_song_name));
		assertEquals("- bpm", text(R.id.table_layout_music_song_bpm));
		assertEquals("Fit 170 bpm", text(R.id.table_layout_music_current_bpm_default));
	}

	/** A quick fling on the music tab, from one point to another. */
	void swipe(float x1, float y1, float x2, float y2) {
		// textview3 is the music tab's view. The swipe is dispatched to it directly, not routed
		// through the window.
		View tab = workout.findViewById(R.id.textview3);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Six events 10 ms apart, moving in fifths from start to end. For (100, 600) to (100,
			// 300) the y values are 600, 540, 480, 420, 360 and 300.
			tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		}
	}

	@Test
	public void swipesOnTheMusicTabPlayOnlyWhenTurnedOn() throws Exception {
		mp3(new File(folder, "170bpm run.mp3"), 0);
		mp3(new File(folder, "176bpm tempo.mp3"), 0);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_mymusic_folder", folder.getPath())
				.putString("preference_cadence_basis", "fixed").putString("preference_fixed_workout_bpm", "170").commit();
		openWorkout();
		// Switches to the music tab so the swipes reach its view.
		workout.getTabHost().setCurrentTabByTag("tab_test3");
		int toasts = ShadowToast.shownToastCount();

		swipe(100, 600, 100, 300);
		AppHost.idle();
		// With the preference off, a swipe shows no toast and starts nothing.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(service.getCurrentMediaPlayer().isPlaying());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_swipe", true).commit();
		swipe(100, 600, 100, 300);
		// An up swipe plays at the pace target, 170 + 5 = 175, so the 176 song plays.
		assertEquals("Up swipe: Pace", ShadowToast.getTextOfLatestToast());
		until(played(service), null);
		assertEquals("176bpm tempo", text(R.id.table_layout_music_song_name));

		swipe(400, 300, 100, 300);
		assertEquals("Left swipe: Play/next", ShadowToast.getTextOfLatestToast());
		until(played(service), null);
		assertEquals("170bpm run", text(R.id.table_layout_music_song_name));

		// Right, and a drift too wide for a vertical swipe, do nothing.
		swipe(100, 300, 400, 300);
		swipe(100, 600, 250, 300);
		AppHost.idle();
		// Only the two toasts from the up and left swipes were shown. The right swipe and the one
		// drifting 150 px sideways added none.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertFalse(service.getCurrentMediaPlayer().playRandomAsyncTaskStarted);
	}
}

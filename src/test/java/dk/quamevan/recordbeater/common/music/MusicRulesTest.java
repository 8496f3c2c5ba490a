/*
 * Checks the music tab's rules on top of MusicTest's fixture: which source supplies each file's
 * tempo, the message shown when nothing can play, and how songs are chosen against the cadence and
 * its tolerance. Each test writes files and preferences, then starts the service or the workout
 * and runs the main looper until the analysis or playback has settled. State lives in the shared
 * MusicTest instance, so its setUp must run before any helper of it is used.
 */
package dk.quamevan.recordbeater.common.music;

import static dk.quamevan.recordbeater.common.music.MusicTest.analysed;
import static dk.quamevan.recordbeater.common.music.MusicTest.catalogSong;
import static dk.quamevan.recordbeater.common.music.MusicTest.mp3;
import static dk.quamevan.recordbeater.common.music.MusicTest.played;
import static dk.quamevan.recordbeater.common.music.MusicTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import dk.quamevan.recordbeater.common.AppHost;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicRulesTest {

	final MusicTest tab = new MusicTest();
	File folder;

	@Before
	public void setUp() {
		// Must run first: it prepares the host, registers the media provider and creates the
		// folder that the tests write into.
		tab.setUp();
		folder = tab.folder;
	}

	String path(String name) {
		return new File(folder, name).getPath();
	}

	/**
	 * Takes key, value, key, value… and commits them at once, so the next resume or analysis reads
	 * them. An odd count fails on pairs[i + 1].
	 */
	void prefs(String... pairs) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(tab.app).edit();
		for (int i = 0; i < pairs.length; i += 2)
			e.putString(pairs[i], pairs[i + 1]);
		e.commit();
	}

	@Test
	public void eachTempoSourceInTurnAndWhatEachLeavesOut() throws Exception {
		// The cache first: a stored tempo wins over the name.
		mp3(new File(folder, "120bpm cached.mp3"), 0);
		// Seeds the tempo cache directly: one row for a file that exists and one for a file that
		// never does, so the analysis must drop the latter.
		LocationDbAdapter db = LocationDbAdapter.open(tab.app);
		db.insertBpmCacheEntry(path("120bpm cached.mp3"), 99, true);
		db.insertBpmCacheEntry(path("gone.mp3"), 140, true);
		db.close();
		// The name before the tag, the tag before the service, the service last.
		mp3(new File(folder, "160bpm tagged.mp3"), 0, "TBPM", "120");
		mp3(new File(folder, "tag.mp3"), 0, "TPE1", "Runner", "TIT2", "Tagged", "TBPM", "130");
		catalogSong("Runner", "Tagged", 140);
		mp3(new File(folder, "found.mp3"), 0, "TPE1", "Runner", "TIT2", "Found");
		catalogSong("runner", "found", 145.5);
		// A wma file's "BPM" in UTF-16.
		Files.write(new File(folder, "fast.wma").toPath(), "..B\0P\0M\0\0\0001\0008\0000\0".getBytes("ISO-8859-1"));
		// The tag is scanned for its first 3000 bytes only.
		mp3(new File(folder, "near.mp3"), 2900, "TBPM", "150");
		// The two frames differ only in padding: 2900 puts the tempo frame inside the scanned 3000
		// bytes, and 3100 pushes it past them.
		mp3(new File(folder, "deep.mp3"), 3100, "TBPM", "151");
		// The tempo must open the name.
		mp3(new File(folder, "95 bpm.mp3"), 0);
		// The service is not asked about an unknown artist, a "Track " title, and finds no other song.
		mp3(new File(folder, "plain.mp3"), 0);
		catalogSong("<unknown>", "plain", 111);
		mp3(new File(folder, "t1.mp3"), 0, "TPE1", "Runner", "TIT2", "Track 01");
		catalogSong("Runner", "Track 01", 112);
		mp3(new File(folder, "other.mp3"), 0, "TPE1", "Runner", "TIT2", "Nowhere");
		// The analysis reads the folder from this preference, so it is set before the service is
		// bound.
		prefs("preference_mymusic_folder", folder.getPath());

		LocalService service = AppHost.bindable(LocalService.class);
		until(analysed(service), null);
		// Every file read for a tag is closed again.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().startsWith(folder.getCanonicalPath() + "/"));
		// Six rows remain: the stored 99 beats the name's 120, the name's 160 beats the tag's 120,
		// the tag's 130 beats the catalog's 140, and the catalog matches "runner"/"found" to
		// "Runner"/"Found" regardless of case.
		Map<String, Double> cache = tab.cache();
		assertEquals(99, cache.get("120bpm cached.mp3"), 0);
		assertEquals(160, cache.get("160bpm tagged.mp3"), 0);
		assertEquals(130, cache.get("tag.mp3"), 0);
		assertEquals(145.5, cache.get("found.mp3"), 0);
		assertEquals(180, cache.get("fast.wma"), 0);
		assertEquals(150, cache.get("near.mp3"), 0);
		assertEquals(6, cache.size());
		assertNull(cache.get("gone.mp3"));
		// The map keys each file under its rounded tempo and under twice that, so 99 also sits
		// under 198, and 145.5 rounds up to 146 and doubles to 291.
		java.util.Dictionary<Integer, List<String>> map = service.getMusicMap();
		assertEquals(Arrays.asList(path("120bpm cached.mp3")), map.get(99));
		assertEquals(Arrays.asList(path("120bpm cached.mp3")), map.get(198));
		assertEquals(Arrays.asList(path("found.mp3")), map.get(146));
		assertEquals(Arrays.asList(path("found.mp3")), map.get(291));
		// 151 would come from deep.mp3's tag beyond the scan, and 111 and 112 from catalog songs
		// that must not be asked for.
		assertNull(map.get(151));
		assertNull(map.get(111));
		assertNull(map.get(112));
	}

	@Test
	public void theTabSaysWhyThereIsNothingToPlay() throws Exception {
		// Each pickFolder below pauses and resumes the workout, so the tab redraws its message for
		// the new folder.
		tab.openWorkout();
		tab.pickFolder(path("missing"));
		until(analysed(tab.service), null);
		assertEquals("Please specify a musik folder in Settings. And make sure that your phone is disconnected from any computer.",
				tab.text(R.id.table_layout_music_song_name));

		File file = mp3(new File(folder, "170bpm run.mp3"), 0);
		// A file instead of a folder: the message shows the path with a "/" appended.
		tab.pickFolder(file.getPath());
		until(analysed(tab.service), null);
		assertEquals("Invalid music path: " + file.getPath() + "/\nPlease specify your music folder in Settings",
				tab.text(R.id.table_layout_music_song_name));

		File empty = new File(folder, "empty");
		empty.mkdirs();
		new File(empty, "cover.jpg").createNewFile();
		tab.pickFolder(empty.getPath());
		until(analysed(tab.service), null);
		assertEquals("No music found in the folder specified. Please specify a folder with mp3 or wma music files in Settings.",
				tab.text(R.id.table_layout_music_song_name));

		File plain = new File(folder, "plain");
		plain.mkdirs();
		mp3(new File(plain, "one.mp3"), 0);
		mp3(new File(plain, "two.mp3"), 0);
		tab.pickFolder(plain.getPath());
		until(analysed(tab.service), null);
		assertEquals("Found 2 music files but none of them where bpm analyzed. Please read Help to find out how to download free analysed workout music and how to bpm analyse your existing music.",
				tab.text(R.id.table_layout_music_song_name));

		tab.click(R.id.table_layout_music_play_bpm);
		// Waits until the play task has ended rather than until playback starts, because with no
		// analysed song nothing plays.
		until(() -> !tab.service.getCurrentMediaPlayer().playRandomAsyncTaskStarted, null);
		assertEquals("No bpm analysed music in path " + plain.getPath() + "/", tab.text(R.id.table_layout_music_song_name));
		assertFalse(tab.service.getCurrentMediaPlayer().isPlaying());
	}

	/** Plays through the play button and returns the tempo shown. */
	String play() throws Exception {
		tab.click(R.id.table_layout_music_play_bpm);
		until(played(tab.service), null);
		return tab.text(R.id.table_layout_music_song_bpm);
	}

	@Test
	public void songsArePickedWithinTheToleranceOfTheCadence() throws Exception {
		mp3(new File(folder, "166bpm a.mp3"), 0);
		mp3(new File(folder, "172bpm b.mp3"), 0);
		mp3(new File(folder, "half.mp3"), 0, "TBPM", "85");
		mp3(new File(folder, "176bpm c.mp3"), 0);
		// Gives each file a 600000 ms duration in the shadow player, so positions, the 5 % intro
		// skip and a minute's playtime can be measured.
		for (String name : new String[] { "166bpm a.mp3", "172bpm b.mp3", "half.mp3", "176bpm c.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(name)), new ShadowMediaPlayer.MediaInfo(600000, 0));
		prefs("preference_mymusic_folder", folder.getPath(), "preference_cadence_basis", "fixed",
				"preference_fixed_workout_bpm", "170", "preference_bpm_tolerance", "0");
		tab.openWorkout();

		// Only the 85 bpm song fits 170 exactly, at its double.
		assertEquals("170 bpm", play());
		assertEquals("half", tab.text(R.id.table_layout_music_song_name));
		// Within 1 bpm of 163 none fits: the closest plays.
		prefs("preference_fixed_workout_bpm", "163", "preference_bpm_tolerance", "1");
		tab.pickFolder(folder.getPath());
		// With 163 and tolerance 1, the window 162–164 holds none of 166, 170 (85 doubled), 172
		// and 176, so the nearest, 166, plays.
		assertEquals("166 bpm", play());
		// Within 4 bpm of 168: 166, 170 and 172 fit, and the least played comes first.
		prefs("preference_fixed_workout_bpm", "168", "preference_bpm_tolerance", "4");
		tab.pickFolder(folder.getPath());
		// The window 164–172 holds 166, 170 and 172. The first two have each played once and 172
		// not at all, so 172 comes first.
		assertEquals("172 bpm", play());

		// A new cadence (the detector calls updateMusicTabLabelsAndSwitchToNewBpm with each) changes
		// the song only when it is more than 3 steps off and the song has played a minute beyond
		// where it started (the intro's 5 %, 30 s, skipped).
		prefs("preference_min_playtime", "1", "preference_spm_tolerance", "3", "preference_bpm_tolerance", "1",
				"preference_fixed_workout_bpm", "176");
		tab.pickFolder(folder.getPath());
		PersonalBestMediaPlayer player = tab.service.getCurrentMediaPlayer();
		// 30000 is 5 % of the 600000 ms duration set above, where the intro skip leaves the song.
		assertEquals(30000, player.getCurrentPosition(), 100);
		player.updateMusicTabLabelsAndSwitchToNewBpm();
		AppHost.idle();
		assertFalse(player.playRandomAsyncTaskStarted);
		// Moves the main looper's clock past the one-minute playtime, so from here only the step
		// difference decides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		prefs("preference_fixed_workout_bpm", "169");
		tab.pickFolder(folder.getPath());
		player.updateMusicTabLabelsAndSwitchToNewBpm();
		// 169 is exactly 3 steps from the 172 song, not more than 3, so the song stays.
		assertFalse(player.playRandomAsyncTaskStarted);
		prefs("preference_fixed_workout_bpm", "176");
		tab.pickFolder(folder.getPath());
		// 176 is 4 steps off and the minute has passed, so a new song starts, the 176 one within
		// the 1 bpm tolerance.
		player.updateMusicTabLabelsAndSwitchToNewBpm();
		until(played(tab.service), null);
		assertEquals("176bpm c", tab.text(R.id.table_layout_music_song_name));
	}
}

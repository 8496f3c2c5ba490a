/*
 * Robolectric tests of the settings screen and of the code that reads what it stores. The screen
 * is opened from the home list. tap finds a row by its preference title, choose picks a list entry
 * by its shown label, and subScreen returns the list of a nested screen; each idles the main
 * looper so that dialogs and listeners have run before the checks. The tests cover summaries,
 * which rows each cadence method enables, stored values, the voice-data check and the music folder
 * picker. They also check that BpmPlayer, PersonalBestMediaPlayer, MySensorEventListener and
 * LocalService pick up every offered value.
 */
package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListAdapter;
import android.widget.ListView;

import dk.quamevan.recordbeater.common.music.BpmPlayer;
import dk.quamevan.recordbeater.common.music.PersonalBestMediaPlayer;
import dk.quamevan.recordbeater.common.stepdetection.IntervalSpmProvider;
import dk.quamevan.recordbeater.common.stepdetection.MySensorEventListener;
import dk.quamevan.recordbeater.pro.Start;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// No unit is preset here, unlike the other test classes, so the settings start from their
		// defaults: miles and beatrun.
		AppHost.prepare();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so the work that follows a click, and any
		// dialog it shows, are in place.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home entry Settings (position 5), then the activity it starts. */
	private static ActivityController<Preferences> openSettingsFromHome() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		start.getListView().performItemClick(null, 5, 5);
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class, intent).setup();
		// Idles after setup so the work the screen posts while opening has run.
		idle();
		return c;
	}

	/** Taps the row with this title in a preference list. */
	private static void tap(ListView list, String title) {
		ListAdapter rows = list.getAdapter();
		for (int p = 0; p < rows.getCount(); p++) {
			Object row = rows.getItem(p);
			// Only Preference rows are matched; the first match is clicked by its position, with
			// no view.
			if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
				list.performItemClick(null, p, p);
				idle();
				return;
			}
		}
		// A missing title fails the test instead of passing silently.
		fail("no row " + title);
	}

	/** Taps a list preference and picks one of the choices its dialog shows. */
	private static void choose(ListView list, String title, String choice) {
		tap(list, title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] shown = shadowOf(dialog).getItems();
		// The choice is looked up among the dialog's shown labels, not the stored values, so it
		// must match the text exactly.
		int i = Arrays.asList(shown).indexOf(choice);
		assertTrue(title + " offers " + choice, i >= 0);
		shadowOf(dialog).clickOnItem(i);
		idle();
	}

	private static ListView subScreen(ListView list, String title) {
		tap(list, title);
		// A nested screen shows as a dialog; its list is the android.R.id.list view inside it.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
	}

	@Test
	public void settingsFromHomeOfferEveryChoiceAndStoreWhatIsPicked() {
		Preferences prefs = openSettingsFromHome().get();
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(prefs);
		ListView main = prefs.getListView();

		// Opening shows each stored default with its summary
		assertEquals("Distances shown in miles", prefs.findPreference(Preferences.preference_unit_type).getSummary());
		assertEquals("Detection method: beatrun", prefs.findPreference(Preferences.preference_cadence_basis).getSummary());

		ListView match = subScreen(main, "Cadence-music match");
		// The fixed steps/min row stays disabled until the cadence method is fixed.
		assertFalse(prefs.findPreference(Preferences.preference_fixed_workout_bpm).isEnabled());
		choose(match, "Minimum playtime", "10 min");
		assertEquals("Play each track at least 10min", prefs.findPreference(Preferences.preference_min_playtime).getSummary());
		choose(match, "Cadence tolerance", "5 SPM");
		assertEquals("Change music when the cadence changes by 5 SPM", prefs.findPreference(Preferences.preference_spm_tolerance).getSummary());
		choose(match, "Cadence detection", "Fixed steps/min");
		// The stored value is the choice's value, "fixed", while the row shows the label.
		assertEquals("fixed", stored.getString(Preferences.preference_cadence_basis, null));
		assertEquals("Detection method: fixed", prefs.findPreference(Preferences.preference_cadence_basis).getSummary());
		assertTrue(prefs.findPreference(Preferences.preference_fixed_workout_bpm).isEnabled());
		// In fixed mode the cadence tolerance no longer applies and is disabled.
		assertFalse(prefs.findPreference(Preferences.preference_spm_tolerance).isEnabled());
		choose(match, "Fixed steps/min", "175");
		assertEquals("Fixed steps/min: 175", prefs.findPreference(Preferences.preference_fixed_workout_bpm).getSummary());
		choose(match, "Music BPM tolerance", "+/- 2 BPM");
		assertEquals("Play music within +/- 2 BPM", prefs.findPreference(Preferences.preference_bpm_tolerance).getSummary());

		choose(main, "Extra pace tempo", "+10 BPM");
		assertEquals("The pace button adds 10 BPM to the music tempo", prefs.findPreference(Preferences.preference_pace_offset).getSummary());
		choose(main, "Km or miles", "Kilometers");
		assertEquals("Distances shown in km", prefs.findPreference(Preferences.preference_unit_type).getSummary());
		choose(main, "Training zone Min", "60 pct");
		assertEquals("Heart rate zone lower limit is 60 pct", prefs.findPreference(Preferences.preference_pulse_zone_min).getSummary());
		choose(main, "Training zone Max", "85 pct");
		choose(main, "Resting heart rate", "55");
		assertEquals("Rest heart rate: 55 BPM", prefs.findPreference(Preferences.preference_pulse_rest).getSummary());
		choose(main, "Max heart rate", "185");
		tap(main, "Swipe");
		tap(main, "Heart rate monitor");
		tap(main, "Skip beginning");
		tap(main, "Start music automatic");
		tap(main, "Auto pause");
		tap(main, "Countdown before start");
		tap(main, "Match music to HR zone");

		// Each list stores the value behind its label, for example "+/- 2 BPM" as "2" and "10 min"
		// as "10".
		assertEquals("175", stored.getString(Preferences.preference_fixed_workout_bpm, null));
		assertEquals("2", stored.getString(Preferences.preference_bpm_tolerance, null));
		assertEquals("10", stored.getString(Preferences.preference_min_playtime, null));
		assertEquals("5", stored.getString(Preferences.preference_spm_tolerance, null));
		assertEquals("10", stored.getString(Preferences.preference_pace_offset, null));
		assertEquals("km", stored.getString(Preferences.preference_unit_type, null));
		assertEquals("60", stored.getString(Preferences.preference_pulse_zone_min, null));
		assertEquals("85", stored.getString(Preferences.preference_pulse_zone_max, null));
		assertEquals("55", stored.getString(Preferences.preference_pulse_rest, null));
		assertEquals("185", stored.getString(Preferences.preference_pulse_max, null));
		assertTrue(stored.getBoolean(Preferences.preference_swipe, false));
		// The heart rate monitor setting is read through the Preferences helper rather than a raw
		// key.
		assertTrue(Preferences.useHeartRateMonitor(prefs));
		// Skip beginning was on before the tap, which stored false.
		assertFalse(stored.getBoolean(Preferences.preference_skip_intros, true));
		for (String key : new String[] { Preferences.preference_auto_start_music, Preferences.preference_auto_pause,
				Preferences.preference_start_workout_with_delay, Preferences.preference_match_music_to_pulse_zone })
			assertTrue(key, stored.getBoolean(key, false));

		// Voice feedback on runs the speech data check; a missing voice offers an install, Cancel turns it off
		tap(main, "Voice feedback");
		// The tap stores true at once, before the speech data check reports back.
		assertTrue(stored.getBoolean(Preferences.preference_voice_feedback, false));
		Intent check = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// A missing-data result brings the install offer.
		shadowOf(prefs).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You need to install a text-to-speech plugin from the Android Market to enable voice feedback.", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(stored.getBoolean(Preferences.preference_voice_feedback, true));
	}

	@Test
	public void musicFolderPickerListsFoldersWithMusicAndStoresThePickedOne() throws Exception {
		File sd = android.os.Environment.getExternalStorageDirectory();
		File runs = new File(sd, "Music/Runs");
		File slow = new File(sd, "Music/Slow");
		File docs = new File(sd, "Documents");
		runs.mkdirs(); slow.mkdirs(); docs.mkdirs();
		// Music is counted by extension regardless of case: both mp3 files and the wma count,
		// while the jpg, txt, doc and the file named "mp3" with no extension do not.
		for (File f : new File[] { new File(runs, "a 170bpm.mp3"), new File(runs, "B.MP3"), new File(runs, "cover.jpg"),
				new File(slow, "c.wma"), new File(slow, "notes.txt"), new File(docs, "x.doc"), new File(docs, "mp3") })
			f.createNewFile();

		ActivityController<Preferences> settings = openSettingsFromHome();
		Preferences prefs = settings.get();
		tap(prefs.getListView(), "Music folder");
		Intent intent = shadowOf(prefs).getNextStartedActivity();
		assertEquals(ActivityMusicFolderPicker.class.getName(), intent.getComponent().getClassName());
		// The settings screen is paused while the picker runs and resumed afterwards, as it would
		// be underneath it.
		settings.pause();

		ActivityMusicFolderPicker picker = Robolectric.buildActivity(ActivityMusicFolderPicker.class, intent).setup().get();
		// The folder scan finishes off the main thread; this polls up to 500 times at 10 ms until
		// the adapter is set.
		for (int i = 0; i < 500 && picker.getListAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		ListView list = picker.getListView();
		// Counts include subfolders, so the storage root and Music each hold 3 files; Documents,
		// which has no music, is not listed.
		assertEquals(4, list.getAdapter().getCount());
		String[] rows = new String[4];
		for (int i = 0; i < 4; i++)
			rows[i] = ((android.widget.TextView) list.getAdapter().getView(i, null, list)).getText().toString();
		// Sorted, since the row order is not part of the check.
		Arrays.sort(rows);
		assertEquals(Arrays.asList(sd.getPath() + " (3 music files)", sd.getPath() + "/Music (3 music files)",
				runs.getPath() + " (2 music files)", slow.getPath() + " (1 music files)"), Arrays.asList(rows));

		int music = 0;
		while (!((MusicFolder) list.getAdapter().getItem(music)).path.equals(sd.getPath() + "/Music")) music++;
		list.performItemClick(null, music, music);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// A confirm dialog names the folder; its positive button stores the folder and closes the
		// picker.
		assertEquals(sd.getPath() + "/Music", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(picker.isFinishing());

		// Resuming the settings screen refreshes the summary to the stored folder.
		settings.resume();
		assertEquals(sd.getPath() + "/Music", PreferenceManager.getDefaultSharedPreferences(prefs).getString(Preferences.preference_mymusic_folder, null));
		assertEquals("Music is played from " + sd.getPath() + "/Music", prefs.findPreference(Preferences.preference_mymusic_folder).getSummary());
	}

	/** A workout service with the heart-rate monitor connected. */
	static class ConnectedService extends LocalService {
		@Override
		public boolean isConnectedAndHaveReceivedHrmMessage() {
			// Reports the monitor as connected, so the heart-rate paths of the player and the
			// service run.
			return true;
		}
	}

	static class Player extends PersonalBestMediaPlayer {
		Player(LocalService s) {
			// Cadence is a fixed 160 steps/min, the base that nextBpm moves by the pace offset in
			// the zone checks below.
			super(s, s, new IntervalSpmProvider(160), true);
		}
		/**
		 * These expose protected members of the player to the checks.
		 */
		int paceOffset() { return getPaceOffset(); }
		int nextBpm() { return newBpmForPlaying(); }
	}

	@Test
	public void everyChoiceIsReadWhereTheWorkoutUsesIt() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		ConnectedService service = Robolectric.buildService(ConnectedService.class).get();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);
		// Zephyr monitor and pulse-zone matching are switched on, so the player steers tempo by
		// heart rate.
		sp.edit().putBoolean(Preferences.preference_heart_rate_monitor_zephyr, true)
				.putBoolean(Preferences.preference_match_music_to_pulse_zone, true).commit();
		PersonalBestTabActivity.demo = true; // no music folder analysis
		Player player;
		try {
			player = new Player(service);
		} finally {
			// Reset in finally so the static flag cannot leak into other tests, even if
			// construction throws.
			PersonalBestTabActivity.demo = false;
		}
		player.setPulsePace(true);

		for (String v : res.getStringArray(R.array.bpm_tolerance_options_values_preference)) {
			sp.edit().putString(Preferences.preference_bpm_tolerance, v).commit();
			// clearCache makes the player read the preference again; the value then shows up in a
			// static field of BpmPlayer.
			player.clearCache();
			assertEquals(Integer.parseInt(v), BpmPlayer.BPM_TOLLERANCE);
		}
		for (String v : res.getStringArray(R.array.spm_tolerance_options_values_preference)) {
			sp.edit().putString(Preferences.preference_spm_tolerance, v).commit();
			player.clearCache();
			assertEquals(Integer.parseInt(v), BpmPlayer.SPM_TOLLERANCE);
		}
		for (String v : res.getStringArray(R.array.min_playtime_options_values_preference)) {
			sp.edit().putString(Preferences.preference_min_playtime, v).commit();
			player.clearCache();
			assertEquals(Integer.parseInt(v), PersonalBestMediaPlayer.MIN_TIME_BEFORE_SWITCH);
		}
		for (String v : res.getStringArray(R.array.pace_offset_values_preference)) {
			sp.edit().putString(Preferences.preference_pace_offset, v).commit();
			// The pace offset is read on each call, so no cache is cleared here.
			assertEquals(Integer.parseInt(v), player.paceOffset());
		}
		int fixedModes = 0;
		for (String v : res.getStringArray(R.array.music_basis_values_preference)) {
			sp.edit().putString(Preferences.preference_cadence_basis, v).commit();
			if (new MySensorEventListener(service).useFixedWorkoutBpm())
				fixedModes++;
		}
		// Of the cadence methods offered, exactly one turns fixed steps/min on.
		assertEquals(1, fixedModes);
		for (String v : res.getStringArray(R.array.music_bpm_values_preference)) {
			sp.edit().putString(Preferences.preference_fixed_workout_bpm, v).commit();
			assertEquals(Integer.parseInt(v), new MySensorEventListener(service).getFixedWorkoutBpm());
		}

		// Heart rate at max is 100 pct of the reserve, at rest 0 pct
		String[] pulses = res.getStringArray(R.array.pulse_values_preference);
		// The lowest and highest heart rates the settings offer.
		String low = pulses[0], top = pulses[pulses.length - 1];
		for (String v : pulses) {
			sp.edit().putString(Preferences.preference_pulse_rest, v).putString(Preferences.preference_pulse_max, top).commit();
			service.lastHeartRate = top;
			service.clearCache();
			// With rest v and max top, a heart rate at top is 100 pct; when v equals top the
			// reserve is empty and 0 is returned.
			assertEquals(v.equals(top) ? 0 : 100, service.getHeartRatePct());
			sp.edit().putString(Preferences.preference_pulse_rest, low).putString(Preferences.preference_pulse_max, v).commit();
			service.lastHeartRate = v;
			service.clearCache();
			// The same check from the other end: rest at the lowest, max and heart rate at v,
			// giving 0 only when v is the lowest.
			assertEquals(v.equals(low) ? 0 : 100, service.getHeartRatePct());
		}

		// Below the zone the music speeds up by the pace offset, above it slows down
		sp.edit().putString(Preferences.preference_pace_offset, "5").putString(Preferences.preference_pulse_rest, "50")
				.putString(Preferences.preference_pulse_max, "190").commit();
		// Rest 50 and max 190 take effect only once the cached values are cleared.
		service.clearCache();
		for (String z : res.getStringArray(R.array.pulse_zone_values_preference)) {
			sp.edit().putString(Preferences.preference_pulse_zone_min, z).putString(Preferences.preference_pulse_zone_max, "100").commit();
			service.lastHeartRate = "50";
			// Heart rate 50 is 0 pct of the reserve, below every offered zone minimum, so the
			// tempo is 160 + 5 = 165.
			assertEquals(165, player.nextBpm());
			sp.edit().putString(Preferences.preference_pulse_zone_min, "50").putString(Preferences.preference_pulse_zone_max, z).commit();
			service.lastHeartRate = "190";
			// Heart rate 190 is 100 pct: above any zone maximum under 100, which gives 160 - 5 =
			// 155; with a maximum of 100 it is in the zone and stays at 160.
			assertEquals(z.equals("100") ? 160 : 155, player.nextBpm());
		}
	}

	@Test
	public void unitChoiceSwitchesDistancesBetweenKmAndMiles() {
		// The unit may be cached from earlier use; clearing it makes Formatter read the current
		// preference.
		Formatter.clearCache();
		Preferences prefs = openSettingsFromHome().get();
		// 1609.344 m is one mile, so the default miles shows 1.00; in km the same distance is
		// 1.61.
		assertEquals("1.00 miles", Formatter.getDistanceStr(1609.344f, prefs, null) + " " + Formatter.getDistanceUnitStr(1609.344f, prefs, null));
		choose(prefs.getListView(), "Km or miles", "Kilometers");
		assertEquals("1.61 km", Formatter.getDistanceStr(1609.344f, prefs, null) + " " + Formatter.getDistanceUnitStr(1609.344f, prefs, null));
		choose(prefs.getListView(), "Km or miles", "Miles");
		assertEquals("1.00 miles", Formatter.getDistanceStr(1609.344f, prefs, null) + " " + Formatter.getDistanceUnitStr(1609.344f, prefs, null));
	}

	/**
	 * Opening words of the warning shown for a wide music tolerance.
	 */
	private static final String WIDE_TOLERANCE = "RecordBeater will play more different music";

	@Test
	public void musicChoicesWarnAboveThreeBpmAndSwitchWhatApplies() {
		ActivityController<Preferences> settings = openSettingsFromHome();
		Preferences prefs = settings.get();
		ListView match = subScreen(prefs.getListView(), "Cadence-music match");
		choose(match, "Music BPM tolerance", "+/- 3 BPM");
		// +/- 3 BPM brings no warning; +/- 4 does.
		assertFalse(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(WIDE_TOLERANCE));
		choose(match, "Music BPM tolerance", "+/- 4 BPM");
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(WIDE_TOLERANCE));

		choose(match, "Cadence detection", "Fixed steps/min");
		// The fixed choice is stored, so a fresh settings screen starts with fixed steps/min
		// enabled and minimum playtime disabled.
		settings.pause().stop().destroy();
		prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		assertTrue(prefs.findPreference(Preferences.preference_fixed_workout_bpm).isEnabled());
		assertFalse(prefs.findPreference(Preferences.preference_min_playtime).isEnabled());
		idle();
		// Switching back to BeatFit enables the rows that fixed mode turned off and disables fixed
		// steps/min.
		choose(subScreen(prefs.getListView(), "Cadence-music match"), "Cadence detection", "Fitness cadence (BeatFit)");
		assertFalse(prefs.findPreference(Preferences.preference_fixed_workout_bpm).isEnabled());
		assertTrue(prefs.findPreference(Preferences.preference_min_playtime).isEnabled());
		assertTrue(prefs.findPreference(Preferences.preference_spm_tolerance).isEnabled());
	}

	@Test
	public void voiceFeedbackCheckResults() {
		Preferences prefs = openSettingsFromHome().get();
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(prefs);
		ListView main = prefs.getListView();

		// Voice data present: stays on, nothing asked
		tap(main, "Voice feedback");
		Intent check = shadowOf(prefs).getNextStartedActivityForResult().intent;
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(prefs).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		// The latest dialog is still the same object, so a passing check asks nothing.
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(stored.getBoolean(Preferences.preference_voice_feedback, false));

		// Turning it off checks nothing
		tap(main, "Voice feedback");
		assertFalse(stored.getBoolean(Preferences.preference_voice_feedback, true));
		ShadowActivity.IntentForResult next = shadowOf(prefs).getNextStartedActivityForResult();
		// Any activity started here must not be another speech data check.
		assertTrue(next == null || !TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.intent.getAction()));

		// Voice data missing: Install opens the installer and leaves voice feedback on
		tap(main, "Voice feedback");
		check = shadowOf(prefs).getNextStartedActivityForResult().intent;
		// A failed check, like missing data, brings the install offer.
		shadowOf(prefs).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(prefs).getNextStartedActivity().getAction());
		assertTrue(stored.getBoolean(Preferences.preference_voice_feedback, false));
	}

	@Test
	public void pickerWithNoMusicSaysSoAndIgnoresClicks() throws Exception {
		// Only a jpg exists under storage, so the scan finds no music.
		File other = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures");
		other.mkdirs();
		new File(other, "run.jpg").createNewFile();
		ActivityMusicFolderPicker picker = Robolectric.buildActivity(ActivityMusicFolderPicker.class).setup().get();
		android.widget.TextView message = (android.widget.TextView) picker.findViewById(R.id.async_all);
		// Polls for up to 5 s until the scan's message appears.
		for (int i = 0; i < 500 && !message.getText().toString().startsWith("No music"); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(message.getText().toString().startsWith("No music folders found."));
		assertEquals("Select music folder", ((android.widget.TextView) picker.findViewById(R.id.folder_header_top)).getText().toString());
		picker.getListView().performItemClick(null, 0, 0);
		// A click on the empty list brings no confirm dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

/*
 * Builds the app's settings screen in code and defines the keys under which every setting is
 * stored in the default SharedPreferences. onCreate first builds the preference tree, then greys
 * out options that do not apply to the stored cadence mode. One shared change listener picks a
 * branch by key and rewrites the summary from the incoming value; some branches also show an info
 * dialog or start a text-to-speech data check. The check's answer comes back through
 * onActivityResult, which can offer an install or untick voice feedback. A static helper lets
 * other code read the heart-rate-monitor flag without opening this screen.
 */
package dk.quamevan.recordbeater.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;

import dk.quamevan.recordbeater.common.music.PersonalBestMediaPlayer;

public class Preferences extends PreferenceActivity {
	/**
	 * Accepts every change to the skip-beginning checkbox as it is; returning true lets the new
	 * value be stored.
	 */
	private Preference.OnPreferenceChangeListener skipIntroBugAlert=new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return true;
		}
	};

	/**
	 * Key names shared with the rest of the app: the same strings are used here to build
	 * preferences and elsewhere to read the stored values.
	 */
	public static final String preference_stream = "preference_stream";
	public static final String preference_skip_intros = "preference_skip_intros";
	public static final String preference_music_source = "preference_music_source";
	public static final String preference_download_podrunner = "preference_download_podrunner";
	public static final String preference_pace_offset = "preference_pace_offset";
	public static final String preference_cadence_basis = "preference_cadence_basis";
	public static final String preference_auto_pause = "preference_auto_pause";
	public static final String preference_music_source_guide = "preference_music_source_guide";
	public static final String preference_match_music_to_pulse_zone = "preference_match_music_to_pulse_zone";
	public static final String preference_unit_type = "preference_unit_type";
	public static final String preference_bpm_tolerance = "preference_bpm_tolerance";
	public static final String preference_spm_tolerance = "preference_spm_tolerance";
	public static final String preference_min_playtime = "preference_min_playtime";
	public static final String preference_mymusic_folder = "preference_mymusic_folder";
	public static final String preference_fixed_workout_bpm = "preference_fixed_workout_bpm";
	public static final String preference_auto_start_music = "preference_auto_start_music";
	public static final String preference_heart_rate_monitor_zephyr = "preference_heart_rate_monitor_zephyr";
	public static final String preference_pulse_rest = "preference_pulse_rest";
	public static final String preference_pulse_max = "preference_pulse_max";
	public static final String preference_pulse_zone_min = "preference_pulse_zone_min";
	public static final String preference_pulse_zone_max = "preference_pulse_zone_max";
	public static final String preference_headphones_music_volume = "preference_headphones_music_volume";
	public static final String preference_speaker_music_volume = "preference_speaker_music_volume";
	public static final String preference_headphones_voice_volume = "preference_headphones_voice_volume";
	public static final String preference_speaker_voice_volume = "preference_speaker_voice_volume";
	public static final String preference_swipe = "preference_swipe";
	public static final String preference_voice_feedback = "preference_voice_feedback";
	public static final String preference_start_workout_with_delay = "preference_start_workout_with_delay";	
	/**
	 * Kept as a field so onResume can refresh its summary. It stays null until
	 * createPreferenceHierarchy has run, which is why onResume checks for null.
	 */
	PreferenceScreen musicFolderIntentPref;
	/**
	 * Outer activity reference used as the dialog context inside the anonymous listeners, where
	 * this refers to the listener itself; it is set at the start of onCreate.
	 */
	Preferences tis;
	/**
	 * Computed once when the class loads. Used as the fallback folder whenever no music folder has
	 * been stored yet.
	 */
	final static public String default_folder_location = Environment.getExternalStorageDirectory().getAbsolutePath();	
	/**
	 * Warning flow for a streaming checkbox. Unchecking the box means "stream", so that is the
	 * case that raises the data-usage dialog.
	 */
	private Preference.OnPreferenceChangeListener playFromLocalAlert = new Preference.OnPreferenceChangeListener() {
		// Holds the checkbox from the latest change so the dialog callbacks, which run later, can
		// set it again.
		CheckBoxPreference chkPref = null;
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Boolean newValueBoolean = (Boolean) newValue;
			chkPref = (CheckBoxPreference) preference;
			// Example: newValue false makes wantToStream true and opens the dialog; newValue true
			// is accepted with no dialog.
			if (wantToStream(newValueBoolean)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(tis);
				builder.setTitle("Warning");
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.eula_accept,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						// Accept keeps the box unchecked, so streaming stays on.
						chkPref.setChecked(false);
						// Only on platforms that PersonalBestMediaPlayer reports through
						// isPlatformWithBug, accepting streaming also unticks skip beginning.
						if(PersonalBestMediaPlayer.isPlatformWithBug()){
							CheckBoxPreference skipIntro = (CheckBoxPreference) getPreferenceManager().findPreference("preference_skip_intros");
							skipIntro.setChecked(false);
						}						
					}
				});
				builder.setNegativeButton(R.string.eula_refuse,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						// Refuse, and cancelling below, put the box back to checked, undoing the
						// change that was already accepted.
						chkPref.setChecked(true);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						chkPref.setChecked(true);
					}

				});
				builder.setMessage("RecordBeater has an unique feature which streams music to your phone with a beat exactly matching your workout rhythm.\n"
								+ "But please note that a flat rate data plan is recommended since starting this music stream will start downloading up to 50 MB data to your phone.\n"
								+ "You can still use the other features of RecordBeater which all has a more moderate data usage.\n"
								+ "Press Accept to allow streaming. Otherwise press Refuse.");
				builder.create().show();
			}
			// Always accepts the change at once; the dialog answer adjusts the checkbox
			// afterwards.
			return true;
		}
		private Boolean wantToStream(Boolean newValueBoolean) {
			return !newValueBoolean;
		}
	};
	/**
	 * Request code passed to startActivityForResult for the text-to-speech check. onActivityResult
	 * compares against it to tell that result apart from any other.
	 */
	private int ON_PREF_ENABLED_DATA_CHECK_CODE = 7649834;
	/**
	 * Shared by most preferences built below. It runs before the new value is stored, so summaries
	 * are built from newValue, not from the stored value. Keys with no branch here, such as the
	 * swipe toggle, fall through and are accepted unchanged.
	 */
	private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			if (preference.getKey().equals(preference_music_source)) {
				final String newValueStr = (String) newValue;
				// Greys out and enables the dependent settings for the chosen source before the
				// summary is updated.
				disableOrEnableMusicPreferences(preference, newValueStr);
				preference.setSummary(getString(R.string.preference_music_source_summary) + " " + newValueStr);
			} else if(preference.getKey().equals(preference_cadence_basis)) {
				final String newValueStr = (String) newValue;
				// Same as the music source branch, but for cadence-driven settings. For example,
				// switching to "beatrun" disables fixed steps/min.
				disableOrEnableCadencePreferences(preference, newValueStr);
				preference.setSummary(getString(R.string.preference_cadence_basis_summary) + " " + newValueStr);
			} else if(preference.getKey().equals(preference_unit_type)) {
				final String newValueStr = (String) newValue;
				preference.setSummary(getString(R.string.preference_unit_type_summary) + " " + newValueStr);
				// A unit change also calls Formatter.clearCache(), besides updating the summary.
				Formatter.clearCache();
			} else if(preference.getKey().equals(preference_bpm_tolerance)) {
				final String newValueStr = (String) newValue;
				preference.setSummary(getMusicNegligenceSummary(newValueStr));
				// The value is parsed as an integer. For example, "5" is above 3 and shows the
				// info dialog, while "2" only updates the summary. The change is accepted either
				// way.
				if(Integer.valueOf(newValueStr)>3){					
					AlertDialog.Builder builder=new AlertDialog.Builder(tis);
					builder.setTitle("Info");
					builder.setCancelable(true);
					// The OK button only closes the dialog; it does not undo the new tolerance.
					builder.setPositiveButton(R.string.eula_accept,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int which) {							
						}
					});				
					builder.setMessage(
							"RecordBeater will play more different music when you increase the BPM tolerance.\n"
							+"But be aware that setting the BPM tolerance above 3 BPM will reduce the feeling of running synchroniced to the rhythm of the selected music."
							);
					builder.create().show();
				}
			} else if(preference.getKey().equals(preference_spm_tolerance)) {
				final String newValueStr = (String) newValue;
				preference.setSummary(getCadenceNegligenceSummary(newValueStr));
			} else if(preference.getKey().equals(preference_pace_offset)) {
				final String newValueStr = (String) newValue;
				preference.setSummary(getPaceOffsetSummary(newValueStr));
			} else if(preference.getKey().equals(preference_min_playtime)) {
				final String newValueStr = (String) newValue;
				// Example: "5" gives the min-play-before-change text followed by " 5min".
				preference.setSummary(getString(R.string.preference_min_play_before_change) + " " + newValueStr + "min");
			} else if(preference.getKey().equals(preference_fixed_workout_bpm)) {
				final String newValueStr = (String) newValue;
				preference.setSummary(getString(R.string.preference_fixed_workout_bpm_summary) + " " + newValueStr);
			} else if(preference.getKey().equals(preference_mymusic_folder)) {
				// This branch ignores newValue and reads the stored folder, falling back to
				// default_folder_location when none is stored.
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(Preferences.this.getApplicationContext());
				preference.setSummary(getString(R.string.preference_mymusic_folder_summary) + " "	+ app_preferences.getString(preference_mymusic_folder, default_folder_location));
			} else if (preference.getKey().equals(preference_voice_feedback)) {
				final boolean newValueBoolean = (Boolean) newValue;
				// Only switching voice feedback on starts the check; switching it off needs
				// nothing more. The check's result arrives in onActivityResult with
				// ON_PREF_ENABLED_DATA_CHECK_CODE.
				if (newValueBoolean) {
					Intent checkIntent = new Intent();
					checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
					startActivityForResult(checkIntent,	ON_PREF_ENABLED_DATA_CHECK_CODE);
				}
			} else if(preference.getKey().equals(preference_pulse_zone_min)) {
				final String newValueStr = (String) newValue;
				preference.setSummary(getHrPulseZoneMinSummary(newValueStr));
			} else if(preference.getKey().equals(preference_pulse_zone_max)) {
				final String newValueStr = (String) newValue;
				preference.setSummary(getHrPulseZoneMaxSummary(newValueStr));
			} else if(preference.getKey().equals(preference_pulse_rest)) {
				final String newValueStr = (String) newValue;
				preference.setSummary(getHrPulseRestSummary(newValueStr));
			} else if(preference.getKey().equals(preference_pulse_max)) {
				final String newValueStr = (String) newValue;
				preference.setSummary(getHrPulseMaxSummary(newValueStr));
			}				
			// Returning true lets every change handled here be stored.
			return true;
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ON_PREF_ENABLED_DATA_CHECK_CODE) {
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				AlertDialog.Builder builder=new AlertDialog.Builder(tis);
				builder.setTitle("Warning");
				builder.setCancelable(true);
				// Install opens the system's text-to-speech data installer and leaves voice
				// feedback ticked.
				builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						Intent installIntent = new Intent();
						installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						startActivity(installIntent);
					}
				});			
				// Cancel and dismissing the dialog both untick voice feedback, so the setting is
				// not left on without voice data. Both look the checkbox up again by key rather
				// than keeping a reference.
				builder.setNegativeButton("Cancel",	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						CheckBoxPreference chkPref = (CheckBoxPreference) getPreferenceManager().findPreference(preference_voice_feedback);
						chkPref.setChecked(false);
					}
				});			
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						CheckBoxPreference chkPref = (CheckBoxPreference) getPreferenceManager().findPreference(preference_voice_feedback);
						chkPref.setChecked(false);
					}

				});
				builder.setMessage("You need to install a text-to-speech plugin from the Android Market to enable voice feedback.");
				builder.create().show();
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else so the listeners and dialogs have a context as soon as the
		// screen exists.
		tis = this;

		super.onCreate(savedInstanceState);
		// The hierarchy must be installed before setPreferenceEnabledStatus, because that method
		// finds preferences by key in the current screen.
		setPreferenceScreen(createPreferenceHierarchy());
		setPreferenceEnabledStatus();
	}

	@Override
	protected void onResume() {
		// Re-reads the stored folder each time the screen returns to the front, for example after
		// the folder picker activity closes, because the change listener branch is not the only
		// way the folder can be stored.
		super.onResume();
		SharedPreferences app_preferences;
		if (musicFolderIntentPref != null) {
			app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			musicFolderIntentPref.setSummary(getString(R.string.preference_mymusic_folder_summary)
							+ " "+ app_preferences.getString(preference_mymusic_folder, default_folder_location));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Applies the enable/disable rules for the stored values when the screen opens, since the
	 * change listener only runs on later edits. A key that is not in the hierarchy returns null
	 * and is skipped.
	 */
	private void setPreferenceEnabledStatus() {
		ListPreference preference = (ListPreference) getPreferenceManager().findPreference(preference_music_source);
		if(preference != null){
			disableOrEnableMusicPreferences(preference, preference.getValue());			
		}
		preference = (ListPreference) getPreferenceManager().findPreference(preference_cadence_basis);
		if(preference != null){
			disableOrEnableCadencePreferences(preference, preference.getValue());			
		}
	}
	
	/**
	 * Builds three top-level categories (music, workout, heart rate), and nests the cadence-music
	 * settings in a sub screen opened by tapping its row. For each list preference, the summary is
	 * set after addPreference. At that point the preference has loaded its stored value, or the
	 * default set just before, so getValue is filled in.
	 */
	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);

		// Inline preferences
		PreferenceCategory inlinePrefCatMusic = new PreferenceCategory(this);
		inlinePrefCatMusic.setTitle("Music settings");
		root.addPreference(inlinePrefCatMusic);

		// Cadence-music match sub screen
		PreferenceScreen screenPrefBpm = getPreferenceManager().createPreferenceScreen(this);
		screenPrefBpm.setTitle("Cadence-music match");
		screenPrefBpm.setSummary("RecordBeater can choose and play music matching your cadence while you are running");
		// The sub screen is added to the music category. The categories added to it next appear
		// only on the nested screen.
		inlinePrefCatMusic.addPreference(screenPrefBpm);
		
		
		// Inline workout bpm preferences
		PreferenceCategory inlinePrefCatWorkoutBpm = new PreferenceCategory(this);
		inlinePrefCatWorkoutBpm.setTitle("Workout steps/min settings");
		screenPrefBpm.addPreference(inlinePrefCatWorkoutBpm);

		// Cadence detection
		ListPreference listPrefBpmDetection = new ListPreference(this);
		listPrefBpmDetection.setEntries(R.array.music_basis_preference);
		listPrefBpmDetection.setEntryValues(R.array.music_basis_values_preference);
		listPrefBpmDetection.setDialogTitle("Detection method");
		listPrefBpmDetection.setKey(preference_cadence_basis);
		listPrefBpmDetection.setTitle("Cadence detection");
		// "beatrun" is one of the two values for which disableOrEnableCadencePreferences enables
		// the BeatRun settings and disables fixed steps/min.
		listPrefBpmDetection.setDefaultValue("beatrun");
		listPrefBpmDetection.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatWorkoutBpm.addPreference(listPrefBpmDetection);
		listPrefBpmDetection.setSummary(getString(R.string.preference_cadence_basis_summary) + " " + listPrefBpmDetection.getValue());
		
		// Bpm tolerance
		ListPreference listPrefBpmTolerance = new ListPreference(this);
		listPrefBpmTolerance.setEntries(R.array.bpm_tolerance_options_preference);
		listPrefBpmTolerance.setEntryValues(R.array.bpm_tolerance_options_values_preference);
		listPrefBpmTolerance.setDialogTitle("Music BPM tolerance");
		listPrefBpmTolerance.setKey(preference_bpm_tolerance);
		listPrefBpmTolerance.setTitle("Music BPM tolerance");
		listPrefBpmTolerance.setDefaultValue("1");
		listPrefBpmTolerance.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatWorkoutBpm.addPreference(listPrefBpmTolerance);
		listPrefBpmTolerance.setSummary(getMusicNegligenceSummary(listPrefBpmTolerance.getValue()));
		
		// Fixed workout bpm
		ListPreference listPrefFixedWorkoutBpm = new ListPreference(this);
		listPrefFixedWorkoutBpm.setEntries(R.array.music_bpm_values_preference);
		// Entries and entry values use the same array, so the stored string is exactly the label
		// shown, for example "165".
		listPrefFixedWorkoutBpm.setEntryValues(R.array.music_bpm_values_preference);
		listPrefFixedWorkoutBpm.setDialogTitle("Choose steps/min");
		listPrefFixedWorkoutBpm.setKey(preference_fixed_workout_bpm);
		listPrefFixedWorkoutBpm.setTitle("Fixed steps/min");
		listPrefFixedWorkoutBpm.setDefaultValue("165");
		listPrefFixedWorkoutBpm.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatWorkoutBpm.addPreference(listPrefFixedWorkoutBpm);
		listPrefFixedWorkoutBpm.setSummary(getString(R.string.preference_fixed_workout_bpm_summary) + " " + listPrefFixedWorkoutBpm.getValue());
		
		
		// Inline BeatRun preferences
		PreferenceCategory inlinePrefCatBeatRun = new PreferenceCategory(this);
		inlinePrefCatBeatRun.setTitle("BeatRun settings");
		screenPrefBpm.addPreference(inlinePrefCatBeatRun);
		
		// Minimum playtime
		ListPreference listPrefMinPlaytime = new ListPreference(this);
		listPrefMinPlaytime.setEntries(R.array.min_playtime_options_preference);
		listPrefMinPlaytime.setEntryValues(R.array.min_playtime_options_values_preference);
		listPrefMinPlaytime.setDialogTitle("Minimum playtime");
		listPrefMinPlaytime.setKey(preference_min_playtime);
		listPrefMinPlaytime.setTitle("Minimum playtime");
		listPrefMinPlaytime.setDefaultValue("5"); 
		listPrefMinPlaytime.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatBeatRun.addPreference(listPrefMinPlaytime);
		listPrefMinPlaytime.setSummary(getString(R.string.preference_min_play_before_change) + " " + listPrefMinPlaytime.getValue()+"min");
		

		// Cadence tolerance
		ListPreference listPrefSpmTolerance = new ListPreference(this);
		listPrefSpmTolerance.setEntries(R.array.spm_tolerance_options_preference);
		listPrefSpmTolerance.setEntryValues(R.array.spm_tolerance_options_values_preference);
		listPrefSpmTolerance.setDialogTitle("Cadence tolerance");
		listPrefSpmTolerance.setKey(preference_spm_tolerance);
		listPrefSpmTolerance.setTitle("Cadence tolerance");
		listPrefSpmTolerance.setDefaultValue("3");
		listPrefSpmTolerance.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatBeatRun.addPreference(listPrefSpmTolerance);
		listPrefSpmTolerance.setSummary(getCadenceNegligenceSummary(listPrefSpmTolerance.getValue()));


		//MyMusic folder intent		
		musicFolderIntentPref = getPreferenceManager().createPreferenceScreen(this);
		// Tapping this row launches ActivityMusicFolderPicker through its intent. This screen
		// stores no value of its own; its summary shows the stored folder.
		Intent idownload = new Intent(getApplicationContext(),ActivityMusicFolderPicker.class);
		musicFolderIntentPref.setIntent(idownload);
		musicFolderIntentPref.setTitle("Music folder");		
		final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		musicFolderIntentPref.setKey(preference_mymusic_folder);
		musicFolderIntentPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatMusic.addPreference(musicFolderIntentPref);
		musicFolderIntentPref.setSummary(getString(R.string.preference_mymusic_folder_summary) + " "	+ app_preferences.getString(preference_mymusic_folder, default_folder_location));

		
		// Pace offset
		ListPreference listPrefPaceOffset = new ListPreference(this);
		listPrefPaceOffset.setEntries(R.array.pace_offset_options_preference);
		listPrefPaceOffset.setEntryValues(R.array.pace_offset_values_preference);
		listPrefPaceOffset.setDialogTitle("Pace offset");
		listPrefPaceOffset.setKey(preference_pace_offset);
		listPrefPaceOffset.setTitle("Extra pace tempo");
		listPrefPaceOffset.setDefaultValue("5");
		listPrefPaceOffset.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatMusic.addPreference(listPrefPaceOffset);
		listPrefPaceOffset.setSummary(getPaceOffsetSummary( listPrefPaceOffset.getValue() ));

		// Skip beginning
		final CheckBoxPreference togglePref = new CheckBoxPreference(this);
		togglePref.setKey(preference_skip_intros);
		togglePref.setTitle("Skip beginning");
		togglePref.setSummary("Skip the first 5 pct of each music track");
		// Default true matches the wording that skips the first part of each track. Its listener
		// is the always-accept one, not the shared listener.
		togglePref.setDefaultValue(true);
		togglePref.setOnPreferenceChangeListener(skipIntroBugAlert);
		inlinePrefCatMusic.addPreference(togglePref);

		
		// Voice 
		CheckBoxPreference togglePrefVoice = new CheckBoxPreference(this);
		togglePrefVoice.setKey(preference_voice_feedback);
		togglePrefVoice.setTitle("Voice feedback");
		togglePrefVoice.setSummary("Auditive feedback w. pace and music BPM during workouts.");
		// Starts unticked. Ticking it runs the text-to-speech data check through the shared
		// listener.
		togglePrefVoice.setDefaultValue(false);
		togglePrefVoice.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatMusic.addPreference(togglePrefVoice);
		
		// Swipe
		CheckBoxPreference togglePrefSwipe = new CheckBoxPreference(this);
		togglePrefSwipe.setKey(preference_swipe);
		togglePrefSwipe.setTitle("Swipe");
		togglePrefSwipe.setSummary("Control music by swiping on the screen.");
		togglePrefSwipe.setDefaultValue(false);
		togglePrefSwipe.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatMusic.addPreference(togglePrefSwipe);
		
		// Inline preferences
		PreferenceCategory inlinePrefCatWorkout = new PreferenceCategory(this);
		inlinePrefCatWorkout.setTitle("Workout settings");
		root.addPreference(inlinePrefCatWorkout);

		// Miles or km
		ListPreference listPrefUnit = new ListPreference(this);
		listPrefUnit.setEntries(R.array.unit_options_preference);
		listPrefUnit.setEntryValues(R.array.unit_options_values_preference);
		listPrefUnit.setDialogTitle("Choose unit type");
		listPrefUnit.setKey(preference_unit_type);
		listPrefUnit.setOnPreferenceChangeListener(onPreferenceChangeListener);
		listPrefUnit.setTitle("Km or miles");
		// Stored value "miles" is the first-run default; the summary shows the raw stored value
		// after the unit-type summary text.
		listPrefUnit.setDefaultValue("miles");
		inlinePrefCatWorkout.addPreference(listPrefUnit);
		listPrefUnit.setSummary(getString(R.string.preference_unit_type_summary) + " " + listPrefUnit.getValue());
		
		// Auto start music
		final CheckBoxPreference togglePrefAutoStartMusic = new CheckBoxPreference(this);
		togglePrefAutoStartMusic.setKey(preference_auto_start_music);
		togglePrefAutoStartMusic.setTitle("Start music automatic");
		togglePrefAutoStartMusic.setSummary("Auto start music on first positive cadence during a workout");
		togglePrefAutoStartMusic.setDefaultValue(false);
		inlinePrefCatWorkout.addPreference(togglePrefAutoStartMusic);
		
		// Auto pause workout
		final CheckBoxPreference togglePrefAutoPause = new CheckBoxPreference(this);
		togglePrefAutoPause.setKey(preference_auto_pause);
		togglePrefAutoPause.setTitle("Auto pause");
		togglePrefAutoPause.setSummary("Pause workout timer when you are taking a break.");
		togglePrefAutoPause.setDefaultValue(false);
		inlinePrefCatWorkout.addPreference(togglePrefAutoPause);
		
		// Auto start workout with delay
		final CheckBoxPreference togglePrefAutoStartWorkout = new CheckBoxPreference(this);
		togglePrefAutoStartWorkout.setKey(preference_start_workout_with_delay);
		togglePrefAutoStartWorkout.setTitle("Countdown before start");
		togglePrefAutoStartWorkout.setSummary("Start workout with a 20 sec delay. Uncheck for instant start");
		togglePrefAutoStartWorkout.setDefaultValue(false);
		inlinePrefCatWorkout.addPreference(togglePrefAutoStartWorkout);

		
		// Inline preferences
		PreferenceCategory inlinePrefCatHr = new PreferenceCategory(this);
		inlinePrefCatHr.setTitle("Heart rate settings");
		root.addPreference(inlinePrefCatHr);

		// Heart rate monitor
		final CheckBoxPreference togglePrefHrZephyr = new CheckBoxPreference(this);
		togglePrefHrZephyr.setKey(preference_heart_rate_monitor_zephyr);
		togglePrefHrZephyr.setTitle("Heart rate monitor");
		togglePrefHrZephyr.setSummary("Use Zephyr heart rate monitor HxM Bluetooth");
		// Default false matches the fallback used by useHeartRateMonitor, so both report the same
		// value before the box is first changed.
		togglePrefHrZephyr.setDefaultValue(false);
		inlinePrefCatHr.addPreference(togglePrefHrZephyr);
		
		// HR zone min
		ListPreference listPrefHrPulseZoneMin = new ListPreference(this);
		// Min and max zone use the same option arrays. Their summaries describe the stored value
		// as a percentage.
		listPrefHrPulseZoneMin.setEntries(R.array.pulse_zone_options_preference);
		listPrefHrPulseZoneMin.setEntryValues(R.array.pulse_zone_values_preference);
		listPrefHrPulseZoneMin.setDialogTitle("Training zone Min");
		listPrefHrPulseZoneMin.setKey(preference_pulse_zone_min);
		listPrefHrPulseZoneMin.setTitle("Training zone Min");
		listPrefHrPulseZoneMin.setDefaultValue("50");
		listPrefHrPulseZoneMin.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatHr.addPreference(listPrefHrPulseZoneMin);
		listPrefHrPulseZoneMin.setSummary(getHrPulseZoneMinSummary(listPrefHrPulseZoneMin.getValue()));
				
		// HR zone max
		ListPreference listPrefHrPulseZoneMax = new ListPreference(this);
		listPrefHrPulseZoneMax.setEntries(R.array.pulse_zone_options_preference);
		listPrefHrPulseZoneMax.setEntryValues(R.array.pulse_zone_values_preference);
		listPrefHrPulseZoneMax.setDialogTitle("Training zone Max");
		listPrefHrPulseZoneMax.setKey(preference_pulse_zone_max);
		listPrefHrPulseZoneMax.setTitle("Training zone Max");
		listPrefHrPulseZoneMax.setDefaultValue("100");
		listPrefHrPulseZoneMax.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatHr.addPreference(listPrefHrPulseZoneMax);
		listPrefHrPulseZoneMax.setSummary(getHrPulseZoneMaxSummary(listPrefHrPulseZoneMax.getValue()));

		// Match music to pulse zone
		final CheckBoxPreference togglePrefHrMusicMatch = new CheckBoxPreference(this);
		togglePrefHrMusicMatch.setKey(preference_match_music_to_pulse_zone);
		togglePrefHrMusicMatch.setTitle("Match music to HR zone");
		togglePrefHrMusicMatch.setSummary("Change music bpm if training zone exceeded");
		togglePrefHrMusicMatch.setDefaultValue(false);
		inlinePrefCatHr.addPreference(togglePrefHrMusicMatch);
				
		// Rest pulse
		ListPreference listPrefHrPulseRest = new ListPreference(this);
		// Entries and values are the same array here too, so the stored resting and max heart
		// rates are the displayed numbers.
		listPrefHrPulseRest.setEntries(R.array.pulse_values_preference);
		listPrefHrPulseRest.setEntryValues(R.array.pulse_values_preference);
		listPrefHrPulseRest.setDialogTitle("Resting heart rate");
		listPrefHrPulseRest.setKey(preference_pulse_rest);
		listPrefHrPulseRest.setTitle("Resting heart rate");
		listPrefHrPulseRest.setDefaultValue("50");
		listPrefHrPulseRest.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatHr.addPreference(listPrefHrPulseRest);
		listPrefHrPulseRest.setSummary(getHrPulseRestSummary(listPrefHrPulseRest.getValue()));

		// Max pulse
		ListPreference listPrefHrPulseMax = new ListPreference(this);
		listPrefHrPulseMax.setEntries(R.array.pulse_values_preference);
		listPrefHrPulseMax.setEntryValues(R.array.pulse_values_preference);
		listPrefHrPulseMax.setDialogTitle("Max heart rate");
		listPrefHrPulseMax.setKey(preference_pulse_max);
		listPrefHrPulseMax.setTitle("Max heart rate");
		listPrefHrPulseMax.setDefaultValue("190");
		listPrefHrPulseMax.setOnPreferenceChangeListener(onPreferenceChangeListener);
		inlinePrefCatHr.addPreference(listPrefHrPulseMax);
		listPrefHrPulseMax.setSummary(getHrPulseMaxSummary(listPrefHrPulseMax.getValue()));
		
		return root;
	}

	/**
	 * Example: "3" gives the min-cadence-change text followed by " 3 SPM".
	 */
	private String getCadenceNegligenceSummary(String value){
		return getString(R.string.preference_min_cadence_change) + " " + value + " SPM";		
	}
	
	/**
	 * Example: "1" gives the tolerance text followed by " +/- 1 BPM".
	 */
	private String getMusicNegligenceSummary(String value){
		return getString(R.string.preference_bpm_tolerance_summary) + " +/- "+ value + " BPM";		
	}

	/**
	 * The value is placed between two resource strings, for example start text, " 5 ", then end
	 * text.
	 */
	private String getPaceOffsetSummary(String value){
		return  getString(R.string.preference_pace_offset_start) + " " + value + " " + getString(R.string.preference_pace_offset_end);		
	}
	
	private String getHrPulseZoneMinSummary(String value) {
		return "Heart rate zone lower limit is " + value + " pct";		
	}

	private String getHrPulseZoneMaxSummary(String value) {
		return "Heart rate zone upper limit is " + value + " pct";
	}
	

	private String getHrPulseRestSummary(String value) {
		return "Rest heart rate: " + value + " BPM";		
	}	

	private String getHrPulseMaxSummary(String value) {
		// The hint in the summary, for example age 30, gives 205 - 15 = 190, the same as this
		// preference's default.
		return "Max heart rate: " + value + " BPM\n(Approx: 205 - (age/2))";		
	}	

	/**
	 * Acts only when called with the music-source preference. The value "mixes" enables the
	 * settings group keyed preference_podrunner_music_settings and disables
	 * preference_my_music_settings; any other value does the reverse.
	 */
	private void disableOrEnableMusicPreferences(Preference musicSourcePreference,String valueStr) {
		if (musicSourcePreference.getKey().equals(preference_music_source)) {

			Preference childToDisable;
			Preference childToEnable;
			if (valueStr.equals("mixes")) {// music source changed to Podrunner
				childToDisable  = getPreferenceManager().findPreference("preference_my_music_settings");
				childToEnable = getPreferenceManager().findPreference("preference_podrunner_music_settings");
			} else {// music source changed to MyMusic
				childToDisable  = getPreferenceManager().findPreference("preference_podrunner_music_settings");
				childToEnable = getPreferenceManager().findPreference("preference_my_music_settings");
			}
			childToDisable.setEnabled(false);				
			childToEnable.setEnabled(true);				
		}
	}

	/**
	 * Acts only when called with the cadence-basis preference. "beatfit" and "beatrun" enable
	 * cadence tolerance and minimum playtime and disable fixed steps/min. Any other value enables
	 * fixed steps/min and auto-start music and disables the other two. Each lookup is
	 * null-checked, so a key missing from the screen is skipped.
	 */
	private void disableOrEnableCadencePreferences(Preference cadenceBasisPreference,String valueStr) {
		if (cadenceBasisPreference.getKey().equals(preference_cadence_basis)) {
			if (valueStr.equals("beatfit") || valueStr.equals("beatrun")) {
				Preference childToDisable	= getPreferenceManager().findPreference(preference_fixed_workout_bpm);
				if(childToDisable != null)
					childToDisable.setEnabled(false);				
				Preference childToEnable = getPreferenceManager().findPreference(preference_spm_tolerance);
				if(childToEnable != null)
					childToEnable.setEnabled(true);				
				childToEnable = getPreferenceManager().findPreference(preference_min_playtime);
				if(childToEnable != null)
					childToEnable.setEnabled(true);				
			} else {
				Preference	childToEnable = getPreferenceManager().findPreference(preference_fixed_workout_bpm);
				if(childToEnable != null)
					childToEnable.setEnabled(true);				
				childToEnable = getPreferenceManager().findPreference(preference_auto_start_music);
				if(childToEnable != null)
					childToEnable.setEnabled(true);				
				Preference childToDisable = getPreferenceManager().findPreference(preference_spm_tolerance);
				if(childToDisable != null)
					childToDisable.setEnabled(false);				
				childToDisable = getPreferenceManager().findPreference(preference_min_playtime);
				if(childToDisable != null)
					childToDisable.setEnabled(false);				
			}				
		}
	}

	/**
	 * Static, so other code can ask whether to use the heart rate monitor from any Context without
	 * this activity. It reads the same key and false default as the checkbox above.
	 */
	public static boolean useHeartRateMonitor(Context context) {
		boolean useHr = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(preference_heart_rate_monitor_zephyr, false);
		return useHr;
	}

}

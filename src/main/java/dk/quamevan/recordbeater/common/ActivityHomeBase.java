/*
 * Base home screen with a nine-entry list that starts the workout, interval, race, program,
 * history, settings, help, download and feedback screens, plus an options menu and page tracking
 * through the analytics tracker. On early runs it chains setup dialogs: showConfigurationDialogs
 * offers the music download, each answer continues to the km-or-miles choice, and that continues
 * to the text-to-speech check, whose outcome arrives in onActivityResult. Each step is skipped
 * once its flag is set in SharedPreferences. The chain starts in onCreate when alreadyAgreedToEula
 * is true; otherwise it starts after the EULA is accepted and the introduction screen returns.
 */
package dk.quamevan.recordbeater.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.divideandconquer.Eula;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.common.interval.ActivityIntervalSetup;
import dk.quamevan.recordbeater.common.interval.LocalIntervalService;
import dk.quamevan.recordbeater.common.programs.RunningProgramSelector;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityHomeBase extends ListActivity implements Eula.OnEulaAgreedTo {

	GoogleAnalyticsTracker tracker;
	/**
	 * Request code for the text-to-speech data check; onActivityResult tells it apart from
	 * INTRO_ACTIVITY by value alone.
	 */
	private int ON_PREF_ENABLED_DATA_CHECK_CODE = 28762154;

	/**
	 * Keys of the once-only flags. The download flag lives in its own preferences file, the unit
	 * and text-to-speech flags in start_up_preferences, and the feedback flag in
	 * feedback_activity_shown_preferences.
	 */
	private final String DOWNLOAD_OFFER_SHOWN = "download_offer_shown";
	private final String KM_OR_MILES_SHOWN = "km_or_miles_shown";
	private final String TTS_DOWNLOAD_SHOWN = "tts_download_shown";
	final String FEEDBACK_CALL_SHOWN = "FEEDBACK_CALL_SHOWN";
	
	private static final int INTRO_ACTIVITY = 9284753;
	/**
	 * Options-menu item ids, matched against MenuItem.getItemId in onOptionsItemSelected.
	 */
	final int INTRO = 0;
	final int FEEDBACK = 1;
	final int DOWNLOAD = 2;
	final int REGISTRATION = 3;
	final int SETTINGS = 4;
	final int HELP = 5;
	final int EXIT = 6;
	/**
	 * When false, onCreate does not start the setup dialogs; onEulaAgreedTo reaches them through
	 * the introduction screen instead.
	 */
	protected boolean alreadyAgreedToEula = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// findViewById only finds the header if the content view is already set when this runs;
		// without it the call returns null and this line throws.
		findViewById(R.id.head).getBackground().setAlpha(200);

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		tracker.trackPageView("/");

		// forceShowFeedback writes its once-only flag on its first call, so the rating screen can
		// open automatically at most on that first launch.
		if (forceShowFeedback()) {
			tracker.trackPageView("/feedback");
			Intent rate = new Intent(getApplicationContext(), Rate.class);
			startActivity(rate);
		}
		
		if (alreadyAgreedToEula) {
			showConfigurationDialogs();
		}
	}

	/**
	 * Second link of the setup chain: ask for units if they have not been chosen yet, otherwise go
	 * straight on to the text-to-speech step.
	 */
	private void postDownloadOffer() {
		if (kmOrMilesChoice())  {
			kmOrMilesAlert();
		} else {
			postKmMilesSetting();
		}
	}

	private void postKmMilesSetting() {
		if (ttsDownloadOffer()) {
			ttsDownloadAlert();
		}
	}

	/**
	 * Every button continues the chain. Download and Never store the flag so the offer is not
	 * shown again, while Later stores nothing, so the offer returns on the next run that reaches
	 * showConfigurationDialogs.
	 */
	private void downloadOfferAlert() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Free music package")
		.setMessage("Sportunes.eu sponsores a sample song in all tempos from 130 to 190 bpm. A perfect start if you want to run on beat.\n\nStart download of this music package (150 MB) now?")
		.setPositiveButton("Download", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences preferences = ActivityHomeBase.this.getSharedPreferences("my_download_offer_shown_preferences", MODE_PRIVATE);
				preferences.edit().putBoolean(ActivityHomeBase.this.DOWNLOAD_OFFER_SHOWN, true).commit();
				Intent i = new Intent(ActivityHomeBase.this, LocalDownloadService.class);
				i.putExtra("startDownloadNow", true);
				startService(i);
				postDownloadOffer();
			}

		})
		.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				postDownloadOffer();
			}
		}) 
		.setNegativeButton("Never", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences preferences = ActivityHomeBase.this.getSharedPreferences("my_download_offer_shown_preferences", MODE_PRIVATE);
				preferences.edit().putBoolean(ActivityHomeBase.this.DOWNLOAD_OFFER_SHOWN, true).commit();
				postDownloadOffer();
			}
		})
		.show();
	}

	/**
	 * Both answers store the unit in the default preferences under preference_unit_type, set the
	 * shown flag and continue to the text-to-speech step.
	 */
	private void kmOrMilesAlert() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Imperial or metric units?")
		.setPositiveButton("Miles", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ActivityHomeBase.this);
				app_preferences.edit().putString("preference_unit_type", "miles").commit();
				SharedPreferences preferences = ActivityHomeBase.this.getSharedPreferences("start_up_preferences", MODE_PRIVATE);
				preferences.edit().putBoolean(KM_OR_MILES_SHOWN, true).commit();
				postKmMilesSetting();
			}

		})
		.setNegativeButton("Km", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ActivityHomeBase.this);
				app_preferences.edit().putString("preference_unit_type", "km").commit();
				SharedPreferences preferences = ActivityHomeBase.this.getSharedPreferences("start_up_preferences", MODE_PRIVATE);
				preferences.edit().putBoolean(KM_OR_MILES_SHOWN, true).commit();
				postKmMilesSetting();
			}
		})
		.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The introduction screen returning starts the setup chain, whatever its result code.
		if (requestCode == INTRO_ACTIVITY) {
			showConfigurationDialogs();
		}

		// Result of the voice-data check started in ttsDownloadAlert.
		if (requestCode == ON_PREF_ENABLED_DATA_CHECK_CODE) {
			// Voice data is present, so voice feedback is turned on and the check is never offered
			// again.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
				app_preferences.edit().putBoolean("preference_voice_feedback", true).commit();
				SharedPreferences preferences = getSharedPreferences("start_up_preferences", MODE_PRIVATE);
				preferences.edit().putBoolean(TTS_DOWNLOAD_SHOWN, true).commit();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Voice feedback");
				builder.setCancelable(true);
				// Install stores nothing, so the check runs again the next time the chain reaches
				// it.
				builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent installIntent = new Intent();
						installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						startActivity(installIntent);
					}
				});
				// Later turns voice feedback off but leaves the flag unset, so the question
				// returns; Cancel also sets the flag.
				builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ActivityHomeBase.this);
						app_preferences.edit().putBoolean("preference_voice_feedback", false).commit();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ActivityHomeBase.this);
						app_preferences.edit().putBoolean("preference_voice_feedback", false).commit();
						SharedPreferences preferences = getSharedPreferences("start_up_preferences", MODE_PRIVATE);
						preferences.edit().putBoolean(TTS_DOWNLOAD_SHOWN, true).commit();
					}
				});
				builder.setMessage("You can enable voice feedback by installing a text-to-speech plugin from Google Play (Android Market).");
				builder.create().show();
			}
		}			
	}

	/**
	 * First link of the setup chain; both branches end in postDownloadOffer.
	 */
	private void showConfigurationDialogs() {
		if (showMusicPackageDownloadOffer()) {
			downloadOfferAlert();
		} else {
			postDownloadOffer();
		}
	}
	
	/**
	 * Starts the voice-data check for a result. When more than one engine can answer, the system
	 * asks the user to pick one, so a toast explains that first.
	 */
	private void ttsDownloadAlert() {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		PackageManager packManager = getPackageManager();
		List<ResolveInfo> lst = packManager.queryIntentActivities(checkIntent, 0);
		if(lst.size() > 1) {
			Toast.makeText(this, "Please select a text-to-speech engine", Toast.LENGTH_LONG).show();
		}

		startActivityForResult(checkIntent, ON_PREF_ENABLED_DATA_CHECK_CODE);
	}


	/**
	 * These three return true while the matching flag is missing, since getBoolean defaults to
	 * false.
	 */
	private boolean showMusicPackageDownloadOffer() {
		return !getSharedPreferences("my_download_offer_shown_preferences", MODE_PRIVATE).getBoolean(DOWNLOAD_OFFER_SHOWN, false);
	}

	private boolean kmOrMilesChoice() {
		return !getSharedPreferences("start_up_preferences", MODE_PRIVATE).getBoolean(KM_OR_MILES_SHOWN, false);
	}

	private boolean ttsDownloadOffer() {
		return !getSharedPreferences("start_up_preferences", MODE_PRIVATE).getBoolean(TTS_DOWNLOAD_SHOWN, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the home screen ends any running workout, race or interval service.
		stopService(new Intent(getApplicationContext(), LocalService.class));
		stopService(new Intent(getApplicationContext(), LocalRaceService.class));
		stopService(new Intent(getApplicationContext(), LocalIntervalService.class));
	}

	/**
	 * The entry order must match the positions in onListItemClick: entry 0 is Workout and entry 8
	 * is Feedback.
	 */
	protected void fillData() {

		ArrayList<MainMenu> menuItems = new ArrayList<MainMenu>();

		menuItems.add(new MainMenu(R.drawable.main_selector_stats, "Workout"));
		menuItems.add(new MainMenu(R.drawable.main_selector_interval, "Interval"));
		menuItems.add(new MainMenu(R.drawable.main_selector_race, "Race yourself"));
		menuItems.add(new MainMenu(R.drawable.main_selector_shoes, "Programs"));
		menuItems.add(new MainMenu(R.drawable.main_selector_history, "History"));
		menuItems.add(new MainMenu(R.drawable.main_selector_settings, "Settings"));
		menuItems.add(new MainMenu(R.drawable.main_selector_help, "Help"));
		menuItems.add(new MainMenu(R.drawable.main_selector_download, "Download"));
		menuItems.add(new MainMenu(R.drawable.main_selector_speak, "Feedback"));

		ActivityAdapter menuAdapter = new ActivityAdapter(this, R.layout.activity_row, menuItems, this);

		setListAdapter(menuAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Context ctx = getApplicationContext();
		Intent i = null;

		// Each case opens one screen and records a page view; a position without a case leaves i
		// null, and nothing starts.
		switch(position) {
		case 0:  
			i = new Intent(ctx, ActivityWorkout.class);
			tracker.trackPageView("/workout");
			break;
		case 1: 
			i = new Intent(ctx, ActivityIntervalSetup.class);
			tracker.trackPageView("/interval");
			break;
		case 2: 
			i = new Intent(ctx, ActivityRaceSetup.class);
			tracker.trackPageView("/race");
			break;
		case 3: 
			i = new Intent(ctx, RunningProgramSelector.class); 
			tracker.trackPageView("/program");
			break;
		case 4: 
			i = new Intent(ctx, ActivityHistory.class);
			tracker.trackPageView("/history");
			break;
		case 5: 
			i = new Intent(ctx, Preferences.class); 
			tracker.trackPageView("/settings");
			break;
		case 6: 
			// Help opens a web page in whatever app handles ACTION_VIEW.
			i = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://help.example/p/help.html"));
			tracker.trackPageView("/help");
			break;
		case 7: 
			i = new Intent(ctx, ActivityDownloadMusic.class);
			tracker.trackPageView("/download");
			break;
		case 8: 
			i = new Intent(ctx, Rate.class);
			tracker.trackPageView("/feedback");
			break;
		}

		if(i != null) {
			startActivity(i);
		}
	}

	public boolean forceShowFeedback() {
		SharedPreferences preferences = getSharedPreferences("feedback_activity_shown_preferences", MODE_PRIVATE);

		// Force show only once
		if (!preferences.getBoolean(ActivityHomeBase.this.FEEDBACK_CALL_SHOWN, false)) {
			preferences.edit().putBoolean(ActivityHomeBase.this.FEEDBACK_CALL_SHOWN, true).commit();
		} else {
			return false;
		}

		// Opens its own database adapter and closes it, together with the cursor, before
		// returning.
		LocationDbAdapter mDbHelper = LocationDbAdapter.open(this);
		float totalDistance = 0;
		int totalTracks = 0;

		// Sums the distance column over all tracks and counts them. For example, six tracks of
		// 5500 give 33000 and a count of 6, which passes both tests; five tracks of 10000 fail the
		// count test.
		Cursor mTracksCursor = mDbHelper.fetchTracks();
		if (mTracksCursor.moveToFirst()) {
			do {
				totalTracks++;
				float distance = mTracksCursor.getFloat(mTracksCursor.getColumnIndex("distance"));
				totalDistance += distance;
			} while(mTracksCursor.moveToNext());
		}
		mTracksCursor.close();
		mDbHelper.close();

		return totalDistance > 30000 && totalTracks > 5;
	}

	@Override
	public void onEulaAgreedTo() {
		tracker.trackEvent("EULA", "Agreed", null, 1);
		Intent intro = new Intent(getApplicationContext(), GuideIntroduction.class);
		// Started for a result so that onActivityResult can start the setup chain when the
		// introduction closes.
		startActivityForResult(intro, INTRO_ACTIVITY);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Sends the tracking data queued while the screen was shown.
		tracker.dispatch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stop the tracker when it is no longer needed.
		tracker.stop();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and rebuilt before each display so that Registration appears only while
		// LimitationService reports a trial.
		menu.clear();

		if (LimitationService.isTrial(this)) {
			menu.add(0, REGISTRATION, 0, "Registration");
		}
		menu.add(0, SETTINGS, 0, "Settings");
		menu.add(0, HELP, 0, "Help");
		menu.add(0, EXIT, 0, "Exit");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Context ctx = getApplicationContext();

		// onPrepareOptionsMenu adds Registration, Settings, Help and Exit. Registration opens the
		// code dialog; Settings and Help start their screens and record a page view.
		switch (item.getItemId()) {
		case INTRO:
			Intent intent = new Intent(ctx, GuideIntroduction.class);
			tracker.trackPageView("/intro");
			startActivity(intent);
			break;
		case FEEDBACK:
			intent = new Intent(ctx, Rate.class);
			tracker.trackPageView("/feedback");
			startActivity(intent);
			break;
		case DOWNLOAD:
			intent = new Intent(ctx, ActivityDownloadMusic.class);
			tracker.trackPageView("/download");
			startActivity(intent);
			break;
		case REGISTRATION:
			showRegistrationCodeAlert();
			break;
		case SETTINGS:
			Intent i = new Intent(ctx, Preferences.class); 
			tracker.trackPageView("/settings");
			startActivity(i);
			break;
		case HELP:
			i = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://help.example/p/help.html"));
			tracker.trackPageView("/help");
			startActivity(i);
			break;
		case EXIT:
			stopService(new Intent(getApplicationContext(), LocalService.class));
			stopService(new Intent(getApplicationContext(), LocalRaceService.class));
			stopService(new Intent(getApplicationContext(), LocalIntervalService.class));
			// Exit also stops the download service, which onResume leaves running, then ends the
			// whole process.
			stopService(new Intent(getApplicationContext(), LocalDownloadService.class));
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		}

		return true;
	}

	/**
	 * Fills the home list rows from MainMenu entries.
	 */
	class ActivityAdapter extends ArrayAdapter {

		private ArrayList<MainMenu> menuItems;
		private Activity activity;

		public ActivityAdapter(Context context, int textViewResourceId, ArrayList<MainMenu> menuItems, Activity activity) {
			super(context, textViewResourceId, menuItems);
			this.menuItems = menuItems; 
			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Reuses a recycled row when one is offered and inflates activity_row only otherwise;
			// a missing label or icon view is skipped.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_row, null);
			}

			MainMenu menuItem = menuItems.get(position);

			if (menuItem != null) {
				TextView label = (TextView) v.findViewById(R.id.activity_row_label);
				if (label != null) 
					label.setText(menuItem.text);

				ImageView image = (ImageView) v.findViewById(R.id.activitylist_icon);

				if (image != null) 
					image.setImageResource(menuItem.icon);
			}

			return v;
		}
	}
	
	/**
	 * The typed code goes to LimitationService.enterRegistrationCode, and only a true result is
	 * tracked as an unlock event. Cancel does nothing.
	 */
	private void showRegistrationCodeAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Enter registration code");
		alert.setMessage("Unlock all features in RecordBeater by entering the registration code");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setSingleLine();
		
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String value = input.getText().toString();
			boolean unlocked = LimitationService.enterRegistrationCode(ActivityHomeBase.this, value);
			if (unlocked) tracker.trackEvent("EULA", "Unlocked", null, 1);
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
	}
}

/*
 * Robolectric tests of the home screen: its nine entries, each opening its screen and logging a
 * page view with the analytics tracker, and the first-run chain. That chain shows the licence
 * agreement, starts the guide for a result, offers the music package, asks for units and checks
 * text-to-speech data. Answers are stored so a later start skips them, while put-off questions
 * come back. Exit stops four services, finishes and kills the process. click and latestTitle
 * always act on the newest alert dialog, so each click must follow the dialog it answers.
 */
package dk.quamevan.recordbeater.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.ActivityDownloadMusic;
import dk.quamevan.recordbeater.common.ActivityHistory;
import dk.quamevan.recordbeater.common.ActivityRaceSetup;
import dk.quamevan.recordbeater.common.ActivityWorkout;
import dk.quamevan.recordbeater.common.GuideIntroduction;
import dk.quamevan.recordbeater.common.LocalDownloadService;
import dk.quamevan.recordbeater.common.LocalRaceService;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.MainMenu;
import dk.quamevan.recordbeater.common.Preferences;
import dk.quamevan.recordbeater.common.Rate;
import dk.quamevan.recordbeater.common.interval.ActivityIntervalSetup;
import dk.quamevan.recordbeater.common.interval.LocalIntervalService;
import dk.quamevan.recordbeater.common.programs.RunningProgramSelector;

import java.util.List;

import dk.quamevan.recordbeater.common.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	/**
	 * The data of the intent the Help entry opens, which is a web page rather than a screen.
	 */
	static final String HELP_PAGE = "http://help.example/p/help.html";

	/**
	 * Idling the main looper lets what the click posts, such as the next dialog or a started
	 * activity, run before the test looks.
	 */
	static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	static String latestTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Opens the options menu as the framework does and picks the item with this title. */
	static void pickMenu(Activity home, String title) {
		// Items come only from onPrepareOptionsMenu, and the first item whose title equals the
		// given one is picked.
		Menu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return;
			}
		}
		// A title the menu lacks fails the test.
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void eachHomeEntryOpensItsScreenAndCountsAPageView() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals("RecordBeater Pro", ((TextView) start.findViewById(R.id.interval_header_top)).getText().toString());

		ListView list = start.getListView();
		String[] entries = { "Workout", "Interval", "Race yourself", "Programs", "History", "Settings", "Help", "Download", "Feedback" };
		// The three arrays are matched by index; a null screen marks Help, which opens a web page.
		Class<?>[] screens = { ActivityWorkout.class, ActivityIntervalSetup.class, ActivityRaceSetup.class, RunningProgramSelector.class,
				ActivityHistory.class, Preferences.class, null, ActivityDownloadMusic.class, Rate.class };
		String[] pages = { "/workout", "/interval", "/race", "/program", "/history", "/settings", "/help", "/download", "/feedback" };
		// The tracker's list is read live, so its last element is the page view of the latest tap.
		List<String> pageViews = GoogleAnalyticsTracker.getInstance().pageViews;
		assertEquals(entries.length, list.getAdapter().getCount());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], ((MainMenu) list.getAdapter().getItem(i)).text);
			// The click goes through the list itself with a freshly made row view, the position
			// and the id all i.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Intent opened = shadowOf(start).getNextStartedActivity();
			if (screens[i] == null) {
				assertEquals(Intent.ACTION_VIEW, opened.getAction());
				assertEquals(HELP_PAGE, opened.getDataString());
			} else {
				assertEquals(new ComponentName(start, screens[i]), opened.getComponent());
			}
			assertEquals(pages[i], pageViews.get(pageViews.size() - 1));
		}
	}

	@Test
	public void firstRunShowsTheAgreementThenTheGuideThenTheOneTimeChain() {
		Application app = RuntimeEnvironment.getApplication();
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals("License agreement", latestTitle());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("licensed to you"));
		// Accepting the agreement starts the guide.
		click(DialogInterface.BUTTON_POSITIVE);

		IntentForResult guide = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(new ComponentName(start, GuideIntroduction.class), guide.intent.getComponent());
		GuideIntroduction intro = Robolectric.buildActivity(GuideIntroduction.class, guide.intent).setup().get();
		String text = ((TextView) intro.findViewById(dk.quamevan.recordbeater.common.R.id.guide_introduction)).getText().toString();
		assertTrue(text.startsWith("Welcome to RecordBeater") && text.contains("Cadence"));
		// Even a cancelled guide moves the chain on to the music offer.
		shadowOf(start).receiveResult(guide.intent, Activity.RESULT_CANCELED, null);

		assertEquals("Free music package", latestTitle());
		click(DialogInterface.BUTTON_POSITIVE);
		// Yes starts the download service at once, flagged startDownloadNow.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, LocalDownloadService.class), download.getComponent());
		assertTrue(download.getBooleanExtra("startDownloadNow", false));

		assertEquals("Imperial or metric units?", latestTitle());
		// The negative button picks km; the positive one picks miles, as the next test shows.
		click(DialogInterface.BUTTON_NEGATIVE);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("km", settings.getString("preference_unit_type", null));

		IntentForResult ttsCheck = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, ttsCheck.intent.getAction());
		// Passing the voice data check turns voice feedback on.
		shadowOf(start).receiveResult(ttsCheck.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertTrue(settings.getBoolean("preference_voice_feedback", false));

		// A second start: no agreement, nothing of the chain left.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(app).clearNextStartedActivities();
		Start again = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void chainKeepsWhatWasPutOffAndDropsWhatWasAnswered() {
		Application app = RuntimeEnvironment.getApplication();
		Start refused = Robolectric.buildActivity(Start.class).setup().get();
		click(DialogInterface.BUTTON_NEGATIVE);
		// Refusing the agreement finishes the screen.
		assertTrue(refused.isFinishing());

		// The agreement comes back after a refusal; then Later, Miles, and no voice data: Later.
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals("License agreement", latestTitle());
		click(DialogInterface.BUTTON_POSITIVE);
		// An OK result from the guide moves the chain on just as a cancelled one does.
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("Free music package", latestTitle());
		// Later starts no download and keeps the offer for the next start.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Imperial or metric units?", latestTitle());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("miles", PreferenceManager.getDefaultSharedPreferences(app).getString("preference_unit_type", null));
		IntentForResult ttsCheck = shadowOf(start).getNextStartedActivityForResult();
		// Failed voice data brings up the Voice feedback dialog; its neutral button puts the
		// question off.
		shadowOf(start).receiveResult(ttsCheck.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals("Voice feedback", latestTitle());
		click(DialogInterface.BUTTON_NEUTRAL);

		// Second start: the offer again (Never), no units question, the voice check again (Cancel).
		Start second = Robolectric.buildActivity(Start.class).setup().get();
		// The offer comes back, but the answered units question does not.
		assertEquals("Free music package", latestTitle());
		click(DialogInterface.BUTTON_NEGATIVE);
		ttsCheck = shadowOf(second).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, ttsCheck.intent.getAction());
		shadowOf(second).receiveResult(ttsCheck.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		// This is the Voice feedback dialog shown after the failed check; its negative button
		// turns voice feedback off for good.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_voice_feedback", true));

		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(app).clearNextStartedActivities();
		// Everything is now answered, so a third start shows no dialog and starts nothing.
		Start third = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(third).getNextStartedActivity());
	}

	@Test
	public void exitStopsTheFourServicesAndEndsTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Services stopped during setup are drained so the queue holds only what Exit stops.
		while (shadowOf(app).getNextStoppedService() != null) {
			// the services onResume stopped
		}
		pickMenu(start, "Exit");

		Class<?>[] services = { LocalService.class, LocalRaceService.class, LocalIntervalService.class, LocalDownloadService.class };
		for (Class<?> service : services) {
			// The four stops must come in this order.
			assertEquals(new ComponentName(app, service), shadowOf(app).getNextStoppedService().getComponent());
		}
		assertTrue(start.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}

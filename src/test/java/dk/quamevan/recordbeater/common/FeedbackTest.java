/*
 * Checks when the home screen forces the Rate screen open, and what each of its buttons starts.
 * tracks() stores finished tracks in the database; Start then decides through forceShowFeedback
 * and records in "feedback_activity_shown_preferences" that the prompt was shown. The second test
 * clears the database and that flag between cases, so each answer depends only on the tracks just
 * stored.
 */
package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.pro.Start;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	/** Stores finished tracks of these lengths (metres), as a workout's stop does. */
	static void tracks(float... metres) {
		// Each open is paired with close, because the adapter counts its users in static state
		// that AppHost.prepare resets.
		LocationDbAdapter db = LocationDbAdapter.open(RuntimeEnvironment.getApplication());
		for (float m : metres) {
			// Every track is given a duration of 1800000 ms, i.e. 30 minutes.
			db.updateTrack(db.makeNewTrack(new Date()), m, 1800000);
		}
		db.close();
	}

	static Intent next(Start start) {
		// Uses the application's shadow, which also records activities started from Rate, so one
		// helper serves both screens.
		return shadowOf(start.getApplication()).getNextStartedActivity();
	}

	@Test
	public void feedbackIsForcedOnceAfterSixRunsAndEachButtonDoesItsJob() {
		// Six runs of 6 km: more than five runs and 36 km, above 30 km.
		tracks(6000, 6000, 6000, 6000, 6000, 6000);
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		Intent forced = next(start);
		assertEquals(new ComponentName(start, Rate.class), forced.getComponent());
		List<String> pageViews = GoogleAnalyticsTracker.getInstance().pageViews;
		// Forcing the prompt records "/feedback" as the latest page view.
		assertEquals("/feedback", pageViews.get(pageViews.size() - 1));

		Rate rate = Robolectric.buildActivity(Rate.class, forced).setup().get();
		assertEquals("Feedback", ((TextView) rate.findViewById(R.id.rate_header)).getText().toString());
		assertTrue(((TextView) rate.findViewById(R.id.rate_text)).getText().toString().startsWith("Do you like RecordBeater?"));
		rate.findViewById(R.id.rate_market).performClick();
		assertEquals("market://details?id=dk.quamevan.recordbeater.pro", next(start).getDataString());
		rate.findViewById(R.id.rate_suggest).performClick();
		Intent mail = next(start);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@help.example", mail.getDataString());
		assertEquals("Suggestion for RecordBeater Pro", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		rate.findViewById(R.id.rate_contact).performClick();
		assertEquals("RecordBeater Pro", next(start).getStringExtra(Intent.EXTRA_SUBJECT));
		rate.findViewById(R.id.rate_friends).performClick();
		Intent share = next(start).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=dk.quamevan.recordbeater.pro"));
		rate.findViewById(R.id.rate_facebook).performClick();
		assertEquals("http://www.facebook.com/RecordBeater", next(start).getDataString());
		rate.findViewById(R.id.rate_back).performClick();
		assertTrue(rate.isFinishing());

		// Once only: the next start with the same runs opens the home screen alone.
		Robolectric.buildActivity(Start.class).setup();
		// The shown flag was saved, so the same six runs no longer force the prompt.
		assertNull(next(start));
	}

	@Test
	public void feedbackNeedsMoreThanFiveRunsAndMoreThanThirtyKm() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Five runs of 7 km (35 km) are too few runs; six of 5 km give exactly 30000 m, which is
		// not enough; one more metre (30001 m) passes, so both limits are strict.
		float[][] runs = { { 7000, 7000, 7000, 7000, 7000 }, { 5000, 5000, 5000, 5000, 5000, 5000 }, { 5000, 5000, 5000, 5000, 5000, 5001 } };
		List<Boolean> answers = new ArrayList<Boolean>();
		for (float[] metres : runs) {
			start.deleteDatabase("recordbeater");
			tracks(metres);
			// Clearing the shown flag keeps an earlier true answer from turning the next case
			// false.
			start.getSharedPreferences("feedback_activity_shown_preferences", Context.MODE_PRIVATE).edit().clear().commit();
			answers.add(start.forceShowFeedback());
		}
		assertEquals(List.of(false, false, true), answers);
		// A true answer marks the prompt as shown, so the next call with the same tracks is false.
		assertFalse(start.forceShowFeedback());
	}
}

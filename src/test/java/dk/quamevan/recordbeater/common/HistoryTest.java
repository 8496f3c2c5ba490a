/*
 * Robolectric tests of the stored-track history. storeTrack writes tracks straight into the
 * database, openFromHome opens the history screen from the home list, and choose works the options
 * dialog each row opens (Show, Email, Erase). The GPX file that Email writes is parsed and checked
 * as well. Tracks must be stored before openFromHome, because the list reflects the database when
 * the screen is built, and every expected distance and pace string relies on the km unit that
 * setUp stores.
 */
package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.pro.Start;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * Application from setUp, used as the context for the database and the preferences.
	 */
	Application app;

	@Before
	public void setUp() {
		AppHost.prepare();
		app = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the km unit is in place before any screen formats a
		// distance; rows then read "1.00km" and paces "min/km".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "km").commit();
	}

	/**
	 * Stores a finished track as a run does: a point every 250 m, each msPer250m[i] after the last
	 * (the last given time repeats), heading east from 55 N 12 E.
	 */
	static long storeTrack(Context c, long start, int points, long... msPer250m) {
		LocationDbAdapter db = LocationDbAdapter.open(c);
		long id = db.makeNewTrack(new Date(start));
		long acc = 0;
		for (int i = 1; i <= points; i++) {
			// Uses msPer250m[i-1] while it exists, else the last entry: with {75000, 80000} and 3
			// points the gaps are 75000, 80000, 80000 and the running times 75000, 155000, 235000.
			long delta = msPer250m[Math.min(i, msPer250m.length) - 1];
			acc += delta;
			// Longitude moves 0.004 degrees east per point; the last three values, 10+i, 150+i and
			// 120+i, come back in the GPX as elevation, cadence and heart rate.
			db.insertLocation(12.0 + i * 0.004, 55.0, delta, acc, 250f, i * 250f, id, 10f + i, 150f + i, 120f + i);
		}
		// Totals are stored after the points: points times 250 m, and the summed time acc.
		db.updateTrack(id, points * 250f, acc);
		db.close();
		return id;
	}

	static long at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months count from 0, hence month - 1; the clear() before it leaves seconds and
		// milliseconds at zero, so the value is that exact minute in the default time zone.
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	ActivityHistory openFromHome() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Position 4 of the home list is the history entry; the click only records an intent,
		// which is then used to build the history screen.
		start.getListView().performItemClick(null, 4, 4);
		Intent open = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityHistory.class, open).setup().get();
	}

	static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder sb = new StringBuilder();
		// The five texts are joined with nothing between them, so the expected rows in the tests
		// run date, time, distance, duration and pace together.
		for (int id : new int[] { R.id.StartTime_Date, R.id.StartTime_Time, R.id.Distance, R.id.Duration, R.id.Pace }) {
			sb.append(((TextView) row.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** Taps a row and picks an entry of the track's dialog. */
	static void choose(ActivityHistory history, int position, int item) {
		ListView list = history.getListView();
		// A freshly made row view is passed as the clicked view; the screen answers with the
		// options dialog, whose items are 0 Show, 1 Email and 2 Erase.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		shadowOf(dialog).clickOnItem(item);
	}

	static File gpx(long trackId) {
		// Where Email writes the export: under external storage, named by the track id.
		return new File(Environment.getExternalStorageDirectory(), "RecordBeater/RecordBeater track no " + trackId + ".gpx");
	}

	@Test
	public void historyListsShowsMailsAndErasesStoredTracks() throws Exception {
		// 10 points at 75 s each make 2.50 km in 12:30 at 5:00/km; the second track, 4 points at
		// 90 s, makes 1.00 km in 6:00.
		long first = storeTrack(app, at(2011, 5, 3, 7, 5), 10, 75000);
		storeTrack(app, at(2011, 6, 12, 18, 30), 4, 90000);
		ActivityHistory history = openFromHome();
		ListView list = history.getListView();
		// Rows are newest first, so the June track is at position 0 and the May track at 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(" 12/6/2011, 18:301.00km in 6:00 min, at 6:00min/km", row(list, 0));
		assertEquals(" 3/5/2011, 7:052.50km in 12:30 min, at 5:00min/km", row(list, 1));

		// Show: the track becomes the current one and the workout opens on it.
		choose(history, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Options", shadowOf(dialog).getTitle().toString());
		assertEquals("Show", shadowOf(dialog).getItems()[0].toString());
		Intent show = shadowOf(history).getNextStartedActivity();
		assertEquals(ActivityWorkout.class.getName(), show.getComponent().getClassName());
		// LocalService is made bindable through AppHost before the workout screen is built, and
		// the main thread is idled before its stats are read.
		AppHost.bindable(LocalService.class);
		ActivityWorkout workout = Robolectric.buildActivity(ActivityWorkout.class, show).setup().get();
		AppHost.idle();
		// The workout shows the track picked on row 0: 1.00 km at 6:00.
		assertEquals("1.00", ((TextView) workout.findViewById(R.id.stats_body_1_value)).getText().toString());
		assertEquals("6:00", ((TextView) workout.findViewById(R.id.stats_body_2_value)).getText().toString());

		// Email: the GPX file is written and a send intent carries it.
		choose(history, 1, 1);
		assertTrue(gpx(first).isFile());
		Intent chooser = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Track from RecordBeater", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(gpx(first)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Emailed track", ShadowToast.getTextOfLatestToast());

		// Erase: the track and its points go, and the list shows what is left.
		choose(history, 1, 2);
		assertEquals("Erase track", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0).contains("1.00km"));
		LocationDbAdapter db = LocationDbAdapter.open(app);
		Cursor gone = db.fetchTrack(first);
		Cursor points = db.fetchTrackNotesForGpxExport(first);
		// Both the track row and its points are gone, so each cursor is empty.
		assertEquals(0, gone.getCount() + points.getCount());
		gone.close();
		points.close();
		db.close();
		// The dialog, built once, acts on the row tapped last.
		choose(history, 0, 2);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void gpxHoldsEachPointInOrderWithItsUtcTimeAndExtensions() throws Exception {
		// The start is given in UTC so GPX times can be checked exactly; gaps of 75 s, then 80 s
		// twice, put the points at 05:06:15, 05:07:35 and 05:08:55.
		long id = storeTrack(app, java.time.Instant.parse("2011-05-03T05:05:00Z").toEpochMilli(), 3, 75000, 80000);
		ActivityHistory history = openFromHome();
		choose(history, 0, 1);

		Element gpx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx(id)).getDocumentElement();
		assertEquals("gpx", gpx.getTagName());
		// The first time element in the document is the track start, ahead of each point's own
		// time.
		assertEquals("2011-05-03T05:05:00Z", gpx.getElementsByTagName("time").item(0).getTextContent());
		assertEquals(String.valueOf(id), gpx.getElementsByTagName("number").item(0).getTextContent().trim());
		NodeList points = gpx.getElementsByTagName("trkpt");
		assertEquals(3, points.getLength());
		String[] times = { "05:06:15", "05:07:35", "05:08:55" };
		for (int i = 0; i < 3; i++) {
			Element p = (Element) points.item(i);
			assertEquals("55.0", p.getAttribute("lat"));
			// Longitude is compared with the float rendering of 12.0 + n × 0.004, not the double
			// one.
			assertEquals(String.valueOf((float) (12.0 + (i + 1) * 0.004)), p.getAttribute("lon"));
			assertEquals(String.valueOf(11f + i), p.getElementsByTagName("ele").item(0).getTextContent());
			assertEquals("2011-05-03T" + times[i] + "Z", p.getElementsByTagName("time").item(0).getTextContent());
			assertEquals(String.valueOf(151 + i), p.getElementsByTagName("gpxtpx:cad").item(0).getTextContent());
			assertEquals(String.valueOf(121 + i), p.getElementsByTagName("gpxtpx:hr").item(0).getTextContent());
		}
	}
}

/*
 * Robolectric tests of the running-program screens, reached from the home list's fourth row: a
 * selector of six programs, each program's list of weeks and items, and the menu an item tap
 * shows. Each item's Start activity opens either an interval setup with run, pause and count
 * preset or a plain workout. Done marks are stored in a preferences file per program and read back
 * by a new screen. Most tests drive the UI by real taps through choose, which also records the
 * tapped row's text in the tapped field; one test skips the menu dialog by handing
 * onContextItemSelected a built menu item.
 */
package dk.quamevan.recordbeater.common.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import dk.quamevan.recordbeater.common.ActivityWorkout;
import dk.quamevan.recordbeater.common.AppHost;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.common.interval.ActivityIntervalSetup;
import dk.quamevan.recordbeater.pro.Start;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

	Application app;
	/**
	 * Set by choose to the text of the last tapped item row, so it is only meaningful right after
	 * a choose call.
	 */
	String tapped;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.prepare();
		// Metric units make the setups read "metres" and make every started intent carry UseMiles
		// false; commit writes at once, so screens built later read km.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "km").commit();
	}

	/**
	 * Builds the home screen, taps row 3 and builds the selector from the intent that tap
	 * recorded.
	 */
	private RunningProgramSelector openSelector() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		shadowOf(start.getListView()).performItemClick(3);
		Intent intent = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(RunningProgramSelector.class, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends RunningProgram> classOf(Intent intent) throws Exception {
		// Unchecked because Class.forName only gives Class<?>; a component naming a class that
		// cannot be loaded throws here.
		return (Class<? extends RunningProgram>) Class.forName(intent.getComponent().getClassName());
	}

	/**
	 * Taps the week open, taps the item and picks the entry of the menu the tap shows; returns what
	 * the program started.
	 */
	private Intent choose(RunningProgram program, int week, int item, String entry) {
		ExpandableListView lv = program.getExpandableListView();
		// A tap on a group toggles it, so an open week is not tapped again; idling lets the list
		// lay out the week's children before they are looked up.
		if (!lv.isGroupExpanded(week)) {
			shadowOf(lv).performItemClick(lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(week)));
			AppHost.idle();
		}
		// Flat positions count group rows and the open children before them; week 0 open, item 0
		// is flat position 1.
		int position = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(week, item));
		// getChildAt indexes the views on screen, so the first visible position is taken off the
		// flat position.
		tapped = ((TextView) lv.getChildAt(position - lv.getFirstVisiblePosition())).getText().toString();
		shadowOf(lv).performItemClick(position);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (entry.equals(menu.getItemAtPosition(i).toString())) {
				shadowOf(menu).performItemClick(i);
				AppHost.idle();
				// Returns null when the entry starts nothing, as Mark as done does.
				return shadowOf(program).getNextStartedActivity();
			}
		}
		// An entry missing from the menu fails the test rather than returning null.
		throw new AssertionError("no entry " + entry);
	}

	private static String selected(ActivityIntervalSetup setup, int spinnerId) {
		// The spinner's selected text, such as "1:30 min" or "100 metres".
		return (String) ((Spinner) setup.findViewById(spinnerId)).getSelectedItem();
	}

	@Test
	public void eachProgramOpensFromTheSelectorAndAnItemStartsItsSetupOrWorkout() throws Exception {
		RunningProgramSelector selector = openSelector();
		ListView rows = selector.getListView();
		// Six programs; rows are checked by position, so the order of the table below must follow
		// the selector's.
		assertEquals(6, rows.getCount());
		TextView header = (TextView) rows.getChildAt(0).findViewById(R.id.Header);
		TextView description = (TextView) rows.getChildAt(0).findViewById(R.id.Description);
		assertEquals("From couch to 5 km", header.getText().toString());
		assertEquals("Run your first 5 Km in 8 weeks. For beginners starting to be active.", description.getText().toString());

		// The options button opens a web page with ACTION_VIEW instead of an activity of the app.
		selector.findViewById(R.id.options_btn).performClick();
		Intent info = shadowOf(selector).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, info.getAction());
		assertEquals("http://blog.example/2011/01/running-programs.html", info.getDataString());

		// Per row: its program, its weeks, the item tapped, what the item reads, and the setup's
		// run, pause and count (none: a plain workout).
		Object[][] rowsSeen = {
				{ RunningProgramFrom0KmTo5Km.class, 8, 0, 0, "4x100m run (90sec break)", "100 metres", "1:30 min", "4" },
				{ RunningProgramFrom0KmTo10Km.class, 12, 0, 0, "3km run-and-walk", null },
				{ RunningProgram5KmFaster.class, 12, 0, 0, "Cooper test: Run as long as you can in 12 min", "12:00 min", "0:10 min", "1" },
				{ RunningProgram10KmFaster.class, 12, 0, 2, "10x1min fast (1min break)", "1:00 min", "1:00 min", "10" },
				{ RunningProgramFrom10KmTo21Km.class, 12, 0, 0, "3x3min fast (2min break)", "3:00 min", "2:00 min", "3" },
				{ RunningProgram21KmFaster.class, 16, 0, 2, "5x1km fast (4min break)", "1000 metres", "4:00 min", "5" } };
		for (int row = 0; row < 6; row++) {
			Object[] expected = rowsSeen[row];
			shadowOf(rows).performItemClick(row);
			Intent opened = shadowOf(selector).getNextStartedActivity();
			// expected[0] is the program class, compared with the class named by the opened
			// intent.
			assertEquals(expected[0], classOf(opened));
			RunningProgram program = Robolectric.buildActivity(classOf(opened), opened).setup().get();
			ExpandableListAdapter weeks = program.getExpandableListView().getExpandableListAdapter();
			assertEquals(expected[1], weeks.getGroupCount());
			// The last group names the week count, so 8 weeks ends with "Week 8".
			assertEquals("Week " + expected[1], weeks.getGroup(weeks.getGroupCount() - 1));

			Intent started = choose(program, (Integer) expected[2], (Integer) expected[3], "Start activity");
			// contains, since the row may show more than the item's text; the row text is the
			// failure message.
			assertTrue(tapped, tapped.contains((String) expected[4]));
			// The default is true, so this passes only when the extra is present and false.
			assertFalse(started.getBooleanExtra("UseMiles", true));
			// A null fifth column marks an item that opens a plain workout.
			if (expected[5] == null) {
				assertEquals(ActivityWorkout.class.getName(), started.getComponent().getClassName());
				LocalService service = AppHost.bindable(LocalService.class);
				ActivityWorkout workout = Robolectric.buildActivity(ActivityWorkout.class, started).setup().get();
				AppHost.idle();
				// After idling, the workout has bound the service that AppHost.bindable returned
				// and registered itself as its host.
				assertEquals(workout, service.hostActivity);
			} else {
				assertEquals(ActivityIntervalSetup.class.getName(), started.getComponent().getClassName());
				ActivityIntervalSetup setup = Robolectric.buildActivity(ActivityIntervalSetup.class, started).setup().get();
				assertEquals(expected[5], selected(setup, R.id.interval_workout_spinner));
				assertEquals(expected[6], selected(setup, R.id.interval_pause_spinner));
				assertEquals(expected[7], selected(setup, R.id.interval_repetitions_spinner));
			}
		}
	}

	@Test
	public void anItemsMenuAlsoOffersTheWarmUpsAndTheCoolDown() {
		RunningProgram program = Robolectric.buildActivity(RunningProgramFrom0KmTo5Km.class).setup().get();
		// Warm-up 2K and Cool-down open plain workouts; the two warm-ups below open interval
		// setups with their own presets.
		assertEquals(ActivityWorkout.class.getName(), choose(program, 0, 0, "Warm-up 2K").getComponent().getClassName());
		assertEquals(ActivityWorkout.class.getName(), choose(program, 0, 0, "Cool-down").getComponent().getClassName());
		String[][] warmUps = { { "Progressive warm-up", "100 metres", "0:30 min", "3" }, { "Walk warm-up", "5:00 min", "0:30 min", "1" } };
		for (String[] w : warmUps) {
			Intent started = choose(program, 0, 0, w[0]);
			ActivityIntervalSetup setup = Robolectric.buildActivity(ActivityIntervalSetup.class, started).setup().get();
			assertEquals(w[1], selected(setup, R.id.interval_workout_spinner));
			assertEquals(w[2], selected(setup, R.id.interval_pause_spinner));
			assertEquals(w[3], selected(setup, R.id.interval_repetitions_spinner));
		}
	}

	private static String minutes(int seconds) {
		// Integer division and remainder split seconds: 90 gives "1:30 min", 720 gives "12:00
		// min".
		return String.format("%d:%02d min", seconds / 60, seconds % 60);
	}

	/** The menu's Start activity, picked on the given item as a tap on it would. */
	private static MenuItem start(RunningProgram program, int week, int item) {
		ExpandableListView lv = program.getExpandableListView();
		// The info carries the item's rendered view, its packed child position and the item index
		// as ID, as a long press on the row would.
		ExpandableListContextMenuInfo info = new ExpandableListContextMenuInfo(
				lv.getExpandableListAdapter().getChildView(week, item, false, null, lv),
				ExpandableListView.getPackedPositionForChild(week, item), item);
		// The proxy answers getItemId with 4 and getMenuInfo with the info, and null for every
		// other method, so a handler asking for any other primitive-returning method would throw
		// on unboxing.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getItemId") ? (Object) 4
						: method.getName().equals("getMenuInfo") ? info : null);
	}

	@Test
	public void everyItemOfEveryProgramPresetsItsOwnRunPauseAndCountOrOpensAPlainWorkout() {
		Class<?>[] programs = { RunningProgramFrom0KmTo5Km.class, RunningProgramFrom0KmTo10Km.class, RunningProgram5KmFaster.class,
				RunningProgram10KmFaster.class, RunningProgramFrom10KmTo21Km.class, RunningProgram21KmFaster.class };
		int setups = 0, workouts = 0;
		for (Class<?> c : programs) {
			@SuppressWarnings("unchecked")
			RunningProgram program = Robolectric.buildActivity((Class<RunningProgram>) c).setup().get();
			// program.program holds each week's items in order; the week and item indexes are the
			// list's group and child positions.
			for (int week = 0; week < program.program.length; week++) {
				for (int i = 0; i < program.program[week].length; i++) {
					RunningProgramItem item = program.program[week][i];
					String where = c.getSimpleName() + " week " + (week + 1) + " item " + (i + 1);
					// The handler must report the item handled; it starts its activity without any
					// dialog.
					assertTrue(program.onContextItemSelected(start(program, week, i)));
					Intent started = shadowOf(program).getNextStartedActivity();
					// Repeated runs and the Cooper test are set up as intervals; single runs are plain workouts.
					if (item.Iterations > 1 || item.Type == RunningProgramItem.ProgramItemType.Cooper) {
						assertEquals(where, ActivityIntervalSetup.class.getName(), started.getComponent().getClassName());
						ActivityIntervalSetup setup = Robolectric.buildActivity(ActivityIntervalSetup.class, started).setup().get();
						// Timed runs preset minutes and distance runs preset metres; DurationSec
						// 720 reads "12:00 min".
						assertEquals(where, item.IsDuration ? minutes(item.DurationSec) : item.LengthMetres + " metres",
								selected(setup, R.id.interval_workout_spinner));
						assertEquals(where, String.valueOf(item.Iterations), selected(setup, R.id.interval_repetitions_spinner));
						// The pause is checked only for repeated runs; a single Cooper run's pause
						// is not taken from PauseSec.
						if (item.Iterations > 1) assertEquals(where, minutes(item.PauseSec), selected(setup, R.id.interval_pause_spinner));
						setups++;
					} else {
						assertEquals(where, ActivityWorkout.class.getName(), started.getComponent().getClassName());
						workouts++;
					}
				}
			}
		}
		// 89 setups and 147 workouts, 236 items in all, pin the whole content of the six programs.
		assertEquals(89, setups);
		assertEquals(147, workouts);
	}

	private static TextView shown(RunningProgram program, int week, int item) {
		ExpandableListView lv = program.getExpandableListView();
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		// A negative item asks for the week row; the view is newly built by the adapter, so it
		// shows the current marks without any relayout.
		return (TextView) (item < 0 ? a.getGroupView(week, false, null, lv) : a.getChildView(week, item, false, null, lv));
	}

	private static boolean shownDone(RunningProgram program, int week, int item) {
		TextView row = shown(program, week, item);
		// Drawables loaded twice are separate objects, so the green background is recognised by
		// its shared constant state.
		boolean green = row.getBackground().getConstantState() == program.getResources().getDrawable(R.drawable.gradient_green).getConstantState();
		// Done rows must have white text and other rows black text, so a mismatch between
		// background and text fails here.
		assertEquals(green, row.getCurrentTextColor() == Color.WHITE);
		assertEquals(!green, row.getCurrentTextColor() == Color.BLACK);
		return green;
	}

	@Test
	public void doneTogglesTheItemsMarkWhichIsKeptPerProgramThroughARestart() {
		ActivityController<RunningProgram5KmFaster> first = Robolectric.buildActivity(RunningProgram5KmFaster.class).setup();
		assertFalse(shownDone(first.get(), 0, 1));
		// Mark as done starts no activity; it shows a toast and turns the row green.
		assertNull(choose(first.get(), 0, 1, "Mark as done"));
		assertEquals("Mark as done", ShadowToast.getTextOfLatestToast());
		assertTrue(shownDone(first.get(), 0, 1));
		// Neither the next item nor the week row is marked by it.
		assertFalse(shownDone(first.get(), 0, 0));
		assertFalse(shownDone(first.get(), 0, -1));
		// The first screen is fully destroyed so that the next one can only see the mark through
		// what was saved.
		first.pause().stop().destroy();

		// A new screen reads the mark back; another program has its own marks.
		RunningProgram again = Robolectric.buildActivity(RunningProgram5KmFaster.class).setup().get();
		assertTrue(shownDone(again, 0, 1));
		// The mark lives in a preferences file named after the program class, under
		// DoneGroup<week>Child<item>.
		assertTrue(app.getSharedPreferences("RunningProgram5KmFaster", Context.MODE_PRIVATE).getBoolean("DoneGroup0Child1", false));
		assertFalse(shownDone(Robolectric.buildActivity(RunningProgram10KmFaster.class).setup().get(), 0, 1));

		// A week shows done once all its items are; done again takes an item's mark off.
		choose(again, 0, 0, "Mark as done");
		choose(again, 0, 2, "Mark as done");
		// Once items 0, 1 and 2 are all marked the week row turns green; week 1 stays unmarked.
		assertTrue(shownDone(again, 0, -1));
		assertFalse(shownDone(again, 1, -1));
		// Marking a done item again takes its mark off, and the week row loses green with it.
		choose(again, 0, 1, "Mark as done");
		assertFalse(shownDone(again, 0, 1));
		assertFalse(shownDone(again, 0, -1));
		assertTrue(shownDone(again, 0, 2));
	}
}

/*
 * Describes a sixteen-week running plan and the menu of actions for it. onCreate assigns the
 * inherited className, a program matrix with one RunningProgramItem row per week, and an
 * expandable list adapter built from sixteen week labels, then hands over to the superclass's
 * onCreate. The final row ends with a 21000 Target item preceded by a WarmUp item.
 * onCreateContextMenu fills the menu through an inherited helper and then adds Start activity and
 * Mark as done.
 */
package dk.quamevan.recordbeater.common.programs;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import dk.quamevan.recordbeater.common.IntervalType;

/**
 * Declares no fields of its own; className, program, mAdapter, convertable, START and DONE are all
 * inherited.
 */
public class RunningProgram21KmFaster extends RunningProgram {

	/**
	 * Rows differ in length: weeks 4, 8 and 12 hold three items and the other thirteen weeks hold
	 * four, 61 items in all. So each row's own length, not a fixed count, gives the number of
	 * sessions in a week. Ordinary appears in two shapes: a single number such as 75 or 55, or a
	 * number with the convertable flag, as with 7000 in week 6. The two 10000 Race items, in weeks
	 * 7 and 14, are the plan's only !convertable entries. Interval items switch between Duration
	 * (10, 180, 45) and Distance (5, 1000, 240).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This literal matches this class's simple name but is not derived from getClass(), so
		// renaming the class means updating it by hand.
		className = "RunningProgram21KmFaster";
		// The program, in a two-dimensional matrix with one row per week:
		program = new RunningProgramItem[][] {
			// Week 1
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Cooper),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 75),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval, 5,
						1000, 240, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						6000,
						convertable) },
			// Week 2
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval, 10,
						180, 45, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 70),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						5,
						1000, 240, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						6000,
						convertable) },
			// Week 3
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						10,
						180, 45, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 80),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Fartlek,
						3,
						420, 240, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						6000,
						convertable) },
			// Week 4
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 55),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Fartlek,
						3,
						420, 240, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						5000,
						convertable) },
			// Week  5
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Cooper),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						7000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						5,
						360, 90, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 75) },
			// Week 6
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						10000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
						7000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						5,
						360, 90, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 55) },
			// Week 7
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						7000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Tempo, 15000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 55),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Race, 10000,
						!convertable) },
			// Week 8
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 6000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Tempo, 10000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 55) },
			// Week 9
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Cooper),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						8000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						7,
						240, 60, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 85) },
			// Week 10
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Tempo, 10000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						8000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval, 8,
						240, 60, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 60) },
			// Week 11
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval, 5,
						1000, 180, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 80),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Tempo, 15000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						8000,
						convertable) },
			// Week 12
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 45),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval, 6,
						1000, 240, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						7000,
						convertable) },
			// Week 13
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Cooper),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						9000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						5,
						360, 90, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 90) },
			// Week 14
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target, 4,
						3000, 240, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 70),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Race, 10000, !convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						9000,
						convertable) },
			// Week 15
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval, 5,
						360, 90, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 45),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target, 5,
						2000, 240, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						7000,
						convertable) },
			// Week 16
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target, 4,
						1000, 180, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 8000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.WarmUp),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target, 21000,
						convertable) } };
		// Sixteen labels matching the sixteen rows of program one for one and in order, so label i
		// names row i. This is four more than the twelve used by the other two plans.
		mAdapter = new RunningProgram.MyExpandableListAdapter(new String[] {
				"Week 1", "Week 2", "Week 3", "Week 4", "Week 5", "Week 6",
				"Week 7", "Week 8", "Week 9", "Week 10",
				"Week 11", "Week 12", "Week 13", "Week 14", "Week 15", "Week 16" });
		// Runs only after the three fields above are set, so the superclass's onCreate already
		// sees this plan's data.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Provide the contextmenu options available for this program
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// This is the same menu as the other programs build. All items sit in group 0. Ids 1 to 6
		// identify which action was picked, so changing one means changing whatever matches on
		// it. The order values equal the ids, so Start activity is listed before Mark as done.
		menu.setHeaderTitle("Program actions");
		// All three plan classes call this same inherited helper, so a change inside it alters
		// this menu and theirs alike.
		addWarmUpAndCoolDownItems(menu);
		// Android places context menu items by their order values rather than by call sequence, so
		// orders 4 and 6 fix where these two entries sit relative to whatever the helper adds.
		menu.add(0, START, 4, "Start activity"); // group,
		// id,
		// sortcode,
		// title
		menu.add(0, DONE, 6, "Mark as done"); // group,
		// id,
		// sortcode,
		// title
	}

}

/*
 * Describes a twelve-week running plan whose last row ends with a 5000 Target item after a WarmUp,
 * together with the menu of actions for it. onCreate sets the inherited className, program matrix
 * and week-label adapter, then calls the superclass's onCreate. onCreateContextMenu adds entries
 * through an inherited helper and then adds Start activity and Mark as done.
 */
package dk.quamevan.recordbeater.common.programs;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import dk.quamevan.recordbeater.common.IntervalType;

public class RunningProgram5KmFaster extends RunningProgram {

	/**
	 * Every row holds three items. Week 2's row has a comma after its last item, which Java
	 * accepts in array initializers without adding an element. Weeks 7 and 8 use AllOutInterval
	 * with 8, 20, 10 and Duration, a type the 10 km and 21 km plans do not use. The Cooper item
	 * that opens week 1 returns as the last item of week 9. The only negated flag is on the final
	 * 5000 Target in week 12.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This literal matches this class's simple name but is not derived from getClass(), so
		// renaming the class means updating it by hand.
		className = "RunningProgram5KmFaster";
		// The program, in a two-dimensional matrix with one row per week:
		program = new RunningProgramItem[][] {
				// Week 1
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Cooper),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								5000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
								5,
								500, 120, IntervalType.Distance) },
				// Week 2
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								8000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Fartlek,
								5,
								180, 120, IntervalType.Duration),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								6000, convertable), },
				// Week 3
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
								5,
								500, 120, IntervalType.Distance),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								8000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Fartlek,
								5,
								180, 120, IntervalType.Duration) },
				// Week 4
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								7000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
								8,
								200, 45, IntervalType.Distance),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								10000, convertable) },
				// Week  5
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
								3,
								1000, 120, IntervalType.Distance),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								7000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
								8,
								200, 45, IntervalType.Distance) },
				// Week 6
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								10000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
								3,
								1000, 120, IntervalType.Distance),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Tempo,
								5000,
								convertable) },
				// Week 7
				new RunningProgramItem[] {
						new RunningProgramItem(
								RunningProgramItem.ProgramItemType.AllOutInterval, 8, 20,
								10,
								IntervalType.Duration),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								6000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
								2,
								1500, 180, IntervalType.Distance) },
				// Week 8
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								8000, convertable),
						new RunningProgramItem(
								RunningProgramItem.ProgramItemType.AllOutInterval, 8, 20,
								10,
								IntervalType.Duration),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								7000, convertable) },
				// Week 9
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
								2,
								1500, 180, IntervalType.Distance),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								10000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Cooper) },
				// Week 10
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								5000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
								3000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								8000, convertable) },
				// Week 11
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
								2,
								1000, 240, IntervalType.Distance),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								5000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
								5,
								200, 120, IntervalType.Distance)	},
				// Week 12
				new RunningProgramItem[] {
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
								3000, convertable),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.WarmUp),
						new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
								5000,
								!convertable) } };
		// Twelve labels in the same order as the twelve rows of program, so label i names row i.
		mAdapter = new RunningProgram.MyExpandableListAdapter(new String[] {
				"Week 1", "Week 2", "Week 3", "Week 4", "Week 5", "Week 6",
				"Week 7", "Week 8", "Week 9", "Week 10",
				"Week 11", "Week 12" });
		// Called after className, program and mAdapter are assigned, so all three are set before
		// the superclass's onCreate runs.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Provide the contextmenu options available for this program
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// All items are in group 0. Ids 1 to 6 are what identifies the chosen action when an
		// item is selected. Using the same values for order puts Start activity above Mark as
		// done. These ids and labels match the other programs' menus.
		menu.setHeaderTitle("Program actions");
		// All three plan classes call this same inherited helper, so changing it changes this menu
		// and theirs.
		addWarmUpAndCoolDownItems(menu);
		// Orders 4 and 6 place Start activity and Mark as done relative to the helper's items,
		// because Android sorts menu items by order value rather than by the sequence of add
		// calls.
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

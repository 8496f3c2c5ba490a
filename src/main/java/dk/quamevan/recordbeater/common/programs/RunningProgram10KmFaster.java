/*
 * Describes a twelve-week running plan and the menu of actions for it. onCreate fills three
 * inherited fields: the className string, the program matrix with one row of RunningProgramItem
 * per week, and an expandable list adapter built from week labels. Only once all three are set
 * does it call the superclass's onCreate. The plan's last row ends with a 10000 Target item after
 * a WarmUp. onCreateContextMenu fills the menu through an inherited helper and then adds Start
 * activity and Mark as done.
 */
package dk.quamevan.recordbeater.common.programs;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import dk.quamevan.recordbeater.common.IntervalType;

public class RunningProgram10KmFaster extends RunningProgram {

	/**
	 * Every row here holds three items. The item constructors take one of three shapes: the type
	 * alone (Cooper, WarmUp); the type with a number and the convertable flag; or the type with a
	 * small number, two values and an IntervalType. One type can use different shapes. For
	 * example, Target gets 2000 and convertable in week 2 but 2, 2000, 300 and Distance in week 8.
	 * Week 4's 10000 Ordinary and week 12's closing 10000 Target pass !convertable, the only
	 * negated flags in this plan.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This literal matches this class's simple name but is not derived from getClass(), so
		// renaming the class means updating it by hand.
		className = "RunningProgram10KmFaster";
		// The program, in a two-dimensional matrix with one row per week:
		program = new RunningProgramItem[][] {
			// Week 1
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Cooper),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 5000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Fartlek,
						10,
						60, 60, IntervalType.Duration) },
			// Week 2
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
						2000, convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 5000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						5000,
						convertable) },
			// Week 3
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						8,
						200, 60, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 6000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Fartlek,
						5,
						180, 120, IntervalType.Duration) },
			// Week 4
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 6000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						5000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
						10000, !convertable) },
			// Week  5
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Fartlek,
						6,
						120, 120, IntervalType.Duration),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 6000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						4,
						1000, 180, IntervalType.Distance) },
			// Week 6
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 7000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						8,
						200, 60, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						5000,
						convertable) },
			// Week 7
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Cooper),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 7000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						5000,
						convertable) },
			// Week 8
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						8,
						200, 60, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
						10000, convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
						2,
						2000, 300, IntervalType.Distance) },
			// Week 9
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						5000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 8000,
						convertable),
					new RunningProgramItem(RunningProgramItem.ProgramItemType.Fartlek,
						5,
						180, 120, IntervalType.Duration) },
			// Week 10
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
						2,
						3000, 300, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary, 8000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Interval,
						4,
						1000, 180, IntervalType.Distance) },
			// Week 11
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Progressive,
						5000,
						convertable),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
						2,
						1500, 240, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Ordinary,
						4000,
						convertable) },
			// Week 12
			new RunningProgramItem[] {
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target,
						2,
						1500, 240, IntervalType.Distance),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.WarmUp),
				new RunningProgramItem(RunningProgramItem.ProgramItemType.Target, 10000,
						!convertable) } };
		// Twelve labels in the same order as the twelve rows of program, so label i names row i.
		mAdapter = new RunningProgram.MyExpandableListAdapter(new String[] {
				"Week 1", "Week 2", "Week 3", "Week 4", "Week 5", "Week 6",
				"Week 7", "Week 8", "Week 9", "Week 10",
				"Week 11", "Week 12" });
		// Called last, so className, program and mAdapter already hold this plan's values when the
		// superclass's onCreate runs.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Provide the contextmenu options available for this program
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// All items share group 0. The ids (1 to 6) are what a selection handler receives for these
		// choices. Because the order values equal the ids, the warm-ups come first and Mark as done
		// last.
		menu.setHeaderTitle("Program actions");
		// Items added here are placed by their order values, not by the fact that this call runs
		// before the two add calls below.
		addWarmUpAndCoolDownItems(menu);
		// Start activity takes order 4 and Mark as done takes order 6, so any helper item with an
		// order between them would be shown between these two.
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

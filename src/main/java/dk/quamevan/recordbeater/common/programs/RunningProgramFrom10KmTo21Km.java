/*
 * Sets up a twelve-week plan in which every week holds three sessions, then passes it to the
 * RunningProgram base activity. onCreate assigns className, program and mAdapter before
 * super.onCreate, and onCreateContextMenu offers the shared warm-up and cool-down entries plus
 * start and done actions.
 */
package dk.quamevan.recordbeater.common.programs;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;

import dk.quamevan.recordbeater.common.IntervalType;
import dk.quamevan.recordbeater.common.programs.RunningProgramItem.ProgramItemType;

public class RunningProgramFrom10KmTo21Km extends RunningProgram {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Here the string matches the class name exactly, but it is set by hand and does not
		// follow a rename.
		className = "RunningProgramFrom10KmTo21Km";

		// Weeks alternate: odd weeks 1 to 9 pair a Fartlek with a Tempo, even weeks 2 to 10 pair
		// an Ordinary with a Progressive, and each ends with an Ordinary that stays at 10000 in
		// weeks 1 and 2 and then rises by 1000 a week to 18000 in week 10. Week 11 drops back to
		// 14000, and week 12 ends with a WarmUp and a Target of 21000, still passed as
		// convertable.
		program = new RunningProgramItem[][] {
				{
					new RunningProgramItem(ProgramItemType.Fartlek, 3, 180, 120, IntervalType.Duration),
					new RunningProgramItem(ProgramItemType.Tempo, 5000,	convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 10000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Ordinary, 5000, convertable),
					new RunningProgramItem(ProgramItemType.Progressive, 5000, convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 10000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Fartlek, 3, 180, 120, IntervalType.Duration),
					new RunningProgramItem(ProgramItemType.Tempo, 6000, convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 11000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Ordinary, 6000, convertable),
					new RunningProgramItem(ProgramItemType.Progressive, 6000, convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 12000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Fartlek, 4, 180, 120, IntervalType.Duration),
					new RunningProgramItem(ProgramItemType.Tempo, 5000, convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 13000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Ordinary, 7000, convertable),
					new RunningProgramItem(ProgramItemType.Progressive, 5000, convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 14000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Fartlek, 4, 180, 120, IntervalType.Duration),
					new RunningProgramItem(ProgramItemType.Tempo, 5000, convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 15000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Ordinary, 8000, convertable),
					new RunningProgramItem(ProgramItemType.Progressive, 6000, convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 16000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Fartlek, 3, 240, 180, IntervalType.Duration),
					new RunningProgramItem(ProgramItemType.Tempo, 6000, convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 17000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Ordinary, 9000, convertable),
					new RunningProgramItem(ProgramItemType.Progressive, 5000, convertable),
					new RunningProgramItem(ProgramItemType.Ordinary, 18000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Ordinary, 7000, convertable),
					new RunningProgramItem(ProgramItemType.Fartlek, 3, 240, 180, IntervalType.Duration),
					new RunningProgramItem(ProgramItemType.Ordinary, 14000, convertable)
				},
				{
					new RunningProgramItem(ProgramItemType.Ordinary, 3000, convertable),
					new RunningProgramItem(ProgramItemType.WarmUp),
					new RunningProgramItem(ProgramItemType.Target, 21000, convertable)
				} };
		

		// Twelve labels for the twelve rows of program, in the same order.
		mAdapter = new MyExpandableListAdapter(new String[]{"Week 1", 
				"Week 2", "Week 3", "Week 4", "Week 5", "Week 6", "Week 7",
				"Week 8", "Week 9", "Week 10", "Week 11", "Week 12"});
		
		// Called only after the fields are set, because the base class's creation runs inside this
		// call.
		super.onCreate(savedInstanceState);
	}
	/**
	 * v and menuInfo are not read, so every session gets the same header and entries; the order
	 * values 4 and 6 position START and DONE among the items that addWarmUpAndCoolDownItems adds.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle("Program actions");
		addWarmUpAndCoolDownItems(menu);
		menu.add(0, START, 4, "Start activity");
		menu.add(0, DONE, 6, "Mark as done");
	}
}

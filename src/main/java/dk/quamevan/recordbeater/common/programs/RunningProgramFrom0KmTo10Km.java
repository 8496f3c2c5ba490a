/*
 * Defines a twelve-week training plan as a table of RunningProgramItem entries and hands it, with
 * matching week labels, to the RunningProgram base activity. onCreate fills the className, program
 * and mAdapter fields and only then calls super.onCreate, so all three are set before the base
 * class's own creation logic runs. onCreateContextMenu builds the action menu from the shared
 * warm-up and cool-down entries plus a start and a done action.
 */
package dk.quamevan.recordbeater.common.programs;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;

import dk.quamevan.recordbeater.common.IntervalType;
import dk.quamevan.recordbeater.common.programs.RunningProgramItem.ProgramItemType;

public class RunningProgramFrom0KmTo10Km extends RunningProgram {
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fixed string assigned by hand rather than taken from getClass(), so renaming the class
        // leaves it unchanged.
        className = "RunningProgramFro0KmTo10Km";
        // Each inner array is one week, and its entries are that week's sessions, three to five
        // per week here. Three constructor forms appear: a type with one number and the
        // convertable flag, a type with three numbers and an IntervalType, and WarmUp with the
        // type alone. Weeks 1 and 2 are identical, as are weeks 3 and 4. Only the last entry, the
        // Race of 10000, passes !convertable.
        program = new RunningProgramItem[][]{
        		{
        			new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 3000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 4, 180, 120, IntervalType.Duration),
             		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 3000, convertable),
             	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 3000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 4, 180, 120, IntervalType.Duration),
             		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 3000, convertable),
            	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 4000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 8, 60, 60, IntervalType.Duration),
             		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 4000, convertable),
             		new RunningProgramItem(ProgramItemType.Fartlek, 10, 30, 30, IntervalType.Duration),
             	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 4000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 8, 60, 60, IntervalType.Duration),
             		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 4000, convertable),
             		new RunningProgramItem(ProgramItemType.Fartlek, 10, 30, 30, IntervalType.Duration),
             	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 3000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 5000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 4, 300, 60, IntervalType.Duration),
             		new RunningProgramItem(ProgramItemType.Tempo, 4000, convertable),
             	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 5000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 2, 600, 60, IntervalType.Duration),
             		new RunningProgramItem(ProgramItemType.Ordinary, 4000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 2, 600, 60, IntervalType.Duration),
            	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 5000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 3, 300, 60, IntervalType.Duration),
             		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 4000, convertable),
             		new RunningProgramItem(ProgramItemType.Fartlek, 4, 120, 120, IntervalType.Duration),
            	},
             	{
            		new RunningProgramItem(ProgramItemType.Ordinary, 4000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 5000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 5000, convertable),
             		new RunningProgramItem(ProgramItemType.Tempo, 6000, convertable),
             	},
             	{
            		new RunningProgramItem(ProgramItemType.Ordinary, 5000, convertable),
             		new RunningProgramItem(ProgramItemType.BeginnerRunWalk, 5000, convertable),
             		new RunningProgramItem(ProgramItemType.Ordinary, 7000, convertable),
             		new RunningProgramItem(ProgramItemType.Fartlek, 15, 30, 30, IntervalType.Duration),
            	},
             	{
            		new RunningProgramItem(ProgramItemType.Ordinary, 6000, convertable),
             		new RunningProgramItem(ProgramItemType.Ordinary, 5000, convertable),
             		new RunningProgramItem(ProgramItemType.Tempo, 8000, convertable),
            	},
             	{
            		new RunningProgramItem(ProgramItemType.Ordinary, 6000, convertable),
             		new RunningProgramItem(ProgramItemType.Ordinary, 8000, convertable),
             		new RunningProgramItem(ProgramItemType.Fartlek, 6, 120, 120, IntervalType.Duration),
             		new RunningProgramItem(ProgramItemType.Ordinary, 6000, convertable),
             	},
             	{
            		new RunningProgramItem(ProgramItemType.Ordinary, 4000, convertable),
             		new RunningProgramItem(ProgramItemType.Ordinary, 3500, convertable),
             		new RunningProgramItem(ProgramItemType.Ordinary, 3500, convertable),
             		new RunningProgramItem(ProgramItemType.WarmUp),
             		new RunningProgramItem(ProgramItemType.Race, 10000, !convertable),
             	}
        };
        
        
        // Twelve labels, one per row of program and in the same order; adding or removing a week
        // in the table needs the labels changed too, or the two counts no longer match.
        mAdapter = new MyExpandableListAdapter(new String[]{"Week 1", 
				"Week 2", "Week 3", "Week 4", "Week 5", "Week 6", "Week 7",
				"Week 8", "Week 9", "Week 10", "Week 11", "Week 12"});
        
        // Must stay after the three assignments above, because super.onCreate runs with whatever
        // className, program and mAdapter hold at this point.
        super.onCreate(savedInstanceState);
    }
	/**
	 * Android calls this when a context menu is requested for a registered view; v and menuInfo
	 * are not read, so every session gets the same header and entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle("Program actions");
		// The ids 1 to 6 are what MenuItem.getItemId returns when an entry is chosen. The order
		// argument equals the id, so the warm-ups are listed first.
		addWarmUpAndCoolDownItems(menu);
		// The order values 4 and 6 decide where START and DONE sit among the entries added just
		// above, since Android sorts a menu's items by order value rather than by the sequence of
		// add calls.
		menu.add(0, START, 4, "Start activity");
		menu.add(0, DONE, 6, "Mark as done");
	}
}

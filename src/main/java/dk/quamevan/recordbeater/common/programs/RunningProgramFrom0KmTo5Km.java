/*
 * Sets up an eight-week plan in the same way as the other programs: onCreate fills className,
 * program and an eight-label adapter before calling super.onCreate, and onCreateContextMenu adds
 * the shared warm-up and cool-down entries plus start and done actions.
 */
package dk.quamevan.recordbeater.common.programs;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;

import dk.quamevan.recordbeater.common.IntervalType;
import dk.quamevan.recordbeater.common.programs.RunningProgramItem.ProgramItemType;

public class RunningProgramFrom0KmTo5Km extends RunningProgram {
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        className = "RunningProgramFro0KmTo5Km";
        // Eight rows, one per week; weeks 1 to 3 have two sessions and weeks 4 to 8 have three.
        // Nearly every interval uses IntervalType.Distance, and in the BeginnerInterval entries
        // the second number grows from 100 in week 1 to 2000 in week 7; the week 6 Fartlek is the
        // one Duration entry. Week 8 switches to the single-number form, and its last Ordinary
        // 5000 is the only item passing !convertable.
        program = new RunningProgramItem[][]{
        		{
        			new RunningProgramItem(ProgramItemType.BeginnerInterval, 4, 100, 90, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 6, 100, 90, IntervalType.Distance),
             	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerInterval, 6, 150, 120, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 8, 150, 120, IntervalType.Distance),
            	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerInterval, 6, 200, 120, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 4, 300, 180, IntervalType.Distance),
             	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerInterval, 3, 500, 180, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 3, 600, 240, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 3, 700, 240, IntervalType.Distance),
             	},
             	{
            		new RunningProgramItem(ProgramItemType.BeginnerInterval, 3, 800, 240, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 2, 1500, 300, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 2, 1500, 300, IntervalType.Distance),
             	},
             	{
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 2, 1750, 300, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.Fartlek, 3, 120, 120, IntervalType.Duration),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 2, 1750, 180, IntervalType.Distance),
            	},
             	{
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 2, 2000, 180, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.Interval, 5, 200, 120, IntervalType.Distance),
             		new RunningProgramItem(ProgramItemType.BeginnerInterval, 2, 2000, 60, IntervalType.Distance),
             	},
             	{
             		new RunningProgramItem(ProgramItemType.Ordinary, 4500, convertable),
             		new RunningProgramItem(ProgramItemType.Ordinary, 2500, convertable),
             		new RunningProgramItem(ProgramItemType.Ordinary, 5000, !convertable),
             	}
        };
        
        
        // Eight labels to match the eight rows of program; keep the two counts equal when editing
        // the table.
        mAdapter = new MyExpandableListAdapter(new String[]{"Week 1", 
				"Week 2", "Week 3", "Week 4", "Week 5", "Week 6", "Week 7",
				"Week 8"});
        
        // Runs last, so the base class sees the fields set above.
        super.onCreate(savedInstanceState);
    }
	/**
	 * Same entries as the other plans; v and menuInfo are unused, so the menu does not vary with
	 * the session pressed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle("Program actions");
		addWarmUpAndCoolDownItems(menu);
		// Ids 1 to 6 with order equal to id, the same as in the other plans.
		menu.add(0, START, 4, "Start activity");
		menu.add(0, DONE, 6, "Mark as done");
	}
}

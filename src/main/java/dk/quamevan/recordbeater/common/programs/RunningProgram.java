/*
 * Shows a running program as an expandable list: the groups are the adapter's title array and the
 * children are the cells of the two-dimensional program array. Tapping or long-pressing a child
 * opens its context menu. A menu choice either starts a workout or interval-setup activity, with
 * extras taken from the chosen item, or flips that item's done flag in the SharedPreferences file
 * named by className. The adapter reads the same flags to paint finished children, and groups
 * whose children are all finished, green. className, program and mAdapter need their values before
 * onCreate runs, because onCreate opens the preferences and installs the adapter.
 */
package dk.quamevan.recordbeater.common.programs;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.ActivityWorkout;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.common.interval.ActivityIntervalSetup;
import dk.quamevan.recordbeater.common.programs.RunningProgramItem.ProgramItemType;

public class RunningProgram extends ExpandableListActivity {
	ExpandableListAdapter mAdapter;
	/**
	 * Names the preferences file that holds the done flags and serves as the label on every
	 * tracked event, so it must be set before onCreate.
	 */
	protected String className = "someClass";
	/**
	 * Indexed as [group][child], the same positions the adapter and the context menu handler use.
	 * Its outer length should match the adapter's group titles.
	 */
	public RunningProgramItem[][] program;
	protected boolean convertable = true;
	/**
	 * Menu item ids matched by the switch in onContextItemSelected. addWarmUpAndCoolDownItems adds
	 * only four of these ids.
	 */
	protected final int WARMUP_2K = 1;
	protected final int WARMUP_PROG = 2;
	protected final int WARMUP_WALK = 3;
	protected final int START = 4;
	protected final int COOLDOWN = 5;
	protected final int DONE = 6;
	SharedPreferences preferences;
	GoogleAnalyticsTracker tracker;

	/**
	 * Adds the warm-ups and the cool-down that every program's item menu offers, with order equal
	 * to id.
	 */
	protected void addWarmUpAndCoolDownItems(ContextMenu menu) {
		menu.add(0, WARMUP_2K, 1, "Warm-up 2K");
		menu.add(0, WARMUP_PROG, 2, "Progressive warm-up");
		menu.add(0, WARMUP_WALK, 3, "Walk warm-up");
		menu.add(0, COOLDOWN, 5, "Cool-down");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    preferences = getSharedPreferences(className, MODE_PRIVATE);
		
		// Installs whatever mAdapter holds at this point, so it has to be assigned before this
		// onCreate runs.
		setListAdapter(this.mAdapter);
		ExpandableListView lv = getExpandableListView();
		registerForContextMenu(lv);
		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.ck_sunset_close));
	
		tracker = GoogleAnalyticsTracker.getInstance();
		// Started once here. onPause sends queued hits and onDestroy stops the tracker.
		tracker.start("UA-00000000-0", this);
	}

	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// Opens the same context menu a long press would give, so a single tap is enough to pick
		// an action.
		parent.showContextMenuForChild(v);

		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		tracker.dispatch();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
				.getMenuInfo();
		// The cast holds because every row view comes from getGenericView.
		String title = ((TextView) info.targetView).getText().toString();

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		boolean processed = false;
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView
					.getPackedPositionChild(info.packedPosition);

			// Looked up before the switch, so every child action, the warm-ups included, indexes
			// program with these positions.
			RunningProgramItem workout = program[groupPos][childPos];
			switch (item.getItemId()) {
			case WARMUP_2K:
				Intent i = new Intent(RunningProgram.this,
						ActivityWorkout.class);
				i.putExtra("UseMiles", false);
				startActivity(i);
				tracker.trackEvent("program", className, "WarmUp2K", 1);
				break;
			case WARMUP_PROG:
				Intent ip = new Intent(RunningProgram.this,
						ActivityIntervalSetup.class);
				ip.putExtra("Workout", RunningProgramItem.distanceToIndex(100));
				ip.putExtra("Pause", RunningProgramItem.durationToIndex(30, true));
				ip.putExtra("Iterations", 2);
				ip.putExtra("UseMiles", false);
				startActivity(ip);
				tracker.trackEvent("program", className, "WarmUp3x100m", 1);
				break;
			case WARMUP_WALK:
				Intent iw = new Intent(RunningProgram.this,
						ActivityIntervalSetup.class);
				iw.putExtra("Workout", RunningProgramItem.durationToIndex(300, false));
				iw.putExtra("Pause", RunningProgramItem.durationToIndex(30, true));
				iw.putExtra("Iterations", 0);
				iw.putExtra("UseMiles", false);
				startActivity(iw);
				tracker.trackEvent("program", className, "WarmUp5min", 1);
				break;
			case START:
				Intent iz = null;
				// Interval-style types, and Target items with more than one iteration, go to
				// interval setup. For example, a Target item with Iterations 1 falls through to
				// ActivityWorkout.
				if (workout.Type == ProgramItemType.Interval
						|| workout.Type == ProgramItemType.Cooper
						|| workout.Type == ProgramItemType.AllOutInterval
						|| workout.Type == ProgramItemType.BeginnerInterval
						|| workout.Type == ProgramItemType.Fartlek
						|| (workout.Type == ProgramItemType.Target && workout.Iterations > 1)) {
					iz = new Intent(RunningProgram.this,
							ActivityIntervalSetup.class);
					// The item's precomputed indices are passed unchanged to the setup screen.
					iz.putExtra("Workout", workout.WorkoutSiIndex);
					iz.putExtra("Pause", workout.PauseSiIndex);
					iz.putExtra("Iterations", workout.IterationIndex);
					iz.putExtra("UseMiles", false);

				} else {
					iz = new Intent(RunningProgram.this, ActivityWorkout.class);
					iz.putExtra("UseMiles", false);
				}
				startActivity(iz);
				tracker.trackEvent("program", className, "Start", 1);
				break;
			case COOLDOWN:
				Intent iy = new Intent(RunningProgram.this,
						ActivityWorkout.class);
				startActivity(iy);
				tracker.trackEvent("program", className, "CoolDown", 1);
				break;
			case DONE:
				// Toggles the flag, treating a missing key as false. commit writes it
				// synchronously, and resetting the adapter redraws the rows with the new done
				// styling.
				String key = workout.getPreferencesDoneKey(groupPos, childPos);
				boolean isDone = preferences.getBoolean(key, false);
				preferences.edit().putBoolean(key, !isDone).commit();
				setListAdapter(mAdapter);
				Toast.makeText(RunningProgram.this, "Mark as done",
						Toast.LENGTH_SHORT).show();
				tracker.trackEvent("program", className, "Done", 1);
				break;
			}
			// Set for any menu id on a child, including ids the switch does not match.
			processed = true;
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			Toast.makeText(RunningProgram.this, "Please select an activity",
					Toast.LENGTH_SHORT).show();
			processed = true;
		}
		// Stays false for any position type other than child or group, so the menu event is left
		// for other handlers.
		return processed;
	}

	/**
	 * Group titles come from the given array. Children are program items rendered with
	 * toString(RunningProgram.this).
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private String[] groups;

		public MyExpandableListAdapter(String[] groups) {
			this.groups = groups;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return program[groupPosition][childPosition]
					.toString(RunningProgram.this);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return program[groupPosition].length;
		}

		/**
		 * Builds a fresh view on each call. Padding scales with density: at density 1.5 the left
		 * padding is 54 px and the others 12 px. The 64 minimum height is in raw pixels.
		 */
		public TextView getGenericView() {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView textView = new TextView(RunningProgram.this);
			textView.setLayoutParams(lp);
			textView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.selector_gradient));
			textView.setTextColor(Color.BLACK);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			float scale = getResources().getDisplayMetrics().density;
			int padLeft = (int) (36.0 * scale);
			int padOther = (int) (8.0 * scale);

			textView.setPadding(padLeft, padOther, 0, padOther);
			textView.setMinimumHeight(64);
			return textView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// convertView is ignored, and the done style is applied to each new view.
			TextView textView = getGenericView();
			textView.setText(getChild(groupPosition, childPosition).toString());
			boolean done = childIsDone(groupPosition, childPosition);
			setDoneStyle(textView, done);
			return textView;
		}

		private void setDoneStyle(TextView textView, boolean done) {
			if (done) {
				textView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.gradient_green));
				textView.setTextColor(Color.WHITE);
			} else {
				textView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.selector_gradient));
				textView.setTextColor(Color.BLACK);
			}
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).toString());
			boolean all = groupIsDone(groupPosition);
			setDoneStyle(textView, all);
			return textView;
		}

		/**
		 * A group is done only if every child is done. A group with no children counts as done
		 * because all starts true.
		 */
		private boolean groupIsDone(int groupPosition) {
			boolean all = true;
			for (int i = 0, imax = getChildrenCount(groupPosition); i < imax; i++) {
				if (!childIsDone(groupPosition, i)) {
					all = false;
					break;
				}
			}
			return all;
		}

		private boolean childIsDone(int groupPosition, int childPosition) {
			RunningProgramItem item = program[groupPosition][childPosition];
			// Uses the same key call as the DONE branch of onContextItemSelected, so a toggle and
			// its display always agree.
			String key = item.getPreferencesDoneKey(groupPosition,
					childPosition);
			return preferences.getBoolean(key, false);
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Ids are plain positions, so they stay stable only while program and groups keep their
		 * order.
		 */
		public boolean hasStableIds() {
			return true;
		}

	}
}

/*
 * Shows the split times of the current track as a list, each row giving a distance and a time.
 * Each time the screen resumes it reads the recorded splits from the location database and turns
 * them into SplitTime entries. It may add one more entry that projects the unfinished split. The
 * entries are then bound to the list through the inner adapter. The analytics tracker is started
 * in onCreate, flushed in onPause and stopped in onDestroy, so those calls rely on that lifecycle
 * order.
 */
package dk.quamevan.recordbeater.common;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

import java.util.ArrayList;

public class MoreStats extends ListActivity{

	GoogleAnalyticsTracker tracker;

    boolean activityPaused = false;
	
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
			
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.more_stats_activity);	
			
			tracker=GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-00000000-0", this);
			tracker.trackPageView("/workout/musicinfo");

	 }
	 
	 /**
	  * Rebuilds the list from the database on every resume, so splits recorded while the screen
	  * was hidden appear when it returns.
	  */
	 protected void onResume()
	 {
		 activityPaused = false;

		 ArrayList<SplitTime> splitTimes = getSplitTimes();

		 fillData(splitTimes);
		 
		 super.onResume();
	 }
		
		protected void onPause()
		{
			activityPaused = true;
	        		     
		    tracker.dispatch();
		    super.onPause();
		}
		
		@Override
		protected void onDestroy() {
		    super.onDestroy();
		    tracker.stop();
		}
		
	 /**
	  * With a null or empty list no adapter is set, and the list keeps whatever it showed before.
	  */
	 private void fillData(ArrayList<SplitTime> splitTimes) {


				
				if (splitTimes != null && splitTimes.size() > 0) {

					ActivityAdapter splitAdapter = 
							new ActivityAdapter(getApplicationContext(), R.layout.activity_row, splitTimes, this);

					setListAdapter(splitAdapter);
				}
		}
	
	 	/**
	 	 * Opens the database, turns the stored split rows into per-split durations, and may append
	 	 * an estimate for the split in progress. The database is closed before returning.
	 	 */
	 	private ArrayList<SplitTime> getSplitTimes()
	 	{
	 		ArrayList<SplitTime> splitTimes = new ArrayList<SplitTime>();
	 		LocationDbAdapter locationDbHelper = LocationDbAdapter.open(this);
			
			int splitNumber = 0;
			long lastSplitAccTimeInMilliSec = 0;
			float lastSplitDistance = 0;
			// The same track id drives the split query; the later notes query takes the current
			// track on its own.
			final long trackId = locationDbHelper.getCurrentTrackId();
			
 			Cursor c = locationDbHelper.fetchSplitTimes(trackId, getApplicationContext());
		
			while (c.moveToNext())
			{
			  	long accTimeInMilliSec = c.getLong(c.getColumnIndex("accTime"));
				// The stored time is cumulative, so each split's own time is the difference from
				// the previous row: 300000 then 610000 ms gives splits of 300000 and 310000 ms.
				long thisSplitTime = accTimeInMilliSec - lastSplitAccTimeInMilliSec;
			    
			    SplitTime s = new SplitTime();
			    s.splitNumber = ++splitNumber;
			    // The distance kept is the cumulative length at the split, not the split's own
			    // length.
			    s.distance = c.getFloat(c.getColumnIndex("accLength")); 
			    s.splitTimeMilliSec = thisSplitTime;
			    
			    splitTimes.add(s);
			    
			    lastSplitAccTimeInMilliSec = accTimeInMilliSec;
			    // These running values let the partial split below measure only the part after the
			    // last full split.
			    lastSplitDistance = s.distance;
			}
			c.close();
  			
			// find out how close we have come to another split
			c = locationDbHelper.fetchCurrentTrackNotesApprox(1);
			if (c.moveToFirst())
			{
				long accLengthInMeters = c.getLong(c.getColumnIndex("accLength")) ;
				long accTime = c.getLong(c.getColumnIndex("accTime"));
				
				// A partial split is added only when more than 10 m have been covered since the
				// last split.
				float deltaDistanceInMeters = accLengthInMeters - lastSplitDistance;
				long deltaTimeInMilis = accTime - lastSplitAccTimeInMilliSec;
				
				// At least 10 meter since last split
				if (deltaDistanceInMeters > 10)
				{
					SplitTime s = new SplitTime();
				    s.splitNumber = ++splitNumber;
				    s.distance = accLengthInMeters; 
				    // The elapsed time is scaled to a per-unit pace. In the metric branch, 300000
				    // ms over 500 m gives 300000 × 1000 / 500 = 600000 ms, the time projected for
				    // 1000 m.
				    s.splitTimeMilliSec = (long) (Formatter.useMiles(this, null) ? 
				    		deltaTimeInMilis * 1000f * (Formatter.milesToKilometer / deltaDistanceInMeters) : 
				    		deltaTimeInMilis * 1000f / deltaDistanceInMeters); 
				    
				    splitTimes.add(s);
				}
			}
			
			c.close();
  			locationDbHelper.close();
			 		
 			return splitTimes;
	 	}

 
	/**
	 * Renders each SplitTime into the text view of a row layout, reusing recycled rows when the
	 * list offers them.
	 */
	private class ActivityAdapter extends ArrayAdapter<SplitTime> {
		
		private ArrayList<SplitTime> splitTimes;
		private Activity activity;
 
		public ActivityAdapter(Context context, 
				int textViewResourceId, ArrayList<SplitTime> splitTimes, Activity activity) {
			super(context, textViewResourceId, splitTimes);
			this.splitTimes = splitTimes;
			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A new row is inflated only when there is no recycled view to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.folder_row, null);
			}
 
			SplitTime splitTime = splitTimes.get(position);
			// The split time is shown in whole seconds, because integer division drops the
			// remaining milliseconds before formatting.
			String splitText = Formatter.getDistanceCeilStr(splitTime.distance, MoreStats.this, null) + 
					" " + Formatter.getDistanceUnitStr(splitTime.distance, MoreStats.this, null) + ": " +
					Formatter.minSecToString(splitTime.splitTimeMilliSec / 1000) + " " + 
					Formatter.getPaceUnitStr(MoreStats.this);
			if (splitText != null) {
				TextView splitView = (TextView) v.findViewById(R.id.folder_row);
				if (splitView != null) {
					splitView.setText(splitText);
				}
			}
 
			return v;
		}
	}
}

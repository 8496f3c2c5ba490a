/*
 * List adapter that draws TrackView items into tracks_list_row rows. Each row shows start date and
 * time, distance with a short unit, duration and average pace, formatted through Formatter with
 * the activity's application context. A row handed back by the list is reused, and each text view
 * is filled only if the layout contains it.
 */
package dk.quamevan.recordbeater.common;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TrackAdapter extends ArrayAdapter
{
	private ArrayList<TrackView> tracks;
	private Activity activity;

    public TrackAdapter(Context context, int textViewResourceId, ArrayList<TrackView> tracks, Activity activity)
    {
            super(context, textViewResourceId, tracks);
            this.tracks = tracks;
            this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
            // Only a null convertView inflates a new row; otherwise the recycled row is reused.
            View v = convertView;
            if (v == null)
            {
                    LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.tracks_list_row, null);
            }
            // A null entry leaves the row unchanged, so a recycled row keeps its earlier text.
            TrackView t = tracks.get(position);
            if (t != null)
            {
            	TextView starttime_date = (TextView) v.findViewById(R.id.StartTime_Date);
            	TextView starttime_time = (TextView) v.findViewById(R.id.StartTime_Time);
                TextView distance = (TextView) v.findViewById(R.id.Distance);
                TextView duration = (TextView) v.findViewById(R.id.Duration);
                TextView pace = (TextView) v.findViewById(R.id.Pace);
                
                Context context = activity.getApplicationContext();
                
                // The fixed text around each value joins the five views into one sentence: date,
                // then ", " and time, distance, " in ... min,", then " at " and pace.
                if (starttime_date != null)
                	starttime_date.setText(" " + t.getStarttimeDate());
                
                if (starttime_time != null)
                	starttime_time.setText(", " + t.getStarttimeTime());
                
                if (distance != null)
                {
                    String distanceStr = Formatter.getDistanceStr(t.getDistance(), context, null);
                    String unit = Formatter.getShortDistanceUnitStr(t.getDistance(), context, null);
                    distance.setText(distanceStr + unit);
                }
                
                if(duration != null)
                    duration.setText(" in " + t.getDuration() + " min,");
                
                if (pace != null)
                {
                    // The stored duration is divided by 1000 before the pace call, the same
                    // scaling ShareTrack uses: 1,530,000 becomes 1530.
                    String p = Formatter.getPaceStr(t.distance, t.duration/1000, activity.getString(R.string.table_layout_pace_average_default), context);
                    String unit = Formatter.getShortPaceUnitStr(context);
                    pace.setText(" at " + p + unit);
                }
            }
            return v;
    }
}

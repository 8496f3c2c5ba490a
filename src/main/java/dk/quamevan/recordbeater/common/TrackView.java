/*
 * Holds one saved track for the list: raw start time, distance and duration. It formats the start
 * time as local date and clock text, and the duration through Formatter.
 */
package dk.quamevan.recordbeater.common;

import android.text.format.Time;

public class TrackView
{
	private long starttime;

	float distance;
	long duration;

	public TrackView (long starttime, float distance, long duration)
	{
		this.starttime = starttime;
		this.distance = distance;
		this.duration = duration;
	}

	/**
	 * Time counts months from 0, hence the +1; the result is day/month/year without padding.
	 */
	public String getStarttimeDate()
	{
		Time t = new Time();
		t.set(starttime);
		
		return (t.monthDay + "/" + (t.month + 1) + "/" + t.year);
	}
	
	public String getStarttimeTime()
	{
		Time t = new Time();
		t.set(starttime);
		
		String m = Integer.toString(t.minute);
		// Pads minutes to two digits but not hours, so hour 9 and minute 5 give 9:05.
		if (t.minute < 10)
			m =  "0" + m;

		return (t.hour + ":" + m);
	}
	
	public void setStarttime(long starttime)
	{
		this.starttime = starttime;
	}

	public float getDistance()
	{
		return distance;
	}
	public void setDistance(float distance)
	{
		this.distance = distance;
	}
	public String getDuration()
	{
		return Formatter.getDurationStr(duration);
	}
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}

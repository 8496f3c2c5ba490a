/*
 * Holds one track's id, name, distance and duration in milliseconds, with static distance helpers
 * that pass to Formatter after narrowing double input to float.
 */
package dk.quamevan.recordbeater.common;

import android.content.Context;

public class DistanceDurationView{
	long trackId;
	public float distance;
	public long duration;
	String name;
	
	public DistanceDurationView(long trackId, float distance, long duration, String name){
		this.trackId = trackId;
		this.distance = distance;
		this.duration = duration;
		this.name = name;
	}
	
	public float getDistance() {
		return distance;
	}
	
	public static String getDistanceStr(float dist, Context context, Boolean overwriteValue){
		return Formatter.getDistanceStr(dist, context, overwriteValue);
	}
	
	public static String getDistanceStr(double dist, Context context, Boolean overwriteValue){
		return Formatter.getDistanceStr((float)dist, context, overwriteValue);
	}
	
	public static String getDistanceCeilStr(double dist, Context context, Boolean overwriteValue){
		return Formatter.getDistanceCeilStr((float)dist, context, overwriteValue);
	}
	
	public void setDistance(float distance) {
		this.distance = distance;
	}
	
	/**
	 * Returns the formatted text, not the raw value.
	 */
	public String getDuration() {
		return getDurationStr(duration);
	}
	
	/**
	 * Minutes are not wrapped into hours. For 125500 ms, sec is 125.5, the seconds part floor(5.5)
	 * = 5 is padded to "05", and floor(2.09) = 2 minutes, giving "2:05". For 3725000 ms the result
	 * is "62:05".
	 */
	public static String getDurationStr(float durationMillis){
		float sec = durationMillis / 1000f;
		String s = Long.toString(Math.round(Math.floor(sec % 60)));
		if (s.length() < 2) s = "0" + s;
		
		return Long.toString(Math.round(Math.floor(sec/60))) + ":" + s;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
}

/*
 * Turns meters and milliseconds into display strings, with useMiles choosing miles or kilometers.
 * A non-null overwriteValue decides the unit directly; otherwise the cached unit type preference
 * does. Distances print with exactly two decimals in the default locale, and a pace is the time
 * per kilometer or mile, split into minutes and seconds.
 */
package dk.quamevan.recordbeater.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.math.RoundingMode;
import java.text.NumberFormat;

/*
 *  Formats distances, durations and paces. The unit type preference is read once
 *  and cached until clearCache() is called.
 */
public class Formatter {
	public static float kilometerToMiles = 0.621371192f;
	public static float milesToKilometer = 1.609344f;
	/**
	 * Shared by all callers in the process. Null means the preference has not been read yet.
	 */
	private static Boolean useMiles = null;
	
	public static void clearCache(){
		useMiles = null;
	}
	
	public static boolean useMiles(Context context, Boolean overwriteValue) {
		if (overwriteValue != null) return overwriteValue.booleanValue();
		
		if (useMiles == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// An unset preference counts as miles. The check ignores case, and any other value
			// means kilometers.
			String defUnitType = prefs.getString("preference_unit_type", "miles");
			useMiles = defUnitType.toLowerCase().equals("miles");
		}
		
		return useMiles.booleanValue();
	}
	
	/**
	 * 65000 ms is 65 s, which gives 1 minute and "05", so the result is "1:05". Minutes are not
	 * capped.
	 */
	public static String getDurationStr(long duration) {
		float sec = duration / 1000f;
		String s = Long.toString(Math.round(Math.floor(sec % 60)));
		if (s.length() < 2) s = "0" + s;
		
		return Long.toString(Math.round(Math.floor(sec/60))) + ":" + s;
	}
	
	public static String getDistanceStr(float accLengthMeters, Context context, Boolean overwriteValue) {
		return getDistanceStrRound(accLengthMeters, context, true, overwriteValue);
	}
	
	public static String getDistanceCeilStr(float accLengthMeters, Context context, Boolean overwriteValue) {
		return getDistanceStrRound(accLengthMeters, context, false, overwriteValue);
	}
	
	private static String getDistanceStrRound(float accLengthMeters, Context context, boolean roundToNearest, Boolean overwriteValue){
		int MAX_DIGITS = 2;
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(MAX_DIGITS);
		nf.setMinimumFractionDigits(MAX_DIGITS);
		// The ceiling string rounds up; the other rounds to nearest.
		nf.setRoundingMode(roundToNearest ? RoundingMode.HALF_EVEN : RoundingMode.CEILING);
		String m;

		if (useMiles(context, overwriteValue)){
			// Meters times the miles factor gives thousandths of a mile. 1609.344 m gives about
			// 1000, printed as "1.00", and 500 m prints as "0.31".
			float milliMiles = accLengthMeters * kilometerToMiles;
			m = nf.format(milliMiles / 1000d);
		}else{
			if (accLengthMeters >= 1000f){
				m = nf.format(accLengthMeters/1000d);
			}else{
				// Below 1000 m whole meters are shown. 999.4 gives "999" when rounding to nearest,
				// but "1000" in the ceiling variant.
				m = Long.toString(roundToNearest ? Math.round(accLengthMeters) : (long) Math.ceil(accLengthMeters));
			}
		}
		
		return m;
	}
	
	public static String getShortDistanceUnitStr(float accLengthMeters, Context context, Boolean overwriteValue){
		if (useMiles(context, overwriteValue)) {
			return "mi";
		}else{
			// Uses the same 1000 m threshold as the distance text, so the number and the unit
			// agree for the same input.
			return accLengthMeters >= 1000f ? "km" : "m";
		}
	}
	
	public static String getDistanceUnitStr(float accLengthMeters, Context context, Boolean overwriteValue){
		if (useMiles(context, overwriteValue)) {
			return "miles";
		}else{
			return accLengthMeters >= 1000f ? "km" : "m";
		}
	}
	
	public static String getPaceStr(float totalLength, long totalTime, String defaultPace, Context context) {
		String s;
		
		// A zero or negative length skips the division and falls back to defaultPace, as does a
		// pace above 99 minutes. In kilometers, a length of 5000 with a time of 1500 gives 300 per
		// km, which splits into 5 and 0 and shows as "5:00".
		if (totalLength > 0) {
			int min = getPaceMinutes(totalLength, totalTime, context);
			int sec = getPaceSeconds(totalLength, totalTime, context);
			
			if (min > 99) {
				s = defaultPace;
			} else {
				s = minSecToString(min, sec);
			}
		} else {
			s = defaultPace;
		}
		
		return s;
	}
	
	public static int getPaceMinutes(float totalLength, long totalTime, Context context) {
		double distance = useMiles(context, null) ? totalLength / 1000d * kilometerToMiles
				: totalLength / 1000d;
		
		// The int cast truncates, and the leftover fraction is reported by getPaceSeconds.
		return (int) (totalTime / distance / 60);
	}
	
	public static int getPaceSeconds(float totalLength, long totalTime, Context context) {
		double distance = useMiles(context, null) ? totalLength / 1000d * kilometerToMiles
				: totalLength / 1000d;
		
		return (int) (totalTime / distance % 60);
	}
	
	public static String getPaceUnitStr(Context context){
		return useMiles(context, null) ? "min/mile" : "min/km";
	}
	
	public static String getShortPaceUnitStr(Context context){
		return useMiles(context, null) ? "min/mi" : "min/km";
	}
	
	public static String minSecToString(int min, int sec) {
		String secText;
		
		// Only seconds are padded: (3, 7) gives "3:07", and minutes print as they are.
		if (sec < 10) {
			secText = "0" + Integer.toString(sec);
		} else {
			secText = Integer.toString(sec);
		}
		
		String minSec = Integer.toString(min) + ":" + secText;
		
		return minSec;
	}
	
	public static String minSecToString(long accTimeSec) {
		// 185 seconds splits into 3 and 5, shown as "3:05".
		int min = (int)(accTimeSec / 60);
		int sec = (int)(accTimeSec % 60);
		
		return minSecToString(min, sec);
	}
	
	static long getKilo(float accLengthMeters){
		// Counts whole kilometers, rounded down: 2999 m gives 2.
		return Math.round(Math.floor(accLengthMeters/1000d));
	}
}

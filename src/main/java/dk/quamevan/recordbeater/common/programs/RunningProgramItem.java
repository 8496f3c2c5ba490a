/*
 * Describes one workout in a running program and turns it into English instruction text. Each
 * constructor fills the public fields for one kind of workout: a fixed Cooper test, a single timed
 * run, repeated distance or timed intervals with pauses, or a single run of a given number of
 * metres. distanceToIndex and durationToIndex map those lengths and times to positions in a shared
 * index scheme, stored in WorkoutSiIndex and PauseSiIndex. toString(Context) picks a text template
 * by Type and fills it through getWorkout and getPause. When a context is passed, getWorkout asks
 * Formatter.useMiles whether to add or substitute miles.
 */
package dk.quamevan.recordbeater.common.programs;

import android.content.Context;

import dk.quamevan.recordbeater.common.Formatter;
import dk.quamevan.recordbeater.common.IntervalType;

public class RunningProgramItem {
	
	public static final String NL = "\n";
	private static final String WARMUP = "Warm up: Slow jog 5-10 min. Stretch legs. 3 short progressive runs.\n";
	private static final String WARMUP_IMPERIAL = "Warm up: Slow jog 5-10 min. Stretch legs. 3 short progressive runs.\n";	
	private static final String COOLDOWN = "Cool down: Slow jog 5-10 min.";
	private static final String COOLDOWN_IMPERIAL = "Cool down: Slow jog 5-10 min.";	
	public static final String ACTION = "Activity: ";
	public static final String WARMUP_SHORT = "Warm up: Stretch legs. 3 short progressive runs.\n";
	
	public static final String PROGRESSIVE = " progressive run. Start slow and continually increase your pace to high speed.\n";
	public static final String TARGET = " run at your wanted target (competition) pace.\n";
	public static final String TEMPO = " tempo run (at your competition pace).\n";
	public static final String FARTLEK = " fartlek. Run faster than target pace. Run slow in breaks.\n";
	public static final String INTERVAL = " interval. Run fast! Stand still or walk in the breaks. Hold the same pace in each interval.\n";
	public static final String ALL_OUT_INTERVAL = " interval. Run all out in all intervals! Stand still or walk in the breaks.\n";
	public static final String BEGINNER_INTERVAL = " interval. Run. Stand still or walk in the breaks.\n";
	public static final String COOPER = "Cooper test: Run as long as you can in 12 min.\n";
	public static final String WARMUP_WALK = "Warm up: Walk for 5-10 min.\n";
	public static final String RACE = " race at a competition.\n";
	public static final String ORDINARY = " ordinary run.";
	public static final String BEGINNER_RUN_WALK = " run-and-walk. Run and walk if necessary.\n";
	public static final String COMMINGSOON = "Comming soon.";

	/**
	 * Which length field counts depends on IsDuration: DurationSec is read when it is true,
	 * LengthMetres when it is false.
	 */
	public int DurationSec;
	public int LengthMetres;
	public ProgramItemType Type;
	public int Iterations;
	/**
	 * Set to Iterations minus one by the interval constructor, so 6 repetitions give 5.
	 */
	public int IterationIndex;
	public boolean IsDuration;
	public int PauseSec;
	/**
	 * Positions from durationToIndex (pause scheme, offset 0) and from distanceToIndex or
	 * durationToIndex (workout scheme).
	 */
	public int PauseSiIndex;
	public int WorkoutSiIndex;
	public IntervalType intervalType;
	
	/**
	 * When true and the miles preference is on, getWorkout shows only miles instead of metres or
	 * kilometres with an approximation.
	 */
	public boolean convertableToMiles = false;

	public enum ProgramItemType { 
		Ordinary, Progressive, Target, Tempo, Fartlek, Interval, AllOutInterval, BeginnerInterval, BeginnerRunWalk, Cooper, WarmUp, Race }

	/**
	 * Only Cooper gets fields set here; any other type keeps the Java defaults (zero, false,
	 * null).
	 */
	public RunningProgramItem(ProgramItemType type){
		Type = type;
		if(type == ProgramItemType.Cooper){
			// Cooper test: run as far as possible in 12 minutes
			IterationIndex = 0;
			Iterations = 1;
			IsDuration = true;
			DurationSec = 12 * 60;
			// 720 s matches case 720 with the workout offset: 21 + 18 = 39.
			WorkoutSiIndex = durationToIndex(DurationSec, false);
			PauseSiIndex = 0;
		}		
	}
	
	/**
	 * Fields are set only for the five single-run types listed below; for any other type only Type
	 * is assigned.
	 */
	public RunningProgramItem(ProgramItemType type, int minutes) {
		Type = type;
		convertableToMiles = false;
		if(type == ProgramItemType.Ordinary || 
				type == ProgramItemType.Progressive ||
				type == ProgramItemType.Target ||
				type == ProgramItemType.Tempo ||
				type == ProgramItemType.Race){
			LengthMetres = 0;
			Iterations = 1;
			IterationIndex = 0;
			IsDuration = true;
			DurationSec = minutes * 60;
			PauseSec = 0;
			WorkoutSiIndex = 0;
			PauseSiIndex = 0;
		}
	}
	
	/**
	 * For Distance, workout is metres and IsDuration is false; for any other intervalType, workout
	 * is seconds. pause is always seconds, indexed with offset 0; for example, 90 gives 7.
	 */
	public RunningProgramItem(ProgramItemType type, int repetitions, int workout, int pause, IntervalType intervalType) {
		Type = type;
		this.intervalType = intervalType;
		if(intervalType == IntervalType.Distance){
			IterationIndex = repetitions-1;
			Iterations = repetitions;
			IsDuration = false;
			LengthMetres = workout;
			PauseSec = pause;
			WorkoutSiIndex = distanceToIndex(workout);
			PauseSiIndex = durationToIndex(pause, true);
		} else {
			IterationIndex = repetitions-1;
			Iterations = repetitions;
			IsDuration = true;
			DurationSec = workout;
			PauseSec = pause;
			WorkoutSiIndex = durationToIndex(workout, false);
			PauseSiIndex = durationToIndex(pause, true);
		}
	}
	
	/**
	 * Single run measured in metres, and the only constructor that accepts BeginnerRunWalk. Other
	 * types get only Type and the miles flag.
	 */
	public RunningProgramItem(ProgramItemType type, int metres, boolean convertableToMiles) {
		Type = type;
		this.convertableToMiles = convertableToMiles;
		if(type == ProgramItemType.Ordinary || 
				type == ProgramItemType.Progressive ||
				type == ProgramItemType.Target ||
				type == ProgramItemType.Tempo ||
				type == ProgramItemType.Race ||
				type == ProgramItemType.BeginnerRunWalk){
			LengthMetres = metres;
			Iterations = 1;
			IterationIndex = 0;
			IsDuration = false;
			PauseSec = 0;
			WorkoutSiIndex = distanceToIndex(metres);
			PauseSiIndex = 0;
		}		
	}
	
	/**
	 * Exact-match lookup that yields indices 0 to 20; any distance not listed falls through to 0,
	 * the same index as 50 m.
	 */
	public static int distanceToIndex(int dist) {
		int index = 0; //50m=0, 60m=1, 200m=6, 400m=9, 1km=15, 2km=19, 3km=20
		switch(dist){
			case 50: index = 0; break;
			case 60: index = 1; break;
			case 80: index = 2; break;
			case 100: index = 3; break;
			case 120: index = 4; break;
			case 150: index = 5; break;
			case 200: index = 6; break;
			case 250: index = 7; break;
			case 300: index = 8; break;
			case 400: index = 9; break;
			case 500: index = 10; break;
			case 600: index = 11; break;
			case 700: index = 12; break;
			case 800: index = 13; break;
			case 900: index = 14; break;
			case 1000: index = 15; break;
			case 1200: index = 16; break;
			case 1500: index = 17; break;
			case 1750: index = 18; break;
			case 2000: index = 19; break;
			case 3000: index = 20; break;
		}
		return index;
	}

	/**
	 * Workout durations start at offset 21, right after the 21 distance indices, so one scheme
	 * holds both; for example, 90 s gives 28 as a workout and 7 as a pause. An unlisted duration
	 * returns the offset itself, the same as 10 s.
	 */
	public static int durationToIndex(int dura, boolean pauseIndex) {
		int offset = 21;
		if(pauseIndex) offset = 0; 
		// 10sec=0, 15sec=1, 20sec=2, 30sec=3, 45sec=4, 1min=5, 1.25min=6, 1.5min=7, 1.75=8, 2min=9, 3=10, 4=11, 5min=12, 6=13, 7min=14, 8min=15, 9=16
		// 10min=17, 12=18
		switch(dura){
			case 10: return offset + 0;
			case 15: return offset + 1;
			case 20: return offset + 2;
			case 30: return offset + 3;
			case 45: return offset + 4;
			case 60: return offset + 5;
			case 75: return offset + 6;
			case 90: return offset + 7;
			case 105: return offset + 8;
			case 120: return offset + 9;
			case 180: return offset + 10;
			case 240: return offset + 11;
			case 300: return offset + 12;
			case 360: return offset + 13;
			case 420: return offset + 14;
			case 480: return offset + 15;
			case 540: return offset + 16;
			case 600: return offset + 17;
			case 720: return offset + 18;
		}
		return offset + 0;
	}
	
	/**
	 * With no context, getWorkout never consults the miles preference, so distances are always
	 * metric.
	 */
	public String toString() {
		return toString(null);
	}
	public String toString(Context context) {
		String item = "";
		// Each branch chains warm-up, "Activity: ", the workout and type text, and usually a
		// cool-down; Ordinary and BeginnerRunWalk leave out both, and Progressive leaves out the
		// warm-up.
		if(Type == ProgramItemType.Cooper){
			item = getWarmUp(context) + 
				ACTION + COOPER + getCooldown(context);
		} else if(Type == ProgramItemType.WarmUp){
			item = getWarmUp(context) + "Stop and rest for the big race at next workout.";
		} else if(Type == ProgramItemType.Ordinary){
			item = ACTION + getWorkout(context) + ORDINARY;
		} else if( Type == ProgramItemType.Progressive){
			item = ACTION + getWorkout(context) + PROGRESSIVE + getCooldown(context);
		} else if( Type == ProgramItemType.Target){
			// A single Target run has no repetition count or pause; with more, e.g. 3 x 1km, 2 min
			// pause, it reads "3x1km run (2min break)".
			if(Iterations == 1)
				item = getWarmUp(context) + ACTION + getWorkout(context) + TARGET + getCooldown(context);
			else
				item = getWarmUp(context) + ACTION + Iterations + "x" + getWorkout(context) + " run (" + getPause() + " break)" + TARGET + getCooldown(context);
		} else if( Type == ProgramItemType.Tempo){
			item = getWarmUp(context) + ACTION + getWorkout(context) + TEMPO + getCooldown(context);
		} else if( Type == ProgramItemType.Race){
			item = getWarmUp(context) + ACTION + getWorkout(context) + RACE + getCooldown(context);
		} else if( Type == ProgramItemType.Fartlek){
			item = getWarmUp(context) + ACTION + Iterations + "x" + getWorkout(context) + " fast (" + getPause() + " break)" + FARTLEK + getCooldown(context);
		} else if( Type == ProgramItemType.Interval){
			item = getWarmUp(context) + ACTION + Iterations + "x" + getWorkout(context) + " fast (" + getPause() + " break)" + INTERVAL + getCooldown(context);
		} else if( Type == ProgramItemType.AllOutInterval){
			item = getWarmUp(context) + ACTION + Iterations + "x" + getWorkout(context) + " ultra intensive (" + getPause() + " break)" + ALL_OUT_INTERVAL + getCooldown(context);
		} else if( Type == ProgramItemType.BeginnerInterval){
			// Beginner intervals use the walking warm-up and end without a cool-down.
			item = WARMUP_WALK + ACTION + Iterations + "x" + getWorkout(context) + " run (" + getPause() + " break)" + BEGINNER_INTERVAL;
		} else if( Type == ProgramItemType.BeginnerRunWalk){
			item = ACTION + getWorkout(context) + BEGINNER_RUN_WALK;
		} else {
			item = COMMINGSOON;
		}
		return item;
	}

	/**
	 * Whole minutes print as minutes, anything else as seconds: 120 gives "2min", 90 gives
	 * "90sec".
	 */
	private String getPause() {
		if(PauseSec % 60 == 0) return "" + (PauseSec / 60) + "min";
		return "" + PauseSec + "sec";
	}

	/**
	 * Miles-only output needs a context, the miles preference and convertableToMiles. Otherwise,
	 * multiples of 1000 m print as km (5000 gives "5km") and others as m (400 gives "400m"), with
	 * an "app." miles figure added when the preference is on.
	 */
	private String getWorkout(Context context) {
		if(!IsDuration){
			if( context != null && Formatter.useMiles( context, null ) && convertableToMiles){
				return "" + convertMeterToMilesString(LengthMetres) + "miles";
			}
			if(LengthMetres % 1000 == 0) {
				if( context != null && Formatter.useMiles( context, null ) ){
					return "" + (LengthMetres / 1000) + "km (app. " + convertMeterToMilesString(LengthMetres) + "mi)";
				} else {
					return "" + (LengthMetres / 1000) + "km";
				}
			} else {
				if( context != null && Formatter.useMiles( context, null ) ){
					return "" + LengthMetres + "m (app. " + convertMeterToMilesString(LengthMetres) + "mi)";
				} else {
					return "" + LengthMetres + "m";
				}
			}
		} else {
			// Durations follow the same minute or second rule as getPause; 600 gives "10min".
			if(DurationSec % 60 == 0) return "" + (DurationSec / 60) + "min";
			return "" + DurationSec + "sec";
		}
	}
	
	/**
	 * Metres are turned into kilometres in float arithmetic, then multiplied by
	 * Formatter.kilometerToMiles.
	 */
	private String convertMeterToMilesString(int length) {
		double mi = length / 1000f * Formatter.kilometerToMiles;
		String miStr = "";
		java.util.Formatter formatter = new java.util.Formatter();
		String oneDecimal = "%.1f";
		String twoDecimal = "%.2f";
		// Values under 0.2 miles get two decimals so that short distances do not round to one
		// coarse digit.
		if(mi < 0.2)
			miStr = formatter.format(twoDecimal, mi).toString();
		else
			miStr = formatter.format(oneDecimal, mi).toString();
		return miStr;
	}

	/**
	 * Builds a preference key from list positions, e.g. group 2, child 3 gives "DoneGroup2Child3";
	 * it does not depend on any field of this item.
	 */
	public String getPreferencesDoneKey(int groupPos, int childPos) {
		return "DoneGroup" + groupPos + "Child" + childPos;
	}

	/**
	 * Returns the same warm-up text whatever the context or preference.
	 */
	public static String getWarmUp(Context context) {
		if( context != null && Formatter.useMiles( context, null ) ){}
		return WARMUP;
	}

	public static String getCooldown(Context context) {
		if( context != null && Formatter.useMiles( context, null ) ){}
		return COOLDOWN;
	}
	
	
}

/*
 * Holds one workout state of LocalService and the static display helpers that every state uses to
 * write distance, time, average pace and heart rate into the host activity's text views. Each
 * helper returns without touching views when the service has no host activity attached, so states
 * can report while no screen is bound. Subclasses supply the lifecycle hooks (activated,
 * deactivated, resumed), location handling, the next state, readiness and redrawing. The remaining
 * hooks have empty or false defaults.
 */
package dk.quamevan.recordbeater.common;

import android.location.Location;
import android.widget.TextView;

public abstract class PersonalBestState {

	/**
	 * Service whose views and heart rate data this state reports through; it must be non-null
	 * before showDistanceDurationAndHeartRate runs, since show reads it without a check.
	 */
	LocalService localService;

	abstract void updateStartStopButton();

	abstract void updateGpsStatus();

	/**
	 * Writes all four statistics in one pass; heart rate is pulled from the service rather than
	 * passed in.
	 */
	public void show(float totalLengthMeters, long currentTrackedTimeSec, LocalService main) {
		showDistance(totalLengthMeters, main);
		showTime(currentTrackedTimeSec, main);
		showAveragePace(totalLengthMeters, currentTrackedTimeSec, main);
		showHeartRate(	main.getHeartRate(),
						main.getHeartRatePct(),
						main);
	}

	public static void showDistance(float accLengthMeters,
									LocalService context) {
		if (context.hostActivity != null) {
			TextView unit = (TextView) context.hostActivity.findViewById(R.id.stats_body_1_unit);
			TextView totalLengthView = (TextView) context.hostActivity.findViewById(R.id.stats_body_1_value);
			totalLengthView.setText(Formatter.getDistanceStr(accLengthMeters, context.getApplicationContext(), null));
			unit.setText(Formatter.getDistanceUnitStr(accLengthMeters, context.getApplicationContext(), null));
		}
	}

	public static void showTime(long accTimeSec, LocalService context) {
		if (context.hostActivity != null) {
			TextView totalTimeView = (TextView) context.hostActivity.findViewById(R.id.stats_body_2_value);
			// A negative time is shown as the raw number (for example -5 shows "-5") instead of
			// going through the minutes and seconds formatter.
			if (accTimeSec < 0) {
				totalTimeView.setText(String.valueOf(accTimeSec));
			} else {
				totalTimeView.setText(Formatter.minSecToString(accTimeSec));
			}
		}
	}

	/**
	 * Show heart rate information in text views on the screen.
	 * 
	 * @param heartRate
	 * @param heartRatePct
	 * @param context
	 */
	public static void showHeartRate(	int heartRate,
										int heartRatePct,
										LocalService context) {
		if (context.hostActivity != null) {
			TextView heartRateView = (TextView) context.hostActivity.findViewById(R.id.stats_body_3_value);
			TextView heartRateViewUnit = (TextView) context.hostActivity.findViewById(R.id.stats_body_3_unit);

			if (heartRateView != null && heartRateViewUnit != null) {
				// The percentage is the main value and the absolute rate goes into the unit, for
				// example 75 and 142 give "75" and "percent (142 bpm)".
				heartRateView.setText(Integer.toString(heartRatePct));
				heartRateViewUnit.setText("percent (" + Integer.toString(heartRate) + " bpm)");
			}
		}
	}

	/**
	 * Show average pace information in text views on the screen.
	 * 
	 * @param totalLength
	 * @param totalTime
	 * @param context
	 */
	public static void showAveragePace(	float totalLength,
										long totalTime,
										LocalService context) {
		if (context.hostActivity != null) {
			TextView paceView = (TextView) context.hostActivity.findViewById(R.id.stats_header_value);
			// Absolute values are used, so a negative length or time yields the same pace as its
			// positive counterpart.
			showPace(Math.abs(totalLength), Math.abs(totalTime), paceView, context);

			TextView unit = (TextView) context.hostActivity.findViewById(R.id.stats_header_unit);
			unit.setText(Formatter.getPaceUnitStr(context.getApplicationContext()));
		}
	}

	/**
	 * showPace()
	 * 
	 * Sets the text of the paceView with the pace for the given length and time.
	 * 
	 * @param totalLength
	 * @param totalTime
	 * @param paceView
	 * @param context
	 */
	public static void showPace(final float totalLength,
								final long totalTime,
								final TextView paceView,
								LocalService context) {
		// The string resource is handed to Formatter along with length and time, so the formatter
		// has a fallback text to use.
		paceView.setText(Formatter.getPaceStr(	totalLength,
												totalTime,
												context.getString(R.string.table_layout_pace_average_default),
												context.getApplicationContext()));
	}

	protected void showDistanceDurationAndHeartRate() {
		// Resets the screen to zero distance and time, with the service's current heart rate.
		show(0, 0, localService);
	}

	public abstract void stateActivated();

	public abstract boolean stateDeactivated();

	public abstract void stateResumed();

	public void clearCache() {

	}

	public abstract void onLocationChanged(Location loc);

	public abstract PersonalBestState getNextState();

	public abstract CharSequence[] getNextStatesMenuText();

	public abstract boolean isReady();

	public void insertSongOnPlaylist(String string,
										int i) {

	}

	public void voiceFeedbackBpm(int spm) {

	}

	public boolean isWarmingUp() {
		return false;
	}

	public abstract void redraw();

}

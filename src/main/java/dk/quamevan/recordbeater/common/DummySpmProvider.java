/*
 * Supplies the fixed steps-per-minute value given at construction instead of detecting cadence,
 * and its reset, cache clearing and status updates do nothing. It still tracks whether sensor
 * events arrive after the screen goes off: screenTurnedOff clears a flag, and any sensor event
 * sets it again.
 */
package dk.quamevan.recordbeater.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class DummySpmProvider implements IStepsPerMinProvider {

	int cache;
	boolean detectingCadence = false;
	/**
	 * Starts true, so events count as received until the screen is first turned off.
	 */
	boolean receivedSensorEventsDuringScreenOffState = true;
	
	public DummySpmProvider(int spm) {
		this.cache = spm;
	}
	
	@Override
	public int getLastBpm() {
		return this.cache;
	}

	@Override
	public String getDetectionStatus() {
		// A provider built with 170 reports "Fixed cadence: 170 steps/min".
		return "Fixed cadence: " + getLastBpm() + " steps/min";
	}

	@Override
	public void updateDetectionStatus(boolean forceShow) {
	}

	@Override
	public void screenTurnedOff() {
		setReceivedSensorEventsDuringScreenOffState(false);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		setReceivedSensorEventsDuringScreenOffState(true);
	}

	@Override
	public void reset() {
	}

	@Override
	public void setDetectingCadence(boolean detecting) {
		detectingCadence = detecting;
	}

	@Override
	public boolean isDetectingCadence() {
		return detectingCadence;
	}
	
	void setReceivedSensorEventsDuringScreenOffState(boolean received) {
		receivedSensorEventsDuringScreenOffState = received;
	}

	@Override
	public boolean receivedSensorEventsDuringScreenOffState() {
		return receivedSensorEventsDuringScreenOffState;
	}

	@Override
	public void clearCache() {
	}
}

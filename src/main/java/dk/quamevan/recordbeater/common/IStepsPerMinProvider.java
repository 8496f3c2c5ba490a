package dk.quamevan.recordbeater.common;

import android.hardware.SensorEventListener;

/**
 * Extending SensorEventListener lets a provider be registered directly with the sensor manager.
 */
public interface IStepsPerMinProvider extends SensorEventListener {
	
	/**
	 * In DummySpmProvider this is the fixed cadence, in steps per minute.
	 */
	int getLastBpm();
	String getDetectionStatus();
	
	// Tells the provider that the screen has been turned off.
	void screenTurnedOff();
	
	void reset();
	void clearCache();
	void setDetectingCadence(boolean detecting);
	boolean isDetectingCadence();
	void updateDetectionStatus(boolean forceShow);
	boolean receivedSensorEventsDuringScreenOffState();
}

/*
 * Supplies a fixed steps-per-minute value, given to the constructor, through the
 * IStepsPerMinProvider interface. The status text shows that value. The class also keeps a
 * cadence-detection flag, and it tracks whether sensor events have arrived since the screen went
 * off: screenTurnedOff clears this flag and each onSensorChanged sets it. MySensorEventListener
 * extends this class and calls super.onSensorChanged so that the tracking keeps working.
 */
package dk.quamevan.recordbeater.common.stepdetection;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import dk.quamevan.recordbeater.common.IStepsPerMinProvider;

public class IntervalSpmProvider implements IStepsPerMinProvider {

    boolean detectingCadence = false;
    /**
     * Starts true, so before any screen-off the provider reports that events were received.
     */
    boolean receivedSensorEventsDuringScreenOffState = true;
    int cache;
    
    
    public IntervalSpmProvider(int bpm) {
        cache = bpm;
    }
    
    @Override
    public int getLastBpm() {
        return cache;
    }

    @Override
    public void clearCache() {
        
    }

    @Override
    public String getDetectionStatus() {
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
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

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

    /**
     * Package-private so that subclasses in this package can update the flag.
     */
    void setReceivedSensorEventsDuringScreenOffState(
            boolean receivedSensorEventsDuringScreenOffState) {
        this.receivedSensorEventsDuringScreenOffState = receivedSensorEventsDuringScreenOffState;
    }

    @Override
    public boolean receivedSensorEventsDuringScreenOffState() {
        return receivedSensorEventsDuringScreenOffState;
    }

}

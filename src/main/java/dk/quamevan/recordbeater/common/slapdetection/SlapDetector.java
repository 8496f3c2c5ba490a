/*
 * Records raw sensor readings together with the microphone amplitude and writes them to a CSV file
 * on external storage. startDetection starts the SoundMeter, empties the three sample lists and
 * registers this listener on every magnetic-field sensor at the fastest rate. onSensorChanged then
 * appends one entry to each list per event. stopDetection stops the meter, writes the collected
 * rows to a file and unregisters the listener. stopDetection relies on the SensorManager that
 * startDetection stores.
 */
package dk.quamevan.recordbeater.common.slapdetection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;

import com.google.android.noisealert.SoundMeter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SlapDetector implements SensorEventListener {
	
	SoundMeter soundMeter;

	// Shaking detection values
	float highPassLastValue = 0;

	long lastSampleTime=0;
	float lastSampleValue = 0;
	
	// Slap detection values
	int dimX = 0, dimY = 1, dimZ = 2;
	float rc = 20000000;
	float slapTresshold = 1.3f;
	
	long lastSlapTime = 0;
	long minTimeBetweenSlaps = 200000000;

    /**
     * The three lists are parallel: the same index holds one event's timestamp, z value and
     * amplitude, and logSamples depends on them having equal lengths.
     */
    LinkedList<Float> samples = new LinkedList<Float>();
    LinkedList<Long> sampleTimestamps = new LinkedList<Long>();
    LinkedList<Double> sampleVolume = new LinkedList<Double>();
	float[] gravity = new float[3];

	private SensorManager mSensorManager;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Caps recording at 3601 entries: at size 3600 one more is added, after which events are
		// dropped.
		if (samples.size()<=3600) {
		    samples.add(event.values[dimZ]);
		    sampleTimestamps.add(event.timestamp);
		    // The SoundMeter is created and started in startDetection, before the listener is
		    // registered.
		    sampleVolume.add(soundMeter.getAmplitude());
		}
	}

	/**
	 * Builds one "timestamp,z value,amplitude" line per sample, each ending in CRLF.
	 */
	private void logSamples() {
	    StringBuilder sb = new StringBuilder();
	    for (int i=0;i<samples.size();i++) {
	        sb.append(sampleTimestamps.get(i));
	        sb.append(",");
	        sb.append(samples.get(i));
	        sb.append(",");
	        sb.append(sampleVolume.get(i));
	        sb.append("\r\n");
	    }

        writeToFile(sb.toString());
	}
	
    private void writeToFile(String text) {
        // The file name comes from the current locale date string.
        String str = Calendar.getInstance().getTime().toLocaleString();
        str = str.replace('/', '_');
        String now = str + ".csv"; 
        String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RecordBeater";
        BufferedWriter bos = null;
        try
        {
            // Make sure the RecordBeater directory exists.
            if(localPath != null) {
                File packageDirectory = new File(localPath);
                packageDirectory.mkdirs();  
            }
            
            // '/', ' ' and ':' are all replaced by '_' so the date text can be used as a file
            // name.
            now = now.replace(' ', '_').replace(':', '_');
            File tempFile = new File(localPath, now);
            
            // FileWriter creates the file anyway, so this only creates it earlier when it is
            // missing.
            if(!tempFile.exists()) 
                tempFile.createNewFile();
            
            bos = new BufferedWriter(new FileWriter(localPath + "/" + now));
            bos.write(text);
            bos.flush();
            bos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
        }
        finally
        {
            // Closed here as well, so a write that fails partway does not leave the file open.
            try { if (bos != null) bos.close(); } catch (Exception e) {}
        }
    }
	
    public void startDetection(Context context) {
        if (soundMeter == null)
            soundMeter = new SoundMeter();
        soundMeter.start();
        
        // Init sliding windows
        samples.clear();
        sampleTimestamps.clear();
        sampleVolume.clear();
        
        // Register sensor
        if (mSensorManager == null)
            mSensorManager = (SensorManager) context.getSystemService(
                    Context.SENSOR_SERVICE);
        
        // The listener is added to each magnetic-field sensor the device reports, so readings from
        // several sensors would share one set of lists.
        List<Sensor> magneticSensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        Iterator<Sensor> itt = magneticSensors.listIterator();
        while(itt.hasNext()) {
            Sensor s = itt.next();
            mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }
    
    public void stopDetection() {
        if (soundMeter != null)
            soundMeter.stop();
        
        logSamples();
        
        // Listeners are removed only after logSamples has run, so the file holds everything
        // gathered up to this call.
        List<Sensor> magneticSensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        Iterator<Sensor> itt = magneticSensors.listIterator();
        while(itt.hasNext()) {
            Sensor s = itt.next();
            mSensorManager.unregisterListener(this, s);
        }
    }
}

/*
 * Estimates running cadence from the magnitude of three-axis sensor readings, unless a fixed
 * cadence is selected in preferences. Readings are averaged into one sample at least 40 ms apart
 * and kept in a 512-sample sliding window. After every 256 new samples, once the window is full,
 * an AsyncTask runs an FFT on the whole window and on each half. A result is accepted only if it
 * lies in 130–210 steps/min and all three estimates agree within 5. An accepted cadence is stored
 * in lastBpm and passed to LocalService's media player, and status text is sent to the service.
 */
package dk.quamevan.recordbeater.common.stepdetection;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import dk.quamevan.recordbeater.common.LocalService;

import java.util.ArrayList;

public class MySensorEventListener extends IntervalSpmProvider {

	/**
	 * Expressed in nanoseconds so it can be compared directly with SensorEvent timestamps.
	 */
	final long minTimeBetweenSamples = 40 * 1000 * 1000; // 25 Hz

	LocalService main;
	ArrayList<Complex> samples = new ArrayList<Complex>();
	int numberOfSamples = 512;
	int numberOfTransformationValues = 256;
	int numberOfSamplesBetweenRecalculations = 256;
	int numberOfSamplesSinceLastRecalculation = 0;

	/**
	 * -1 means no estimate yet; getLastBpm then falls back to the fixed-cadence preference.
	 */
	int lastBpm = -1;
	
	/**
	 * null means the mode has not yet been read from preferences; useFixedWorkoutBpm caches it
	 * here, and clearCache resets it.
	 */
	private Boolean fixed = null;

	/**
	 * The superclass gets 160, but getLastBpm is overridden, so the starting value comes from
	 * either the fixed preference or the last workout's stored cadence.
	 */
	public MySensorEventListener(LocalService service) {
	    super(160);
		
		main = service;
		reset();
		
		if (useFixedWorkoutBpm()) lastBpm = getFixedWorkoutBpm();
		else lastBpm = getLastWorkoutBpm();

	}
	
    /**
     * Sets the mode to fixed, so onSensorChanged ignores readings and getLastBpm returns bpm.
     */
    public MySensorEventListener(LocalService service, int bpm) {
        super(bpm);
        
        main = service;
        reset();
        
        fixed = true;
        lastBpm = bpm;
    }
	
	public int getFixedWorkoutBpm() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		String bpm = prefs.getString("preference_fixed_workout_bpm", "160");
    	// The preference is stored as text, and Integer.valueOf throws NumberFormatException if it
    	// is not numeric.
    	return Integer.valueOf(bpm);
	}
	
	public boolean useFixedWorkoutBpm() {
		if (fixed == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
			String mode = prefs.getString("preference_cadence_basis", "beatrun");
			fixed = mode.equals("fixed");
		}
		
		return fixed;
	}
	
	private int getLastWorkoutBpm() {
    	SharedPreferences mPrefs = main.getSharedPreferences("music", 0);
    	// Falls back to the fixed-cadence preference when no last workout value has been stored.
    	return mPrefs.getInt("lastWorkoutBpm", getFixedWorkoutBpm());
    }	

	/**
	 * These two flags stop calculations from overlapping: preparing is set before execute and
	 * cleared in onPreExecute, and in-progress is set in doInBackground and cleared in
	 * onPostExecute.
	 */
	private boolean bpmCalculationInProgress = false;
	private boolean bpmCalculationPreparing = false;
	long lastSamplingTime = 0; 
	/**
	 * skip counts the readings summed into sample since the last emitted sample.
	 */
	int skip = 0;
	double sample = 0;

	private boolean lastCadenceCalculationGavePositiveResult = false;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Called before the fixed-mode check so the screen-off tracking is updated in both modes.
		super.onSensorChanged(event);
		
		if (useFixedWorkoutBpm())
			return;
		
		double x = event.values[0];
		double y = event.values[1];
		double z = event.values[2];

		double acceleration = Math.sqrt(x * x + y * y + z * z);

		long timestamp = event.timestamp;

		handleNewAcceleration(acceleration, timestamp, event);
	}

	public void handleNewAcceleration(double a, long timestamp, SensorEvent event) {
		
		sample += a;
		skip++;
		
		// Example: with readings every 10 ms after a sample at 0 ms, readings at 10, 20 and 30 ms
		// only accumulate. At 40 ms the gap is no longer under 40 ms, so the average of those four
		// readings is emitted.
		if ((timestamp - lastSamplingTime) < minTimeBetweenSamples)
			return;
		
		// Average of the accelerations accumulated since the last sample
		Complex xi = new Complex(sample / skip, 0);
		xi.setTimeInNanosec(timestamp);
		xi.setXyz(event.values[0],event.values[1],event.values[2]);
		
		skip = 0;
		lastSamplingTime = timestamp;
		sample = 0;

		addNewSample(xi);

		// The counter is incremented in addNewSample, so the status refreshes every tenth sample.
		if (numberOfSamplesSinceLastRecalculation % 10 == 0) {
			updateDetectionStatus(false);
		}

		// At 25 Hz this means about 20.5 s of data before the first calculation, then one
		// calculation at least every 10.24 s.
		if (numberOfSamplesSinceLastRecalculation >= numberOfSamplesBetweenRecalculations && 
				samples.size() >= numberOfSamples) 
		{
			numberOfSamplesSinceLastRecalculation = 0;

			// Seconds between the oldest sample in the window and the current reading; this is the
			// period the full-window FFT bins are measured against.
			final double totalSamplingTime = (timestamp - samples.get(0).getTimeInNanosec()) / 1e9;

			if (!bpmCalculationInProgress && !bpmCalculationPreparing) {
				bpmCalculationPreparing = true;
				new DetermineBpm().execute(totalSamplingTime);
			}

		}
	}

	private void addNewSample(Complex xi) {
		samples.add(xi);

		numberOfSamplesSinceLastRecalculation++;

		// Drops the oldest sample so the window never holds more than numberOfSamples entries.
		if (samples.size() > numberOfSamples)
			samples.remove(0);
	}
	
	@Override
	public int getLastBpm() {
		return lastBpm == -1 ? getFixedWorkoutBpm() : lastBpm;
	}
	
	@Override
	public void reset() {
		samples = new ArrayList<Complex>();
		numberOfSamplesSinceLastRecalculation = 0;
		skip = 0;
		lastSamplingTime = 0;
		sample = 0;
		// Reset also turns off the detecting flag, so the status shows detection as inactive until
		// it is set again.
		setDetectingCadence(false);
	}
	
	@Override
	public void clearCache() {
		fixed = null;
		lastBpm = -1;
	}
	
	@Override
	public void updateDetectionStatus(boolean forceShow) {
		main.updateDetectionStatus(forceShow, getDetectionStatus());
	}
	
	@Override
	public String getDetectionStatus() {
		
		String text = "";
		
		if (useFixedWorkoutBpm()) {
			text = "Fixed cadence: " + getLastBpm() + " steps/min";
		} else if (isDetectingCadence()) {
			// Before the first window fills, the counter has not been reset, so it measures fill
			// progress: 128 samples gives 25%. After that it measures progress toward the next
			// calculation: 77 of 256 gives 30%.
			boolean samplingForFirstDetection = samples.size() < numberOfSamples;
			int procent = samplingForFirstDetection
					? (int)((numberOfSamplesSinceLastRecalculation
					/ (double) numberOfSamples) * 100)
					: (int)(((double) numberOfSamplesSinceLastRecalculation
					/ (double) numberOfSamplesBetweenRecalculations) * 100);

			if (bpmCalculationInProgress || samplingForFirstDetection) {
				if (main.getCurrentMediaPlayer().isPlaying()) {
					String soundFile = main.getCurrentMediaPlayer().getPlayingFilename(
							bpmCalculationInProgress ? 10 : 7);
					
					text = soundFile + " (" + (bpmCalculationInProgress
								? "Calc..."
								: procent + "%") + ")";
				} else {
					text = bpmCalculationInProgress
							? "Calculating..."
							: "Cadence detection: " + procent + "%";
				}
			} else {
				
				// For roughly the first 77 samples after a calculation, the outcome of that
				// calculation is shown instead of progress.
				if (lastCadenceCalculationGavePositiveResult && procent < 30) {
					
					text = "Found: " + getLastBpm() + " steps/min";
				} else if (!lastCadenceCalculationGavePositiveResult && procent < 30) {
					
					text = "No positive cadence";
				} else if (main.getCurrentMediaPlayer().isPlaying()) {
					text = main.getCurrentMediaPlayer().getPlayingFilename(7) + " (" + procent + "%)";
				} else {
					text = "Cadence detection: " + procent + "%";
				}
			}
		} else {
			text = "Cadence detection: not active." + "\n" +
					"Press Go! to start detection.";
		}
		
		return text;
	}
	
	/**
	 * The samples are copied on the UI thread in onPreExecute, the FFTs run in doInBackground, and
	 * onPostExecute applies an accepted result to the listener's state.
	 */
	class DetermineBpm extends AsyncTask<Double, Void, Double> {

		public static final int MAX_ACCEPTED_BPM = 210;
		public static final int MIN_ACCEPTED_BPM = 130;

		Complex[] x = null;
		Complex[] X = null;
		
		boolean isGood = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			x = makeComplexArray();
			bpmCalculationPreparing = false;
		}

		@Override
		protected Double doInBackground(Double... seconds) {
			Double bpm;
			
			// If a calculation is already running, the last known cadence is returned and isGood
			// stays false, so nothing changes.
			if (bpmCalculationInProgress) {
				bpm = new Double(getLastBpm());
			} else {
				bpmCalculationInProgress = true;

				double foundBpm = determineBPM(seconds[0]);
				double firstPartFoundBpm = determineFirstPartBPM();
				double lastPartFoundBpm = determineLastPartBPM();

				isGood = isGood(foundBpm, firstPartFoundBpm, lastPartFoundBpm);

				bpm = foundBpm;
			}

			return bpm;
		}

		@Override
		protected void onPostExecute(Double lastCadenceCalcResult) {

			// The result is rounded here, but it is applied only when isGood passed.
			int newBpm = (int) Math.round(lastCadenceCalcResult.doubleValue());
			
			if (isGood) {
				
				lastBpm = newBpm;
				lastCadenceCalculationGavePositiveResult = true;
				
				if (main.getCurrentMediaPlayer() != null) {
					
					main.getCurrentMediaPlayer().updateMusicTabLabelsAndSwitchToNewBpm();
					
					// A one-shot flag on the service: the first accepted cadence starts random
					// playback if nothing is playing, then the flag is cleared.
					if (main.autoPlayOnFirstPositivCadence) {
						main.autoPlayOnFirstPositivCadence = false;
						if (!main.getCurrentMediaPlayer().isPlaying())
							main.getCurrentMediaPlayer().playRandom();
					}
				}
				
			} else
				lastCadenceCalculationGavePositiveResult = false;
			
			bpmCalculationInProgress = false;

			super.onPostExecute(lastCadenceCalcResult);
		}
		
		// The cadence is accepted only if it lies in the accepted range and the
		// whole window and both halves agree within 5 steps/min
		private boolean isGood(double foundBpm, double firstPartFoundBpm, double lastPartFoundBpm) {
			// X is set by determineBPM, which doInBackground runs before this check.
			if (X == null) return false;
			
			if (X.length <= 1) return false;
			
			if (foundBpm > MAX_ACCEPTED_BPM || foundBpm < MIN_ACCEPTED_BPM)
				return false;
			
			boolean test1 = Math.abs(foundBpm - lastPartFoundBpm) < 5;
			boolean test2 = Math.abs(firstPartFoundBpm - lastPartFoundBpm) < 5;
			boolean test3 = Math.abs(firstPartFoundBpm - foundBpm) < 5;

			return (test1 && test2 && test3);
		}

		/**
		 * Uses the first 256 samples and their own time span, so the result is independent of the
		 * full-window estimate.
		 */
		private double determineFirstPartBPM() {
			int halfWay = numberOfSamples / 2;

			Complex[] tmpX = new Complex[halfWay];

			for (int k = 0; k < halfWay; k++) {
				tmpX[k] = x[k];
			}

			Complex[] tmpFFTresult = AlgorithmEngine.fft(tmpX);
			double totalSamplingTime = (tmpX[halfWay - 1].getTimeInNanosec()
					- tmpX[0].getTimeInNanosec()) / 1e9;

			return extractBpmOfFft(totalSamplingTime, halfWay, tmpFFTresult);
		}

		/**
		 * Uses the last 256 samples of the same copied window.
		 */
		private double determineLastPartBPM() {
			int halfWay = numberOfSamples / 2;

			Complex[] tmpX = new Complex[halfWay];

			for (int k = 0; k < halfWay; k++) {
				tmpX[k] = x[halfWay + k];
			}

			Complex[] tmpFFTresult = AlgorithmEngine.fft(tmpX);
			double totalSamplingTime = (tmpX[halfWay - 1].getTimeInNanosec()
					- tmpX[0].getTimeInNanosec()) / 1e9;

			return extractBpmOfFft(totalSamplingTime, halfWay, tmpFFTresult);
		}

		private double determineBPM(double seconds) {
			X = AlgorithmEngine.fft(x);

			return extractBpmOfFft(seconds, numberOfSamples, X);
		}

		private double extractBpmOfFft(double seconds, int numberOfSamples,
				Complex[] X) {
			// The search spans from floor(130·seconds/120) to half the sample count. Example: a
			// 20.48 s window of 512 samples searches bins 22 to 256.
			double maxBeatsInSamplingTime = numberOfSamples * 0.5;
			double minBeatsInSamplingTime = 130 * seconds / 120;

			double k = findKForLargestEnergyDensity(X,
					(long) Math.floor(minBeatsInSamplingTime),
					(long) Math.floor(maxBeatsInSamplingTime));

			// Bin k means k cycles within the window. Example: k = 90 over 20.48 s gives 263.7 per
			// minute, which the next step halves to 131.8.
			double periodesPerMinute = (60.0 * k) / seconds;

			double bpm = multiplyToSpmBetweenMinAndMaxAccept(periodesPerMinute);

			return bpm;
		}

		private Complex[] makeComplexArray() {
			// Sized to numberOfSamples; the task starts only once the window holds that many
			// samples.
			Complex[] res = new Complex[numberOfSamples];
			for (int i = 0; i < samples.size(); i++) {
				res[i] = samples.get(i);
			}

			return res;
		}

		/**
		 * The value is doubled at most twice and halved at most twice. Example: 60 becomes 120,
		 * then 240, then 120 again, and isGood then rejects it as below 130.
		 */
		private double multiplyToSpmBetweenMinAndMaxAccept(double periodesPerMinute) {

			if (periodesPerMinute < MIN_ACCEPTED_BPM)
				periodesPerMinute *= 2;

			if (periodesPerMinute < MIN_ACCEPTED_BPM)
				periodesPerMinute *= 2;

			if (periodesPerMinute > MAX_ACCEPTED_BPM)
				periodesPerMinute /= 2;

			if (periodesPerMinute > MAX_ACCEPTED_BPM)
				periodesPerMinute /= 2;

			return periodesPerMinute;
		}

		// Returns the energy-weighted frequency index around the strongest bin
		private double findKForLargestEnergyDensity(Complex[] X, long lowerLimit,
				long upperLimit) {
			// Double.MIN_VALUE is the smallest positive double, so a bin with zero magnitude is
			// never chosen. If no bin is chosen, Integer.MIN_VALUE is returned, which becomes a
			// negative cadence that isGood rejects.
			double maxX = Double.MIN_VALUE;
			double bestK = Integer.MIN_VALUE;

			// Starting the search at 1 or above keeps the k - 1 index from going negative.
			if (lowerLimit < 1)
				lowerLimit = 2;

			if (upperLimit > X.length)
				upperLimit = X.length - 1;

			for (int k = (int) lowerLimit; k <= upperLimit; k++) {

				double energyWeight = X[k - 1].abs() * (k - 1) + X[k].abs()
						* k + X[k + 1].abs() * (k + 1);
				double energy = X[k - 1].abs() + X[k].abs()
						+ X[k + 1].abs();

				// This is the magnitude-weighted centre of three neighbouring bins. Example:
				// magnitudes 1, 4 and 1 at bins 89, 90 and 91 give 540 / 6 = 90.
				double kWeight = energyWeight / energy;

				if (X[k].abs() > maxX) {
					maxX = X[k].abs();
					bestK = kWeight;
				}
			}

			return bestK;
		}
	}
}

// A small replacement for the outside noise-alert SoundMeter: reads the microphone amplitude
// through android.media.MediaRecorder, discarding the recording itself.
package com.google.android.noisealert;

import android.media.MediaRecorder;

import java.io.IOException;

public class SoundMeter {

	private MediaRecorder mRecorder = null;

	/** Starts recording from the microphone to /dev/null. Does nothing if already started. */
	public void start() {
		if (mRecorder != null)
			return;

		MediaRecorder recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile("/dev/null");
		try {
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			return;
		}
		recorder.start();
		mRecorder = recorder;
	}

	/** Stops and releases the recorder. */
	public void stop() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** The largest amplitude since the last call, or 0 when not started. */
	public double getAmplitude() {
		if (mRecorder != null)
			return mRecorder.getMaxAmplitude();
		else
			return 0;
	}
}

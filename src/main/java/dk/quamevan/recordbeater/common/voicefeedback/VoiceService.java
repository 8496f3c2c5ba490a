/*
 * Bound Android service that turns running data (distance, pace, split time, heart rate and
 * pulse-zone warnings) into English sentences and speaks them with the platform text-to-speech
 * engine. A client binds, gets the service from the binder and calls the speak methods directly.
 * The engine starts in onCreate but only becomes ready later, when onInit runs. Every speak method
 * checks the ready flag that onInit sets, so requests made before a US English voice is available
 * are dropped without any error.
 */
package dk.quamevan.recordbeater.common.voicefeedback;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class VoiceService  extends Service implements TextToSpeech.OnInitListener {
	
	VoiceBinder voiceBinder = new VoiceBinder();
	private TextToSpeech mTts;
	/**
	 * Set only in onInit, and true only when the engine started and accepted US English.
	 */
	boolean readyToSpeek = false;
	int MY_DATA_CHECK_CODE = 4839759;

	@Override
	public IBinder onBind(Intent intent) {
		return voiceBinder;
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Passing the service as the listener means onInit is called later, not during this
		// constructor.
		mTts = new TextToSpeech(this, this);
	}

	@Override
	public void onDestroy() {
		if (mTts != null) {
			// Stops any queued speech before the engine's resources are released.
			mTts.stop();
			mTts.shutdown();
		}
		super.onDestroy();
		
	}



	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
            int result = mTts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_AVAILABLE ||
                    result == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                    result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                readyToSpeek = true;
                return;
            }
        } 
		// Reached when the engine failed to start or US English is missing or unsupported, so the
		// service stays silent.
		readyToSpeek = false;
	}
	
	public void speakKmPace(int distance, int paceMin, int paceSec) {
		String distanceStr = getKilometerString(distance);
		String paceStr = getPaceString(paceMin, paceSec);
		speakDistancePace(distanceStr, paceStr);
	}
	
	public void speakMilesPace(int distance, int paceMin, int paceSec) {
		String distanceStr = getMilesString(distance);
		String paceStr = getPaceString(paceMin, paceSec);
		speakDistancePace(distanceStr, paceStr);
	}
	
	public void speakDistancePace(String distance, String pace) {

		if (readyToSpeek) {
			String textToSpeek = "Average pace after " + distance + " is: "
					+ pace + ".";
			// QUEUE_ADD appends to the queue, so announcements play in order without cutting off
			// the one being spoken.
			mTts.speak(textToSpeek, TextToSpeech.QUEUE_ADD, null);
		}
	}
	
	private String getKilometerString(int distance) {
		String distanceStr;
		if (distance != 1) {
			distanceStr = distance + " kilometers";
		} else {
			distanceStr = "1 kilometer";
		}
		return distanceStr;
	}
	
	private String getMilesString(int distance) {
		String distanceStr;
		if (distance != 1) {
			distanceStr = distance + " miles";
		} else {
			distanceStr = "1 mile";
		}
		return distanceStr;
	}
	
	/**
	 * Each unit is made plural on its own. For example (1, 5) gives "1 minute and 5 seconds", and
	 * a zero is still spoken, as "0 seconds".
	 */
	private String getPaceString(int minutes, int seconds) {
		String paceStr = "";
		if (minutes != 1) {
			paceStr += minutes + " minutes";
		} else {
			paceStr += "1 minute";
		}
		paceStr += " and ";
		if (seconds != 1) {
			paceStr += seconds + " seconds";
		} else {
			paceStr += "1 second";
		}
		return paceStr;
	}

	public class VoiceBinder extends Binder {
		/**
		 * Works only for clients in the same process, which then call the service's methods
		 * directly.
		 */
		public VoiceService getService() {
			return VoiceService.this;
		}
	}
	public void speakLastSplitTime(int paceMin, int paceSec) {
		if(readyToSpeek) {
			String paceStr = getPaceString(paceMin, paceSec);
			String textToSpeek = "Last split time was: "
				+ paceStr + ".";
			mTts.speak(textToSpeek, TextToSpeech.QUEUE_ADD, null);
		}
		
	}
	
	public void speakBpm(int bpm) {
		if (readyToSpeek) {
			mTts.speak(bpm + " beats per minute.", TextToSpeech.QUEUE_ADD, null);
		}
	}
	
	public void speakBelowPulseZone() {
		if (readyToSpeek) {
			mTts.speak("You are below your pulse zone.", TextToSpeech.QUEUE_ADD, null);
		}
	}
	
	public void speakAbovePulseZone() {
		if (readyToSpeek) {
			mTts.speak("You are above your pulse zone.", TextToSpeech.QUEUE_ADD, null);
		}
	}
	

}

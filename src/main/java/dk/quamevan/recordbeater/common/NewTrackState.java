/*
 * Records one workout as the active state of the workout state machine. warmUpBackend creates the
 * track row and starts the clock, sensors, voice binding and notification. stateActivated runs it
 * unless warmUp already did, so it must run before any fix arrives, because locationDbHelper and
 * trackId are set there. Each accepted fix is smoothed, added to the distance and time totals,
 * stored with a cadence value, and may trigger spoken pace. stateDeactivated writes the totals to
 * the track, reports analytics events and releases timer, sensors, media, voice service and
 * notification.
 */
package dk.quamevan.recordbeater.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.common.interval.LocalIntervalService;
import dk.quamevan.recordbeater.common.voicefeedback.VoiceService;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class NewTrackState extends PersonalBestState {

	/**
	 * Fixed notification id, so stateDeactivated can cancel the same notification that
	 * showNotificationReturnToRecordBeater posted.
	 */
	private final static int RETURN_TO_APP = 2234489;
	
	Calendar calendar;
	/**
	 * Set in warmUpBackend; with auto pause off the timer measures elapsed time from here.
	 */
	Date trackstart;
	LocationDbAdapter locationDbHelper;
	
	long trackId;
	/**
	 * Last fix that passed validation; the raw distance of the next fix is measured from it, so
	 * rejected fixes never move it.
	 */
	Location lastLocation = null;
	Location lastSmoothedLocation = null;
	/**
	 * accLength sums the raw fix distances. accSmoothedLengthMeters sums the scaled smoothed
	 * distances, and it is the one that is shown, stored and spoken.
	 */
	float accLength = 0;
	float accSmoothedLengthMeters = 0;
	/**
	 * Time of the last accepted fix; it is null before the first one, which makes the first
	 * deltaTime 0.
	 */
	Date lastTime = null;
	/**
	 * Holds wall-clock time since trackstart when auto pause is off, or the sum of moving
	 * intervals when it is on.
	 */
	long accTimeMilliSec = 0;
	
	
	GoogleAnalyticsTracker tracker;
	Handler mTimerHandler = new Handler();
	
	/**
	 * Created during warm-up and played once on deactivation; stays null if deactivation comes
	 * before any warm-up.
	 */
	MediaPlayer mpStop = null;


	LocationManager locationManager;
	Location location;
	
	/**
	 * Null until VoiceServiceConnection receives the binder, and set back to null on disconnect or
	 * deactivation.
	 */
	protected VoiceService mVoiceService;
	private ServiceConnection mVoiceServiceConnection = new VoiceServiceConnection();
	
	

	/** Updates the elapsed time from the track start while auto pause is off */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Keeps rescheduling itself only while auto pause is off; once the preference reads true
		// the chain stops and onLocationChanged advances the time instead. Example: trackstart
		// 10:00:00.000 and now 10:00:05.250 give 5250 ms, shown as 5 s.
		public void run() {
			if (!getPrefAutoPause()){
				Date nowTime = Calendar.getInstance().getTime();
				accTimeMilliSec = nowTime.getTime() - trackstart.getTime();
				showDistanceDurationAndHeartRate();

				mTimerHandler.postDelayed(this, 250); // 4 times per second
				}
		}
	};
	
	public NewTrackState(LocalService ctx) {
		localService=ctx;
		tracker = GoogleAnalyticsTracker.getInstance();
	}
	
	@Override
	protected void showDistanceDurationAndHeartRate() {
		// Passes meters and whole seconds; the integer division turns 5999 ms into 5 s.
		show(getAccLength(), getAccTime()/1000, localService);
	}
	
	public long getAccTime(){
		return accTimeMilliSec;
	}

	public float getAccLength(){
		return accSmoothedLengthMeters;
	}
	
	/**
	 * Cached preference; stateResumed sets it back to null so a changed setting is read again.
	 */
	private Boolean autoPause = null;
	public boolean getPrefAutoPause() {
		if (autoPause == null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(localService);
			autoPause = settings.getBoolean("preference_auto_pause", false);
		}
		return autoPause;
	}
	
	/**
	 * Sliding window of the most recent accepted fixes that smoothOutLocation averages, capped at
	 * numberOfLocationsToSmooth.
	 */
	private LinkedList<Location> last5Locations = new LinkedList<Location>();
	private int numberOfLocationsToSmooth = 5;
	
	/**
	 * A fix updates the state only if LocalService.locationIsValid accepts it given its raw
	 * distance and time since the last accepted fix. Rejected fixes change nothing, so the next
	 * delta spans back to the last accepted one.
	 */
	@Override
	public void onLocationChanged(Location loc) {

		Calendar nowCalendar = Calendar.getInstance();
		Date now = nowCalendar.getTime();
		long deltaTime = 0;
		if (lastTime != null) {
			deltaTime =  now.getTime() - lastTime.getTime();
		}
		
		float deltaLength = 0;
		if (loc != null) {
			if (lastLocation != null) {
				deltaLength = loc.distanceTo(lastLocation);
				//TODO Smooth out length to get more precise on the meters
				//TODO Smooth out speed to get more precise on typically runner speed
			}
			if (LocalService.locationIsValid(loc, deltaLength, deltaTime)) {

				Location smoothedLocation = smoothOutLocation(loc);
				float smoothedDeltaLengthMeters = 0;
				if (lastSmoothedLocation != null)
					smoothedDeltaLengthMeters = smoothedLocation.distanceTo(lastSmoothedLocation);
				
				// Kompensere for at vi afrunder 
				smoothedDeltaLengthMeters = (float) (smoothedDeltaLengthMeters * 1.02);
				
				// accLength is only summed here; the smoothed total below feeds display, storage
				// and speech.
				accLength = accLength + deltaLength;
				accSmoothedLengthMeters = accSmoothedLengthMeters
						+ smoothedDeltaLengthMeters;
				lastLocation = loc;
				lastSmoothedLocation = smoothedLocation;
				
				lastTime = now;

				double longitude = smoothedLocation.getLongitude();
				double latitude = smoothedLocation.getLatitude();
				
				if (getPrefAutoPause()){
					// Speed uses the raw distance. Example: 2 m over 5000 ms is 0.4 m/s, below
					// 0.5, so this interval adds no time and is stored with a delta time of 0.
					float speed = deltaLength / (deltaTime / 1000f);
					if (speed<0.5){
						deltaTime=0;
					}
				}

				if (getPrefAutoPause()){
					accTimeMilliSec = accTimeMilliSec + deltaTime;
					showDistanceDurationAndHeartRate();
				}
				
				int spm;
				// Cadence comes from the sensor listener if one exists, otherwise from the bpm of
				// the playing song, otherwise the fixed 160.
				if (localService.hasCurrentSensorlistener()) {
					spm = localService.getCurrentSensorlistener().getLastBpm();
				} else if (localService.getCurrentMediaPlayer() != null) {
					spm = localService.getCurrentMediaPlayer().getPlayingBpm();
				} else
					spm = 160; // BPM when no sensor or songs
				// Stores the smoothed coordinates, the possibly zeroed interval, and the running
				// totals, so each row carries the cumulative time and distance that split times
				// and the map overlay read back.
				locationDbHelper.insertLocation(longitude, latitude,
						deltaTime,
						accTimeMilliSec,
						smoothedDeltaLengthMeters,
						accSmoothedLengthMeters, trackId,
						(float) smoothedLocation.getAltitude(), spm,
						localService.getHeartRate());
				
				updateGpsStatus();
				voiceFeedback(accSmoothedLengthMeters, smoothedDeltaLengthMeters, accTimeMilliSec/1000);
			}
		}		
	}

	
	/**
	 * Speaks only when Formatter.getKilo gives different values for the total before and after
	 * this step, that is, on the step that crosses into a new unit. For miles both totals are
	 * first scaled by Formatter.kilometerToMiles, so the same comparison counts miles. It then
	 * speaks the unit count and average pace, and, if two split rows exist, the pace of the last
	 * split.
	 */
	private void voiceFeedback(float accCumSmoothedLengthMeters,	float smoothedLengthMeters, final long accCumTimeSec) {
		
		// Nothing is spoken while the voice service is unbound, during a phone call, or when the
		// preference is off.
		if (mVoiceService!= null && localService != null && ! localService.isOnThePhone && voiceFeedbackEnabled()){
			Context context = localService.getApplicationContext();
			Boolean miles = Formatter.useMiles(context, null);
			
			
			// Example: a total of 1004 m after a 10 m step gives 994 m before it.
			float accLengthBeforeStep = accCumSmoothedLengthMeters - smoothedLengthMeters;
			long curKm = 0;
			long oldKm = 0;
			if (miles) {
				// WARNING ugly, inplace switching
				float milliMilesBefore = accLengthBeforeStep * Formatter.kilometerToMiles;
				float milliMiles = accCumSmoothedLengthMeters * Formatter.kilometerToMiles;
				oldKm = Formatter.getKilo(milliMilesBefore);
				curKm = Formatter.getKilo(milliMiles);
			} else {
				oldKm = Formatter.getKilo(accLengthBeforeStep);
				curKm = Formatter.getKilo(accCumSmoothedLengthMeters);
			}
			
			if (oldKm != curKm) {
				// WARNING horrible method duplication
				// avg pace
				int avgMin;
				int avgSec;
				


				avgMin = Formatter.getPaceMinutes(accCumSmoothedLengthMeters,
						accCumTimeSec, context);
				avgSec = Formatter.getPaceSeconds(accCumSmoothedLengthMeters,
						accCumTimeSec, context);

				if (miles) {
					mVoiceService.speakMilesPace((int) curKm, avgMin, avgSec);

				} else {
					mVoiceService.speakKmPace((int) curKm, avgMin, avgSec);
				}
				
				// The cursor is closed on every path that opens it, including when there are fewer
				// than two splits.
				Cursor trackNotes = locationDbHelper.fetchSplitTimes(trackId, miles);
				if (trackNotes.getCount() > 1) {
					
					// The last two rows give the duration of the latest split. Example: accTime
					// 1,805,000 ms and 1,500,000 ms give 305 s.
					if (trackNotes.moveToLast()) {
						int accTimeIndex = trackNotes.getColumnIndex("accTime");
						long accTimeInMilliSec = trackNotes.getLong(accTimeIndex);
						
						trackNotes.moveToPrevious();
						long accTimeForPreviousSplitInMilliSec = trackNotes.getLong(accTimeIndex);
						
						long lastSplitTimeInSec = (accTimeInMilliSec - accTimeForPreviousSplitInMilliSec) / 1000;
						int lastMin;
						int lastSec;
						
						if (miles) {
							// The split pace is computed for exactly one unit, 1000 m or one mile
							// in meters, because each split covers one unit.
							lastMin = Formatter.getPaceMinutes(1000f * Formatter.milesToKilometer,
									lastSplitTimeInSec, context);
							lastSec = Formatter.getPaceSeconds(1000f * Formatter.milesToKilometer,
									lastSplitTimeInSec, context);
						} else {
							lastMin = Formatter.getPaceMinutes(1000f,
									lastSplitTimeInSec, context);
							lastSec = Formatter.getPaceSeconds(1000f,
									lastSplitTimeInSec, context);
						}
						mVoiceService.speakLastSplitTime(lastMin, lastSec);
					}
				}
				trackNotes.close();
			}
		}
	}

	@Override
	public void voiceFeedbackBpm(int bpm) {
		if (mVoiceService!= null && localService != null && ! localService.isOnThePhone && voiceFeedbackEnabled()){
			mVoiceService.speakBpm(bpm);
		}
	}
	
	
	/**
	 * Returns the mean latitude and longitude of the window, which includes the new fix, and takes
	 * altitude from the new fix only. Early in a track the window is smaller. Example: latitudes
	 * 55.0, 55.1 and 55.2 give 55.1, and the very first fix returns its own coordinates. The
	 * result carries no time or accuracy.
	 */
	private Location smoothOutLocation(Location loc) {
		// Put lastest location in
		last5Locations.addLast(loc);
		if (last5Locations.size() > numberOfLocationsToSmooth)
			last5Locations.removeFirst();
		
		double avgLatitude = 0;
		double avgLongitude = 0;
		
		Iterator<Location> itt = last5Locations.iterator();
		while (itt.hasNext()) {
			Location current = itt.next();
			avgLatitude = avgLatitude + current.getLatitude();
			avgLongitude = avgLongitude + current.getLongitude();
		}
		
		avgLatitude = avgLatitude / last5Locations.size();
		avgLongitude = avgLongitude / last5Locations.size();
		
		Location res = new Location("SmoothLocationProvider");
		res.setLatitude(avgLatitude);
		res.setLongitude(avgLongitude);
		res.setAltitude(loc.getAltitude());
		
		return res;
		
	}

	@Override
	public CharSequence[] getNextStatesMenuText() {
		// An empty menu: from this state the only move is to stop.
		return new CharSequence[] {};
	}

	@Override
	public PersonalBestState getNextState() {
		// Leaving this state always leads to StopTrackState.
		return new StopTrackState(this.localService);
	}

	
	/**
	 * Starts the backend before activation and plays the start sound. The isWarmingUp flag set by
	 * the backend keeps stateActivated from creating a second track.
	 */
	public void warmUp() {
		warmUpBackend();

		// warmup - only the sound to indicate important things
		MediaPlayer mpGo = MediaPlayer.create(localService.getApplicationContext(),R.raw.gogogo);
		mpGo.start();
	}
	
	private void warmUpBackend() {
		// Starts the analytics session that stateDeactivated dispatches and stops.
		tracker.start("UA-00000000-0", localService);
		
		calendar = Calendar.getInstance();
		trackstart = calendar.getTime();

		locationDbHelper = localService.locationDbHelper;
		// The new track id keys every location, split and song row written for this workout.
		trackId = locationDbHelper.makeNewTrack(trackstart);

		if (localService.locationDbHelper != null) {
			localService.locationDbHelper.insertCurrentTrack(trackId);
		}

		
		show(0, 0, localService);
		// Removing pending callbacks first keeps more than one timer chain from running; the first
		// tick comes after 100 ms.
		mTimerHandler.removeCallbacks(mUpdateTimeTask);
		mTimerHandler.postDelayed(mUpdateTimeTask, 100);

		isWarmingUp = true;
		mpStop = MediaPlayer.create(localService.getApplicationContext(),R.raw.stop);

		if (localService.useBeatDetectionMediaPlayer()) {
			if (localService.startMusicAutomatically()){
				// Flags music to start once a positive cadence is first detected; cadence and slap
				// detection are activated in either case.
				localService.autoPlayOnFirstPositivCadence = true;
			}
			// create a sensorlistener every time when we need it. Based on the prefs
			localService.activateCadenceDetection();
			localService.activateSlapDetection();
		}
		
		bindToVoiceService();
		
		showNotificationReturnToRecordBeater();
		redraw();
	}

	
	boolean isBinding = false;

	/**
	 * isBinding blocks a second bind while one is pending, and the connection callback clears it.
	 * If the service is bound but the preference is now off, the service is stopped; if it is
	 * unbound and the preference is on, a bind with auto-create starts.
	 */
	private void bindToVoiceService() {
		// If not already binding
		if (!isBinding) {

			// unbind or rebind?
			if (mVoiceService != null && ! voiceFeedbackEnabled()) {
				localService.stopService(new Intent(localService.getApplicationContext(), VoiceService.class));
			}
			
			if (mVoiceService == null && voiceFeedbackEnabled()) {
				isBinding = true;
				// Bind to voice service
				localService.bindService(new Intent(localService.getApplicationContext(), VoiceService.class),
						mVoiceServiceConnection, Context.BIND_AUTO_CREATE);				
			}
		}
	}
	
	@Override
	public void clearCache() {
		// Reapplies the voice preference by binding or stopping the voice service as needed.
		bindToVoiceService();
	}

	public final class VoiceServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Casts the binder to VoiceService.VoiceBinder, so the bound service must return that
			// type.
			mVoiceService = ((VoiceService.VoiceBinder) service).getService();
			isBinding = false;
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mVoiceService = null;
			isBinding = false;
		}
	};
	
	
	
	@Override
	public void stateActivated() {

		// After warmUp the track, start time and timer already exist and are kept; otherwise they
		// are created now. The flag is then cleared for both paths.
		if (!isWarmingUp)
			warmUpBackend();
		isWarmingUp = false;
		
		// Interval workouts skip the start sound and start interval training instead.
		if (!localService.isInterval()){
			MediaPlayer mpGo = MediaPlayer.create(
					localService.getApplicationContext(), R.raw.gogogo);
			mpGo.start();
		}
		if (localService.isInterval()){
			((LocalIntervalService)localService).startIntervalTraining();
		}
		updateStartStopButton();
	}

	boolean isWarmingUp = false;
	
	@Override
	public boolean isWarmingUp() {
		return isWarmingUp;
	}

	private boolean voiceFeedbackEnabled(){
		// Read on every call without caching, so a change of the setting takes effect at the next
		// spoken event.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(localService);
		boolean voiceFeedback = settings.getBoolean("preference_voice_feedback", false);
		return voiceFeedback;
	}
	
	boolean deactivateNow = false;
	
	@Override
	public boolean stateDeactivated() {
		// Reports whole seconds, for example 1,800,000 ms as 1800.
		tracker.trackEvent("Workout", "StopWorkout", "Duration", (int) (accTimeMilliSec/1000.0));
		
		if (accSmoothedLengthMeters > 10) {
			tracker.trackEvent("Workout", "StopWorkout", "Distance", (int) accSmoothedLengthMeters);
		}

		if (accSmoothedLengthMeters > 500) {
			tracker.trackEvent("Workout", "StopWorkout500m", "Duration", (int) (accTimeMilliSec/1000.0));
			tracker.trackEvent("Workout", "StopWorkout500m", "Distance", (int) accSmoothedLengthMeters);
			int pace = 0;
			if (accSmoothedLengthMeters > 0.1) {
				// Pace is milliseconds per meter. Example: 1,800,000 ms over 5000 m gives 360.
				pace = (int) (accTimeMilliSec / accSmoothedLengthMeters);
			}
			tracker.trackEvent("Workout", "StopWorkout", "Pace", pace); 
		}

		if (localService != null && localService.hasCurrentSensorlistener()) {
			tracker.trackEvent("Workout", "StopWorkout", "SPM", localService.getCurrentSensorlistener().getLastBpm());
		}
		tracker.trackEvent("Workout", "StopWorkout", null, 1);
		
		// Persists the final smoothed distance and time before the teardown below.
		locationDbHelper.updateTrack(trackId, accSmoothedLengthMeters,accTimeMilliSec);
		isWarmingUp = false;
		mTimerHandler.removeCallbacks(mUpdateTimeTask);
		if (mpStop != null)
			mpStop.start();

		// silence it
		if (localService.useBeatDetectionMediaPlayer()) {
			localService.deactivateCadenceDetection();
		}

		if (localService.slapDetector != null) {
			localService.slapDetector.stopDetection();
		}

		
		if (localService.isInterval()){
			((LocalIntervalService)localService).stopIntervalTraining();
		}

		// Close all known places to have a MediaPlayer
		if (localService.getCurrentMediaPlayer() != null) {
			localService.getCurrentMediaPlayer().stop();
		}

		// Unbinds and stops the service and drops the reference, so later feedback calls do
		// nothing.
		if (mVoiceService!= null) {
			localService.unbindService(mVoiceServiceConnection);
			localService.stopService(new Intent(localService.getApplicationContext(), VoiceService.class));
			mVoiceService = null;
		}
		
		if (mNM != null){
			mNM.cancel(RETURN_TO_APP);
		}
		
		
		// This should be the last operation
		tracker.dispatch();
		tracker.stop();
		return true;
	}

	@Override
	public void stateResumed() {
		// Clears the cached auto pause setting and restarts the timer chain, which the Runnable
		// stopped if auto pause was on.
		autoPause = null;
		mTimerHandler.removeCallbacks(mUpdateTimeTask);
		mTimerHandler.postDelayed(mUpdateTimeTask, 100);
		
		redraw();
	}

	@Override
	public boolean isReady() {

		// Ready only when a last known fix exists and its accuracy is at most
		// LocalService.MIN_GPS_ACCURACY; no fix means not ready.
		if (localService.getLastKnownLocation() != null) {
			// Vi vil 127 meter på Android - det er nok til at have en sti
			if (localService.getLastKnownLocation().getAccuracy() <= LocalService.MIN_GPS_ACCURACY)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	@Override
	void updateStartStopButton() {
		// Without a host activity there are no views, so nothing is updated.
		if (localService.hostActivity != null) {
			String text = localService.getString(R.string.state_stop);

			Button stopButton = (Button) localService.hostActivity
			.findViewById(R.id.stop_btn);
			stopButton.setCompoundDrawables(null, null, null, null);

			stopButton.setText(text);
			stopButton.setEnabled(true);
			
			
			Button startButton = (Button) localService.hostActivity.findViewById(R.id.start_btn);
			Button shareButton = (Button) localService.hostActivity.findViewById(R.id.options_btn);
			shareButton.setVisibility(View.GONE);
			Button warmUp = (Button)localService.hostActivity.findViewById(R.id.warmup_btn);

			// warmup btn
			if (localService.isInterval() && !isWarmingUp() && ! ((LocalIntervalService)localService).isIntervalTrainingStarted())
				warmUp.setVisibility(View.VISIBLE);
			else
				warmUp.setVisibility(View.GONE);
			
			// Stop btn
			if (!localService.isInterval() || (localService.isInterval() && ((LocalIntervalService)localService).isIntervalTrainingStarted()))
				stopButton.setVisibility(View.VISIBLE);
			else
				stopButton.setVisibility(View.GONE);
			

			// interval start btn
			if (localService.isInterval() && !((LocalIntervalService)localService).isIntervalTrainingStarted()) {
				startButton.setText(localService.getString(R.string.state_start));
				startButton.setVisibility(View.VISIBLE);
			} else
				startButton.setVisibility(View.GONE);
			
			Button startButtonRace = (Button) localService.hostActivity.findViewById(R.id.start_stop_btn_race);
			// The race layout may lack this button, hence the null check.
			if (startButtonRace != null)
				startButtonRace.setText(text);
			
		}
	}

	@Override
	void updateGpsStatus() {
		if (localService.hostActivity != null) {
			ImageView gpsStatus = (ImageView) localService.hostActivity
					.findViewById(R.id.image_gps_status);
			// Clears the GPS status image while recording.
			gpsStatus.setImageDrawable(null);
		}
	}

	@Override
	public void redraw() {
		// Buttons, then GPS icon, then the distance and time figures.
		updateStartStopButton();
		updateGpsStatus();
		showDistanceDurationAndHeartRate();
	}

	/**
	 * Looks up the artist and title by matching the path in the external media store. Any
	 * exception leaves both empty and the row is still stored. The row is stamped with the current
	 * accumulated time, which places the song on the track timeline.
	 */
	@Override
	public void insertSongOnPlaylist(String selectedPath, int bpmFromSensor){
		
		String artist = "";
		String song_title = "";
		
		try{
			String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};
			String WHERE = MediaStore.Audio.Media.DATA + " LIKE ?";
			Cursor audiocursor = localService.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,proj, WHERE, new String[] { selectedPath }, null );

			if(audiocursor != null){
				int audioCount = audiocursor.getCount();
				if(audioCount > 0){
					if(audiocursor.moveToFirst()){
						artist = audiocursor.getString(audiocursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
						song_title = audiocursor.getString(audiocursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					}
				}
			}
			audiocursor.close();
		} catch (Exception e) {
		}

		int spm;
		// A live sensor reading takes precedence over the bpm passed in, which is still stored
		// alongside it.
		if (localService.hasCurrentSensorlistener()) {
			spm = localService.getCurrentSensorlistener().getLastBpm();
		} else {
			spm = bpmFromSensor;
		}
		
		locationDbHelper.insertSongOnPlaylist(trackId,accTimeMilliSec , spm, bpmFromSensor,
				selectedPath, artist, song_title);

		tracker.trackEvent("Playlist", artist, song_title, bpmFromSensor);
		
	}

	

	/**
	 * Obtained lazily on the first notification and also used by stateDeactivated to cancel it.
	 */
	NotificationManager mNM = null;
	
	// Display a notification about us starting.  We put an icon in the status bar.
	void showNotificationReturnToRecordBeater() {
		// Posts nothing without a host activity; the notification's intent reopens that activity's
		// class.
		if (localService.hostActivity != null) { 
			if (mNM == null)
		    mNM = (NotificationManager) localService.getSystemService(Context.NOTIFICATION_SERVICE);

				CharSequence title = "RecordBeater";
				CharSequence message = "Return to RecordBeater";

		// Set the icon, scrolling text and timestamp
		// The PendingIntent to launch our activity if the user selects this notification
		Intent intent=new Intent(localService, localService.hostActivity.getClass());
		PendingIntent contentIntent = PendingIntent.getActivity(localService, 0, intent, 0);
		
		// Set the info for the views that show in the notification panel.
		Notification notification = new Notification.Builder(localService).setSmallIcon(R.drawable.runner_white_on_black)
				.setTicker(message).setWhen(System.currentTimeMillis())
				.setContentTitle(title).setContentText(message).setContentIntent(contentIntent).build();

		// Send the notification.
		// We use a fixed id so it can be cancelled later.
		mNM.notify(RETURN_TO_APP, notification);
		}
	}


}

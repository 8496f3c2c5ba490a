/*
 * Runs a workout in the background: it collects GPS fixes, counts cadence from magnetic field
 * sensor events, plays music matched to that cadence, and polls a Bluetooth heart rate monitor.
 * Clients bind through LocalBinder and then call its methods directly. Location fixes, screen
 * events and call state all feed the current PersonalBestState, which switchState replaces as the
 * workout moves through its stages. handleCommand must run once before anything else, because it
 * creates the database helper, the system service handles, the media player and the initial state
 * that the other methods use.
 */
package dk.quamevan.recordbeater.common;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.common.heartrate.ZephyrHeartRateListener;
import dk.quamevan.recordbeater.common.music.PersonalBestMediaPlayer;
import dk.quamevan.recordbeater.common.slapdetection.SlapDetector;
import dk.quamevan.recordbeater.common.stepdetection.MySensorEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;

/**
 * Bound service handling GPS tracking, cadence detection, music and the heart rate monitor during a workout.
 */
public class LocalService extends Service implements LocationListener {
	
	/**
	 * Key in the "music" shared preferences under which saveLastBpm stores the last measured beats
	 * per minute.
	 */
	public static final String LAST_WORKOUT_BPM = "lastWorkoutBpm";

	/**
	 * Fixes whose reported accuracy radius is larger than this many meters are rejected by
	 * locationIsValid.
	 */
	public static final float MIN_GPS_ACCURACY = 127;
	
	private final IBinder mBinder = new LocalBinder();
	public PersonalBestTabActivity hostActivity = null;
	private IStepsPerMinProvider sensorlistener = null;
	/**
	 * Written by the heart rate worker thread and read from the main thread, hence volatile; null
	 * whenever no monitor is connected.
	 */
	volatile ZephyrHeartRateListener heartRateListener = null;
    protected SensorManager mSensorManager = null;
	public LocationDbAdapter locationDbHelper;
    private Handler mTimerHandler = new Handler();
	Location lastKnownLocation;
    /**
     * Alias of this, so anonymous runnables and handlers can pass the service to state methods.
     */
    LocalService tis = null;
    /**
     * Guards handleCommand so its setup runs only once per instance.
     */
    private boolean alreadyStarted = false;
    public PersonalBestState state;
    public boolean autoPlayOnFirstPositivCadence = false;
    SlapDetector slapDetector;
    private PowerManager.WakeLock cpuKeepAwakeLock = null;
    protected TelephonyManager telephonyManager;
    public boolean isOnThePhone = false;  
    
    /**
     * Updates isOnThePhone and silences music when a call rings or is answered.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener(){
         public void onCallStateChanged(int state, String incomingNumber){ 
        	 switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					isOnThePhone = false;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					isOnThePhone = true;
					// The player can be in a state where isPlaying, pause or stop throw
					// IllegalStateException; the call handling then ignores it and the music keeps
					// its state.
					try {
						if (getCurrentMediaPlayer() != null && getCurrentMediaPlayer().isPlaying()) {
							Toast.makeText(LocalService.this, 
									"Phone call. Stopping music", Toast.LENGTH_SHORT).show();
							// Interval mode pauses so playback can resume at the same position;
							// otherwise the player is stopped.
							if (isInterval()) {
								getCurrentMediaPlayer().pause();
							}
							else {
								getCurrentMediaPlayer().stop();
							}
						}
					} catch (IllegalStateException e) {
					}
					break;
				default:
					break;      
			}
	     }
	};
	
    /**
     * Registered only when the beat detection player is used, so sensorlistener is non-null
     * whenever this receiver runs.
     */
    BroadcastReceiver screenOnOffIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        		onAction();
        	}
        	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        		offAction();
			}
        }

		// Tells the cadence listener that the screen went off, but only while it is actually
		// detecting.
		private void offAction() {
        	if (sensorlistener.isDetectingCadence()) {
        		sensorlistener.screenTurnedOff();
        	}
		}

        // If no sensor events arrived while the screen was off and detection is still on, the user
        // gets a notification that cadence detection stopped working.
        private void onAction() {
        	if (!sensorlistener.receivedSensorEventsDuringScreenOffState()) {
	        	if (sensorlistener.isDetectingCadence()) {
	        		showNotification("Cadence detection was disabled");
				}
			} 
			
		}
    };
    
    NotificationManager mNM = null;
    TextView songNameTextView = null;
  
    /**
     * Returned from onBind; lets a client in the same process fetch this service object and call
     * it directly.
     */
    public class LocalBinder extends Binder {
        public LocalService getService() {
            return LocalService.this;
        }
    }
    

    public LocalService() {
		super();
		tis = this;
	}

    @Override
	public void onCreate() {
    	handleCommand();
    }
    
	@Override
	public void onStart(Intent intent, int startId) {
	}
	
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it; setup happens in
		// onCreate, not here.
		return Service.START_STICKY;
	}
    
    /**
     * Order matters: the database and system services come first, then the sensor listener and
     * media player, then the initial state, and only then GPS, because registrerGps immediately
     * passes a location to state.
     */
    protected void handleCommand() {
    	if (!alreadyStarted) {
    		alreadyStarted = true;
    		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/sdcard/RecordBeater", null));

      		locationDbHelper = LocationDbAdapter.open(this);

    		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            locationManager =  (LocationManager) getSystemService(Context.LOCATION_SERVICE);    		
            telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
           	
    		// Beat detection mode creates the step listener, watches screen on/off and builds the
    		// player around that listener before enabling detection.
    		if (useBeatDetectionMediaPlayer()) {
    			sensorlistener = new MySensorEventListener(this);

    	        IntentFilter filter = new IntentFilter();
    	        filter.addAction(Intent.ACTION_SCREEN_ON);
    	        filter.addAction(Intent.ACTION_SCREEN_OFF);
    	        registerReceiver(screenOnOffIntentReceiver, filter);

    			setCurrentMediaPlayer(new PersonalBestMediaPlayer(getBaseContext(), this, sensorlistener, true));
    			sensorlistener.updateDetectionStatus(true);
    		}
    		// A stopped state is the starting point; switchState later moves from it to a new
    		// track.
    		if (state == null) {
				state = new StopTrackState(this);
				state.stateActivated();
			}
    		registrerGps();

    		// Call state changes now reach phoneStateListener until onDestroy stops listening.
    		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        }
    }

	/**
	 * The last known GPS fix, which may be null, is handed to the state at once, then updates are
	 * requested at most every 1000 ms or 1 m of movement.
	 */
	private void registrerGps() {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        lastKnownLocation = location;
        state.onLocationChanged(location);
		
        locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 1.0f, this);
	}
	
    /**
     * Parses the last value from the heart rate handler; a negative value is moved up by 256, so
     * "-76" gives 180. Returns 0 when the monitor preference is off.
     */
    public int getHeartRate() {
		if (Preferences.useHeartRateMonitor(this)) {
			int hr = Integer.parseInt(lastHeartRate);
			if (hr < 0) {
				hr+=256;
			}
			return hr;
		}
		else {
			return 0;
		}
	}
    /**
     * Resting and maximum pulse from the preferences, cached with -1 meaning not loaded yet;
     * clearCache resets both to -1.
     */
    private int heartRateRest = -1;
    private int heartRateMax = -1;
    public int getHeartRatePct() {
		if (!Preferences.useHeartRateMonitor(this)) {
			return 0;
		}
		// Defaults are 50 and 190 when the preferences are missing.
		if (heartRateRest == -1 || heartRateMax == -1) {
			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String rest = app_preferences.getString("preference_pulse_rest", "50");  
			String max = app_preferences.getString("preference_pulse_max", "190");
			heartRateRest = Integer.parseInt(rest);
			heartRateMax = Integer.parseInt(max);
		}
		int hr = getHeartRate();
		if (hr == 0) {
			return 0;
		}
		else {
			// Scales between rest and max: with rest 50, max 190 and hr 120, p = 100*70/140 = 50.
			// Values below rest clamp to 0 and above max clamp to 100.
			int p = (int) ((100.0 * (hr - heartRateRest)) / (heartRateMax-heartRateRest));  
			if (p < 0) return 0;
			if (p > 100) return 100;
			return p;
		}
	}
    
    

    /**
     * Show a notification that opens the sensor event warning.
     */
    @SuppressWarnings("deprecation")
	private void showNotification(CharSequence text) {
    	// The notification manager is fetched lazily on the first notification and reused
    	// afterwards.
    	if (mNM == null) {
    		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	}
        // Set the icon, scrolling text and timestamp
        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, ActivitySensorEventWarning.class);
        // Tapping the notification opens ActivitySensorEventWarning; the layout id doubles as the
        // notification id, so repeated warnings replace each other.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Set the info for the views that show in the notification panel.
        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.runner_white_on_black)
                .setTicker(text).setWhen(System.currentTimeMillis())
                .setContentTitle("RecordBeater").setContentText(text).setContentIntent(contentIntent).build();

        // Send the notification.
        mNM.notify(R.layout.sensor_event_warning, notification);
    }
    
    /**
     * Teardown stops the monitor and call listening first, then GPS, the receiver, the player and
     * the database, and finally any pending countdown.
     */
    @Override
	public void onDestroy() {
		disconnectHeartRateMonitor();
		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Only a running new track is deactivated and dropped; after that, onLocationChanged
		// ignores fixes because state is null.
		if (state instanceof NewTrackState) {
			state.stateDeactivated();
			state = null;
		}
		unregistrerGps();
		// Mirrors the condition under which handleCommand registered the receiver.
		if (useBeatDetectionMediaPlayer()) {
			unregisterReceiver(screenOnOffIntentReceiver);
		}
		if (getCurrentMediaPlayer() != null && useBeatDetectionMediaPlayer()) {
			// Cadence detection is turned off before the player is released, which also saves the
			// last bpm and releases the wake lock.
			if (hasCurrentSensorlistener() && getCurrentSensorlistener().isDetectingCadence()) {
				deactivateCadenceDetection();
			}
			// Clearing the prepared listener before stop and release keeps a late prepare callback
			// from reaching the player.
			getCurrentMediaPlayer().setOnPreparedListener(null);
			if (getCurrentMediaPlayer().isPlaying()) {
				getCurrentMediaPlayer().stop();
			}
			getCurrentMediaPlayer().release();
			setCurrentMediaPlayer(null);
		}
		if (locationDbHelper != null) locationDbHelper.close();
        mTimerHandler.removeCallbacks(countdownTask);
		alreadyStarted = true;		
	}
    
	private void unregistrerGps() {
		// Fetches the location manager again so removal does not depend on handleCommand having
		// set the field.
		locationManager = (LocationManager) (getSystemService(Context.LOCATION_SERVICE));
        locationManager.removeUpdates(this);
	}
    
    /**
     * When binding to the service, we return a binder giving direct access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
    @Override
    public boolean onUnbind(Intent intent) {
    	return false;
    }
    
	protected LocationManager locationManager;

   /**
    * Each fix is given to the state before being stored as the last known location, then the state
    * refreshes its GPS status.
    */
   public void onLocationChanged(Location location) {
        if (state != null) {
	        state.onLocationChanged(location);
	        setLastKnownLocation(location);
	    	state.updateGpsStatus();
        }
    }

    /** 
     * A location is valid if it comes from the GPS provider with an accuracy within MIN_GPS_ACCURACY meters.
     * A move of more than 50 meters is discarded if it was faster than 50 ms per meter, as the user cannot be running.
     */
	public static boolean locationIsValid(Location loc, float distToLastLocation, long timeSinceLastLocation) {
		// Do not use non GPS provider
		if (!loc.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) || loc.getAccuracy() > MIN_GPS_ACCURACY) {
			return false;
		}
		// Example: a 100 m jump needs more than 50*100 = 5000 ms, so a fix arriving 4000 ms after
		// the previous one is rejected. Moves of 50 m or less skip the speed check.
		if (distToLastLocation > 50) {
			// the move must have taken more than 50 ms per meter
			int minAvgMilSecPerMeter = 50;
			long minAllowedMillisec = (long)(minAvgMilSecPerMeter * distToLastLocation);
			if (timeSinceLastLocation <= minAllowedMillisec) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Builds one PlaylistItem per row for the current track id, in the cursor's order; no rows
	 * gives an empty list. Missing columns make getColumnIndexOrThrow throw.
	 */
	public List<PlaylistItem> getPlaylistForCurrentTrack() {
    	long trackId = locationDbHelper.getCurrentTrackId();
    	Cursor c = locationDbHelper.fetchPlaylistForCurrentTrack(trackId);
    	
    	List<PlaylistItem> res = new ArrayList<PlaylistItem>();
    	
    	while(c.moveToNext()) {
    		float _spm = c.getFloat(c.getColumnIndexOrThrow("spm"));
    		float _bpm = c.getFloat(c.getColumnIndexOrThrow("bpm"));
    		String _path = c.getString(c.getColumnIndexOrThrow("absolutePath"));
    		String _artist = c.getString(c.getColumnIndexOrThrow("artist"));
    		String _title = c.getString(c.getColumnIndexOrThrow("title"));
    		long _acc_time = c.getLong(c.getColumnIndexOrThrow("accTime"));
    		PlaylistItem i = new PlaylistItem(_spm, _bpm, _path, _artist, _title, _acc_time);
    		res.add(i);
    		
    	}
    	c.close();
    	return res;
    }

	/**
	 * Dropping the cached song name view when the activity detaches keeps updateDetectionStatus
	 * from writing into a view the activity no longer shows.
	 */
	public void setHostActivity(PersonalBestTabActivity activity) {
		hostActivity = activity;
		if (hostActivity == null && hasCurrentSensorlistener()) {
			songNameTextView = null;
		}
	}

	/**
	 * The song name view is looked up lazily from the host activity and cached in
	 * songNameTextView.
	 */
	public void updateDetectionStatus(boolean ignoreShowAlbumCover, String detectString) {
		if (songNameTextView==null && hostActivity != null) {
			songNameTextView = (TextView) hostActivity.findViewById(R.id.table_layout_music_song_name);
		}
    	if (songNameTextView != null) {
        	// The text is written when forced, or when a player exists and is not showing its own
        	// music status.
        	if (ignoreShowAlbumCover || getCurrentMediaPlayer() != null && !getCurrentMediaPlayer().showMusicStatus()) {
        		songNameTextView.setText(detectString);
        	}
        }
		
	}

	public void setLastKnownLocation(Location loc) {
		lastKnownLocation = loc;
	}

	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}
	
	/**
	 * Both return constants here; a subclass overriding isInterval switches off beat detection,
	 * the screen receiver and the stop-on-call behavior together.
	 */
	protected boolean isInterval() {
		return false;
	}
	
	protected boolean useBeatDetectionMediaPlayer() {
		return !isInterval();
	}

	/**
	 * Returns null while there is no player or its music map is still being prepared, so callers
	 * must handle null.
	 */
	public Dictionary<Integer, List<String>> getMusicMap() {
		if (getCurrentMediaPlayer() == null || getCurrentMediaPlayer().preparingMusicMap) return null;
		return getCurrentMediaPlayer().musicMap;
	}

	boolean startMusicAutomatically() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean startAutomatically = mPrefs.getBoolean("preference_auto_start_music", false);
		return startAutomatically;
	}

	protected void setState(PersonalBestState theNewState) {
		state = theNewState;
	}
	
	protected PersonalBestState getState() {
		return state;
	}

	/**
	 * Resets the listener, registers it on every magnetic field sensor, marks it as detecting, and
	 * holds a partial wake lock so the CPU keeps running while the screen is off.
	 */
	protected void activateCadenceDetection() {
		if (hasCurrentSensorlistener()) {
			
			getCurrentSensorlistener().reset();
			
			List<Sensor> l = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
			RegistrerSensors(getCurrentSensorlistener(), l);

			getCurrentSensorlistener().setDetectingCadence(true);
			
			// A new lock is created each time; deactivateCadenceDetection releases the one held in
			// cpuKeepAwakeLock.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
			cpuKeepAwakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocalService");
			if (cpuKeepAwakeLock != null) {
				cpuKeepAwakeLock.acquire();
			}
		}
	}

	protected void activateSlapDetection() {
		slapDetector = new SlapDetector();
		slapDetector.startDetection(this);
	}
	
	/**
	 * The bpm is saved before detection stops, while the listener still holds its last value.
	 */
	protected void deactivateCadenceDetection() {
		if (hasCurrentSensorlistener()) {
			saveLastBpm();
			
			getCurrentSensorlistener().setDetectingCadence(false);
			
			List<Sensor> l = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
			UnregistrerSensors(getCurrentSensorlistener(), l);
			

			if (cpuKeepAwakeLock != null) {
				cpuKeepAwakeLock.release();
			}
		}
	}


	/**
	 * -1 means no bpm was measured, and then nothing is written.
	 */
	private void saveLastBpm() {
		if (hasCurrentSensorlistener() && getCurrentSensorlistener().getLastBpm() != -1) {
			SharedPreferences mPrefs = getSharedPreferences("music", 0);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(LAST_WORKOUT_BPM, getCurrentSensorlistener().getLastBpm());
			editor.commit();
		}
	}
	
	/**
	 * Rate 0 is SensorManager.SENSOR_DELAY_FASTEST, the highest delivery rate.
	 */
	protected void RegistrerSensors(SensorEventListener myListener, List<Sensor> sensors){
		//Iterate through all sensors and register the same listener to each one
		for( Iterator<Sensor> itt = sensors.listIterator();itt.hasNext(); ) {
			Sensor s = itt.next();
			mSensorManager.registerListener( myListener, s, 0 );
		}
	}

	protected void UnregistrerSensors(SensorEventListener myListener, List<Sensor> sensors){
		//Iterate through all sensors and unregister the current sensor listener from each one
		if (hasCurrentSensorlistener()) {
			for( Iterator<Sensor> itt = sensors.listIterator();itt.hasNext(); ) {
				Sensor s = itt.next();
				mSensorManager.unregisterListener( getCurrentSensorlistener(), s );
			}
		}
	}

	/**
	 * Runs every 200 ms on mTimerHandler, computing the time left from pauseStart and pauseMilSec.
	 */
	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			long currentPauseLength = Calendar.getInstance().getTime().getTime() - pauseStart.getTime();
			pauseMilSecLeft = pauseMilSec - currentPauseLength;
			// Once 3200 ms or less remain, the countdown sound starts once; its completion
			// listener sets mp321completed.
			if (pauseMilSecLeft <= 3200 && !mp321started) {
				mp321.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp321completed = true;							
					}
				});
				mp321completed = false;
				mp321.start();
				mp321started = true;
			}
			// The workout starts only when the time is up and the sound has finished, so a sound
			// longer than the remaining time delays the switch past zero.
			if (pauseMilSecLeft <= 0 && mp321completed) {
				pauseMilSecLeft = 0;
				showPause();
				switchState(warmUp);
				mp321started = false;
			}
			else {
					// Until then the display is refreshed and the task reposts itself.
					showPause();
					mTimerHandler.postDelayed(this, 200);
			}
		}

		// Rounds up to whole seconds, so 1500 ms left shows as 2; the value is passed negated,
		// giving -2.
		private void showPause() {
			long showPauseSec = pauseMilSecLeft < 0 ? 0 : (int) Math.ceil(pauseMilSecLeft / 1000.0d);
			if (state != null) {
				state.show(0, -1*showPauseSec, tis);
			}
		}
	};

	private MediaPlayer mp321;
	private boolean mp321started = false;
	private boolean mp321completed = false;
	private long pauseMilSec = 0;
	private long pauseMilSecLeft = 0;
	private Date pauseStart;
	private boolean warmUp = false; 
	
	/**
	 * Sets up a 20 second countdown. countdownTask reads pauseStart and mp321, so both are
	 * assigned before its first run 100 ms after posting.
	 */
	private void startCountdown(boolean warmUp) {
		Toast.makeText(getApplicationContext(), "Countdown...", Toast.LENGTH_SHORT).show();
		this.warmUp = warmUp;
		// Removing pending callbacks first means a second start restarts the countdown instead of
		// running two.
		mTimerHandler.removeCallbacks(countdownTask);
		mTimerHandler.postDelayed(countdownTask, 100);
		pauseStart = Calendar.getInstance().getTime();
		pauseMilSecLeft = 20000;
		pauseMilSec = 20000;
		mp321 = MediaPlayer.create(getApplicationContext(), R.raw.a321);
	}

	/**
	 * Moves the state machine one step; stateDeactivated returning false keeps the current state.
	 */
	void switchState(boolean warmUp) {
		// From stopped, the next state is started, or put into warm-up when warmUp is true, in
		// which case the next state must be a NewTrackState.
		if (state instanceof StopTrackState) {
			if (state.stateDeactivated()) {
				state = state.getNextState();
	    		if (warmUp) {
	    			((NewTrackState)state).warmUp();
				}
	    		else {
	    			state.stateActivated();
	    		}
			}
		}
		else if (state.isWarmingUp()) {
			// A state that is warming up is activated in place, turning warm-up into the real
			// workout.
			state.stateActivated();
		}
		else if (state.stateDeactivated()) {
			// Any other state is deactivated and replaced by its successor, which is then
			// activated.
			state = state.getNextState();
			state.stateActivated();
		}
	}

	protected void startWarmUp() {
		toggleStartStop(true);
	}

	protected void toggleStartStop() {
		toggleStartStop(false);
	}

	/**
	 * Does nothing without a host activity, since the GPS dialog needs one. Expects state to be
	 * non-null.
	 */
	protected void toggleStartStop(final boolean warmUp) {
		if (hostActivity != null) {
			// The countdown applies only when the delay preference is on and the next state is a
			// new track; stopping a workout switches at once.
			if (startWorkoutWithDelay() && state.getNextState() instanceof NewTrackState) {
				// If the next state is not ready, the user is asked whether to start anyway;
				// "Don't start" leaves everything unchanged.
				if (state.getNextState().isReady()) {
					startCountdown(warmUp);
				}
				else {
			    	new AlertDialog.Builder(hostActivity)
	    			.setIcon(android.R.drawable.ic_dialog_alert)
	    			.setTitle("GPS not ready")
	    			.setMessage("Tracked distance will be wrong. Continue?\n\nMake sure GPS is turned on in phone settings.")
	    			.setPositiveButton("Start now", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					startCountdown(warmUp);
	    				}
	    			})
	    			.setNegativeButton("Don't start", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					// do nothing
	    				}
	    			})
	    			.show();
				}
			}
			else {
				if (state.getNextState().isReady()) {
					switchState(warmUp);
				}
				else {
			    	new AlertDialog.Builder(hostActivity)
	    			.setIcon(android.R.drawable.ic_dialog_alert)
	    			.setTitle("GPS not ready")
	    			.setMessage("Tracked distance will be wrong. Continue?\n\nMake sure GPS is turned on in phone settings.")
	    			.setPositiveButton("Start now", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					switchState(warmUp);
	    				}
	    			})
	    			.setNegativeButton("Don't start", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					// do nothing
	    				}
	    			})
	    			.show();
				}
			}
		}
	}
	
	boolean startWorkoutWithDelay() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean workoutWithDelay = mPrefs.getBoolean("preference_start_workout_with_delay", false);
		return workoutWithDelay;
	}


    public void setCurrentMediaPlayer(PersonalBestMediaPlayer mp) {
		mediaPlayer = mp;
	}

	public PersonalBestMediaPlayer getCurrentMediaPlayer() {
		return mediaPlayer;
	}

    private PersonalBestMediaPlayer mediaPlayer;
    /**
     * The listener is taken from the current player, not from the sensorlistener field, so it is
     * null whenever there is no player.
     */
    protected boolean hasCurrentSensorlistener() {
		return getCurrentSensorlistener() != null;
	}

	protected IStepsPerMinProvider getCurrentSensorlistener() {
		return getCurrentMediaPlayer() == null ? null : getCurrentMediaPlayer().stepsPerMinProvider;
	}

	/**
	 * Replaces the player when there is none or its music folder changed, otherwise clears the
	 * player's cache; the pulse limits are reloaded on next use.
	 */
	public void clearCache() {
		if (sensorlistener != null) {
			sensorlistener.clearCache();
			PersonalBestMediaPlayer pl = getCurrentMediaPlayer();
			if (pl == null || pl.musicFolderChanges()) {
				setCurrentMediaPlayer(new PersonalBestMediaPlayer(getBaseContext(), this, sensorlistener, true));
			}
			else {
				pl.clearCache();
			}
		}
		if (state != null) {
			state.clearCache();
		}
		heartRateRest = -1;
		heartRateMax = -1;
	}

	private void rememberNowAsLastHrmActivityTime() {
		lastHeartRateTime = new Date();
	}


	/**
	 * Status shown in the heart rate image; Connected hides the image, the other two show the
	 * not-ready icon.
	 */
	public enum HrmConnectionStatus {
		Connecting, Connected, NotConnected;
	}
	
	/*
     * ++++++++++++++++++++++++++++++++++++++++++++++ 
     * ++++++++ Heart rate monitor methods
     * 
     * A worker thread checks the connection to the heart rate monitor every 5 seconds
     * and reconnects when it has been lost.
     *------------------------------------------
     */
    
    String lastHeartRate = "0";
    /**
     * Set to the current time on each heart rate message and on each successful connect;
     * isConnectedToHrm passes it to the listener.
     */
    Date lastHeartRateTime = new Date(2099L);
    /**
     * Message code 256 carries the pulse as the "HeartRate" string in its data bundle; the value
     * is stored and shown if an activity is attached.
     */
    public final Handler heartRateMessageHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		if (msg.what == 256) {
    			lastHeartRate = msg.getData().getString("HeartRate");
    			rememberNowAsLastHrmActivityTime();
    			if (hostActivity != null) {
	    			PersonalBestState.showHeartRate(getHeartRate(), getHeartRatePct(), tis);
    			}
    		}
    	};
    };
    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * threadStarted is true while a connection task exists; stopConnectionThread ends its loop.
     */
    boolean threadStarted = false;
	boolean stopConnectionThread = false; 

	/**
	 * Background loop that connects to the monitor, checks the link every 5 seconds, and drops the
	 * listener when the check fails so the next pass reconnects.
	 */
	public class HeartRateMonitorConnection extends AsyncTask<Void, HrmConnectionStatus, Void> {
		@Override
		protected void onPreExecute() {
			threadStarted = true;
			if (Preferences.useHeartRateMonitor(LocalService.this)) {
		        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}	
			else {
				cancel(true);
			}
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			// Each pass publishes its result, which onProgressUpdate shows on the main thread.
			while (!stopConnectionThread && !isCancelled()) {
				HrmConnectionStatus result = connectOrReconnect();
				publishProgress(result);
				
				try {
					Thread.sleep(5000);
				}
				catch (InterruptedException e) {
					// cancel(true) interrupts this sleep, and the loop then ends through the stop
					// flag.
					stopConnectionThread = true;
					e.printStackTrace();
				}
			}	
			return null;
		}

		/**
		 * With no listener a new one tries to connect; with one, the link is checked and a dead
		 * listener is disconnected and cleared.
		 */
		private HrmConnectionStatus connectOrReconnect() {
			HrmConnectionStatus status;
			if (heartRateListener == null) {
				ZephyrHeartRateListener hr = new ZephyrHeartRateListener(mBluetoothAdapter);
				if (hr.connect(LocalService.this)) {
					heartRateListener = hr;
					rememberNowAsLastHrmActivityTime();
					publishProgress(HrmConnectionStatus.Connected);
					status = HrmConnectionStatus.Connected;
				}
				else {
					status = HrmConnectionStatus.NotConnected;
				}
			}
			else {
				// The null check is repeated inside the lock because disconnect on the main thread
				// may clear the field after the outer check.
				synchronized (heartRateListener) {
					if (heartRateListener == null) {
						status = HrmConnectionStatus.NotConnected;
					}
					else if (isConnectedToHrm()) {
						status = HrmConnectionStatus.Connected;
					} 
					else {
						heartRateListener.disconnect();
						heartRateListener = null;
						status = HrmConnectionStatus.NotConnected;
					}
				}
			}
			return status;
		}
		
		/**
		 * Both a normal finish and a cancel disconnect the monitor and allow a new task to be
		 * started.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			disconnect();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			disconnect();
		}
		
		private void disconnect() {
			if (heartRateListener != null) {
				synchronized (heartRateListener) {
					if (heartRateListener != null) {
						heartRateListener.disconnect();
						heartRateListener = null;
					}	
				}
			}
			threadStarted = false;
		}

		public void myPublishProgress(HrmConnectionStatus status) {
			publishProgress(status);
		}
		
		
		/**
		 * Only the first value is shown; a successful connect publishes Connected twice, once
		 * inside connectOrReconnect and once from the loop.
		 */
		@Override
		protected void onProgressUpdate(HrmConnectionStatus... values) {
			super.onProgressUpdate(values);
			showStatusImage(values[0]);
		}

		private void showStatusImage(HrmConnectionStatus result) {
			if (hostActivity != null) {
				ImageView hrStatus = (ImageView) hostActivity.findViewById(R.id.image_hr_status);
				switch (result) {
					case Connecting:
					case NotConnected:
						hrStatus.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.heart_rate_monitor_not_ready));
						break;
					case Connected:
						hrStatus.setImageDrawable(null);
						break;
				}
			}
		}

		private void showToastStatus(HrmConnectionStatus result) {
			switch (result) {
			case Connecting:
				Toast.makeText(LocalService.this, "Connecting to heart rate monitor", Toast.LENGTH_SHORT).show();
				break;
			case Connected:
				Toast.makeText(LocalService.this, "Connected to heart rate monitor", Toast.LENGTH_SHORT).show();
				break;
			case NotConnected:
				Toast.makeText(LocalService.this, "Unable to connect to heart rate monitor", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

    	
	/**
	 * Starts a task only if none is running; if one is running and the preference has since been
	 * turned off, it is stopped instead.
	 */
	public void connectToHeartRateMonitor() {
		if (!threadStarted) {
			threadStarted = true;
			stopConnectionThread = false;
			connection = new HeartRateMonitorConnection();
			connection.execute();
		}	
		else if (!Preferences.useHeartRateMonitor(this)) {
			disconnectHeartRateMonitor();
		}
	}

	HeartRateMonitorConnection connection;
	
	/**
	 * Interrupts the task through cancel(true) and sets the stop flag so the loop cannot start
	 * another pass.
	 */
	public void disconnectHeartRateMonitor() {
		if (connection != null) {
			connection.cancel(true);
		}
		stopConnectionThread = true;
	}

	public boolean isConnectedToHrm() {
		return heartRateListener == null ? false : heartRateListener.isConnected(lastHeartRateTime);
	}
	
	/**
	 * A pulse of 0 is the starting value, so this is true only after a connection and at least one
	 * nonzero reading.
	 */
	public boolean isConnectedAndHaveReceivedHrmMessage() {
		return isConnectedToHrm() && getHeartRate() != 0;
	}

}

/*
 * Runs an interval training session as a sticky, bindable service: a number of repetitions, each a
 * workout followed by a timed pause, set from the "interval" shared preferences. A self-reposting
 * handler tick drives duration workouts and every pause from wall-clock time, while location
 * updates add up metres and end distance workouts. Each finished workout is stored as a
 * DistanceDurationView in mTracks and shown on the host activity through IntervalAdapter. Short
 * clips mark start, stop and the pause countdown, and optional beat-matched music players take
 * turns between phases. initialize() must run before the training starts, because it reads the
 * settings and creates every player; startIntervalTraining calls it itself.
 */
package dk.quamevan.recordbeater.common.interval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dk.quamevan.recordbeater.common.DistanceDurationView;
import dk.quamevan.recordbeater.common.Formatter;
import dk.quamevan.recordbeater.common.IStepsPerMinProvider;
import dk.quamevan.recordbeater.common.IntervalType;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.common.music.PersonalBestMediaPlayer;
import dk.quamevan.recordbeater.common.stepdetection.MySensorEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LocalIntervalService extends LocalService {

	/**
	 * Sentinel preference value; any other workout_music or pause_music value is read as a
	 * beats-per-minute integer in setupMusicPlayers, and Integer.valueOf throws if it is not one.
	 */
	private static final String NO_MUSIC = "No music";

	private final IBinder mBinder = new LocalBinder();

	private ArrayList<DistanceDurationView> mTracks;

	/**
	 * May be null; every UI call below checks it first, and fillData does nothing without it.
	 */
	public ActivityTabInterval hostIntervalActivity;

	private String mWorkout, mWorkoutMusic, mPause, mPauseMusic, mRepetitions;

	LocalIntervalService tis = null;

	private boolean intervalTrainingStarted = false;
	private boolean playWorkoutMusic = false;
	private boolean playPauseMusic = false;

	/**
	 * Milliseconds. In a distance workout workoutMilSec is overwritten with the elapsed time in
	 * onLocationChanged, so the track stores the measured duration rather than a target.
	 */
	long workoutMilSec = 0, workoutMilSecLeft = 0;
	double workoutMetres = 0;
	long pauseMilSec = 0, pauseMilSecLeft = 0;

	private int repetitions = 0;
	/**
	 * One-based while training runs, so finished workouts go into mTracks at index
	 * currentRepetition - 1.
	 */
	int currentRepetition = 0;

	private IntervalType intervalType = IntervalType.Distance;
	IntervalCurrentState currentState = IntervalCurrentState.Workout;

	private Handler mTimerHandler = new Handler();

	private Location lastKnownLocation;
	/**
	 * Metres since the current workout began; it also grows during a pause but is set back to 0
	 * when the pause ends.
	 */
	double accDistance = 0;

	private MediaPlayer mpStop;
	private MediaPlayer mpGogogo;
	private MediaPlayer mp321;

	private PersonalBestMediaPlayer mpIntervalMusic = null;
	private PersonalBestMediaPlayer mpPauseMusic = null;

	/**
	 * mp321started lets the countdown clip start only once per pause; mp321completed holds the
	 * pause open until that clip has finished.
	 */
	private boolean mp321started = false;
	private boolean mp321completed = false;
	/**
	 * Set when the stop clip finishes; pause music waits for it so the two sounds never overlap.
	 */
	private boolean stopPlayed = false;

	Date lastTime = null;

	/**
	 * Workout duration variables
	 */
	long currentWorkoutDuration = 0;
	private Date workoutStart;
	private Date pauseStart;

	/**
	 * This configure music
	 */
	private OnCompletionListener onGogogoCompletion = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			startWorkoutMusicIfPossible();
		}
	};

	/**
	 * This configure music
	 */
	private OnCompletionListener onStopCompletion = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			stopPlayed = true;
			startPauseMusicIfPossible();
		}
	};

	/**
	 * Reposts itself every 200 ms until it returns early or endIntervalTraining or
	 * stopIntervalTraining removes it. In a distance workout the tick only keeps the loop alive,
	 * and it returns without reposting once the last repetition is under way. For a duration
	 * workout of 60000 ms that started 58000 ms ago, workoutMilSecLeft is 2000 and the display is
	 * updated.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			switch (currentState) {
			case Workout:
				if (intervalType == IntervalType.Duration) {
					currentWorkoutDuration = Calendar.getInstance().getTime()
							.getTime()
							- workoutStart.getTime();

					workoutMilSecLeft = workoutMilSec - currentWorkoutDuration;

					if (workoutMilSecLeft <= 0) {
						workoutMilSecLeft = 0;
						if (hostIntervalActivity != null)
							hostIntervalActivity.showDurationWorkout();
						endWorkout();
						// After the last repetition's workout the session ends without a pause,
						// even though endWorkout has already switched to Pause and played the stop
						// clip.
						if (!(currentRepetition < repetitions)) {
							endIntervalTraining();
							return;
						}
					} else {
						if (hostIntervalActivity != null)
							hostIntervalActivity.showDurationWorkout();
					}
				} else {
					if (!(currentRepetition < repetitions))
						return;
				}
				break;
			case Pause:
				long currentPauseLength = Calendar.getInstance().getTime()
						.getTime()
						- pauseStart.getTime();

				pauseMilSecLeft = pauseMilSec - currentPauseLength;

				// The countdown clip starts 3200 ms before the pause ends, so the pause cannot end
				// until it has played through.
				if (pauseMilSecLeft <= 3200 && !mp321started) {
					if (mp321 != null) {
						mp321.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mp321completed = true;
							}
						});
					}
					mp321completed = false;
					// With no clip or during a phone call the countdown counts as done at once, so
					// the pause can still end on time.
					if (mp321 != null && !isOnThePhone)
						mp321.start();
					else
						mp321completed = true;
					mp321started = true;
				}

				// Back to the workout: the clock restarts, the distance is cleared and the
				// repetition count advances before the go clip plays.
				if (pauseMilSecLeft <= 0 && mp321completed) {
					pauseMilSecLeft = 0;
					if (hostIntervalActivity != null)
						hostIntervalActivity.showPause();
					endPause();
					workoutMilSecLeft = workoutMilSec;
					accDistance = 0;
					currentState = IntervalCurrentState.Workout;
					workoutStart = Calendar.getInstance().getTime();
					currentRepetition++;
					if (mpGogogo != null && !isOnThePhone)
						mpGogogo.start();
					mp321started = false;

				} else {
					if (hostIntervalActivity != null)
						hostIntervalActivity.showPause();
				}
				break;
			}

			mTimerHandler.postDelayed(this, 200);
		}
	};

	public LocalIntervalService() {
		super();
		tis = this;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntervalCommand(intent);
	}

	/**
	 * START_STICKY. Each start command reloads settings and rebuilds players through initialize,
	 * discarding any progress so far.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntervalCommand(intent);
		return START_STICKY;
	}

	protected void handleIntervalCommand(Intent intent) {
		handleCommand();
		initialize();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setHostIntervalActivity(ActivityTabInterval hostActivity) {
		hostIntervalActivity = hostActivity;
	}

	/**
	 * The started flag stops a second call from restarting a session. removeCallbacks ensures only
	 * one tick loop runs, and the first tick comes 100 ms later.
	 */
	public void startIntervalTraining() {
		if (!isIntervalTrainingStarted()) {
			setIntervalTrainingStarted(true);
			initialize();
			currentRepetition = 1;
			mTimerHandler.removeCallbacks(mUpdateTimeTask);
			mTimerHandler.postDelayed(mUpdateTimeTask, 100);
			workoutStart = Calendar.getInstance().getTime();
			// This list receives the tracks; endWorkout calls fillData after each add, so the
			// adapter is rebuilt on the current list.
			mTracks = new ArrayList<DistanceDurationView>(repetitions);
			if (mpGogogo != null && !isOnThePhone)
				mpGogogo.start(); // Start
		}
	}
	
	/**
	 * MediaPlayer.create returns null when a clip can't be loaded, which is why each clip is
	 * checked before use. The workout music player becomes the current player at once, while the
	 * pause player is only made current when pause music starts.
	 */
	private void setupMusicPlayers() {
		mpStop = MediaPlayer.create(getApplicationContext(), R.raw.stop);
		mpGogogo = MediaPlayer.create(getApplicationContext(), R.raw.gogogo);
		mp321 = MediaPlayer.create(getApplicationContext(), R.raw.a321);
		if (playWorkoutMusic) {
			if (mpGogogo != null)
				mpGogogo.setOnCompletionListener(onGogogoCompletion);
			int bpm = Integer.valueOf(mWorkoutMusic);
			IStepsPerMinProvider spmProvider = new MySensorEventListener(this, bpm);
			mpIntervalMusic = new PersonalBestMediaPlayer(getBaseContext(), this, spmProvider, false);
			setCurrentMediaPlayer(mpIntervalMusic);
		}

		if (playPauseMusic) {
			if (mpStop != null)
				mpStop.setOnCompletionListener(onStopCompletion);
			int bpm = Integer.valueOf(mPauseMusic);
			IStepsPerMinProvider spmProvider = new MySensorEventListener(this, bpm);
			mpPauseMusic = new PersonalBestMediaPlayer(getBaseContext(), this, spmProvider, false);
		}
	}

	/**
	 * Order matters: release() must run before the player fields are nulled, and
	 * setupIntervalParametres must run before setupMusicPlayers, which reads the play flags and
	 * BPM strings it sets. fillData runs while repetitions is still 0, which only affects the
	 * list's initial capacity.
	 */
	void initialize() {
		workoutMilSec = 0;
		workoutMilSecLeft = 0;
		workoutMetres = 0;

		pauseMilSec = 0;
		pauseMilSecLeft = 0;

		repetitions = 0;
		currentRepetition = 0;

		// Workout duration variables
		currentWorkoutDuration = 0;
		mTracks = new ArrayList<DistanceDurationView>(repetitions);
		mWorkout = "";
		mWorkoutMusic = "";
		mPause = "";
		mPauseMusic = "";
		mRepetitions = "";
		playWorkoutMusic = false;
		playPauseMusic = false;

		intervalType = IntervalType.Distance;

		currentState = IntervalCurrentState.Workout;

		pauseStart = null;
		workoutStart = null;

		mTimerHandler = new Handler();
		lastKnownLocation = null;
		accDistance = 0;

		release();
		mpStop = null;
		mpGogogo = null;
		mp321 = null;

		mpIntervalMusic = null;
		mpPauseMusic = null;

		mp321started = false;
		mp321completed = false;

		stopPlayed = false;

		lastTime = null;
		
		fillData();
		setupIntervalParametres();
		setupMusicPlayers();

	}

	/**
	 * Stops the ticks and clears the started flag; players stay alive until release().
	 */
	public void stopIntervalTraining() {
		mTimerHandler.removeCallbacks(mUpdateTimeTask);
		setIntervalTrainingStarted(false);
	}

	/**
	 * Runs only in Workout state, so a go clip that finishes late cannot start music during a
	 * pause. A prepared player starts and logs its song to the playlist; otherwise playRandom
	 * picks one.
	 */
	private void startWorkoutMusicIfPossible() {
		if (playWorkoutMusic && currentState == IntervalCurrentState.Workout) {
			if (mpIntervalMusic != null && !mpIntervalMusic.released) {
				if (mpIntervalMusic.prepared) {
					mpIntervalMusic.start();
					// Remember first song in this workout
					state.insertSongOnPlaylist(mpIntervalMusic.getPlayingPath(),
								mpIntervalMusic.getPlayingBpm());
				}
				else {
					mpIntervalMusic.playRandom();
				}
				setCurrentMediaPlayer(mpIntervalMusic);
				mpIntervalMusic.updateMusicTabLabelsAndSwitchToNewBpm();
			}
		}
	}

	/**
	 * Clearing stopPlayed lets each stop clip trigger pause music only once. mpPauseMusic is not
	 * null here because playPauseMusic true means setupMusicPlayers created it.
	 */
	private void startPauseMusicIfPossible() {
		if (playPauseMusic && stopPlayed && currentState == IntervalCurrentState.Pause) {
			stopPlayed = false;
			if (!mpPauseMusic.released) {
				
				if (mpPauseMusic.prepared) {
					mpPauseMusic.start();
					// Remember first song in this pause
					state.insertSongOnPlaylist(mpPauseMusic.getPlayingPath(),
								mpPauseMusic.getPlayingBpm());
				}
				else {
					mpPauseMusic.playRandom();
				}
				setCurrentMediaPlayer(mpPauseMusic);
				mpPauseMusic.updateMusicTabLabelsAndSwitchToNewBpm();
			}
		}
	}

	/**
	 * Defaults: a 200 metre workout, a one-minute pause, six repetitions and no music. The pause
	 * is always parsed as a duration, while the workout is parsed by its detected type.
	 */
	private void setupIntervalParametres() {
		SharedPreferences mPrefs = getSharedPreferences("interval",
				MODE_PRIVATE);
		mWorkout = mPrefs.getString("workout_mode", "200 metres");
		mPause = mPrefs.getString("pause_mode", "1:00 min");
		mWorkoutMusic = mPrefs.getString("workout_music", NO_MUSIC);
		mPauseMusic = mPrefs.getString("pause_music", NO_MUSIC);

		mRepetitions = mPrefs.getString("repetitions_mode", "6");

		playWorkoutMusic = !mWorkoutMusic.equals(NO_MUSIC);
		playPauseMusic = !mPauseMusic.equals(NO_MUSIC);

		repetitions = Integer.valueOf(mRepetitions);

		intervalType = getIntervalType(mWorkout);
		pauseMilSec = pauseMilSecLeft = getDuration(mPause);

		switch (intervalType) {
		case Distance:
			workoutMetres = getDistance(mWorkout);
			break;
		case Duration:
			workoutMilSec = workoutMilSecLeft = getDuration(mWorkout);
			break;
		}
	}

	/**
	 * Text before " mile" is taken as miles, converted with Formatter.milesToKilometer, scaled to
	 * metres and floored; otherwise the text before " metres" must be an integer, e.g. "200
	 * metres" gives 200. A string with neither suffix makes substring throw.
	 */
	private double getDistance(String distanceStr) {
		int mI;
		if (distanceStr.toLowerCase().contains("mile")) {
			String m = distanceStr
					.substring(0, distanceStr.indexOf(" mile"));
			double mile = Double.valueOf(m);
			mI = (int) Math
					.floor(1000.0 * mile * Formatter.milesToKilometer);
		} else {
			String m = distanceStr.substring(0,
					distanceStr.indexOf(" metres"));
			mI = Integer.valueOf(m);
		}
		return mI;
	}

	/**
	 * Expects minutes, a colon, then exactly two second digits: "1:00 min" gives (1*60+0)*1000 =
	 * 60000 and "2:30 min" gives 150000.
	 */
	private int getDuration(String workout) {
		String min = workout.substring(0, workout.indexOf(":"));
		String sec = workout.substring(workout.indexOf(":") + 1,
				workout.indexOf(":") + 3);

		int minI = Integer.valueOf(min);
		int secI = Integer.valueOf(sec);
		return (minI * 60 + secI) * 1000;
	}

	/**
	 * Any "min" makes it a duration, so "1:00 min" is Duration while "200 metres" and "1 mile" are
	 * Distance.
	 */
	private IntervalType getIntervalType(String workout) {
		return workout.toLowerCase().contains("min") ? IntervalType.Duration
				: IntervalType.Distance;
	}

	/**
	 * Builds one row per finished workout with its number, distance and unit, duration and average
	 * pace. The pace uses the duration divided by 1000, and the activity string is the default
	 * pace text.
	 */
	private class IntervalAdapter extends ArrayAdapter {

		private ArrayList<DistanceDurationView> tracks;
		private Activity activity;

		public IntervalAdapter(Context context, int textViewResourceId,
				ArrayList<DistanceDurationView> tracks, Activity activity) {
			super(context, textViewResourceId, tracks);
			this.tracks = tracks;
			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only inflated when none is given.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.interval_row, null);
			}
			DistanceDurationView t = tracks.get(position);
			if (t != null) {
				TextView intervalNo = (TextView) v
						.findViewById(R.id.interval_row_number);
				TextView distance = (TextView) v
						.findViewById(R.id.interval_row_Distance);
				TextView duration = (TextView) v
						.findViewById(R.id.interval_row_Duration);
				TextView pace = (TextView) v
						.findViewById(R.id.interval_row_Pace);

				Context context = getApplicationContext();

				if (intervalNo != null) {
					intervalNo.setText("#" + (position + 1));
				}
				if (distance != null) {
					String dist = Formatter.getDistanceStr(t.getDistance(), context,
							false);
					String unit = Formatter.getShortDistanceUnitStr(
							t.getDistance(), context, false);

					distance.setText(dist + unit);
				}
				if (duration != null) {
					duration.setText(" in " + t.getDuration() + "min");
				}
				if (pace != null) {
					String p = Formatter.getPaceStr(t.distance, t.duration / 1000,
							activity
									.getString(R.string.table_layout_pace_average_default),
							context);
					String unit = Formatter.getShortPaceUnitStr(context);
					pace.setText(p + unit);
				}
			}
			return v;
		}
	}

	/**
	 * A new adapter is built and set on every call, so the list always reflects mTracks as it is
	 * now.
	 */
	void fillData() {
		if (hostIntervalActivity != null) {
			if (mTracks == null) {
				mTracks = new ArrayList<DistanceDurationView>(repetitions);
			}

			IntervalAdapter mIntervalAdapter = new IntervalAdapter(this,
					R.layout.interval_row, mTracks, hostIntervalActivity);
			hostIntervalActivity.setListAdapter(mIntervalAdapter);
		}
	}

	/**
	 * Lets a bound client reach this service instance directly.
	 */
	public class LocalIntervalBinder extends Binder {
		public LocalIntervalService getService() {
			return LocalIntervalService.this;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * The distance is measured from the last accepted fix (0 for the first), and the time since
	 * that fix is checked by locationIsValid. Rejected fixes leave lastKnownLocation and lastTime
	 * unchanged, so the next fix is measured from the last good one.
	 */
	@Override
	public void onLocationChanged(Location newLocation) {
		super.onLocationChanged(newLocation);
		if (isIntervalTrainingStarted()) {
			float d = 0;
			if (lastKnownLocation != null) {
				d = newLocation.distanceTo(lastKnownLocation);
			}
			Date now = Calendar.getInstance().getTime();

			long deltaTime = 0;
			if (lastTime != null)
				deltaTime = now.getTime() - lastTime.getTime();

			if (!locationIsValid(newLocation, d, deltaTime))
				return;

			accDistance += Math.abs(d);

			lastKnownLocation = newLocation;
			lastTime = now;

			if (currentState == IntervalCurrentState.Workout
					&& intervalType == IntervalType.Distance) {
				// Elapsed workout time is kept in workoutMilSec so endWorkout can store it in the
				// track.
				workoutMilSec = currentWorkoutDuration = now.getTime()
						- workoutStart.getTime();
				if (accDistance >= workoutMetres) {
					// The track records exactly the target: 203.4 metres run against a 200 metre
					// target is stored as 200.
					accDistance = workoutMetres;

					if (hostIntervalActivity != null)
						hostIntervalActivity.showDistanceWorkout();

					endWorkout();

					// Cleared so the next distance workout starts its timing from zero.
					currentWorkoutDuration = 0;
					workoutMilSec = 0;

					if (!(currentRepetition < repetitions))
						endIntervalTraining();
				} else {
					if (hostIntervalActivity != null)
						hostIntervalActivity.showDistanceWorkout();
				}
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Pauses workout music, starts the pause clock, stores the finished workout at its repetition
	 * slot and rebinds the list. The stop clip played here can then start pause music.
	 */
	private void endWorkout() {
		if (playWorkoutMusic) {
			if (mpIntervalMusic != null && !mpIntervalMusic.released && mpIntervalMusic.isPlaying()) {
				mpIntervalMusic.pause();
			}
		}

		pauseMilSecLeft = pauseMilSec;
		currentState = IntervalCurrentState.Pause;
		pauseStart = Calendar.getInstance().getTime();
		DistanceDurationView v = new DistanceDurationView(0, (float) accDistance,
				workoutMilSec, "");
		mTracks.add(currentRepetition - 1, v);
		fillData();
		if (mpStop != null && !isOnThePhone)
			mpStop.start();

	}

	/**
	 * Also clears the current media player, so nothing is marked as playing until workout music
	 * restarts.
	 */
	private void endPause() {
		if (playPauseMusic) {
			if (mpPauseMusic != null && !mpPauseMusic.released && mpPauseMusic.isPlaying()) {
				mpPauseMusic.pause();
				setCurrentMediaPlayer(null);
			}
		}
	}

	/**
	 * A stop clip still playing is released only when it finishes, so it is not cut short. Music
	 * players are stopped but not released here.
	 */
	private void endIntervalTraining() {
		// A distance workout can end before any tick saw its last repetition, so the timer stops here.
		mTimerHandler.removeCallbacks(mUpdateTimeTask);

		OnCompletionListener releaseOnCompletion = new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		};

		if (mpStop.isPlaying())
			mpStop.setOnCompletionListener(releaseOnCompletion);
		else
			mpStop.release();
		
		if (mpIntervalMusic != null && mpIntervalMusic.isPlaying()) {
			mpIntervalMusic.stop();
		}
		
		if (mpPauseMusic != null && mpPauseMusic.isPlaying()) {
			mpPauseMusic.stop();
		}
	}

	/**
	 * Prepared listeners are cleared before release so none fire on a released player. Fields are
	 * not nulled here; initialize does that afterwards.
	 */
	private void release() {
		if (mpIntervalMusic != null) {
			mpIntervalMusic.setOnPreparedListener(null);
			mpIntervalMusic.release();
		}
		if (mpPauseMusic != null) {
			mpPauseMusic.setOnPreparedListener(null);
			mpPauseMusic.release();
		}
		if (mpGogogo != null)
			mpGogogo.release();
		if (mp321 != null)
			mp321.release();
		if (mpStop != null)
			mpStop.release();
	}

	/**
	 * Ticks stop before the superclass tears down, and players are released last.
	 */
	@Override
	public void onDestroy() {
		stopIntervalTraining();
		super.onDestroy();
		release();
	}

	@Override
	protected boolean isInterval() {
		return true;
	}

	private void setIntervalTrainingStarted(boolean intervalTrainingStarted) {
		this.intervalTrainingStarted = intervalTrainingStarted;
	}

	public boolean isIntervalTrainingStarted() {
		return intervalTrainingStarted;
	}

}

package dk.quamevan.recordbeater.common.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.TextView;

import dk.quamevan.recordbeater.common.IStepsPerMinProvider;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.common.stepdetection.MySensorEventListener;

/**
 * Player that updates the music tab labels and switches songs when the cadence drifts from the
 * playing bpm.
 */
public class PersonalBestMediaPlayer extends BpmPlayer {
	
	public PersonalBestMediaPlayer(Context context, LocalService main,
			IStepsPerMinProvider stepsPerMinListener, boolean defaultPulsPace) {
		super(context, main, stepsPerMinListener, defaultPulsPace);
		// Replaces the parent's prepared listener so every prepared song also updates the screen
		// and the playlist.
		preparedListener = this.new PrepareNewAndUpdateScreen();
		MIN_TIME_BEFORE_SWITCH = getPrefMinTimeBeforeSwitch();
		originalFolderPrefix = getMusicPrefix(main);
	}
	/**
	 * Static, so it is shared by all instances. After construction it holds minutes from
	 * preferences, e.g. "5".
	 */
	public static int MIN_TIME_BEFORE_SWITCH = 300000;
	
	/*
	 * Clear cache if preferences have been updated.
	 */
	public void clearCache() {
		super.clearCache();
		// Re-reads the minutes so a changed preference takes effect without a new player.
		MIN_TIME_BEFORE_SWITCH = getPrefMinTimeBeforeSwitch();
	}

	public void updateMusicTabLabelsAndSwitchToNewBpm() {	
		updateMusicTabLables();
		switchToNewBpm();
	}
	
	/*
	 * Update screen with current cadense
	 */
	public void updateMusicTabLables() {
		// Labels are updated only while an activity is attached to the service.
		if (localService != null && localService.hostActivity != null) {
			int lastBpm = stepsPerMinProvider.getLastBpm();
			String bpmStr = Long.toString(lastBpm);
			TextView bpmView = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_current_bpm_default);
			TextView bpmViewLongDescription = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_play_long_label);
			ImageButton playBtn = (ImageButton)localService.hostActivity.findViewById(R.id.table_layout_music_play_bpm);
	       	bpmView.setText("Fit " + bpmStr + " bpm");
	       	bpmViewLongDescription.setText("Sync to current cadence");
       		playBtn.setImageResource(R.drawable.play); 
			
			TextView hareBpm = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_pace_label);
			// Shows cadence plus offset. A lastBpm of 160 and an offset of 10 give "Pace 170 bpm".
			hareBpm.setText("Pace " + Integer.toString(getPaceOffset() + lastBpm) + " bpm");
			TextView paceDescription = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_pace_description);
			paceDescription.setText("Speed up +" + Integer.toString(getPaceOffset()) + " bpm");
			
			// Update mode
			TextView mode = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_mode);
			mode.setText(getModeStr());
			
			// Continue showing current song name, if still playing
			if (isPlaying()) {
				// While playing, this replaces the "Fit"/play labels just set with the song,
				// "Next" and skip.
				showCurrentSongInfo();
			}
		}
	}
	private CharSequence getModeStr() {
		// Test for using fixed bpm
		if (stepsPerMinProvider instanceof MySensorEventListener) {
			MySensorEventListener sensorListener = (MySensorEventListener) stepsPerMinProvider;
			if (sensorListener.useFixedWorkoutBpm())
				return "Fixed";
		}
		return getCadencePace()?"Pace":"BeatRun";
	}
	/*
	 * Dertermine if a new steps per minute is found and that we have 
	 * been listing longer than MIN_TIME_BEFORE_SWITCH.
	 * If so, pick new music to match new cadence.
	 */
	private void switchToNewBpm() {
    	// Check if tempo has changed
    	
    	if (playingBpm == -1 || !isPlaying()) {
    		// playingBpm of -1 means no song bpm has been chosen, so there is nothing to compare
    		// against.
    		return;
    	}
    	int newBpmForPlaying = newBpmForPlaying();
    	int diff = Math.abs(newBpmForPlaying - playingBpm);
    	
    	int currentPosition = getCurrentPosition();
    	int minTimeBeforeSwitch = minMilliSecondsBeforeSwitch();
    	int lastSwitchPosition = startPosition;
    	// Determine if changed (diff > SPM_TOLLERANCE)
    	if (diff > SPM_TOLLERANCE && 
    			// and have not changed too recent
    			currentPosition > minTimeBeforeSwitch + lastSwitchPosition) {
    		// if song is longer than 10 minutes, misure playtime
    		// since last switch
    		if (getDuration() > 10 * 60 * 1000) { // 10 mins
    			// For long songs the time is measured from here, so the next switch waits another
    			// full interval.
    			startPosition = currentPosition;
    		}
    		playRandom();
    	}
	}
	
	/*
	 * Return min millisconds before switching song.
	 */
	private int minMilliSecondsBeforeSwitch() {
		// Converts minutes to milliseconds. 5 gives 5 * 60 * 1000 = 300000.
		return MIN_TIME_BEFORE_SWITCH * 60 * 1000;
	}
	
	/*
	 * Get value from preferences, this is number of minutes.
	 */
	private int getPrefMinTimeBeforeSwitch() {
        String min = PreferenceManager.getDefaultSharedPreferences(context).getString("preference_min_playtime", "5");
        // A stored value that is not a whole number makes this throw NumberFormatException.
        return Integer.valueOf(min);
	}

	@Override
	public void stop () throws IllegalStateException {
		super.stop();
    	if (localService != null && localService.hostActivity != null) {
			// Update MusicTab labels
    		TextView songName = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_song_name);
			// After stopping, the song name field shows the step detection status instead.
			songName.setText(stepsPerMinProvider.getDetectionStatus());
    		
    		TextView songBpm = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_song_bpm);
    		songBpm.setText(localService.getString(R.string.table_layout_music_song_bpm_default));
			
    		int lastBpm = stepsPerMinProvider.getLastBpm();
			String bpmStr = Long.toString(lastBpm);
	       	TextView bpmView = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_current_bpm_default);
	       	TextView bpmViewLongDescription = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_play_long_label);
	       	ImageButton playBtn = (ImageButton)localService.hostActivity.findViewById(R.id.table_layout_music_play_bpm);
	       	bpmView.setText("Fit " + bpmStr + " bpm");
	       	bpmViewLongDescription.setText("Sync to current cadence");
       		playBtn.setImageResource(R.drawable.play); 
    	}
	}
	
	public void dontLike() {
		if (isPlaying()) {
		   	// Uses its own adapter, opened and closed here, to toggle the playing file. Then it
		   	// skips to another random song.
		   	LocationDbAdapter locationDbAdapter = LocationDbAdapter.open(context);
	    	// Toggle the DB entry's active status
	    	locationDbAdapter.switchActive(playingPath);
		   	locationDbAdapter.close();
	    	stop();
	    	playRandom();
		}
	}
	
	final class PrepareNewAndUpdateScreen extends BpmPlayer.PrepareNew
	implements MediaPlayer.OnPreparedListener {
		public void onPrepared(MediaPlayer mp) {
			try {
				// The parent's handling runs first. The screen and playlist are updated only after
				// it returns without throwing.
				super.onPrepared(mp);
				
				// Local service can be killed and null in case of low memory, attempt to make
				// a robust solution
				if ( localService != null ) {
					// Update MusicTab labels
					showCurrentSongInfo();
					// Records the song and announces its bpm only when the service still exists.
					localService.state.insertSongOnPlaylist (playingPath, playingBpm);
					localService.state.voiceFeedbackBpm(playingBpm);
				}
			} catch ( IllegalArgumentException e)
			{
				throw e;
			} catch (IllegalStateException e) {
				throw e;
			}
		}
	}

	/**
	 * The caller must guarantee localService is non-null. Only hostActivity is checked here.
	 */
	private void showCurrentSongInfo() {
		if (localService.hostActivity != null) {
			// Update MusicTab labels
	       	TextView songbpm = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_song_bpm);
	    	songbpm.setText( Integer.toString(playingBpm) + " bpm");
	    	
	    	TextView songname = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_song_name);
	    	songname.setText(getPlayingFilename(0));
	    	
	       	TextView bpmView = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_current_bpm_default);
	       	TextView bpmViewLongDescription = (TextView)localService.hostActivity.findViewById(R.id.table_layout_music_play_long_label);
	       	ImageButton playBtn = (ImageButton)localService.hostActivity.findViewById(R.id.table_layout_music_play_bpm);
	       	
			int lastBpm = stepsPerMinProvider.getLastBpm();
			String bpmStr = Long.toString(lastBpm);
	       	bpmView.setText("Next " + bpmStr + " bpm");
	       	bpmViewLongDescription.setText("Skip current song");
	       	playBtn.setImageResource(R.drawable.skip);
		}
	}
	/*
	 * Save folder prefix at de start of a workout. Music folder may change during workouts.
	 */
	private String originalFolderPrefix;
	/*
	 * Test if folder for music has changed
	 */
	public boolean musicFolderChanges () {
		// Returns false when no prefix was recorded at construction or the service is gone.
		if (originalFolderPrefix != null && localService != null) {
	        String newFolderPrefix = getMusicPrefix(localService);
	        return !newFolderPrefix.equals(originalFolderPrefix);
		}
		return false;
	}
}

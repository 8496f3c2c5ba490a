/*
 * Lets the user pick an interval workout in five spinners, remembers the pick, and opens the
 * ActivityInterval screen. onCreate fills each spinner from a string-array resource and restores
 * the last chosen indexes from the private "interval" preferences. Intent extras, if present, are
 * applied afterwards, so they override the saved workout, pause and repetition choices. The start
 * button's onClick writes each choice's text and index to the same preferences before it launches
 * ActivityInterval. Returning to this screen through onRestart stops both workout services.
 */
package dk.quamevan.recordbeater.common.interval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.R;

public class ActivityIntervalSetup extends Activity implements View.OnClickListener{
	
	/**
	 * Keys for the saved spinner indexes; the item texts are stored under separate literal keys in
	 * onClick.
	 */
	private static final String WORKOUT_POSITION = "workout_position";
	private static final String PAUSE_POSITION = "pause_position";
	private static final String REPETITIONS_POSITION = "repetitions_position";
	private static final String WORKOUT_MUSIC_POSITION = "workout_music_position";
	private static final String PAUSE_MUSIC_POSITION = "pause_music_position";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.interval_setup);
		View v = findViewById(R.id.head);
		
	    // Set transparancy of header bar
		int alpha=200; 
		// Alpha runs from 0 to 255, so 200 leaves the header background partly see-through.
		v.getBackground().setAlpha(alpha);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Extras are null when the activity is launched without any; the check further down skips
		// them in that case.
		Bundle e = getIntent().getExtras();
	    
	    ArrayAdapter<CharSequence> adapterWorkout;
	    ArrayAdapter<CharSequence> adapterWorkoutMusic;
	    ArrayAdapter<CharSequence> adapterPause;
	    ArrayAdapter<CharSequence> adapterPauseMusic;
	    ArrayAdapter<CharSequence> adapterRep;
	    adapterWorkout = ArrayAdapter.createFromResource(this, R.array.workout_intervals,  android.R.layout.simple_spinner_item);       
	    // The workout and pause music spinners are filled from the same array, so their indexes
	    // cover the same range of items.
	    adapterWorkoutMusic = ArrayAdapter.createFromResource(this, R.array.interval_music_bpm_values_preference,  android.R.layout.simple_spinner_item);   
	    adapterPause = ArrayAdapter.createFromResource(this, R.array.workout_pauses,  android.R.layout.simple_spinner_item);            
	    adapterPauseMusic = ArrayAdapter.createFromResource(this, R.array.interval_music_bpm_values_preference,  android.R.layout.simple_spinner_item);            
	    adapterRep = ArrayAdapter.createFromResource(this, R.array.workout_repetitions,  android.R.layout.simple_spinner_item);            
	    adapterWorkout.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    adapterWorkoutMusic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    adapterPause.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    adapterPauseMusic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    adapterRep.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    Spinner sWorkout = (Spinner) findViewById(R.id.interval_workout_spinner);
	    Spinner sWorkoutMusic = (Spinner) findViewById(R.id.interval_workout_music_spinner);
 	    Spinner sPause = (Spinner) findViewById(R.id.interval_pause_spinner);
	    Spinner sPauseMusic = (Spinner) findViewById(R.id.interval_pause_music_spinner);
	    Spinner sRep = (Spinner) findViewById(R.id.interval_repetitions_spinner);
	    sWorkout.setAdapter (adapterWorkout);
	    sWorkoutMusic.setAdapter (adapterWorkoutMusic);
	    sPause.setAdapter (adapterPause);
	    sPauseMusic.setAdapter (adapterPauseMusic);
	    sRep.setAdapter (adapterRep);

	    View vStart = (View) findViewById(R.id.interval_start);
	    vStart.setOnClickListener(this);
	
	    int workout, workout_bpm, pause, pause_bpm, repetitions;
	    // onClick writes to this same preferences file under the same keys, so the indexes read
	    // here are those of the last started workout.
	    SharedPreferences mPrefs = getSharedPreferences("interval", Activity.MODE_PRIVATE);
	    workout = mPrefs.getInt(WORKOUT_POSITION, -1); // -1=intet valg, ellers er det indeks
	    workout_bpm = mPrefs.getInt(WORKOUT_MUSIC_POSITION, -1); // -1=intet valg, ellers er det indeks
	    pause = mPrefs.getInt(PAUSE_POSITION, -1);
	    pause_bpm = mPrefs.getInt(PAUSE_MUSIC_POSITION, -1);
	    repetitions = mPrefs.getInt(REPETITIONS_POSITION, -1);
	    
	    // Without a saved index (-1), setSelection is skipped and the spinner stays on its first
	    // item, position 0; passing false selects the item without animation.
	    if(workout != -1)
	    	sWorkout.setSelection(workout, false);
	    if(workout_bpm != -1)
	    	sWorkoutMusic.setSelection(workout_bpm, false);
	    if(pause != -1)
	    	sPause.setSelection(pause, false);
	    if(pause_bpm != -1)
	    	sPauseMusic.setSelection(pause_bpm, false);
	    if(repetitions != -1)
	    	sRep.setSelection(repetitions, false);
	    
	    // Extras run after the saved indexes and win over them. A missing key falls back to 0:
	    // extras holding only "Workout"=3 select workout index 3 but reset pause and repetitions
	    // to index 0. The two music spinners are never changed by extras.
	    if(e != null){
		    // Sæt intervalspecifikationen i spinnerne
		    workout = e.getInt("Workout", 0);
		    sWorkout.setSelection(workout, false);
		    pause = e.getInt("Pause", 0);
		    sPause.setSelection(pause, false);
		    repetitions = e.getInt("Iterations", 0);
		    sRep.setSelection(repetitions, false);
	    }
	}

	@Override
	public void onClick(View v) {
		SharedPreferences mPrefs;
		SharedPreferences.Editor ed;
		Context c = getApplicationContext();

		// Only the start button has this activity set as its click listener, so interval_start is
		// the only id handled.
		switch(v.getId()){
			case R.id.interval_start:
	               // isReady returns true, so every click saves the choices and starts the
	               // workout.
	               if(isReady()){
	            	   
	            	   // Gem nedtællingsspecifikationen
	            	   mPrefs = getSharedPreferences("interval", Activity.MODE_PRIVATE);
	            	   // Both the shown text of each choice and its index are saved. The texts go
	            	   // under literal keys. The indexes go under the constants that onCreate
	            	   // reads to restore the spinners.
	            	   ed = mPrefs.edit();
	            	   ed.putString("workout_mode", getWorkoutItem());
	            	   ed.putString("workout_music", getWorkoutMusicItem());
	            	   ed.putString("pause_mode", getPauseItem());
	            	   ed.putString("pause_music", getPauseMusicItem());
	            	   ed.putString("repetitions_mode", getRepetitionsItem());
	            	   ed.putInt(WORKOUT_POSITION, getWorkoutItemPosition());
	            	   ed.putInt(WORKOUT_MUSIC_POSITION, getWorkoutMusicItemPosition());
	            	   ed.putInt(PAUSE_POSITION, getPauseItemPosition());
	            	   ed.putInt(PAUSE_MUSIC_POSITION, getPauseMusicItemPosition());
	            	   ed.putInt(REPETITIONS_POSITION, getRepetitionsItemPosition());
	            	   // commit writes synchronously, so the values are stored before
	            	   // ActivityInterval is started.
	            	   ed.commit();
	            	   
	            	   Intent i = new Intent(c, ActivityInterval.class);
	            	   startActivity(i);
	               }
			break;
		}
	}
	
	/**
	 * Gate for the start button; it performs no checks.
	 */
	public boolean isReady(){
		return true;
    }

	/**
	 * Each text getter looks its spinner up again by id and casts the selected item to String.
	 * When the spinner has no selection, getSelectedItem gives null, and the cast passes the null
	 * through.
	 */
	private String getPauseItem(){
		Spinner sPause = (Spinner) findViewById(R.id.interval_pause_spinner);
		String name = (String) sPause.getSelectedItem();
		return name;
	}
	
	private String getPauseMusicItem(){
		Spinner sPauseMusic = (Spinner) findViewById(R.id.interval_pause_music_spinner);
		String name = (String) sPauseMusic.getSelectedItem();
		return name;
	}

	/**
	 * Position getters return the selected index, or -1 (AdapterView.INVALID_POSITION) when
	 * nothing is selected. onCreate would read a saved -1 as no choice.
	 */
	private int getPauseItemPosition(){
		Spinner sPause = (Spinner) findViewById(R.id.interval_pause_spinner);
		return sPause.getSelectedItemPosition();
	}

	private int getPauseMusicItemPosition(){
		Spinner sPauseMusic = (Spinner) findViewById(R.id.interval_pause_music_spinner);
		return sPauseMusic.getSelectedItemPosition();
	}

	private String getRepetitionsItem(){
		Spinner sRep = (Spinner) findViewById(R.id.interval_repetitions_spinner);
		String name = (String) sRep.getSelectedItem();
		return name;
	}

	private String getWorkoutItem(){
		Spinner sWorkout = (Spinner) findViewById(R.id.interval_workout_spinner);
		String name = (String) sWorkout.getSelectedItem();
		return name;
	}

	private String getWorkoutMusicItem(){
		Spinner sWorkoutMusic = (Spinner) findViewById(R.id.interval_workout_music_spinner);
		String name = (String) sWorkoutMusic.getSelectedItem();
		return name;
	}

	private int getWorkoutItemPosition(){
		Spinner sWorkout = (Spinner) findViewById(R.id.interval_workout_spinner);
		return sWorkout.getSelectedItemPosition();
	}

	private int getRepetitionsItemPosition(){
		Spinner sRep = (Spinner) findViewById(R.id.interval_repetitions_spinner);
		return sRep.getSelectedItemPosition();
	}
	
	private int getWorkoutMusicItemPosition(){
		Spinner sWorkoutMusic = (Spinner) findViewById(R.id.interval_workout_music_spinner);
		return sWorkoutMusic.getSelectedItemPosition();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Returning to the setup screen ends the running workout services
		Intent iIntervalService = new Intent(getApplicationContext(), LocalIntervalService.class);
		// stopService targets the service class, so a running instance ends no matter which
		// component started it; stopping a service that is not running has no effect.
		stopService(iIntervalService);
		
		Intent iLocalService = new Intent(getApplicationContext(), LocalService.class);
		stopService(iLocalService);
	}
	
	/**
	 * This and the remaining lifecycle overrides only call through to Activity and add no
	 * behaviour.
	 */
	@Override
	   protected void onStart() {
	        super.onStart();
	    }

	@Override
	     protected void onStop() {
	      super.onStop();
	    }

	@Override
	    protected void onResume() {
	    	super.onResume();
	    }

	@Override
	    protected void onDestroy() {
	       super.onDestroy();
	    }

	@Override
	    protected void onNewIntent(Intent intent) {
	    	super.onNewIntent(intent);
	    }

	@Override
	    protected void onPause() {
	    	super.onPause();
	    }

	@Override
	    protected void onPostResume() {
	    	super.onPostResume();
	    }

	@Override
	    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	    }
	
}

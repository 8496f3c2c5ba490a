/*
 * Lets the user pick up to three stored tracks as race opponents, then opens ActivityRace.
 * fillData loads every track from LocationDbAdapter into TrackView rows, keeping the cursor open.
 * Tapping a row moves that cursor to the row, and the dialog's handler reads the track id from it.
 * Each chosen id is written to the "personal_opponents" preferences under a numbered key, together
 * with the current opponent count, which ActivityRace can then read.
 */
package dk.quamevan.recordbeater.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

import java.util.ArrayList;

public class ActivityRaceSetup extends ListActivity {
	private TrackAdapter mTrackAdapter;
    private ArrayList<TrackView> mTracks;
    private LocationDbAdapter mDbHelper;
    /**
     * Kept open for the activity's lifetime because the dialog reads the selected track's id from
     * it; closed in onDestroy.
     */
    private Cursor mTracksCursor;
    
    private static final int DIALOG_TRACK_SELECTED = 0;
    
    private final int maxOpponents = 3;
    /**
     * Counts opponents added in this activity instance only and starts at zero, so numbered keys
     * are written again from 1 each time the screen opens.
     */
    private int currentOpponents = 0;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.race_list);
		mDbHelper = LocationDbAdapter.open(this);
		fillData();
		Toast.makeText(getApplicationContext(), "Select up to 3 opponents", Toast.LENGTH_LONG).show();
	}
    
	private void fillData() {
        // Get all the tracks from the database and create the item list
		mTracks = new ArrayList<TrackView>();
		mTracksCursor = mDbHelper.fetchTracks();
        // Rows are added in cursor order, so a list position equals the cursor position that
        // onListItemClick moves to.
        if (mTracksCursor.moveToFirst()) {
            do {
            	// Get the track data from the cursor
	        	long starttime = mTracksCursor.getLong(mTracksCursor.getColumnIndex("startTime"));
	            float distance = mTracksCursor.getFloat(mTracksCursor.getColumnIndex("distance"));
	            long duration = mTracksCursor.getLong(mTracksCursor.getColumnIndex("duration"));
            	
	            TrackView track = new TrackView(starttime, distance, duration);
	            mTracks.add(track);
	            
            } while (mTracksCursor.moveToNext());
        }
        mTrackAdapter = new TrackAdapter(this, R.layout.tracks_list_row, mTracks, this);
        
        setListAdapter(mTrackAdapter);
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	// Must run before the dialog is shown, since the click handler reads the id from wherever
    	// the cursor points when an option is chosen.
    	mTracksCursor.moveToPosition(position);
    	showDialog(DIALOG_TRACK_SELECTED);
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		CharSequence[] items = { 
				getString(R.string.dialog_personal_opponents_add),
				getString(R.string.dialog_personal_opponents_add_and_start)
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.track_options));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Id of the track at the cursor's current position
				final long trackId = mTracksCursor.getLong(0);
				
				switch(item) {
				case 0:
					addTrackToRace(trackId);
					Toast.makeText(getApplicationContext(), "Added track to race", Toast.LENGTH_SHORT).show();
					// Reaching three opponents starts the race automatically; with fewer, the user
					// can keep picking tracks.
					if(currentOpponents == maxOpponents){
						goToRace();
					}
					break;
				case 1:
					addTrackToRace(trackId);
					goToRace();
					break;
				}
			}
			
			private void goToRace() {
				Toast.makeText(getApplicationContext(), "Race ready to start...", Toast.LENGTH_SHORT).show();
				Intent i = new Intent(getApplicationContext(), ActivityRace.class);
				startActivity(i);
				// Finishing removes this screen from the back stack, so leaving the race does not
				// return here.
				finish();
			}

			private void addTrackToRace(long trackId) {
				currentOpponents++;
				
				SharedPreferences mPrefs = getSharedPreferences("personal_opponents", 0);
				SharedPreferences.Editor ed = mPrefs.edit();
				// Example: the first addition writes opponent_1_trackid and sets
				// number_of_opponents to 1; the third writes opponent_3_trackid and sets it to 3.
				ed.putLong("opponent_"+currentOpponents+"_trackid", trackId);
				ed.putInt("number_of_opponents", currentOpponents);
				ed.commit();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reload the track list
		fillData();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        mTracksCursor.close();
        mDbHelper.close();
    }
}

/*
 * Lists the stored tracks and offers actions for each one: show it in the workout screen, email
 * it, or erase it, plus login dialogs for uploading. fillData reads every row of the track cursor
 * into TrackView items in cursor order, so a list position equals a cursor row. A click moves the
 * cursor to that row, and the dialog code reads the track id from column 0 of the current row. The
 * cursor stays open between calls and is closed before each reload and in onDestroy.
 */
package dk.quamevan.recordbeater.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

import java.util.ArrayList;

public class ActivityHistory extends ListActivity {
	private LocationDbAdapter mDbHelper;
    private TrackAdapter mTrackAdapter;
    private Cursor mTracksCursor;
    private ArrayList<TrackView> mTracks;
    /**
     * Dialog ids passed to showDialog; Android builds each id once in onCreateDialog and reuses
     * that dialog until removeDialog is called.
     */
    private static final int DIALOG_TRACK_SELECTED = 0;
    public static final int DIALOG_LOEBERUTE_LOGIN = 1;
    public static final int DIALOG_MAPYOURMOVES_LOGIN = 2;
    /**
     * Holds this activity for ShareTrack, including from inside the anonymous click listener.
     */
    ListActivity tis = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tis = this;
            setContentView(R.layout.tracks_list);

        mDbHelper = LocationDbAdapter.open(this);
        fillData();
    }

    private void fillData() {
    	
    	// A fresh list each time, because fillData also runs after a delete and after an activity
    	// result.
    	mTracks = new ArrayList<TrackView>();
    	
        // Get all of the tracks from the database and create the track view array
        mTracksCursor = mDbHelper.fetchTracks();
        // An empty table leaves moveToFirst false and the list empty.
        if (mTracksCursor.moveToFirst()) {
        	do {
	        	long starttime = mTracksCursor.getLong(mTracksCursor.getColumnIndex("startTime"));
	        	float distance = mTracksCursor.getFloat(mTracksCursor.getColumnIndex("distance"));
	        	long duration = mTracksCursor.getLong(mTracksCursor.getColumnIndex("duration"));
	        	
	        	TrackView track = new TrackView(starttime, distance, duration);
	        	mTracks.add(track);
        	} while(mTracksCursor.moveToNext());
        }

        mTrackAdapter = new TrackAdapter(this, R.layout.tracks_list_row, mTracks, this);
        setListAdapter(mTrackAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Positions the shared cursor on the clicked track; the dialog code reads its id from
        // here.
        mTracksCursor.moveToPosition(position);
        showDialog(DIALOG_TRACK_SELECTED);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {

    	// If the cursor sits past the last row, step back so that column 0 can be read.
    	if (mTracksCursor.isAfterLast()) {
    		mTracksCursor.moveToLast();
    	}
    	
    	long trackId = mTracksCursor.getLong(0);
    	ShareTrack shareTrack = new ShareTrack(tis, trackId);

    	Dialog dialog = null;
    	
    	if(id == DIALOG_LOEBERUTE_LOGIN) {
    		dialog = shareTrack.loginAndStartAsyncTask(R.string.alert_dialog_text_entry_loeberute);
    	} else if(id == DIALOG_MAPYOURMOVES_LOGIN) {
    		dialog = shareTrack.loginAndStartAsyncTask(R.string.alert_dialog_text_entry_mapyourmoves);
    	} else {
    		// The item order here fixes the indices 0, 1 and 2 handled in the switch below.
    		final CharSequence[] items = { getString(R.string.track_option_show), getString(R.string.track_option_email), getString(R.string.track_option_erase)};
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.track_options));
    		builder.setItems(items, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {
    				// The id is read at click time rather than captured, because the options
    				// dialog is built once and reused, so it must come from the row the latest
    				// click selected.
    				final long trackId = mTracksCursor.getLong(0);
    				final ShareTrack shareTrack = new ShareTrack(tis, trackId);
    				switch(item) {
    				case 0:
    					mDbHelper.insertCurrentTrack(trackId);
    					Intent i = new Intent(getApplicationContext(), ActivityWorkout.class);
    					startActivity(i);
    					break;
    				case 1:
    					shareTrack.saveAndEmailTrack(trackId);
    					break;
    				case 2:
    					// Close the old cursor first, because fillData replaces it with a new
    					// query that no longer holds the deleted track.
    					mTracksCursor.close();
    					mDbHelper.deleteTrack(trackId);
    					fillData();
    					Toast.makeText(getApplicationContext(), items[item].toString() + " track", Toast.LENGTH_SHORT).show();
    					break;
    				}
    			}
    		});	  
     
    		dialog = builder.create();
    	}
    	
    	// A login dialog uploads the track it was built for, so it is built anew each time.
    	if (id != DIALOG_TRACK_SELECTED) {
    		final int loginDialog = id;
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			public void onDismiss(DialogInterface d) {
    				removeDialog(loginDialog);
    			}
    		});
    	}
    	
		return dialog;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reload after a started activity returns, closing the old cursor before fillData opens
        // another.
        mTracksCursor.close();
        fillData();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTracksCursor.close();
		mDbHelper.close();
	}

}

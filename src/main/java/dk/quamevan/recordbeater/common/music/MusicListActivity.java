/*
 * Shows PlaylistItem rows in a list and offers a song-options dialog for a tapped row. Subclasses
 * supply showList, which is expected to fill files and songAdapter, and playlistItemDescription,
 * which the adapter uses as each row's text. A click stores the item and its view, then the dialog
 * acts on them through mBoundService to play, stop or toggle the file's active status. After a
 * toggle the list redraws with updated strike-through, so mBoundService must be set before any row
 * is clicked or drawn.
 */
package dk.quamevan.recordbeater.common.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.PlaylistItem;
import dk.quamevan.recordbeater.common.R;

import java.io.IOException;
import java.util.List;

abstract class MusicListActivity extends ListActivity {
	/**
	 * Indexed by list position in onListItemClick, so its order must match the rows shown.
	 */
	List<PlaylistItem> files	;
	PlaylistItem selectedItem = null;
	View selectedView = null;
	
	
    public static final int
	DIALOG_PLAY = 1,
	DIALOG_ACTIVE = 1,
	DIALOG_STOP = 2;
	
	protected LocalService mBoundService;
	
	protected abstract void showList();
	protected abstract String playlistItemDescription(PlaylistItem item);
    
    static final int DIALOG_PLAYLIST_ITEM_SELECTED = 0;
    ActivityAdapter songAdapter = null;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Kept in fields because the dialog listener reads them later, when an option is chosen.
		selectedItem = files.get(position);
		selectedView = v;
		// Android builds this dialog once per id and reuses it, so the listener reads selectedItem
		// at click time instead of capturing it.
		showDialog(DIALOG_PLAYLIST_ITEM_SELECTED);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		CharSequence[] items = {"Play", "Stop", "Don't like/Like"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Song options");
		// The index follows the items array: 0 is Play, 1 is Stop, 2 toggles active status.
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // item is the index in the items array
		        switch(item) {
		        	case 0:
		        		try {
		        			mBoundService.getCurrentMediaPlayer().play(selectedItem.file, selectedItem.bpm);
		        		} catch (IOException e) {
		        			// Only IOException from play is caught and shown as a short toast;
		        			// other exceptions propagate.
		        			Toast.makeText(MusicListActivity.this, "Error", Toast.LENGTH_SHORT).show();
		        		}
			        	break;
		        	case 1:
		        		mBoundService.getCurrentMediaPlayer().stop();
		        		break;
		        	case 2:
                        // Changing the database flag does not change the row by itself; the redraw
                        // and the adapter notification make getView run again and reread the
                        // status.
                        mBoundService.locationDbHelper.switchActive(selectedItem.file);
                        // Make the activity view get invalidated and redrawn
                        selectedView.invalidate();
                        // Notify listadapter about changed data
                        if (songAdapter != null)
                        	songAdapter.notifyDataSetChanged();
                        break;
		        	default:
		        		break;
		        }
		    }
		});
		AlertDialog alert = builder.create();
		return alert;
	}
	class ActivityAdapter extends ArrayAdapter{
	        private List<PlaylistItem> files;
			private Activity activity;
	            
	            public ActivityAdapter(Context context, int textViewResourceId ,
	            		List<PlaylistItem> files, Activity activity) {
	                    super(context, textViewResourceId, files);
	                    this.files = files;
	                    this.activity = activity;
	            }

	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	                    View v = convertView;
	                    if (v == null) {
	                            // getSystemService comes from the enclosing activity, since this
	                            // is an inner class.
	                            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                            // Only runs when no recycled view is given, and inflates
	                            // folder_row whatever resource id the constructor got.
	                            v = vi.inflate(R.layout.folder_row, null);
	                    }
	                    // A position outside the list returns the view unchanged.
	                    if (position >=0  && position < files.size()){
	                    	PlaylistItem o = files.get(position);
	                            if (o != null) {
	                            		String description = playlistItemDescription(o); 
	                                    
	                                    TextView tf = (TextView) v.findViewById(R.id.folder_row);
	                                    if (tf != null) {
	                                          tf.setText(description);
	                                          // Mark it if not active
	                                          boolean active = mBoundService.locationDbHelper.fetchActiveStatus(o.file);
	                                          // Both branches are needed: a recycled view may
	                                          // still carry the strike-through flag from an
	                                          // earlier row, and masking keeps the other paint
	                                          // flags.
	                                          if (active)
	                                        	  tf.setPaintFlags(tf.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	                                          else
	                                        	  tf.setPaintFlags(tf.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	                                    }
	                                            
	                            }
	                    }
	                    return v;
	            }
	            
	    }
	
}

/*
 * Lets the user choose the folder whose music the app should use, by scanning external storage in
 * a background task and listing every folder that holds mp3 or wma files. onCreate starts the
 * FindFolders task, which walks the storage tree off the UI thread and publishes a running count
 * of visited entries to progress labels. When the scan ends, onPostExecute stores the result in
 * mFolders and shows it through ActivityAdapter, or shows a message if nothing was found. Tapping
 * a row asks for confirmation and then saves that folder's path in the default shared preferences
 * before closing the activity.
 */
package dk.quamevan.recordbeater.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ActivityMusicFolderPicker extends ListActivity {
	/**
	 * Path of the row last tapped; the dialog's Yes handler reads it back from here when saving.
	 */
	CharSequence selectedFolder;
	/**
	 * Stays null until the scan finishes, so taps made before then are ignored; the adapter is
	 * built on this same list, so list positions index it directly.
	 */
	ArrayList<MusicFolder> mFolders;
	ActivityMusicFolderPicker activity;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folderlist);
        findViewById(R.id.head).getBackground().setAlpha(200);
        fillData();
    }
	
	private void fillData() {
		new FindFolders().execute();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Guards against taps that arrive before the scan has produced a list, or after it
		// produced an empty one.
		if(mFolders != null && mFolders.size() > 0){
			selectedFolder = mFolders.get(position).path;
			new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle("Use music in this folder?")
		    .setMessage(selectedFolder)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		            SharedPreferences.Editor editor = app_preferences.edit();
		            editor.putString("preference_mymusic_folder", String.valueOf(ActivityMusicFolderPicker.this.selectedFolder));
		            // commit writes synchronously, so the preference is already stored when finish
		            // returns control to the previous screen.
		            editor.commit();
		            ActivityMusicFolderPicker.this.finish();
		        }
		     })
		    .setNegativeButton("No", null)
		    .show();
		}
	}
	
	/**
	 * Renders each MusicFolder as one text row showing its path and the number of music files
	 * counted beneath it.
	 */
	private class ActivityAdapter extends ArrayAdapter {
        private ArrayList<MusicFolder> folders;
        private Activity activity;

        public ActivityAdapter(Context context, int textViewResourceId, ArrayList<MusicFolder> folders, Activity activity) {
                super(context, textViewResourceId, folders);
                this.folders = folders;
                this.activity = activity;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Android passes a recycled row in convertView when it can; the folder_row layout
                // is inflated only when there is none to reuse.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.folder_row, null);
                }
                // Example: a folder at /sdcard/Music holding 12 counted files gives the row text
                // "/sdcard/Music (12 music files)".
                String rowText = folders.get(position).path + " (" + folders.get(position).musicFiles + " music files)";
                if (rowText != null) 
                {
                        TextView label = (TextView) v.findViewById(R.id.folder_row);
                        if (label != null) {
                              label.setText(rowText);
                        }

                }
                return v;
        }
    }
	
    /**
     * Progress values are pairs: entries visited so far, then folders found so far.
     */
    class FindFolders extends AsyncTask<Void, Integer, ArrayList<MusicFolder>> {
    	/**
    	 * Counts every file and directory visited, not only folders, which is why the label says
    	 * "folders and files".
    	 */
    	int foldersSearched = 0;
    	TextView all;
    	TextView music;
		@Override
		protected ArrayList<MusicFolder> doInBackground(Void... params) {
			return listWithAllFolders();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Refreshes the labels only on every 25th visited entry to limit UI work; a count of
			// 50 updates them, while 51 through 74 leave them unchanged.
			if((values[0] % 25) == 0){
				if(all != null){
					all.setText(values[0] + " folders and files...");
				}
				if(music != null){
					music.setText(values[1] + " folder(s) with music...");
				}
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the scan starts, and caches the two progress TextViews
			// that onProgressUpdate writes to.
			View v = findViewById(R.id.async_all);
			if (v != null) {
                if (v instanceof TextView) {
                	all = (TextView) v;
                	all.setText("Please wait a minute...");
                }    
			}
			v = findViewById(R.id.async_music);
			if (v != null) {
                if (v instanceof TextView) {
                	music = (TextView) v;
                }    
			}
			v = findViewById(R.id.folder_header_top);
			if (v != null) {
                if (v instanceof TextView) {
                	((TextView) v).setText("Scanning SD Card...");
                }    
			}
			
        	v = findViewById(R.id.async_wait);
			if (v != null) {
                if (v instanceof TextView) {
                	((TextView) v).setText("Please wait for the scanning to complete, and then select a music folder...");
                }    
			}
			
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(ArrayList<MusicFolder> result) {
			// Setting mFolders here is what makes list taps take effect in onListItemClick.
			mFolders = result;
			View v = findViewById(R.id.async_all);
			if(v != null){
				v.setVisibility(View.GONE);
			}
			v = findViewById(R.id.async_music);
			if(v != null){
				v.setVisibility(View.GONE);
			}
			v = findViewById(R.id.async_wait);
			if(v != null){
				v.setVisibility(View.GONE);
			}
			v = findViewById(R.id.folder_header_top);
			if (v != null) {
                if (v instanceof TextView) {
                	((TextView) v).setText("Select music folder");
                }    
			}
			
			// An empty result means either that storage could not be read or that no matching
			// files exist; both cases show the same message in the async_all label.
			if(result.size() > 0){
				ActivityAdapter folderAdapter = new ActivityAdapter(activity.getApplicationContext(), R.layout.activity_row, result, activity);
				setListAdapter(folderAdapter);	
			} else {
				v = findViewById(R.id.async_all);
				v.setVisibility(View.VISIBLE);
				if (v instanceof TextView) {
    				((TextView) v).setText("No music folders found.\nPlease copy mp3 or wma files from a computer to your SD Card and please make sure that your phone are disconnect from any computer.\nRead Help for more info...");
    			}
			}
			
			super.onPostExecute(result);
		}
		
		private ArrayList<MusicFolder> listWithAllFolders() {
			ArrayList<MusicFolder> res = new ArrayList<MusicFolder>();
			File rootFolder = Environment.getExternalStorageDirectory();
		    // If external storage is unreadable or is not a directory, the returned list is empty.
		    if (rootFolder.canRead()){
		    	if(rootFolder.isDirectory()) {
		    		 addFilesRecursively(rootFolder, res, getApplicationContext());
		    	}
		    }
			return res;
		}
		
		/**
		 * Returns the number of music files in this subtree, counting every nested level. A
		 * directory is added only after all its children have been scanned, so deeper folders
		 * appear before their parents. Example: Music/a.mp3 and Music/Album/b.mp3 add Album with 1
		 * first, then Music with 2, and every ancestor up to the root also with 2.
		 */
		private int addFilesRecursively(File file, ArrayList<MusicFolder> folders, Context context) {
			// Also call the "Searching" message on the GUI
			publishProgress(++foldersSearched, folders.size());
			int musicHere = 0;
		    if (file.isDirectory()){
		        File[] children = file.listFiles();
		        // listFiles returns null when a directory cannot be listed; such a directory
		        // counts as holding no music.
		        if (children != null)
		            for (File child : children)
		                musicHere += addFilesRecursively(child, folders, context);
		        if(musicHere > 0){
		        	String path = file.getPath();
		        	folders.add(new MusicFolder(path, musicHere));
		        	return musicHere;
		        }
		    } else if(file.isFile()){
		    	String filename = file.getName();
		    	if(filename.length() > 3){
		    		// The extension check ignores case, so "SONG.MP3" also counts.
		    		if(filename.toLowerCase().endsWith(".mp3") || filename.toLowerCase().endsWith(".wma")){
		    			return 1;
		    		}
		    	}
		    }
		    return 0;
		}
    }
}

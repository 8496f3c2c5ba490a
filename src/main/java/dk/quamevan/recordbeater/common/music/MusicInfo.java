package dk.quamevan.recordbeater.common.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.PlaylistItem;
import dk.quamevan.recordbeater.common.R;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

/**
 * Lists the analyzed songs per bpm, draws a bar chart of how many songs fall on each bpm from 130
 * to 210, and lets the user play, stop or toggle a song through the inherited dialog.
 */
public class MusicInfo extends MusicListActivity {
	boolean mIsBound;
    private ServiceConnection mConnection = new LocalServiceConnection();
    Class<?> localServiceClass;
    GoogleAnalyticsTracker tracker;
    boolean activityPaused = false;
    
    PlaylistItem selectedItem = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.music_info_activity);
    	final ListView list = getListView();
    	list.setFastScrollEnabled(true);
    	try {
	        String classString = this.getIntent().getStringExtra("LocalServiceClass");
			// A class name that is missing or cannot be found falls back to LocalService, so the
			// activity still binds to a service.
			localServiceClass = classString == null ? LocalService.class : Class.forName(classString);
		} catch (ClassNotFoundException e) {
			localServiceClass = LocalService.class;
		}
    	
    	// set up GA
		tracker = GoogleAnalyticsTracker.getInstance();		
		tracker.start("UA-00000000-0",  this);
		tracker.trackPageView("/workout/musicinfo");
    	
 		// setup button
 		Button eldavia= (Button)findViewById(R.id.eldavia_button);
 		eldavia.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View viewParam) {
 				Intent intent=new Intent().setAction(Intent.ACTION_VIEW)
 						      					.setData(Uri.parse("http://the.eldavia.com/"));
 				startActivity(intent);
 			}
 		});
	}
	@Override
	protected void onResume() {
		activityPaused = false;
        // Binds on every resume because onPause unbinds. The list is filled only once
        // onServiceConnected delivers the service.
        bindService(new Intent(getApplicationContext(), localServiceClass), 
        		mConnection, Context.BIND_AUTO_CREATE);
		super.onResume();
	}
	@Override
	protected void onPause() {
		activityPaused = true;
		if (mIsBound){
			// Detaches this activity from the service before unbinding, so the service stops
			// updating views of a paused activity.
			mBoundService.setHostActivity(null);
			mIsBound = false;
		}
		// The binding made in onResume is undone even if its connection has not come yet.
		unbindService(mConnection);
		tracker.dispatch(); // Google analytics
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop(); // Google analytics
	}
	/**
	 * Component that returns an description for a PlaylistItem. Implemented by each 
	 * subclass to return a specific description.
	 */
	@Override
	protected String playlistItemDescription(PlaylistItem item){
		StringBuilder sb = new StringBuilder();
		
		// A MediaStore lookup by file path happens when either artist or title is missing or
		// empty. With tags present, e.g. "Artist: A\nTitle: B\nBeats per minute: 160" is returned.
		if (item.artist == null || item.title == null ||
				item.artist.equals("") || item.title.equals("")) {
			// With no tags and no file, the description holds only the bpm line.
			if(item.file != null) {
				// Look up artist and title in the media store
				String proj[] = {MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DATA};
				String WHERE = MediaStore.Audio.Media.DATA + " = ?"; 
				Cursor audiocursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, 
						WHERE, new String[] {item.file}, null);	
				String artist = null;
				String song_title = null;
				
				if (audiocursor.moveToFirst()) {
					artist = audiocursor.getString(
							audiocursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					song_title = audiocursor.getString(
							audiocursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				}
				audiocursor.close();
				// Falls back to the file name only when the media store gave neither artist nor
				// title. That includes a file not found there.
				if (artist == null && song_title == null) {
					// Only show music file's name
					sb.append("File: ").append(BpmPlayer.getPlayingFilename(item.file,50)).append("\n");
				}
				else {
					if (artist != null)
						sb.append("Artist: ").append(artist).append("\n");
					if (song_title != null)
						sb.append("Title: ").append(song_title).append("\n");
				}
			}
		} else {
			if (item.artist != null)
				sb.append("Artist: ").append(item.artist).append("\n");
			if (item.title != null)
				sb.append("Title: ").append(item.title).append("\n");
		}
  		sb.append("Beats per minute: ").append(item.bpm);
  		String description = sb.toString();
		return description;
	}
	
	@Override
	protected void showList () {		
        Dictionary<Integer, List<String>> dictionary = mBoundService.getMusicMap();
        fillData(dictionary);
	}
	/* 
	 * Fill data in listings
	 */
	private void fillData(Dictionary<Integer, List<String>> dictionary){
		// The list is rebuilt on every call. The adapter and onListItemClick both index into this
		// list.
		files = new ArrayList<PlaylistItem>();
	    if(dictionary!=null && dictionary.size() > 0 ) {
	        
	        // Walks from fastest to slowest, so the list shows high bpm first. Songs stored under
	        // a bpm outside 130..210 are neither listed nor charted.
	        for (int i=210; i>=130; i--) {
	        	List<String> fileForBpm = dictionary.get(i);
	        	if (fileForBpm != null)
	        	for(int j=0; j<fileForBpm.size(); j++)
	        		files.add( new PlaylistItem(i, fileForBpm.get(j)) );
	        }
	
			songAdapter = this.new ActivityAdapter(getApplicationContext(), R.layout.activity_row,
	                files, this);
			setListAdapter(songAdapter);
			
			StringBuilder sb = new StringBuilder();
			sb.append("http://chart.apis.google.com/chart?");
			
			sb.append("chf=bg,s,67676700&");
			// Grid per 10 bpm
			sb.append("chxl=0:|130|140|150|160|170|180|190|200|210&");
			sb.append("chxp=0,130,140,150,160,170,180,190,200,210&");
			sb.append("chxr=0,130,210&");
			sb.append("chxt=x&");
			
			// Starting at 1 keeps the chart scale above zero even when every count is 0.
			int max = 1;
			sb.append("chbh=a,1,1&");
			sb.append("chs=200x70&");
			sb.append("cht=bvg&");
		  	sb.append("chco=A2C180&");
        	// Exactly 81 comma-separated counts follow, one per bpm from 130 to 210. Only the
        	// first has no leading comma, e.g. "t:2,0,5,...".
        	sb.append("chd=t:");
	        List<String> bpm=dictionary.get(130);
	        if (bpm==null) sb.append("0"); 
        	else {
        		int bpmFilesCount = bpm.size();
        		sb.append( bpmFilesCount );
        		if (bpmFilesCount>max) {max=bpmFilesCount;}
        	}
	        for (int i=131; i<=210; i++) {
	        	bpm=dictionary.get(i);
	        	if (bpm== null) sb.append(",0");
	        	else {
	        		sb.append(",");
	        		int bpmFilesCount =bpm.size();
	        		sb.append( bpm.size());
	        		if (bpmFilesCount>max) {max=bpmFilesCount;}
	        	}
	        }
        	// Scales bars to the largest count. Counts of 2 at 150 and 7 at 170 give "chds=0,7".
        	sb.append("&chds=0,").append(max);
        	
			WebView mCharView = (WebView) findViewById(R.id.char_view);
			final String mUrl = sb.toString();
			mCharView.loadUrl(mUrl);
   	    	mCharView.setVisibility(View.VISIBLE);
	    } else {
	    	View asyncView = findViewById(R.id.async_all);
	    	asyncView.setVisibility(View.VISIBLE);
	    	if (asyncView instanceof TextView) {
	    		// Music may still be under bpm analysis when the activity is started
	    		if (mBoundService != null && mBoundService.getCurrentMediaPlayer() != null 
	    				&& mBoundService.getCurrentMediaPlayer().preparingMusicMap) {
	    			((TextView) asyncView).setText("RecordBeater is bpm analyzing your music. Please return to this window later.");
	    		}
	    		else
	    			((TextView) asyncView).setText("No bpm analyzed music.");
	    	}
	    	// With no data the chart stays hidden and the button is removed too.
	    	Button placHolder = (Button) findViewById(R.id.eldavia_button);
    		placHolder.setVisibility(View.GONE);
	    }
        
	}

	protected final class LocalServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
		    	// This is called when the connection with the service has been
		        // established, giving us the service object we can use to
		        // interact with the service.  Because we have bound to a explicit
		        // service that we know is running in our own process, we can
		        // cast its IBinder to a concrete class and directly access it.
		        mBoundService = ((LocalService.LocalBinder)service).getService();
		        mIsBound = true;
		        
		        // Do the activities things here
		        showList();
		}
		public void onServiceDisconnected(ComponentName className) {
		    	mIsBound = false;
				mBoundService = null;
		}
	};
}

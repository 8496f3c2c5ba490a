package dk.quamevan.recordbeater.common.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.Formatter;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.PlaylistItem;
import dk.quamevan.recordbeater.common.R;

import java.util.List;

/**
 * Shows the playlist of the current track. It binds to the local service on every resume and
 * unbinds on pause, so the list is filled only after the connection callback runs.
 */
public class Playlist extends MusicListActivity {

	private ServiceConnection mConnection = new LocalServiceConnection();
	Class localServiceClass;
	boolean mIsBound;
	GoogleAnalyticsTracker tracker;
	boolean activityPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_activity);

		try {
			String classString = getIntent().getStringExtra("LocalServiceClass");
			localServiceClass = classString == null ? LocalService.class : Class.forName(classString);
		} catch (ClassNotFoundException e) {
			// If the extra is missing or its class can't be found, this falls back to the common
			// LocalService.
			localServiceClass = LocalService.class;
		}

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		tracker.trackPageView("/workout/musicinfo");
	}

	@Override
	protected void onResume() {
		activityPaused = false;
		// Nothing is shown yet here. showList runs from onServiceConnected once the bind
		// completes.
		bindService(new Intent(getApplicationContext(), localServiceClass),
				mConnection, Context.BIND_AUTO_CREATE);
		super.onResume();
	}

	@Override
	protected void onPause() {
		activityPaused = true;
		// mIsBound is set only in onServiceConnected, so the host activity is cleared only for a
		// connection that actually completed. The binding made in onResume is always undone.
		if (mIsBound) {
			mBoundService.setHostActivity(null);
			mIsBound = false;
		}
		unbindService(mConnection);
		// Sends queued analytics hits before the activity leaves the foreground.
		tracker.dispatch();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

	@Override
	protected String playlistItemDescription(PlaylistItem item) {
		// assuming there are prettier ways to do this...
		StringBuilder sb = new StringBuilder();
		// A missing or empty artist or title falls back to the file name, shortened to 50 by
		// getPlayingFilename. If the file is also null, no name line is written.
		if (item.artist == null || item.title == null || item.artist.equals("")
				|| item.title.equals("")) {
			if (item.file != null) {
				sb.append("File: "
						+ BpmPlayer.getPlayingFilename(item.file, 50))
						.append("\n");
			}
		} else {
			if (item.artist != null) {
				sb.append("Artist: ").append(item.artist).append("\n");
			}
			if (item.title != null) {
				sb.append("Title: ").append(item.title).append("\n");
			}
		}
		// accTime is in milliseconds. Dividing by 1000 gives seconds for minSecToString, e.g.
		// 125000 becomes 125.
		sb.append("Start: ").append(Formatter.minSecToString(item.accTime / 1000)).append("\n");
		sb.append("Song BPM: ").append(item.bpm).append("\n");
		sb.append("Running SPM: ").append(item.spm);
		String description = sb.toString();
		return description;
	}

	@Override
	protected void showList() {
		List<PlaylistItem> playlist = mBoundService
				.getPlaylistForCurrentTrack();
		fillData(playlist);
	}

	private void fillData(List<PlaylistItem> playlist) {
		// files is replaced even when the playlist is null or empty.
		files = playlist;
		// A null or empty playlist installs no adapter. Instead the async_all view is shown, and
		// its text is set only when it is a TextView.
		if (playlist != null && playlist.size() > 0) {
			songAdapter = new ActivityAdapter(
					getApplicationContext(), R.layout.activity_row,
					playlist, this);
			setListAdapter(songAdapter);
			makeChart(playlist);
		} else {
			View v = findViewById(R.id.async_all);
			v.setVisibility(View.VISIBLE);
			if (v instanceof TextView) {
				((TextView) v).setText("No playlist for current track.");
			}
		}
	}

	/**
	 * Builds a Google Chart lxy URL with two series: steps per minute against each item's start
	 * time, and song BPM as a step line.
	 */
	private void makeChart(List<PlaylistItem> playlist) {
		int min = 999;
		int max = 1;
		long minTime = 0;
		long maxTime = 0;
		StringBuilder timeString = new StringBuilder();
		StringBuilder timeStepString = new StringBuilder();
		StringBuilder bpmString = new StringBuilder();
		StringBuilder spmString = new StringBuilder();
		for (int i = 0; i < playlist.size(); i++) {
			PlaylistItem item = playlist.get(i);
			int bpm = item.bpm;
			int spm = item.spm;
			float accTime = item.accTime / 1000 / 60;
			if (i == 0) {
				// Each BPM value is written twice, once for the start and once for the end of its
				// step segment.
				bpmString.append(bpm).append(",").append(bpm);
				spmString.append(spm);
				timeString.append(accTime);
				// Step x values per item: the first is "0", middle items add "t,t", and the last
				// adds "t,t,stop". With 3 items that is 6 x values, matching 6 BPM values.
				timeStepString.append("0");
			} else if (i == playlist.size() - 1) {
				bpmString.append(",").append(bpm).append(",").append(bpm);
				spmString.append(",").append(spm);
				timeString.append(",").append(accTime);
				// Extends the last segment by accTime / size. A last start of 30 with 3 items
				// stops at 40.
				float stopTime = accTime + accTime / playlist.size();
				timeStepString.append(",").append(accTime).append(",")
						.append(accTime).append(",").append(stopTime);
				// The x axis ends where the last BPM step ends.
				maxTime = (long) stopTime;
			} else {
				bpmString.append(",").append(bpm).append(",").append(bpm);
				spmString.append(",").append(spm);
				timeString.append(",").append(accTime);
				timeStepString.append(",").append(accTime).append(",")
						.append(accTime);
			}
			if (bpm > max) {
				max = bpm;
			}
			if (spm > max) {
				max = spm;
			}
			if (bpm < min) {
				min = bpm;
			}
			if (spm < min) {
				min = spm;
			}
		}
		int xMin = (int) minTime;
		int xMax = (int) maxTime;
		// One unit of padding on each side keeps the lowest and highest values off the chart
		// edges.
		int yMin = min - 1;
		int yMax = max + 1;
		StringBuilder sb = new StringBuilder();
		sb.append("http://chart.apis.google.com/chart");
		sb.append("?chf=bg,lg,100,DDDDDD,0,FFFFFF,1");// background gradient
		sb.append("&chxp=2,50");// x-axis label position
		sb.append("&chxr=0," + xMin + "," + xMax + "|1," + yMin + "," + yMax);// x-axis
																				// value
																				// range
		sb.append("&chxt=x,y");// x-axis labels
		sb.append("&chs=220x120");// chart size
		sb.append("&cht=lxy");// chart type: line XY values
		sb.append("&chco=447C30,5E16DE");// line colors
		// Both series get the same x and y ranges, so SPM and BPM are drawn on one scale.
		sb.append("&chds=" + xMin + "," + xMax + "," + yMin + "," + yMax + ","
				+ xMin + "," + xMax + "," + yMin + "," + yMax);// min/max values
																// for line
																// (x,y)
		sb.append("&chd=t:" + timeString + "|" + spmString + "|"
				+ timeStepString + "|" + bpmString);
		sb.append("&chdl=Steps+per+min|Song+BPM");// chart legend
		sb.append("&chdlp=b");// legend position
		sb.append("&chls=2,3,3|2,5,5");
		WebView mCharView = (WebView) findViewById(R.id.char_view);

		String mUrl = sb.toString();
		mCharView.loadUrl(mUrl);
		mCharView.setVisibility(View.VISIBLE);
	}

	protected final class LocalServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has
			// been established, giving us the service object we can use
			// to interact with the service. Because we have bound to a
			// explicit service that we know is running in our own
			// process, we can cast its IBinder to a concrete class and
			// directly access it.
			mBoundService = ((LocalService.LocalBinder) service).getService();
			// onPause relies on this flag to decide whether to clear the host activity.
			mIsBound = true;
			// The list is refilled on every connect, which means on every resume.
			showList();
		}

		/**
		 * This is called when the connection with the service has been
		 * unexpectedly disconnected -- that is, its process crashed.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Because it is running in our same process, we should
			// never see this happen.
			mIsBound = false;
			mBoundService = null;
		}
	};
}

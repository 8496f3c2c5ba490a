/*
 * Shows a screen that starts and stops a music download carried out by LocalDownloadService, logs
 * clicks as tracker events and offers a discount code dialog. onCreate starts the service so it
 * keeps running while the screen is away. onResume binds to it and onPause unbinds, so the
 * activity holds the service only between those two calls. The binding arrives later in
 * LocalServiceConnection, which fills mBoundService, registers the activity as host and shows
 * either the start or the stop row to match isDownloading. Click handlers check mBoundService for
 * null, because a tap can come before the connection or after a disconnect.
 */
package dk.quamevan.recordbeater.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Dictionary;
import java.util.Hashtable;

public class ActivityDownloadMusic extends Activity implements View.OnClickListener {


	Dictionary<Integer, TextView> bpmToStatus = new Hashtable<Integer, TextView>();	

	public final int STEALER_PACKAGE = 1;
	/**
	 * Started in onCreate, flushed in onPause and stopped in onDestroy, so it is usable whenever
	 * the click handlers can run.
	 */
	GoogleAnalyticsTracker tracker;	
	/**
	 * Null until onServiceConnected runs and null again after onServiceDisconnected; each use on
	 * the click paths checks for null first.
	 */
	protected LocalDownloadService mBoundService;
	/**
	 * The same instance goes to bindService and unbindService, since Android matches the
	 * ServiceConnection object when unbinding.
	 */
	protected ServiceConnection mConnection =  new LocalServiceConnection();
	/**
	 * Set only by the connection callbacks, so onPause calls setHostActivity(null) only once the
	 * service has actually been received.
	 */
	protected boolean mIsBound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field so the inner connection class can hand the activity to the service; it
		// must be set before the Intent below is built with it.
		tis = this;
		setContentView(R.layout.download_music);
		// Drawable alpha runs from 0 to 255, so 200 leaves the header background about 78 percent
		// opaque.
		findViewById(R.id.head).getBackground().setAlpha(200);

		tracker = GoogleAnalyticsTracker.getInstance();

		// Start the tracker in manual dispatch mode...
		tracker.start("UA-00000000-0", this);
		// Replaces the process-wide handler used for uncaught exceptions on every thread that has
		// no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(
				new CustomExceptionHandler("/sdcard/RecordBeater", null));

		// Starting the service, not only binding it, keeps it alive after onPause unbinds, so a
		// download can continue while this screen is gone.
		Intent downloadService = new Intent(tis , LocalDownloadService.class);
		startService(downloadService);

	}

	/**
	 * Null until onCreate assigns it.
	 */
	ActivityDownloadMusic tis = null;
	@Override
	protected void onResume() {
		super.onResume();

		// Listeners are set again on each resume. Setting a listener replaces the previous one, so
		// they do not pile up.
		View download145 = findViewById(R.id.table_download_145);
		download145.setOnClickListener(this);
		
		View downloadStop = findViewById(R.id.table_download_stop);
		downloadStop.setOnClickListener(this);		

		View discount = findViewById(R.id.discount_code);
		discount.setOnClickListener(this);
		
		Intent downloadService = new Intent(tis , LocalDownloadService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The binding is asynchronous,
		// so mBoundService is unchanged until onServiceConnected arrives.
		bindService(downloadService, mConnection, Context.BIND_AUTO_CREATE);
	}



	@Override
	protected void onPause() {
		super.onPause();
		// The tracker runs in manual dispatch mode, so queued events are sent here each time the
		// screen pauses.
		tracker.dispatch();
		if (mIsBound) {
			// The service no longer holds this activity as its host while the screen is paused.
			mBoundService.setHostActivity(null);
			mIsBound = false;
		}
		// The binding made in onResume is undone even if its connection has not come yet.
		unbindService(mConnection);
	}


	@Override
	public void onClick(View v) {
		// Each case handles one of the three views wired in onResume; any other id does nothing.
		switch(v.getId()) {

		case R.id.table_download_145:
			tracker.trackEvent("Download",  
					"StartDownload",  
					"Stealer",  
					1);

			// The download starts only from the positive button. The negative button's listener is
			// empty, so that choice just closes the dialog.
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Start download?")
			.setMessage("This will download 150 MB to your SD Card. It may take a while if you are not on Wifi.")
			.setPositiveButton("Start now", 
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDownloadNow();
				}


			})
			.setNegativeButton("Don't start", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}


			})

			.show();

			break;
		case R.id.table_download_stop:
			// With no bound service the tap is ignored and the stop row stays shown. Otherwise the
			// rows swap back the same way showStartButton does.
			if (this.mBoundService != null) {
				mBoundService.stopDownload();
				findViewById(R.id.table_download_145).setVisibility(View.VISIBLE);
				findViewById(R.id.table_download_stop).setVisibility(View.GONE);			
			}
			break;
		case R.id.discount_code:
			tracker.trackEvent("Download",  
					"GetDiscountCode",  
					"Sportunes4RecordBeater",  
					1);
			// Information only: the single button has an empty listener and just closes the
			// dialog.
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Discount code")
			.setMessage("Sportunes4RecordBeater\n\nThis code will give you 25% discount on BPM packages at www.sportunes.eu" )
			.setPositiveButton("Ok", 
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}

			})
			.show();      

			break;

		}
	}




	/**
	 * Called from the confirmation dialog. If the connection has not arrived yet, nothing starts
	 * and the start row stays visible, so the user has to tap again.
	 */
	private void startDownloadNow() {
		if (this.mBoundService != null) {
			mBoundService.startDownload();
			showStopButton();
		}

	}


	/**
	 * Keeps the two rows mutually exclusive, one VISIBLE and the other GONE, so the hidden row
	 * takes no layout space.
	 */
	void showStopButton() {
		findViewById(R.id.table_download_145).setVisibility(View.GONE);
		findViewById(R.id.table_download_stop).setVisibility(View.VISIBLE);							
	}
	
	void showStartButton() {
		findViewById(R.id.table_download_145).setVisibility(View.VISIBLE);
		findViewById(R.id.table_download_stop).setVisibility(View.GONE);		
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Stops the tracker that onCreate started.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop the tracker when it is no longer needed.
		tracker.stop();
	}



	/**
	 * Builds a table from beats per minute to track URLs. Keys run from 130 to 180 with no gaps,
	 * and each holds one or two URLs whose file names begin with that number; for example, 145
	 * maps to two tracks.
	 */
	private Dictionary<Integer, String[]> InitMusicMap() {
		Dictionary<Integer, String[]> res = new Hashtable<Integer, String[]>();
		res.put(130, new String[] {"http://traffic.libsyn.com/podrunner/130bpm_a_walk_in_the_dark.mp3", 
				"http://traffic.libsyn.com/podrunner/130bpm_windup.mp3" });
		res.put(131, new String[] {"http://traffic.libsyn.com/podrunner/131bpm_mainstreamer.mp3", 
				"http://traffic.libsyn.com/podrunner/131bpm_carry_the_fire.mp3" });
		res.put(132, new String[] {"http://traffic.libsyn.com/podrunner/132bpm_soundscape.mp3", 
				"http://traffic.libsyn.com/podrunner/132bpm_easygoing.mp3" });
		res.put(133, new String[] {"http://traffic.libsyn.com/podrunner/133bpm_orchestral_maneuvers.mp3" });
		res.put(134, new String[] {"http://traffic.libsyn.com/podrunner/134bpm_jaunt.mp3" });
		res.put(135, new String[] {"http://traffic.libsyn.com/podrunner/135bpm_guide_vocals.mp3",
				"http://traffic.libsyn.com/podrunner/135bpm_ascential.mp3" });
		res.put(136, new String[] {"http://traffic.libsyn.com/podrunner/136bpm_soul_compass.mp3" });
		res.put(137, new String[] {"http://traffic.libsyn.com/podrunner/137bpm_the_pound.mp3" });
		res.put(138, new String[] {"http://traffic.libsyn.com/podrunner/138bpm_run_in_the_sun.mp3" });
		res.put(139, new String[] {"http://traffic.libsyn.com/podrunner/139bpm_starting_line.mp3", 
				"http://traffic.libsyn.com/podrunner/139bpm_easy_does_it.mp3"});
		res.put(140, new String[] {"http://traffic.libsyn.com/podrunner/140bpm_cool_running.mp3", 
				"http://traffic.libsyn.com/podrunner/140bpm_progressive.mp3" });
		res.put(141, new String[] {"http://traffic.libsyn.com/podrunner/141bpm_the_true_point_of_beginning.mp3", 
				"http://traffic.libsyn.com/podrunner/141bpm_love_and_sweat.mp3" });
		res.put(142, new String[] {"http://traffic.libsyn.com/podrunner/142bpm_dark_designs.mp3",
				"http://traffic.libsyn.com/podrunner/142bpm_a_positive_spin.mp3" });
		res.put(143, new String[] {"http://traffic.libsyn.com/podrunner/143bpm_autopilot.mp3", 
				"http://traffic.libsyn.com/podrunner/143bpm_beat_the_clock.mp3" });
		res.put(144, new String[] {"http://traffic.libsyn.com/podrunner/144bpm_paradox_alley.mp3" });
		res.put(145, new String[] {"http://traffic.libsyn.com/podrunner/145bpm_anabasis.mp3", 
				"http://traffic.libsyn.com/podrunner/145bpm_hothouse.mp3" });
		res.put(146, new String[] {"http://traffic.libsyn.com/podrunner/146bpm_going_forward.mp3"});
		res.put(147, new String[] {"http://traffic.libsyn.com/podrunner/147bpm_serendipity.mp3" });
		res.put(148, new String[] {"http://traffic.libsyn.com/podrunner/148bpm_paradiddle.mp3" });
		res.put(149, new String[] {"http://traffic.libsyn.com/podrunner/149bpm_runnerfunker.mp3",
				"http://traffic.libsyn.com/podrunner/149bpm_chants_meeting.mp3" });
		res.put(150, new String[] {"http://traffic.libsyn.com/podrunner/150bpm_house_to_house.mp3", 
				"http://traffic.libsyn.com/podrunner/150bpm_square_one.mp3"});
		res.put(151, new String[] {"http://traffic.libsyn.com/podrunner/151bpm_pocket_apocalypse.mp3",
				"http://traffic.libsyn.com/podrunner/151bpm_hypnopompic.mp3" });
		res.put(152, new String[] {"http://traffic.libsyn.com/podrunner/152bpm_sonorous.mp3",
				"http://traffic.libsyn.com/podrunner/152bpm_power_trip.mp3" });

		res.put(153, new String[] { "http://traffic.libsyn.com/podrunner/153bpm_strong.mp3",
				"http://traffic.libsyn.com/podrunner/153bpm_rain_gauge.mp3"});
		res.put(154, new String[] { "http://traffic.libsyn.com/podrunner/154bpm_definitive.mp3"});
		res.put(155, new String[] { "http://traffic.libsyn.com/podrunner/155bpm_world_cruise.mp3",
				"http://traffic.libsyn.com/podrunner/155bpm_wonderground.mp3"});
		res.put(156, new String[] { "http://traffic.libsyn.com/podrunner/156bpm_running_to_elysium.mp3"});
		res.put(157, new String[] { "http://traffic.libsyn.com/podrunner/157bpm_native_suns.mp3"});
		res.put(158, new String[] { "http://traffic.libsyn.com/podrunner/158bpm_relayered.mp3"});
		res.put(159, new String[] { "http://traffic.libsyn.com/podrunner/159bpm_the_road_of_excess.mp3",
				"http://traffic.libsyn.com/podrunner/159bpm_transit_authority.mp3"});
		res.put(160, new String[] { "http://traffic.libsyn.com/podrunner/160bpm_terra_nova.mp3",
				"http://traffic.libsyn.com/podrunner/160bpm_mass_transit.mp3"});
		res.put(161, new String[] { "http://traffic.libsyn.com/podrunner/161bpm_power_play.mp3",
				"http://traffic.libsyn.com/podrunner/161bpm_splendiferous.mp3"});
		res.put(162, new String[] { "http://traffic.libsyn.com/podrunner/162bpm_corybantic.mp3",
				"http://traffic.libsyn.com/podrunner/162bpm_a_running_thread.mp3"});

		res.put(163, new String[] { "http://traffic.libsyn.com/podrunner/163bpm_pro_forma.mp3",
				"http://traffic.libsyn.com/podrunner/163bpm_tiger_by_the_tail.mp3"});
		res.put(164, new String[] { "http://traffic.libsyn.com/podrunner/164bpm_electric_beach.mp3"});
		res.put(165, new String[] { "http://traffic.libsyn.com/podrunner/165bpm_stentorian.mp3",
				"http://traffic.libsyn.com/podrunner/165bpm_breezy.mp3"});
		res.put(166, new String[] { "http://traffic.libsyn.com/podrunner/166bpm_symphonic_movements.mp3"});

		res.put(167, new String[] { "http://traffic.libsyn.com/podrunner/167bpm_waiting_for_the_sun.mp3"});
		res.put(168, new String[] { "http://traffic.libsyn.com/podrunner/168bpm_dawntreader.mp3"});
		res.put(169, new String[] { "http://traffic.libsyn.com/podrunner/169bpm_rumrunner.mp3",
				"http://traffic.libsyn.com/podrunner/169bpm_volatile.mp3"});
		res.put(170, new String[] { "http://traffic.libsyn.com/podrunner/170bpm_steadfast.mp3"});
		res.put(171, new String[] { "http://traffic.libsyn.com/podrunner/171bpm_off_on_the_right_foot.mp3",
				"http://traffic.libsyn.com/podrunner/171bpm_prodigious.mp3"});
		res.put(172, new String[] { "http://traffic.libsyn.com/podrunner/172bpm_heavens_gait.mp3"});
		res.put(173, new String[] { "http://traffic.libsyn.com/podrunner/173bpm_pococurante.mp3"});
		res.put(174, new String[] { "http://traffic.libsyn.com/podrunner/174bpm_conductor.mp3"});
		res.put(175, new String[] { "http://traffic.libsyn.com/podrunner/175bpm_systolic.mp3",
				"http://traffic.libsyn.com/podrunner/175bpm_beatitude.mp3"});
		res.put(176, new String[] { "http://traffic.libsyn.com/podrunner/176bpm_step_lively.mp3"});
		res.put(177, new String[] { "http://traffic.libsyn.com/podrunner/177bpm_fastigium.mp3"});
		res.put(178, new String[] { "http://traffic.libsyn.com/podrunner/178bpm_portable_epic.mp3"});
		res.put(179, new String[] { "http://traffic.libsyn.com/podrunner/179bpm_housemover.mp3",
				"http://traffic.libsyn.com/podrunner/179bpm_detonator.mp3"});
		res.put(180, new String[] { "http://traffic.libsyn.com/podrunner/180bpm_the_engines_of_distraction.mp3",
				"http://traffic.libsyn.com/podrunner/180bpm_thud_and_blunder.mp3"});

		return res;			
	}


	/**
	 * Returns eight URLs for 145 to 180 beats per minute in steps of 5, so index i holds the track
	 * for 145 + 5 * i; index 3 gives the 160 track. Each path is also one of the entries
	 * InitMusicMap holds for that number.
	 */
	protected String[] getPodrunnerPaths() {
		String[] res = new String[8];

		String prefix = "http://traffic.libsyn.com/podrunner/";
		res[0] = (prefix + "145bpm_anabasis.mp3");
		res[1] = (prefix + "150bpm_house_to_house.mp3");
		res[2] = (prefix + "155bpm_world_cruise.mp3");
		res[3] = (prefix + "160bpm_terra_nova.mp3");
		res[4] = (prefix + "165bpm_stentorian.mp3");
		res[5] = (prefix + "170bpm_steadfast.mp3");
		res[6] = (prefix + "175bpm_systolic.mp3"); 
		res[7] = (prefix + "180bpm_thud_and_blunder.mp3");

		return res;
	}





	/**
	 * A non-static inner class, so its callbacks can write the activity's mBoundService and
	 * mIsBound fields and update its views.
	 */
	protected final class LocalServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundService = ((LocalDownloadService.LocalBinder)service).getService();
			// mIsBound becomes true only here, so onPause clears the host only after
			// this callback has run.
			mBoundService.setHostActivity(tis);
			mIsBound = true;
			// Makes the screen match a download that is already running, for example when the user
			// comes back to it; the status line shows placeholder text.
			if (mBoundService.isDownloading()) {
				showStopButton();
				TextView status = (TextView) findViewById(R.id.table_download_header_small_text);
				status.setText("Loading download status...");
	
			}
			else {
				showStartButton();
			}
		}

		/**
		 * Clearing both fields makes the click handlers skip service calls, and makes onPause skip
		 * setHostActivity, until a new connection arrives.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mIsBound = false;
			mBoundService = null;

		}
	};


}

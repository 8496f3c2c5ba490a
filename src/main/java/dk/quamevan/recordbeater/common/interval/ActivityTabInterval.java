package dk.quamevan.recordbeater.common.interval;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.DistanceDurationView;
import dk.quamevan.recordbeater.common.Formatter;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.R;

/**
 * List tab showing live interval figures. The show* methods read the bound service's fields
 * directly and do nothing while unbound.
 */
public class ActivityTabInterval extends ListActivity {
	
	GoogleAnalyticsTracker tracker;
    boolean mIsBound;
	private LocalIntervalService mBoundIntervalService;	

	private ServiceConnection mIntervalServiceConnection = new LocalIntervalServiceConnection();	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    tracker = GoogleAnalyticsTracker.getInstance();
	    // The tracker started here is stopped in onDestroy. Queued page views are sent in onPause.
	    tracker.start("UA-00000000-0", this);
	    tracker.trackPageView("/interval/workout");
	    
	    setContentView(R.layout.interval);
		View v = findViewById(R.id.interval_head);
		int alpha=200; 
		v.getBackground().setAlpha(alpha);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Context c = this.getApplicationContext();
		Intent i = new Intent(c, LocalIntervalService.class);
		// Bound through the application context, so onPause must unbind through the same context
		// or the call fails.
		c.bindService(i, mIntervalServiceConnection, Context.BIND_AUTO_CREATE);

		TextView tv = (TextView) findViewById(R.id.interval_pace_unit);
		String strUnit = Formatter.getShortPaceUnitStr(this.getApplicationContext());
		tv.setText(strUnit);
	}
	
    public void showPause(){
    	if(mIsBound){
    		// Find TEXTUI widgets
    		TextView tvHeaderTop = (TextView) findViewById(R.id.interval_header_top);
    		TextView tvHeaderDetails = (TextView) findViewById(R.id.interval_header_details);
    		
    		// Fetch values for update
    		String strTimeLeft = DistanceDurationView.getDurationStr(mBoundIntervalService.pauseMilSecLeft < 0 ? 0 : mBoundIntervalService.pauseMilSecLeft);
    		tvHeaderTop.setText(mBoundIntervalService.currentState.toString()+" #"+mBoundIntervalService.currentRepetition);
    		tvHeaderDetails.setText(strTimeLeft+" min to next workout");
    	}
    }
	
    public void showDurationWorkout(){
    	if(mIsBound){
    		// Find TEXTUI widgets
    		TextView tvHeaderTop = (TextView) findViewById(R.id.interval_header_top);
    		TextView tvHeaderDetails = (TextView) findViewById(R.id.interval_header_details);
    		TextView tvPace = (TextView) findViewById(R.id.interval_pace);
    		TextView tvPaceUnit = (TextView) findViewById(R.id.interval_pace_unit);
    		Context c = this.getApplicationContext();

    		// Fetch values for update
    		String strAccDistance = DistanceDurationView.getDistanceStr(mBoundIntervalService.accDistance, c, false);
    		String strDistanceUnit = Formatter.getShortDistanceUnitStr((float)mBoundIntervalService.accDistance, c, false);
    		String strTimeLeft = DistanceDurationView.getDurationStr(mBoundIntervalService.workoutMilSecLeft);
    		// currentWorkoutDuration is in milliseconds (it is passed straight to getDurationStr),
    		// so dividing by 1000 gives seconds, e.g. 95000 becomes 95.
    		String strPace = Formatter.getPaceStr((float)mBoundIntervalService.accDistance, mBoundIntervalService.currentWorkoutDuration/1000, c.getString(R.string.table_layout_pace_average_default), c);
    		String strUnit = Formatter.getShortPaceUnitStr(c);
    		tvHeaderTop.setText(strTimeLeft+" min left");
    		tvHeaderDetails.setText(mBoundIntervalService.currentState.toString()+" #"+mBoundIntervalService.currentRepetition+": "+strAccDistance+strDistanceUnit);
    		tvPace.setText(strPace);
    		tvPaceUnit.setText(strUnit);
    	}
    }
    
    public void showDistanceWorkout(){
    	if(mIsBound){
    		// Find TEXTUI widgets
    		TextView tvHeaderTop = (TextView) findViewById(R.id.interval_header_top);
    		TextView tvHeaderDetails = (TextView) findViewById(R.id.interval_header_details);
    		TextView tvPace = (TextView) findViewById(R.id.interval_pace);
    		TextView tvPaceUnit = (TextView) findViewById(R.id.interval_pace_unit);
    		Context c = this.getApplicationContext();

    		// Fetch values for update
    		double accDistanceLeft = mBoundIntervalService.workoutMetres - mBoundIntervalService.accDistance; // metric
    		String strDistanceLeft = DistanceDurationView.getDistanceCeilStr(accDistanceLeft, c, false);
    		String strDistanceUnit = Formatter.getShortDistanceUnitStr((float)accDistanceLeft, c, false);
    		String strTime = DistanceDurationView.getDurationStr(mBoundIntervalService.currentWorkoutDuration);
    		String strPace = Formatter.getPaceStr((float)mBoundIntervalService.accDistance, mBoundIntervalService.currentWorkoutDuration/1000, c.getString(R.string.table_layout_pace_average_default), c);
    		String strUnit = Formatter.getShortPaceUnitStr(c);
    		tvHeaderTop.setText(strDistanceLeft+strDistanceUnit+" left");
    		tvHeaderDetails.setText(mBoundIntervalService.currentState.toString()+" #"+mBoundIntervalService.currentRepetition+": "+strTime+" min");
    		tvPace.setText(strPace);
    		tvPaceUnit.setText(strUnit);
    	}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Unbind interval service
		if (mIsBound) {
			// Detach this activity before unbinding so the service stops referring to a paused
			// screen.
			mBoundIntervalService.setHostIntervalActivity(null);
			mIsBound = false;
		}
		// The binding made in onResume is undone even if its connection has not come yet.
		this.getApplicationContext().unbindService(mIntervalServiceConnection);
		
		// Dispatch google analytics events
		tracker.dispatch();
	}
	
	
	protected final class LocalIntervalServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundIntervalService = (LocalIntervalService) ((LocalService.LocalBinder)service).getService();
			mBoundIntervalService.setHostIntervalActivity(ActivityTabInterval.this);
			mIsBound = true;
			// Runs after mIsBound is set; the show* methods return without drawing while it is
			// false.
			mBoundIntervalService.fillData();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mIsBound = false;
			mBoundIntervalService = null;
		}
	};

}

package dk.quamevan.recordbeater.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Race workout screen. It keeps LocalRaceService running and stays bound to it only while resumed.
 */
public class ActivityRace extends PersonalBestTabActivity implements View.OnClickListener {
	LocalRaceService mBoundRaceService = null;
    boolean mIsRaceBound = false;
    private ServiceConnection mRaceConnection = new LocalRaceServiceConnection();
    ActivityRace raceActivity;
	GoogleAnalyticsTracker tracker;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        tracker = GoogleAnalyticsTracker.getInstance();
	    // Start the tracker in manual dispatch mode...
	    tracker.start("UA-00000000-0", this);
	    tracker.trackPageView("/race/workout");

        raceActivity = this;
        // The service is started as well as bound, so it keeps running after onPause unbinds it.
        this.startService(new Intent(this, LocalRaceService.class));
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
    	activityPaused = true;
    	// The host references are cleared before unbinding so the service does not keep calling
    	// into a paused activity.
    	if(mIsRaceBound) {
    		mBoundRaceService.setHostActivity(null);
    		mBoundRaceService.setHostRaceActivity(null);
    		mIsRaceBound = false;
    	}
    	// The binding made in onResume is undone even if its connection has not come yet.
    	this.unbindService(mRaceConnection);
    	// The tracker runs in manual dispatch mode, so collected hits are only sent here.
    	tracker.dispatch();
    }
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	
    	tracker.stop();
    }
    
   	@Override
   	protected void onStart() {
   		super.onStart();
   	}
   	
    @Override
	protected void onResume() {
    	super.onResume();
    	
    	// This bind pairs with the unbind in onPause. The click listeners are set again on every
    	// resume.
    	this.bindService(new Intent(getApplicationContext(), LocalRaceService.class), mRaceConnection, Context.BIND_AUTO_CREATE);
    	
    	View v = findViewById(R.id.start_stop_btn_race);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.options_btn);
		v.setOnClickListener(this);
    }
    
    @Override
    public void SetupTabs(){
    	TabHost mTabHost = getTabHost();

    	Drawable d0 = getResources().getDrawable(R.drawable.icon_selector_node);
    	Drawable d1 = getResources().getDrawable(R.drawable.icon_selector_race);
    	Drawable d2 = getResources().getDrawable(R.drawable.icon_selector_stats);
    	
        // The music tab spec is created first but added last, so the tab order is stats, race,
        // music.
        TabHost.TabSpec tabSpecMusic = mTabHost.newTabSpec("tab_test3").setIndicator(getString(R.string.music), d0).setContent(R.id.textview3);
        mTabHost.addTab(mTabHost.newTabSpec("tab_test2").setIndicator(getString(R.string.stats), d2).setContent(R.id.statslayout));
        mTabHost.addTab(mTabHost.newTabSpec("tab_test4").setIndicator(getString(R.string.race), d1).setContent(R.id.raceview));
        mTabHost.addTab(tabSpecMusic);
        
        TabWidget tw = getTabWidget();
        for (int c = 0; c < tw.getChildCount(); c++) {
          View v = tw.getChildAt(c);
          v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator));
        }
        
    }
    
    protected final class LocalRaceServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The base connection handler runs first so the shared bound state is set before the
			// race-specific fields.
			LocalServiceConnection parent = new LocalServiceConnection();
			parent.onServiceConnected(className, service);

			// This is called when the connection with the service has been established, 
			// getService returns the Service object we can use to interact with the service. 
			// Because we have bound to a explicit service we know the service is of a particular 
			 // implementation, so we can cast its return value to the correct type.
			 
			mBoundRaceService = (LocalRaceService) ((LocalService.LocalBinder)service).getService();
			// Hands the service this activity; onPause clears it again.
			mBoundRaceService.setHostRaceActivity(raceActivity);
			mIsRaceBound = true;
			
			// Workaround so note bind home service if race has been bound
			mIsBound = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			
			LocalServiceConnection parent = new LocalServiceConnection();
			parent.onServiceDisconnected(className);
			 
			// This is called when the connection with the service has been
			 // unexpectedly disconnected -- that is, its process crashed.
			 // Because it is running in our same process, we should never
			 // see this happen.
			mIsRaceBound = false;
			mBoundRaceService = null;
		}
	};
}

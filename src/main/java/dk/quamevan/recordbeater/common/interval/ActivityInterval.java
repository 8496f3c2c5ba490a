package dk.quamevan.recordbeater.common.interval;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.PersonalBestTabActivity;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.common.music.MusicInfo;

/**
 * Tab host for a running interval workout. The service is started once in onCreate and then bound
 * and unbound with each resume/pause, so the workout keeps running while this screen is hidden.
 */
public class ActivityInterval extends PersonalBestTabActivity implements View.OnClickListener{

	private static final String TAB_INTERVAL = "tab_test1";
	LocalIntervalService mBoundIntervalService = null;
	boolean mIsIntervalBound = false;
	private ServiceConnection mIntervalConnection = new LocalIntervalServiceConnection();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent iIntervalService = new Intent(this, LocalIntervalService.class);
		// A started service outlives the bind/unbind cycle below. A service that is only bound
		// would be destroyed when the last client unbinds in onPause.
		// ActivityIntervalSetup.onRestart stops it.
		this.startService(iIntervalService);
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		restartIntervalTab();
	}
	
	private void restartIntervalTab(){
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Context c = this.getApplicationContext();
		Intent iIntervalService = new Intent(c, LocalIntervalService.class);
		bindService(iIntervalService, mIntervalConnection, Context.BIND_AUTO_CREATE);			
		
		 View vHelp = (View) findViewById(R.id.warmup_btn);
		 vHelp.setOnClickListener(this);
		 // The warmup button is shown with this activity as its listener, and the options button
		 // is hidden and detached on every resume.
		 vHelp.setVisibility(View.VISIBLE);
		 
		 View vOption = (View) findViewById(R.id.options_btn);
		 vOption.setOnClickListener(null);
		 vOption.setVisibility(View.GONE);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The flag is only set in onServiceConnected, so the service reference is non-null
		// whenever this block runs.
		if (mIsIntervalBound) {
			// Detach this activity before unbinding so the service does not keep a reference to a
			// paused activity.
			mBoundIntervalService.setHostActivity(null);
			mIsIntervalBound = false;
		}
		// The binding made in onResume is undone even if its connection has not come, or was lost.
		unbindService(mIntervalConnection);
	}
	
	/**
	 * Runs the inherited LocalServiceConnection handlers first, then records the interval binding
	 * in this activity's own fields.
	 */
	protected final class LocalIntervalServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			
			LocalServiceConnection parent = new LocalServiceConnection();
			
			parent.onServiceConnected(className, service);
			
			mBoundIntervalService = (LocalIntervalService) ((LocalService.LocalBinder)service).getService();
			mBoundIntervalService.setHostActivity(ActivityInterval.this);
			mIsIntervalBound = true;
			// Set after the parent handler so it overrides any value that handler gave mIsBound;
			// only mIsIntervalBound marks this binding.
			mIsBound = false;
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			LocalServiceConnection parent = new LocalServiceConnection();
			
			parent.onServiceDisconnected(className);
			
			mIsIntervalBound = false;
			mBoundIntervalService = null;
		}
	};	

	@Override
	public void SetupTabs() {
	    /** TabHost will have Tabs */
	    final TabHost mTabHost = getTabHost();
	    Context c = getApplicationContext();
	    	
	    /** TabSpec used to create a new tab.
	     *  By using TabSpec only we can able to setContent to the tab.
	     *  By using TabSpec setIndicator() we can set name to tab. */
	    TabHost.TabSpec tspecRace;
	    TabHost.TabSpec tspecStats;
	    TabHost.TabSpec tspecInterval;
	    TabHost.TabSpec tspecMusic;
	 
	    /** Create an Intent to launch an Activity for the tab (to be reused) */
	    Intent iInterval = getIntervalIntent(c);

	    /** Setting up the TabSpec elements */
	    Drawable icon_music = getResources().getDrawable(R.drawable.icon_selector_node);
	    Drawable icon_interval = getResources().getDrawable(R.drawable.icon_selector_path);
	    Drawable icon_stats = getResources().getDrawable(R.drawable.icon_selector_stats);
	    tspecMusic = mTabHost.newTabSpec("tab_test3").setIndicator(getString(R.string.music), icon_music).setContent(R.id.textview3);
	    tspecInterval = mTabHost.newTabSpec(TAB_INTERVAL).setIndicator(getString(R.string.interval), icon_interval).setContent(iInterval);
	    tspecStats = mTabHost.newTabSpec("tab_test2").setIndicator(getString(R.string.stats), icon_stats).setContent(R.id.statslayout);
	    tspecRace = mTabHost.newTabSpec("tab_test4").setIndicator(getString(R.string.race), icon_music).setContent(R.id.raceview);

	    boolean bAdded;
		
		// Tab order is Stats, Interval, Music. The interval tab is added only if its activity
		// could be started.
		mTabHost.addTab(tspecStats);
	    // Started under the same tag the TabSpec uses (TAB_INTERVAL), so the tab shows this
	    // activity instance instead of a second one.
	    bAdded = getLocalActivityManager().startActivity(TAB_INTERVAL, iInterval) != null;
	    if(bAdded){
	    	mTabHost.addTab(tspecInterval);
	    }
	    
	    mTabHost.addTab(tspecMusic);

	    // Must follow the last addTab; tabs added later would keep the default indicator
	    // background.
	    TabWidget tw = getTabWidget();
	    for (int c1 = 0; c1 < tw.getChildCount(); c1++)
	    {
	        View v = tw.getChildAt(c1);
	        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator));
	    }
	}

	private Intent getIntervalIntent(Context c){
	    return new Intent(c, ActivityTabInterval.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
    // Define the Id constants  
    final int MUSIC_INFO = 0;  
    final int HELP = 1;  
    final int EXIT = 2;
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// This runs every time the menu opens, so without clear() each opening would append
    	// duplicate items.
    	menu.clear();
    	
    	menu.add(0, MUSIC_INFO, 0,getString(R.string.track_option_music_info));
    	menu.add(0, HELP,0, "Help");
    	menu.add(0, EXIT,0, "Exit workout");
    	
    	return true;
    }
    	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)    {
    	Context c = getApplicationContext();
    	
    	switch (item.getItemId()) {
    	case MUSIC_INFO:
    		Intent iMusicInfo = new Intent(c, MusicInfo.class);
    		// Hands over the class name of localService under the key "LocalServiceClass".
    		iMusicInfo.putExtra("LocalServiceClass", localService.getClass().getName());
    		startActivity(iMusicInfo);
    		break;
    	case HELP:
    		Intent i = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://app-help.example/p/help.html"));
    		tracker.trackPageView("/help");
    		startActivity(i);
    		break;
    	case EXIT:
			this.finish();
    		break;
    	}
    		// Every item id, including unknown ones, is reported as handled.
    		return true;
	}
      
}

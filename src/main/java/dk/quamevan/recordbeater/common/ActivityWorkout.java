/*
 * Builds a tabbed workout screen. SetupTabs adds a stats tab, a map tab backed by an embedded
 * activity and a music tab, then restyles each tab indicator. The map activity is kept in the
 * local activity manager under TAB_MAP, and each restart destroys it and starts a fresh one under
 * that tag. The options menu is rebuilt before each showing, and its items open music info,
 * preferences or a help page, or finish the workout.
 */
package dk.quamevan.recordbeater.common;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import dk.quamevan.recordbeater.common.music.MusicInfo;

public class ActivityWorkout extends PersonalBestTabActivity implements android.view.View.OnClickListener
{
    /**
     * These ids are used both when the options menu is filled and as switch labels when an item is
     * picked, so each must stay distinct.
     */
    final int MUSIC_INFO = 0, SETTINGS = 1, HELP = 2, EXIT = 3;
    
    /**
     * The map tab spec and the local activity manager calls that start and destroy its activity
     * share this tag, so all of them must use the same value.
     */
    private static final String TAB_MAP = "tab_test1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	protected void onRestart() {
		super.onRestart();
		restartMapTab();
	}
    
    @Override
  	protected void onResume() {
    	super.onResume();
    	
    	View options_btn = findViewById(R.id.options_btn);
    	// This runs on every resume. The layout must contain options_btn, or findViewById returns
    	// null and this call throws.
    	options_btn.setOnClickListener(this);
    }
    
    private void restartMapTab() {
    	LocalActivityManager manager = getLocalActivityManager();
    	
    	// Destroying with finish set to true before starting under the same tag makes the manager
    	// create a new map activity instead of reusing the old one.
    	manager.destroyActivity(TAB_MAP, true);
    	manager.startActivity(TAB_MAP, this.getMapIntent(this.getApplicationContext()));
    }
    
    @Override
	public void SetupTabs()
    {
        TabHost mTabHost = getTabHost();
        Context ctx = getApplicationContext();
        
        // Map tab
        Intent i = getMapIntent(ctx);

        // Resource icons
        Drawable nodeSelector = this.getResources().getDrawable(R.drawable.icon_selector_node);
        Drawable pathSelector = this.getResources().getDrawable(R.drawable.icon_selector_path);
        Drawable watchSelector = this.getResources().getDrawable(R.drawable.icon_selector_stats);

        TabHost.TabSpec tabSpecMusic = mTabHost.newTabSpec("tab_test3").setIndicator(this.getString(R.string.music), nodeSelector).setContent(R.id.textview3);
        TabHost.TabSpec tabSpecMap = mTabHost.newTabSpec(TAB_MAP).setIndicator(this.getString(R.string.map), pathSelector).setContent(i);
        TabHost.TabSpec tabSpecStats = mTabHost.newTabSpec("tab_test2").setIndicator(this.getString(R.string.stats), watchSelector).setContent(R.id.statslayout);
        mTabHost.newTabSpec("tab_test4").setIndicator(this.getString(R.string.race), nodeSelector).setContent(R.id.raceview);
		
        // Tabs appear in the order they are added: stats, then map when it can start, then music.
        mTabHost.addTab(tabSpecStats);

		// The map tab is only added when its activity can be started
        boolean canStartMapActivity = getLocalActivityManager().startActivity(TAB_MAP, i) != null;
        
        if (canStartMapActivity) {
        	mTabHost.addTab(tabSpecMap);
        }
        
		mTabHost.addTab(tabSpecMusic);

		TabWidget tw = getTabWidget();
        for (int c=0; c<tw.getChildCount(); c++) {
        	View v = tw.getChildAt(c);
        	// This runs after all tabs are added, so every indicator gets this background,
        	// including the map one when it is present.
        	v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator));
        }
    }

	private Intent getMapIntent(Context ctx) {
		return new Intent(ctx, ActivityTabMap.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is prepared each time it opens, so clearing it first keeps items from piling
		// up.
		menu.clear();

		menu.add(0, MUSIC_INFO, 0, this.getString(R.string.track_option_music_info));
    	menu.add(0, SETTINGS, 0, "Settings");
    	menu.add(0, HELP, 0, "Help");
    	menu.add(0, EXIT, 0, "Exit workout");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent iMusicInfo;
		Intent i;
		Context ctx = getApplicationContext();
		
		switch (item.getItemId()) {
		
			case MUSIC_INFO:
				iMusicInfo = new Intent(ctx, MusicInfo.class);
				// The music info screen gets the class name of localService under the extra key
				// LocalServiceClass.
				iMusicInfo.putExtra("LocalServiceClass", localService.getClass().getName());
				startActivity(iMusicInfo);
				
				break;
				
			case SETTINGS:
				i = new Intent(ctx, Preferences.class);
				tracker.trackPageView("/settings");
				startActivity(i);
				
				break;
				
			case HELP:
				i = new Intent()
		        .setAction(Intent.ACTION_VIEW)
		        .setData(
		        		Uri.parse("http://app-help.example/p/help.html"));
				tracker.trackPageView("/help");
				startActivity(i);
				
				break;
				
			case EXIT:
				finish();
				
				break;
		}
		
		return true;
	}
}

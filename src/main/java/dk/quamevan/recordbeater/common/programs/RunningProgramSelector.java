/*
 * Shows the running programs as a list screen and opens the chosen program's own activity. The
 * adapter draws each row from headerArray and descriptionArray at the row position, and
 * openProgram maps the same positions 0 to 5 to activity classes. Both arrays and the switch must
 * therefore keep the same order and length. An analytics tracker is started in onCreate,
 * dispatched on every pause and stopped on destroy; page views are logged when a program or the
 * info page opens. The header's options button and the "More info" menu item both open the info
 * page in a browser.
 */
package dk.quamevan.recordbeater.common.programs;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.R;

import java.util.ArrayList;
import java.util.Arrays;

public class RunningProgramSelector extends ListActivity implements View.OnClickListener {
	
	/**
	 * Row titles and the list's backing data; positions here line up with descriptionArray and
	 * with the cases in openProgram.
	 */
	private static final String[] headerArray = { "From couch to 5 km", "From 0 to 10 km", "5 km faster", "10 km faster", "From 10 km to 1/2 marathon", "1/2 marathon faster" };
	
	public String[] descriptionArray = { "Run your first 5 Km in 8 weeks. For beginners starting to be active.",
		"Run your first 10 Km in 12 weeks. For beginners who have been active before.",
		"Run your fastest 5 Km in 12 weeks. For runners already running 5-10Km and running 2-3 times/week.",
		"Run your fastest 10 Km in 12 weeks. For runners already running 5-10Km and running 2-3 times/week.",
		"Run your first 1/2 marathon in 12 weeks. For runners already running 10Km and running 3 times/week.",
		"Run your fastest 1/2 marathon in 16 weeks. For runners already running 1/2 marathon and running 3-4 times/week."};

	ProgramsAdapter mAdapter;
	/**
	 * Only declared here; nothing in this class reads or writes it.
	 */
	int selectedPosition;
	
	/**
	 * Item ids for the context menu built in onCreateContextMenu.
	 */
	private final int OPEN = 0, DEFAULT = 1;
	SharedPreferences preferences;
	GoogleAnalyticsTracker tracker;
	/**
	 * Item id for the options menu; it is only compared within onOptionsItemSelected, so sharing
	 * the value 0 with OPEN does not clash.
	 */
	final int MORE_INFO = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.programs);
		
		View header = (View) findViewById(R.id.head);
		// 200 of 255 leaves the header background partly see-through over the window drawable set
		// below.
		header.getBackground().setAlpha(200);

		ArrayList<String> list = new ArrayList<String>(Arrays.asList(headerArray));
		mAdapter = new ProgramsAdapter(this, R.layout.programs_row, list, this);
		this.setListAdapter(mAdapter);		
		
		getWindow().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ck_sunset_close));

		// The tracker is used by openProgram, showMoreInfoWeb, onPause and onDestroy, so it must
		// be set up before any of those run.
		tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker in manual dispatch mode...
		tracker.start("UA-00000000-0", this);		
		
		View moreInfo = this.findViewById(R.id.options_btn);
	    moreInfo.setOnClickListener(this);		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    menu.setHeaderTitle( "Program actions" );
	    menu.add(0, OPEN, 0, "Open");
	    menu.add(0, DEFAULT, 1, "Set as default");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sends the collected page views whenever the screen leaves the foreground.
		tracker.dispatch();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
		openProgram( position );
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		 
		getListAdapter().getItemId(info.position);
		 
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Positions outside 0 to 5 return without starting anything or logging a page view.
	 */
	private void openProgram( int position ) {
		Intent intent = null;
		switch(position){
		case 0:
			intent = new Intent(this, RunningProgramFrom0KmTo5Km.class );
			tracker.trackPageView("/program/From0KmTo5Km");
			break;
		case 1:
			intent = new Intent(this, RunningProgramFrom0KmTo10Km.class );
			tracker.trackPageView("/program/From0KmTo10Km");
			break;
		case 2: 
			intent = new Intent(this, RunningProgram5KmFaster.class );
			tracker.trackPageView("/program/5kmFaster");
			break;
		case 3: 
			intent = new Intent(this, RunningProgram10KmFaster.class );
			tracker.trackPageView("/program/10kmFaster");
			break;
		case 4: 
			intent = new Intent(this, RunningProgramFrom10KmTo21Km.class );
			tracker.trackPageView("/program/From10KmTo21Km");
			break;
		case 5: 
			intent = new Intent(this, RunningProgram21KmFaster.class );
			tracker.trackPageView("/program/21kmFaster");
			break;
		default: return;
		}
		
		// Reached only after a case has set intent, so it is never null here.
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.options_btn){
			showMoreInfoWeb();
		}
	}
	
	/**
	 * Opens the info page with ACTION_VIEW, letting the system pick a browser, then logs the view.
	 */
	private void showMoreInfoWeb() {
		final Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
		.setData(Uri.parse("http://blog.example/2011/01/running-programs.html"));
		startActivity(intent);
		tracker.trackPageView("/program/info");
	}
	
	/**
	 * The menu is cleared first because this runs each time the menu is about to show; without
	 * that, "More info" would be added again every time.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add( 0, MORE_INFO, 0, "More info");
		return true;
	}	

	/**
	 * Returns true for any item, including ids it does not handle.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case MORE_INFO: showMoreInfoWeb(); break;
	    }
	    return true;
	}

	/**
	 * The Activity argument is ignored; rows come from the outer class's arrays rather than from
	 * the adapter's list items.
	 */
	private class ProgramsAdapter extends ArrayAdapter {
		
		public ProgramsAdapter(Context context, int textViewResourceId, ArrayList items, Activity a) {
	            super(context, textViewResourceId, items);
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	            // Reuses a recycled row when one is given and inflates programs_row only when
	            // there is none.
	            View v = convertView;
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)RunningProgramSelector.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.programs_row, null);
	            }
	            String header = headerArray[position];
	            // Indexed by the same position as headerArray, so a shorter descriptionArray would
	            // throw here.
	            String description = descriptionArray[position];
	            if (header != null) {
	                    // The views are looked up on every call; the null checks skip a text that
	                    // the row layout has no view for.
	                    TextView headerView = (TextView) v.findViewById(R.id.Header);
	                    TextView descriptionView = (TextView) v.findViewById(R.id.Description);
	                    if(headerView != null) {
	                    	headerView.setText(header);
	                    }
	                    if(descriptionView != null) {
	                    	descriptionView.setText(description);
	                    }
	            }
	            return v;
	    }
	}

}

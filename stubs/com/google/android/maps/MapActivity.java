// Stand-in for the maps add-on's MapActivity: a plain Activity whose subclasses say whether they show a route.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * @return true when the activity is displaying a route.
	 */
	protected abstract boolean isRouteDisplayed();
}

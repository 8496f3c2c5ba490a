// Stand-in for the maps add-on's Overlay: something a MapView draws on top of its map.
package com.google.android.maps;

import android.graphics.Canvas;

public class Overlay {

	/**
	 * Draws this overlay. The base overlay draws nothing.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}

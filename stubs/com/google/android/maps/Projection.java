// Stand-in for the maps add-on's Projection: turns map points into view pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/**
	 * @param out the point to fill, or null for a new one
	 * @return the pixel position of in within the view
	 */
	Point toPixels(GeoPoint in, Point out);
}

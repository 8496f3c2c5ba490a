// Stand-in for the maps add-on's MapController: sets the zoom level and centre of one MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * @return the zoom level actually set, clamped to the map's range
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.invalidate();
		return mapView.zoomLevel;
	}

	/**
	 * Centres the map on point; the stand-in moves there at once.
	 */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}
}

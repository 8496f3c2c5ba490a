// Stand-in for the maps add-on's MapView: a plain background with its overlays drawn on top, placed
// with a Web-Mercator projection (256-pixel tiles) around the centre at the current zoom level.
// It loads no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final int TILE_SIZE = 256;

	int zoomLevel = MIN_ZOOM;
	GeoPoint center = new GeoPoint(0, 0);
	boolean builtInZoomControls;
	boolean satellite;
	boolean streetView;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public void setStreetView(boolean on) {
		streetView = on;
		invalidate();
	}

	public MapController getController() {
		return controller;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * @return the live list of overlays, drawn in order
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * @return a projection for the centre and zoom level the map has now
	 */
	public Projection getProjection() {
		final double worldSize = (double) TILE_SIZE * (1 << zoomLevel);
		final double centerX = worldX(center, worldSize);
		final double centerY = worldY(center, worldSize);
		final int halfWidth = getWidth() / 2;
		final int halfHeight = getHeight() / 2;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.x = (int) Math.round(worldX(in, worldSize) - centerX) + halfWidth;
				out.y = (int) Math.round(worldY(in, worldSize) - centerY) + halfHeight;
				return out;
			}
		};
	}

	private static double worldX(GeoPoint p, double worldSize) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize;
	}

	private static double worldY(GeoPoint p, double worldSize) {
		// Mercator is unbounded at the poles, so latitude is clipped as on tiled maps.
		double lat = Math.max(-85.05112878, Math.min(85.05112878, p.getLatitudeE6() / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(0x3a, 0x4a, 0x3a) : Color.rgb(0xf2, 0xef, 0xe9));
		// A copy, so an overlay may change the list while being drawn.
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}
}

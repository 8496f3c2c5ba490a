/*
 * Draws the current track as a colored line on a map. The constructor reads the track's points at
 * a density chosen from the zoom level and gives each one a paint from how its pace compares with
 * a reference pace from the first row. draw then joins consecutive points, painting each segment
 * with the paint of its end point. The points are fixed at construction, so a new zoom level needs
 * a new overlay.
 */
package dk.quamevan.recordbeater.common;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

public class PathOverlay extends Overlay{

	/**
	 * One entry per cursor row, indexed by cursor position; with a single row that entry stays
	 * null, but draw never reads it.
	 */
	PointNPaint[] pointsNPaint;
	LocationDbAdapter locationDbHelper;

	// Consider scrapping this
	long trackId;
	
	/**
	 * The zoom level only selects the skip value passed to the query.
	 */
	public PathOverlay(LocationDbAdapter locationDbHelper, long trackId, int zoomLevel) {
		this.locationDbHelper = locationDbHelper;
		this.trackId = trackId;

		Cursor cursor = locationDbHelper.fetchCurrentTrackNotesApprox(skip(zoomLevel));
		pointsNPaint = new PointNPaint[cursor.getCount()];
		
		if (cursor.getCount() >= 2) {
			// The reference pace comes from the accumulated time and distance of the first row,
			// and that first point gets difference 0, drawn yellow, because zero previous values
			// skip the pace check.
			cursor.moveToFirst();

			// remember first pace
			float averagePace = averagePace(cursor);

			// add first point with same color
			pointsNPaint[cursor.getPosition()] = makePointNPaint(cursor, averagePace, 0, 0);

			// remember info to calculate pace
			float lastAccTimeSec = getAccTime(cursor);
			float lastAccLength = getAccLength(cursor);

			// Each point is colored against the totals of the point before it, which are then
			// replaced by its own.
			while (cursor.moveToNext()) {
				pointsNPaint[cursor.getPosition()] = makePointNPaint(cursor, averagePace, lastAccLength, lastAccTimeSec);

				// remember info to calculate pace
				lastAccTimeSec = getAccTime(cursor);
				lastAccLength = getAccLength(cursor);
			}
		}
		
		cursor.close();		
	}
	
	/**
	 * Number of points to skip for the given zoom level.
	 */
	private int skip(int zoomLevel) {
		
		// Higher zoom gives smaller values. Example: zoom 13 passes 100, and any zoom below 11
		// passes 500.
		if (zoomLevel > 16)
			return 10;
		if (zoomLevel == 16)
			return 25;
		if (zoomLevel == 15)
			return 25;
		if (zoomLevel == 14)
			return 50;
		if (zoomLevel == 13)
			return 100;
		if (zoomLevel == 12)
			return 125;
		if (zoomLevel == 11)
			return 300;
		return 500;
	}
	
	/**
	 * Stored milliseconds become whole seconds, so 65,900 ms becomes 65.
	 */
	private long getAccTime(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex("accTime"))/1000;
	}
	
	private float getAccLength(Cursor cursor) {
		return cursor.getFloat(cursor.getColumnIndex("accLength"));
	}
	
	private PointNPaint makePointNPaint(Cursor cursor, float averagePace,
			float lastAccLength, float lastAccTimeSec) {

		GeoPoint geoPoint = makeGeoPoint(cursor);
		// Points based on pace direction
		Paint paint = colorFromPace(cursor, averagePace, lastAccLength,
				lastAccTimeSec);
		PointNPaint pnp = new PointNPaint(geoPoint, paint);
		return pnp;
	}

	
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.maps.Overlay#draw(android.graphics.Canvas,
	 * com.google.android.maps.MapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Each segment runs from point i-1 to point i and uses the paint of point i.
		super.draw(canvas, mapView, shadow);

		Projection projection = mapView.getProjection();

		// Draw lines between each point in the trail
		if (pointsNPaint.length >= 2) {
			
			GeoPoint g1 = pointsNPaint[0].getGeoPoint();
			
			for (int i = 1; i < pointsNPaint.length; i++) {
				Point p1 = new Point();
				Point p2 = new Point();

				GeoPoint g2 = pointsNPaint[i].getGeoPoint();
				projection.toPixels(g1, p1);
				projection.toPixels(g2, p2);

				Paint paint = pointsNPaint[i].getPaint();
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
				g1 = g2;
			}
		}
	}
	
	
	/**
	 * The fraction is scaled so that ±0.333 maps to ±1, then clamped. Zero gives yellow, larger
	 * values fade green out toward red, and smaller values fade red out toward green. Example:
	 * 0.1665 scales to 0.5, so green = 127 and the color is (255, 127, 0); -0.1665 gives red = 127
	 * and the color is (127, 255, 0).
	 */
	private Paint lavPaintUdFraDifference(float differenceInFraction) {
		// max difference is 33%
		float difference = differenceInFraction / 0.333f;
		// ranges -1 -> 1

		int red = 0xFF;
		int green = 0xFF;
		int blue = 0x00;

		if (difference > 1.0f) {
			green = 0x00;
		} else if (difference > 0.0f) {
			green = (int) ((-255.0f * (difference)) + 255.0f);
		} else if (difference < -1.0f) {
			red = 0x00;
		} else {
			red = (int) ((255.0f * difference) + 255.0f);
		}

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(5f); // 5px wide

		p.setColor(Color.rgb(red, green, blue));
		return p;
	}
	
	
	private Paint colorFromPace(Cursor cursor, float averagePace,
			float lastAccLength, float lastAccTimeSec) {
		float difference = 0;

		// The difference stays 0 unless the previous totals are positive, meters and averagePace
		// are nonzero, and sec is at least 0.001.
		if (lastAccLength > 0 && lastAccTimeSec > 0) {
			float meters = lastAccLength - getAccLength(cursor);
			float sec = lastAccTimeSec - getAccTime(cursor);

			if (!(meters == 0) && !(averagePace == 0)) {

				if (sec < .001) {
					difference = 0;
				} else {
					float currentPace = sec / meters;
					// Relative change in seconds per meter. Example: 0.40 against a reference of
					// 0.36 gives about 0.11.
					difference = (currentPace - averagePace) / averagePace;
				}
			}
		}

		return lavPaintUdFraDifference(difference);
	}
	
	/**
	 * Seconds per meter of the given row. Example: 360 s over 1000 m gives 0.36.
	 */
	private float averagePace(Cursor c) {
		float meters = getAccLength(c);
		long sec = getAccTime(c);

		return sec / meters;
	}

	
	
	/**
	 * Converts stored degrees to the integer microdegrees that GeoPoint takes. Example: 55.676
	 * becomes 55,676,000.
	 */
	public GeoPoint makeGeoPoint(Cursor cursor) {

		GeoPoint g = new GeoPoint(
				(int) (cursor.getDouble(cursor.getColumnIndex("geopointlat")) * 1E6),
				(int) (cursor.getDouble(cursor.getColumnIndex("geopointlong")) * 1E6));
		return g;
	}

}

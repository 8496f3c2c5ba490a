package dk.quamevan.recordbeater.common;

import android.graphics.Paint;

import com.google.android.maps.GeoPoint;

/**
 * Pairs a map point with the Paint to draw it; nothing here checks for null.
 */
public class PointNPaint {

	private GeoPoint geoPoint;
	private Paint paint;
	/**
	 * Stores the given objects, not copies.
	 */
	public PointNPaint(GeoPoint point, Paint paint){
		geoPoint = point;
		this.paint = paint;
	}
	
	
	/**
	  * @return the geoPoint
	  */
	public GeoPoint getGeoPoint() {
	    return geoPoint;
	}
	/**
	  * @param geoPoint the geoPoint to set
	  */
	public void setGeoPoint(GeoPoint geoPoint) {
	    this.geoPoint = geoPoint;
	}
	/**
	  * @return the paint
	  */
	public Paint getPaint() {
	    return paint;
	}
	/**
	  * @param paint the paint to set
	  */
	public void setPaint(Paint paint) {
	    this.paint = paint;
	}

	
}

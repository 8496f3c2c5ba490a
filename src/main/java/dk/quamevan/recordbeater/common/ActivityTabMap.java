/*
 * Shows a map centred on the last known position, with a path overlay drawn from the location
 * database. The overlay is rebuilt on resume, every 30 seconds while the activity is in the
 * foreground, and whenever the zoom level changes during user interaction. Each rebuild clears
 * every overlay and adds a fresh PathOverlay built with the current zoom level.
 */
package dk.quamevan.recordbeater.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

import java.util.List;

public class ActivityTabMap extends MapActivity {
	private MapView mapView;
	private MapController mc;
	
	PathOverlay pathOverlay;
	LocationDbAdapter locationDbHelper;
	
	Handler mTimerHandler = new Handler();
	
	/**
	 * Reposts itself after each run, so refreshing continues until onPause removes the callback.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
	    public void run() {
	    	//Update map every 30 seconds
	    	clearAllPathOverlays();
	        addPathOverlayToMapView();
	    	
	        mTimerHandler.postDelayed(this, 30000);
	    }
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		mTimerHandler.removeCallbacks(mUpdateTimeTask);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		clearAllPathOverlays();
        addPathOverlayToMapView();
        
        // Removing any pending refresh before posting keeps two repeating timers from running
        // after repeated resumes.
        mTimerHandler.removeCallbacks(mUpdateTimeTask);
        mTimerHandler.postDelayed(mUpdateTimeTask, 30000);
    }
	
	/**
	 * Never changed in this class; every PathOverlay receives this same value.
	 */
	long trackId = -1;
	int lastZoomLevel = -1;
	@Override
	public void onUserInteraction() {
		if(mapView != null) {
			// A value of -1 means onCreate has not yet recorded a zoom level.
			if(lastZoomLevel != -1){
				int newZoomLevel = mapView.getZoomLevel();
				// PathOverlay takes the zoom level when it is created, so a zoom change needs a
				// new overlay to match.
				if(newZoomLevel != lastZoomLevel){
					clearAllPathOverlays();
			        addPathOverlayToMapView();
					lastZoomLevel = newZoomLevel;
				}
			}
		}
		super.onUserInteraction();
	}
	
	@Override
    protected void onCreate(Bundle icicle) {
            super.onCreate(icicle);

            setContentView( R.layout.maptabview);

            locationDbHelper = LocationDbAdapter.open(this);

            mapView = (MapView) findViewById(R.id.mapview);
            mapView.setBuiltInZoomControls(true);
            
            mapView.setSatellite(false);
            mapView.setStreetView(false);
            
            mc = mapView.getController();
            mc.setZoom(13);
            
            // Get last known location to center map on 
            lastZoomLevel = mapView.getZoomLevel();
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Falls back to the network provider when GPS has no stored fix; if neither has one,
            // the map keeps its default centre.
            if(location == null) {
            	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if(location != null) {
            	moveTo(location);
            }
    }
	
	private void clearAllPathOverlays() {
		try {
			MapView map = (MapView) findViewById(R.id.mapview);
			List<Overlay> mapOverlays = map.getOverlays();
			// Clears every overlay on the map, not only path overlays.
			mapOverlays.clear();
		} catch(Exception e) {
			// Any failure is logged and ignored, so a refresh never stops the activity.
			Log.e(ActivityTabMap.this.getLocalClassName(), e.getMessage());
		}
	}
	
	private void addPathOverlayToMapView() {
        MapView map = (MapView) findViewById(R.id.mapview);
		List<Overlay> mapOverlays = map.getOverlays();
		PathOverlay pathOverlay = new PathOverlay(locationDbHelper, trackId, map.getZoomLevel());
		mapOverlays.add(pathOverlay);
	}
	
	public void moveTo(Location loc)
	{
	            double longitude = loc.getLongitude();
	            double latitude = loc.getLatitude();
	            
	            // GeoPoint takes integer microdegrees; for example, latitude 55.676 becomes
	            // 55676000.
	            GeoPoint p = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
	            mc.animateTo(p);
	            mapView.invalidate();
	}
	
	@Override
    protected boolean isRouteDisplayed() {
        return true;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database connection opened in onCreate, which PathOverlay instances read
		// from.
		locationDbHelper.close();
	}
}

/*
 * Screen state after a track is stopped: it shows the finished track's distance, time and pace,
 * offers a Start button and a saved-tracks menu entry, and leads to NewTrackState next.
 * Activation, resume and redraw all refresh the stats, the buttons and the GPS indicator, while
 * each location update refreshes only the GPS indicator. Button and GPS updates are skipped when
 * the service has no host activity.
 */
package dk.quamevan.recordbeater.common;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class StopTrackState extends PersonalBestState
{
	public StopTrackState(LocalService localService)
	{
		this.localService = localService;
	}

	@Override
	public CharSequence[] getNextStatesMenuText()
	{
		CharSequence[] menuValues = new CharSequence[1];
		
		menuValues[0] = localService.getString(R.string.menu_show_saved_tracks);
		
		return menuValues;			
	}

	@Override
	public PersonalBestState getNextState()
	{
		// Returns a new NewTrackState that shares the same service.
		return new NewTrackState(localService);
	}

	@Override
	public void stateActivated()
	{
		redraw();			
	}

	@Override
	public void redraw()
	{
		updateStats();
		updateStartStopButton();
		updateGpsStatus();
	}

	/**
	 * Reads the current track's row, with column 0 as distance and column 1 as duration in
	 * milliseconds, shown in whole seconds: 125,400 becomes 125. Without a current track nothing
	 * is shown; a query with no rows shows zeros.
	 */
	private void updateStats()
	{
		if (localService.locationDbHelper != null)
		{
			long trackId = localService.locationDbHelper.getCurrentTrackId();
			if (trackId != -1)
			{
				//Get current distance and duration from DB
				Cursor c = localService.locationDbHelper.fetchTrack(trackId);
				float distance = 0;
				long duration = 0;
				if (c.getCount() > 0)
				{
					c.moveToFirst();
					distance = c.getFloat(0);
					duration = (c.getLong(1) / 1000);
				}
				c.close();

				showDistance(distance, localService);
				showTime(duration, localService);
				showAveragePace(distance, duration, localService);
			}
		}
	}

	@Override
	public boolean stateDeactivated()
	{
		return true;
	}

	@Override
	public void stateResumed()
	{
		redraw();
	}

	@Override
	public boolean isReady()
	{
		return true;
	}

	@Override
	void updateStartStopButton()
	{
		if (localService.hostActivity != null)
		{
			//Start-Stop button
			Button startButton = (Button) localService.hostActivity.findViewById(R.id.start_btn);
			startButton.setText(localService.getString(R.string.state_start));
			startButton.setVisibility(View.VISIBLE);
			
			Button stopButton = (Button) localService.hostActivity.findViewById(R.id.stop_btn);
			stopButton.setVisibility(View.GONE);
			
			//Share button
			Button shareButton = (Button) localService.hostActivity.findViewById(R.id.options_btn);			
			
			//Warm up button
			Button warmUpButton = (Button) localService.hostActivity.findViewById(R.id.warmup_btn);
			
			// In interval mode the warm-up button takes the share button's place.
			if (localService.isInterval())
			{
				shareButton.setVisibility(View.GONE);
				warmUpButton.setVisibility(View.VISIBLE);
			}
			else
			{
				shareButton.setVisibility(View.VISIBLE);
				warmUpButton.setVisibility(View.GONE);
			}
			
			//Race button
			Button startButtonRace = (Button) localService.hostActivity.findViewById(R.id.start_stop_btn_race);
			// The race button may not be in the layout, so it is only updated when found.
			if (startButtonRace != null)
				startButtonRace.setText(localService.getString(R.string.state_start));
		}
	}

	@Override
	void updateGpsStatus()
	{
		ImageView gpsStatus;
		if (localService.hostActivity != null)
		{
			Drawable drawable;
			gpsStatus = (ImageView) localService.hostActivity.findViewById(R.id.image_gps_status);

			Location loc = localService.getLastKnownLocation();
			// The not-ready icon shows unless the last fix exists, came from the GPS provider and
			// has an accuracy no worse than MIN_GPS_ACCURACY; a good fix clears the icon.
			if ((loc==null || !loc.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) || loc.getAccuracy() > LocalService.MIN_GPS_ACCURACY))
				drawable = localService.getResources().getDrawable(R.drawable.gps_not_ready);
			else
			{
				drawable = null;
			}

			gpsStatus.setImageDrawable(drawable);
		}
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		updateGpsStatus();
	}
}

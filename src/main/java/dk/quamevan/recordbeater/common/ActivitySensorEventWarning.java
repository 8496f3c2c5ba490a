package dk.quamevan.recordbeater.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from the notification LocalService posts when cadence detection received no sensor events
 * while the screen was off; the layout explains why and what to do.
 */
public class ActivitySensorEventWarning extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_event_warning);
	}
}

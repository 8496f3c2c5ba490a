package dk.quamevan.recordbeater.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Introduction shown after the EULA is accepted and from the menu: how the music is chosen and how
 * steps are detected. Leaving it returns to the home screen, which then continues its first-run chain.
 */
public class GuideIntroduction extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_introduction);

		TextView guide = (TextView) findViewById(R.id.guide_introduction);
		guide.setText(getString(R.string.guide_introduction) + "\n\n" + getString(R.string.guide_music_source)
				+ "\n\n" + getString(R.string.guide_steps_detection) + "\n\n" + getString(R.string.guide_steps_settings));
	}
}

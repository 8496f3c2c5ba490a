/*
 * Media player whose playRandom plays one fixed SoundCloud stream URL at a fixed song BPM, leaving
 * construction and playback to PersonalBestMediaPlayer.
 */
package dk.quamevan.recordbeater.common.music;

import android.content.Context;

import dk.quamevan.recordbeater.common.IStepsPerMinProvider;
import dk.quamevan.recordbeater.common.LocalService;

import java.io.IOException;

public class SoundCloudPlayer extends PersonalBestMediaPlayer {
	public SoundCloudPlayer(Context currentContext, LocalService main,
			IStepsPerMinProvider stepsPerMinListener) {
		super(currentContext, main, stepsPerMinListener, true);
	}

	@Override
	public void playRandom() {
		String url = "api.soundcloud.com/tracks/25357349/stream?client_id=YOUR_CLIENT_ID";
		int songBpm = 157;
		// An IOException from play is only printed, so the caller of playRandom gets no sign of
		// failure.
		try {
			play(url, songBpm);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

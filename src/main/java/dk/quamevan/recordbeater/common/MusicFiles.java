/*
 * Pairs a tempo in beats per minute with the list of file paths grouped under it.
 */
package dk.quamevan.recordbeater.common;

import java.util.List;

public class MusicFiles {
	public int bpm;
	public List<String> files;
	

	public MusicFiles(int bpm, List<String> files) {
		this.bpm = bpm;
		this.files = files;
	}
}

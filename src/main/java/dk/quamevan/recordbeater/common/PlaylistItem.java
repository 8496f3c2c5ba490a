package dk.quamevan.recordbeater.common;

/**
 * <Code>PlaylistItem</Code> is a storage/holder class for information about a playlist item.
 * 
 */
public class PlaylistItem {

	/**
	 * spm, artist, title and accTime keep their defaults of 0 or null.
	 */
	public PlaylistItem(int bpm,
						String filename) {
		this.bpm = bpm;
		this.file = filename;
	}

	public PlaylistItem(float spm,
						float bpm,
						String filename,
						String artist,
						String title,
						long accTime) {

		// Rates are truncated toward zero, so 149.8 is stored as 149.
		this.spm = (int) spm;
		this.bpm = (int) bpm;
		this.file = filename;
		this.artist = artist;
		this.title = title;
		this.accTime = accTime;
	}

	/** The BPM of the song */
	public int bpm;
	public int spm;
	/** The file name of the song */
	public String file;

	public String artist;
	public String title;

	public long accTime;
}

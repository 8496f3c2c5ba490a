/*
 * Pairs a folder path with the count it was given as the number of music files.
 */
package dk.quamevan.recordbeater.common;

public class MusicFolder {

	String path;
	int musicFiles;

	public MusicFolder(String path, int number)
    {
            this.path = path;
            this.musicFiles = number;
    }
}

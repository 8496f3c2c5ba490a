/*
 * Small stand-in for the music web service client's song: a catalog item that matched a song
 * search, with the tempo of its audio summary.
 */
package com.eldavia.api.v4;

public class Song {
	private final String artist;
	private final String title;
	private final Double tempo;

	Song(String artist, String title, Double tempo) {
		this.artist = artist;
		this.title = title;
		this.tempo = tempo;
	}

	/** The tempo in beats per minute, or null when the item had none or no audio summary was asked for. */
	public Double getTempo() {
		return tempo;
	}

	@Override
	public String toString() {
		return artist + " - " + title + " (" + tempo + ")";
	}
}

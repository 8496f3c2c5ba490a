/*
 * Small stand-in for the music web service client's song search parameters.
 */
package com.eldavia.api.v4;

public class SongParams {
	private String artist;
	private String title;
	private int results = 15;
	private boolean audioSummary = false;

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The most songs a search returns (15 unless set). */
	public void setResults(int results) {
		this.results = results;
	}

	/** Asks for the audio summary, which is where a song's tempo comes from. */
	public void includeAudioSummary() {
		audioSummary = true;
	}

	String getArtist() {
		return artist;
	}

	String getTitle() {
		return title;
	}

	int getResults() {
		return results;
	}

	boolean hasAudioSummary() {
		return audioSummary;
	}
}

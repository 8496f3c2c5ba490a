/*
 * Small stand-in for the music web service client's artist: a name found in the "artist"
 * attribute of catalog items, with the ID the in-process service gave it.
 */
package com.eldavia.api.v4;

public class Artist {
	private final String id;
	private final String name;

	Artist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return id + " " + name;
	}
}

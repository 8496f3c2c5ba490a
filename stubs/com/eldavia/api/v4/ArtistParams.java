/*
 * Small stand-in for the music web service client's artist request parameters: the catalog
 * IDs (ID spaces) to look in and the artist names the similar artists are asked for.
 */
package com.eldavia.api.v4;

import java.util.ArrayList;
import java.util.List;

public class ArtistParams {
	private final List<String> idSpaces = new ArrayList<String>();
	private final List<String> names = new ArrayList<String>();

	/** Limits the answer to artists held by the catalog with this ID. */
	public void addIDSpace(String catalogID) {
		idSpaces.add(catalogID);
	}

	public void addName(String name) {
		names.add(name);
	}

	List<String> getIDSpaces() {
		return idSpaces;
	}

	List<String> getNames() {
		return names;
	}
}

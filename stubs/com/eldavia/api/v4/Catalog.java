/*
 * Small stand-in for the music web service client's catalog: a handle on a catalog kept by the
 * in-process service of EldaViaAPI.
 */
package com.eldavia.api.v4;

import java.util.List;

public class Catalog {
	private final EldaViaAPI api;
	private final String id;
	private final String name;

	Catalog(EldaViaAPI api, String id, String name) {
		this.api = api;
		this.id = id;
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void delete() throws EldaViaException {
		api.deleteCatalog(id);
	}

	/** Sends the updater's items and returns the ticket of this update. */
	public String update(CatalogUpdater updater) throws EldaViaException {
		return api.updateCatalog(id, updater.getItems());
	}

	/**
	 * True once the update with this ticket is applied. The in-process service applies an update
	 * when it is sent, so a ticket of this catalog is done at once; an unknown ticket is refused.
	 */
	public boolean waitForUpdates(String ticket, long ms) throws EldaViaException {
		return api.waitForUpdates(id, ticket, ms);
	}

	/** The catalog's items, in the order they were first added. */
	public List<CatalogItem> read() throws EldaViaException {
		return api.readCatalog(id);
	}
}

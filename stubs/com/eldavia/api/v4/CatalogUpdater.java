/*
 * Small stand-in for the music web service client's catalog updater: collects the items that
 * Catalog.update sends to the in-process service.
 */
package com.eldavia.api.v4;

import java.util.ArrayList;
import java.util.List;

public class CatalogUpdater {
	private final List<CatalogItem> items = new ArrayList<CatalogItem>();

	/** Adds an item to the next update; an item whose item_id is already in the catalog replaces it. */
	public void update(CatalogItem item) {
		items.add(item);
	}

	List<CatalogItem> getItems() {
		return items;
	}
}

/*
 * Small stand-in for the music web service client. The service behind it is kept in this
 * process, shared by every EldaViaAPI in the JVM: it holds catalogs of CatalogItems, and the
 * song searches and artist lists read only what was put in those catalogs.
 */
package com.eldavia.api.v4;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EldaViaAPI {

	/** One catalog of the service: its items by item_id, and the tickets of its updates. */
	private static class CatalogData {
		final String id;
		final String name;
		final Map<String, Map<String, Object>> items = new LinkedHashMap<String, Map<String, Object>>();
		final List<String> tickets = new ArrayList<String>();

		CatalogData(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	// The service's state; every access holds the lock.
	private static final Object lock = new Object();
	private static final Map<String, CatalogData> catalogs = new LinkedHashMap<String, CatalogData>();
	/** Artists by lower-case name, with the ID each got when first put in a catalog. */
	private static final Map<String, Artist> artists = new HashMap<String, Artist>();
	private static long nextID = 1;

	private long minCommandTime = 0;
	private long lastCommand = 0;
	private boolean traceSends = false;
	private boolean traceRecvs = false;
	private final Map<String, Integer> calls = new TreeMap<String, Integer>();

	public EldaViaAPI() {
	}

	/** The key is not checked: the service is in this process. */
	public EldaViaAPI(String apiKey) {
	}

	/** The least time in ms between two commands of this client; a command sent sooner waits. */
	public void setMinCommandTime(int ms) {
		minCommandTime = ms;
	}

	public void setTraceSends(boolean trace) {
		traceSends = trace;
	}

	public void setTraceRecvs(boolean trace) {
		traceRecvs = trace;
	}

	/** Prints how many times each command was called by this client. */
	public void showStats() {
		int total = 0;
		synchronized (calls) {
			for (Map.Entry<String, Integer> e : calls.entrySet()) {
				System.out.printf("%6d %s\n", e.getValue(), e.getKey());
				total += e.getValue();
			}
		}
		System.out.printf("%6d total\n", total);
	}

	public List<Catalog> listCatalogs() {
		send("catalog/list", "");
		List<Catalog> list = new ArrayList<Catalog>();
		synchronized (lock) {
			for (CatalogData d : catalogs.values()) {
				list.add(new Catalog(this, d.id, d.name));
			}
		}
		recv("catalog/list", list.size() + " catalogs");
		return list;
	}

	public Catalog createCatalog(String name) throws EldaViaException {
		send("catalog/create", name);
		if (name == null || name.length() == 0) {
			throw new EldaViaException("catalog/create: a name is needed");
		}
		CatalogData d;
		synchronized (lock) {
			for (CatalogData c : catalogs.values()) {
				if (c.name.equals(name)) {
					throw new EldaViaException("catalog/create: a catalog named '" + name + "' exists");
				}
			}
			d = new CatalogData(newID("CA"), name);
			catalogs.put(d.id, d);
		}
		recv("catalog/create", d.id);
		return new Catalog(this, d.id, d.name);
	}

	void deleteCatalog(String id) throws EldaViaException {
		send("catalog/delete", id);
		synchronized (lock) {
			data(id);
			catalogs.remove(id);
		}
		recv("catalog/delete", id);
	}

	String updateCatalog(String id, List<CatalogItem> items) throws EldaViaException {
		send("catalog/update", id + " " + items.size() + " items");
		String ticket;
		synchronized (lock) {
			CatalogData d = data(id);
			for (CatalogItem item : items) {
				if (item.getID() == null) {
					throw new EldaViaException("catalog/update: an item has no item_id");
				}
			}
			for (CatalogItem item : items) {
				d.items.put(item.getID(), new HashMap<String, Object>(item.getMap()));
				String name = text(item.getMap(), "artist");
				if (name != null && name.length() > 0 && !artists.containsKey(name.toLowerCase())) {
					artists.put(name.toLowerCase(), new Artist(newID("AR"), name));
				}
			}
			ticket = newID("TK");
			d.tickets.add(ticket);
		}
		recv("catalog/update", ticket);
		return ticket;
	}

	boolean waitForUpdates(String id, String ticket, long ms) throws EldaViaException {
		send("catalog/status", id + " " + ticket);
		synchronized (lock) {
			if (!data(id).tickets.contains(ticket)) {
				throw new EldaViaException("catalog/status: unknown ticket " + ticket);
			}
		}
		recv("catalog/status", "complete");
		return true;
	}

	List<CatalogItem> readCatalog(String id) throws EldaViaException {
		send("catalog/read", id);
		List<CatalogItem> list = new ArrayList<CatalogItem>();
		synchronized (lock) {
			for (Map<String, Object> m : data(id).items.values()) {
				list.add(new CatalogItem(new HashMap<String, Object>(m)));
			}
		}
		recv("catalog/read", list.size() + " items");
		return list;
	}

	/** The artists of all catalogs, the ones in the most items first, at most count. */
	public List<Artist> topHotArtists(int count) throws EldaViaException {
		send("artist/top_hottt", "" + count);
		List<Artist> list;
		synchronized (lock) {
			list = artistsIn(catalogs.values(), new ArrayList<String>());
		}
		if (list.size() > count) {
			list = new ArrayList<Artist>(list.subList(0, Math.max(count, 0)));
		}
		recv("artist/top_hottt", list.size() + " artists");
		return list;
	}

	/** The artists of the catalogs in the given ID spaces (all catalogs when none), less the named ones. */
	public List<Artist> getSimilarArtists(ArtistParams p) throws EldaViaException {
		send("artist/similar", p.getNames() + " in " + p.getIDSpaces());
		List<Artist> list;
		synchronized (lock) {
			List<CatalogData> spaces = new ArrayList<CatalogData>();
			for (String id : p.getIDSpaces()) {
				spaces.add(data(id));
			}
			list = artistsIn(spaces.isEmpty() ? catalogs.values() : spaces, p.getNames());
		}
		recv("artist/similar", list.size() + " artists");
		return list;
	}

	/** Songs of the catalogs whose "artist" and "title" match the given ones, ignoring case. */
	public List<Song> searchSongs(SongParams p) throws EldaViaException {
		send("song/search", p.getArtist() + " - " + p.getTitle());
		List<Song> songs = new ArrayList<Song>();
		synchronized (lock) {
			for (CatalogData d : catalogs.values()) {
				for (Map<String, Object> m : d.items.values()) {
					String artist = text(m, "artist");
					String title = text(m, "title");
					if (songs.size() >= p.getResults() || artist == null || title == null
							|| (p.getArtist() != null && !p.getArtist().equalsIgnoreCase(artist))
							|| (p.getTitle() != null && !p.getTitle().equalsIgnoreCase(title))) {
						continue;
					}
					songs.add(new Song(artist, title, p.hasAudioSummary() ? tempo(m) : null));
				}
			}
		}
		recv("song/search", songs.toString());
		return songs;
	}

	private static Double tempo(Map<String, Object> m) {
		Object v = m.get("tempo");
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		try {
			return v != null ? Double.valueOf(v.toString().trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Distinct artists of the catalogs, not the excluded names, ordered by how many items name them. */
	private static List<Artist> artistsIn(Collection<CatalogData> from, List<String> excluded) {
		final Map<Artist, Integer> counts = new LinkedHashMap<Artist, Integer>();
		for (CatalogData d : from) {
			for (Map<String, Object> m : d.items.values()) {
				String name = text(m, "artist");
				if (name == null || !artists.containsKey(name.toLowerCase())) {
					continue;
				}
				boolean skip = false;
				for (String x : excluded) {
					skip |= x.equalsIgnoreCase(name);
				}
				if (!skip) {
					Artist a = artists.get(name.toLowerCase());
					counts.put(a, counts.containsKey(a) ? counts.get(a) + 1 : 1);
				}
			}
		}
		List<Artist> list = new ArrayList<Artist>(counts.keySet());
		Collections.sort(list, new Comparator<Artist>() {
			public int compare(Artist a, Artist b) {
				return counts.get(b) - counts.get(a);
			}
		});
		return list;
	}

	private static String text(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v != null ? v.toString() : null;
	}

	/** Must be called holding the lock. */
	private static CatalogData data(String id) throws EldaViaException {
		CatalogData d = catalogs.get(id);
		if (d == null) {
			throw new EldaViaException("no catalog with ID " + id);
		}
		return d;
	}

	private static String newID(String prefix) {
		return String.format("%s%016X", prefix, nextID++);
	}

	private void send(String command, String args) {
		synchronized (calls) {
			long wait = lastCommand + minCommandTime - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			lastCommand = System.currentTimeMillis();
			calls.put(command, calls.containsKey(command) ? calls.get(command) + 1 : 1);
		}
		if (traceSends) {
			System.out.println("send> " + command + " " + args);
		}
	}

	private void recv(String command, String result) {
		if (traceRecvs) {
			System.out.println("recv< " + command + " " + result);
		}
	}
}

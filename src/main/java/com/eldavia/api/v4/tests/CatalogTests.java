/*
 * Runs JUnit 4 tests against the catalog calls of EldaViaAPI, sharing one static client that
 * setUpClass configures before any test runs. Setup first deletes the existing catalogs, then
 * builds a catalog whose name ends in (PERM) and counts it in permanentCatalogs, which
 * listEmptyCatalogs checks against. Three tests fill a new catalog through a CatalogUpdater,
 * submit it with update, wait on the returned ticket with waitForUpdates, then compare
 * read().size() with the number of items sent.
 */
package com.eldavia.api.v4.tests;

import com.eldavia.api.v4.Artist;
import com.eldavia.api.v4.ArtistParams;
import com.eldavia.api.v4.Catalog;
import com.eldavia.api.v4.CatalogItem;
import com.eldavia.api.v4.CatalogUpdater;
import com.eldavia.api.v4.EldaViaAPI;
import com.eldavia.api.v4.EldaViaException;

import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

/**
 * Test case for Catalogs
 */
@RunWith(JUnit4.class)
public class CatalogTests extends TestCase {
    /**
     * Shared by every test and helper; it is null until setUpClass assigns it.
     */
    static EldaViaAPI api;
    static boolean trace = true;
    static Random rng = new Random();
    static String WEEZER_ID = "AR633SY1187B9AC3B9";
    static String ELP_ID = "ARMR7HO1187FB462CB";
    /**
     * Count of permanent catalogs: those kept by the last cleanup, plus the one setup creates after
     * it. listEmptyCatalogs expects exactly this many to remain.
     */
    static int permanentCatalogs = 0;

    @BeforeClass
    public static void setUpClass() throws EldaViaException {
        api = new EldaViaAPI();
        api.setMinCommandTime(0);
        api.setTraceSends(trace);
        api.setTraceRecvs(trace);

        // Cleanup has to run before the permanent catalog is made, or it would delete that catalog
        // too.
        cleanupCatalogs();
        createLargeTopHotCatalog();
    }

    @Test
    public void listEmptyCatalogs() throws EldaViaException {

        for (Catalog catalog : api.listCatalogs()) {
            System.out.println("  " + catalog.getID() + " " + catalog.getName());
        }
        // Right after setUpClass this is 1, the catalog created by createLargeTopHotCatalog.
        assertTrue("no catalogs", api.listCatalogs().size() == permanentCatalogs);
    }

    @Test
    public void createCatalogsWithDuplicateNames() throws EldaViaException {
        // The second createCatalog with the same name is expected to throw EldaViaException. If
        // both calls succeed, fail throws an AssertionFailedError, which this catch does not take,
        // so the test fails. The finally block deletes everything either way and also resets
        // permanentCatalogs.
        try {
            api.createCatalog("my duplicate catalog");
            api.createCatalog("my duplicate catalog");
            fail("duplicate catalogs");
        } catch (EldaViaException e) {
            System.out.println("dup " + e);
        } finally {
            cleanupCatalogs();
        }
    }

    private static void createLargeTopHotCatalog() throws EldaViaException {

        // With size 2 and maxUpdates 500, cur is 0, count is min(500, 2 - 0) = 2 and subList(0, 2)
        // is sent; cur then becomes 500, so the loop runs once.
        int size = 2;
        int maxUpdates = 500;
        String title = "top hot artists (PERM)";

        lookupCatalogByName(title);

        System.out.println("Creating " + title);
        Catalog catalog = api.createCatalog(title);
        permanentCatalogs++;

        CatalogUpdater updater = new CatalogUpdater();
        List<Artist> top = api.topHotArtists(size);

        for (int cur = 0; cur < size; cur += maxUpdates) {
            int count = Math.min(maxUpdates, size - cur);
            for (Artist a : top.subList(cur, count)) {
                CatalogItem item = new CatalogItem("myid:" + a.getID());
                item.set("artist", a.getName());
                updater.update(item);
            }
            // Each batch is submitted and waited on before the next one starts.
            String ticket = catalog.update(updater);
            if (!catalog.waitForUpdates(ticket, 300000L)) {
                fail("update took too long");
            }
        }
    }

    private static Catalog lookupCatalogByName(String name) throws EldaViaException {
        for (Catalog c : api.listCatalogs()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    private static void cleanupCatalogs() throws EldaViaException {
        // Because force is true, the condition holds for every catalog, so each one is deleted,
        // pcount stays 0 and permanentCatalogs becomes 0.
        boolean force = true;
        int pcount = 0;
        for (Catalog catalog : api.listCatalogs()) {
            if (force || !catalog.getName().endsWith("(PERM)")) {
                catalog.delete();
            } else {
                pcount++;
            }
        }
        permanentCatalogs = pcount;
    }

    @Test
    public void createSomeCatalogs() throws EldaViaException {
        int count = 20;
        int before = api.listCatalogs().size();
        for (int i = 0; i < count; i++) {
            Catalog catalog = api.createCatalog("testCatalog" + i);
            System.out.printf(" %d %s %s\n", i, catalog.getID(), catalog.getName());
        }

        // The catalogs made above come on top of those already there, the permanent one included.
        assertTrue("catalogs created", api.listCatalogs().size() == before + count);
        cleanupCatalogs();
        // Zero rather than permanentCatalogs is expected because the cleanup deletes every
        // catalog.
        assertTrue("catalogs deleted", api.listCatalogs().size() == 0);
    }

    @Test
    public void createSmallCatalog() throws EldaViaException {

        CatalogUpdater updater = new CatalogUpdater();
        String[] names = {"lady gaga", "weezer", "led zeppelin", "the beatles", "buckethead", "yes", "emerson lake and palmer", "deerhoof"};
        Catalog catalog = api.createCatalog("My Test Catalog");

        int myID = 0;
        for (String name : names) {
            CatalogItem item = new CatalogItem("id-" + myID++);
            item.set("artist", name);
            updater.update(item);
        }

        String ticket = catalog.update(updater);
        // The limit is 120 * 1000, which the message reads as 120 seconds. The length check then
        // needs one entry per name, ids id-0 to id-7.
        boolean done = catalog.waitForUpdates(ticket, 120 * 1000L);
        assertTrue("catalog update not done in 120 seconds", done);
        assertTrue("proper catalog length", catalog.read().size() == names.length);
    }

    @Test
    public void createSmallCatalogWithHardNames() throws EldaViaException {
        CatalogUpdater updater = new CatalogUpdater();
        String[] names = {"Sigur R\u00f3s", "!!!", "and and and", "bj\u00f6rk", "M\u00f6tley Cr\u00fce", "emerson lake & palmer"};
        Catalog catalog = api.createCatalog("test catalog with hard names");

        int myID = 0;
        for (String name : names) {
            CatalogItem item = new CatalogItem("id-" + myID++);
            item.set("artist", name);
            updater.update(item);
        }

        String ticket = catalog.update(updater);
        boolean done = catalog.waitForUpdates(ticket, 20000L);
        assertTrue("catalog update not done in 20 seconds", done);
        assertTrue("proper catalog length", catalog.read().size() == names.length);
    }

    @Test
    public void testSimilarityWithSmallCatalog() throws EldaViaException {
        int SIZE = 100;
        CatalogUpdater updater = new CatalogUpdater();
        Catalog catalog = api.createCatalog("The Hotttest Artists");

        int myID = 0;
        // One item is added per artist returned, so the final length check holds only if
        // topHotArtists gives back exactly SIZE artists.
        for (Artist artist : api.topHotArtists(SIZE)) {
            CatalogItem item = new CatalogItem("id-" + myID++);
            item.set("artist", artist.getName());
            updater.update(item);
        }

        String ticket = catalog.update(updater);
        boolean done = catalog.waitForUpdates(ticket, 20000L);
        assertTrue("catalog update not done in 20 seconds", done);
        assertTrue("proper catalog length", catalog.read().size() == SIZE);

        ArtistParams p = new ArtistParams();
        // The catalog's id is added as an id space for the similarity query. The result is
        // discarded, so the test passes unless the call throws.
        p.addIDSpace(catalog.getID());
        p.addName("Lady Gaga");
        api.getSimilarArtists(p);
    }

    @AfterClass
    public static void tearDownClass() throws EldaViaException {
        // Runs after all tests and deletes the catalogs they left before printing the client's
        // stats.
        cleanupCatalogs();
        api.showStats();
    }
}

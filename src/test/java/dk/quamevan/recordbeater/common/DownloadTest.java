/*
 * Tests the music package download end to end with Robolectric: LocalDownloadService fetches each
 * URL from getSportunesStealer, and ActivityDownloadMusic shows its progress. Setup writes one
 * file per URL into a temporary folder and serves that folder from a local HTTP server, reached
 * through the http proxy properties. The task runs on a background thread and posts to the main
 * looper, which the tests drive by hand. startNow and finish use the shared service's task field
 * to notice when a run begins and when it ends.
 */
package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import dk.quamevan.recordbeater.pro.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Mirrors the URL paths of the package; the rule deletes it after each test.
	 */
	@Rule public TemporaryFolder served = new TemporaryFolder();

	Application app;
	StandInServer server;
	LocalDownloadService service;
	String[] names;
	File music;

	/** Serves the package's 31 files (10000 bytes each, different bytes) from the stand-in host. */
	@Before
	public void serveThePackage() throws Exception {
		AppHost.prepare();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(LocalDownloadService.class).create().get();
		String[] urls = service.getSportunesStealer();
		names = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			File file = new File(served.getRoot(), urls[i].substring("http://music.example".length()));
			file.getParentFile().mkdirs();
			// Each file gets its own bytes from served(i), so a file saved under the wrong name
			// fails assertDownloaded.
			Files.write(file.toPath(), served(i));
			names[i] = file.getName();
		}
		server = new StandInServer(served.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// The folder the service is expected to save into.
		music = new File(Environment.getExternalStorageDirectory(), "RecordBeater/Music");
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	static byte[] served(int i) {
		byte[] bytes = new byte[10000];
		for (int j = 0; j < bytes.length; j++) {
			// The cast keeps only the low eight bits, e.g. i = 0 and j = 20 gives 260, stored as
			// 4. The first byte of file 0 is 0 and of file 1 is 7, so no two files share their
			// contents.
			bytes[j] = (byte) (i * 7 + j * 13);
		}
		return bytes;
	}

	/** The home entry Download opens the screen, which starts and binds the service. */
	ActivityDownloadMusic openFromHome() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Position 7 of the home list is taken as the Download entry.
		start.getListView().performItemClick(null, 7, 7);
		Intent open = shadowOf(start).getNextStartedActivity();
		// Binding is answered with the service built in setup, so the screen and the test share
		// one instance and its task field.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LocalDownloadService.class), service.onBind(null));
		ActivityDownloadMusic screen = Robolectric.buildActivity(ActivityDownloadMusic.class, open).setup().get();
		// Lets the connection callback and the screen's start call run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// The screen must start the service as well as bind it.
		assertEquals(LocalDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		return screen;
	}

	/** Start download, then "Start now" in its confirmation; returns once the run has begun, before its progress is shown. */
	void startNow(ActivityDownloadMusic screen) {
		screen.findViewById(R.id.table_download_145).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Start download?", shadowOf(confirm).getTitle().toString());
		// The previous run's task stays in the field, so clearing it is what lets the loop below
		// see the new run.
		service.task = null;
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Stops at the first main-thread message after which the task is set, so the caller sees
		// the state before any progress is shown. Stopping when the looper is idle keeps the loop
		// from spinning forever.
		while (service.task == null && !main.isIdle()) {
			main.runOneTask();
		}
		assertTrue(service.isDownloading());
	}

	/** Runs the main thread's messages one by one until the task has ended; returns the status line after each. */
	static List<String> finish(AsyncTask<?, ?, ?> task, TextView status) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// A 30-second wall-clock limit, because the task runs on a real background thread.
		long end = System.currentTimeMillis() + 30000;
		while (task.getStatus() != AsyncTask.Status.FINISHED) {
			assertTrue("the download did not end", System.currentTimeMillis() < end);
			if (main.isIdle()) {
				// Nothing is queued yet; a short sleep lets the background thread move on instead
				// of busy-spinning.
				Thread.sleep(2);
			} else {
				main.runOneTask();
				if (status != null) {
					// One reading after each message captures every progress text before a later
					// message overwrites it.
					seen.add(status.getText().toString());
				}
			}
		}
		return seen;
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	void assertDownloaded(int from, int to) throws Exception {
		for (int i = from; i < to; i++) {
			// names[i] is the assertion message, so a failure names the file.
			assertArrayEquals(names[i], served(i), Files.readAllBytes(new File(music, names[i]).toPath()));
		}
	}

	@Test
	public void homeEntryDownloadsThePackageIntoTheMusicFolder() throws Exception {
		ActivityDownloadMusic screen = openFromHome();
		TextView status = (TextView) screen.findViewById(R.id.table_download_header_small_text);
		startNow(screen);

		// While a run is going, the start row is hidden and the stop row is shown.
		assertEquals(View.GONE, screen.findViewById(R.id.table_download_145).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.table_download_stop).getVisibility());
		assertEquals("Preparing download...", status.getText().toString());
		assertEquals("Downloading music package...", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		List<String> seen = finish(service.task, status);
		// The intermediate texts come from seen, since the final status has already been replaced
		// by the Done text.
		assertTrue(seen.toString(), seen.contains("Downloaded 0.1 MB of 147.0 MB"));
		assertTrue(seen.toString(), seen.contains("Downloaded 0.2 MB of 147.0 MB"));
		assertEquals("Done. Restart app in 5 min", status.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.table_download_145).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.table_download_stop).getVisibility());
		assertDownloaded(0, names.length);
		assertTrue(notifications().isEmpty());
		// A completed run turns on auto start of the music.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_auto_start_music", false));

		screen.findViewById(R.id.discount_code).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sportunes4RecordBeater"));
	}

	@Test
	public void firstRunOfferStartsTheDownloadInTheService() throws Exception {
		// With the EULA accepted, Start opens the music package offer straight away.
		app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		Robolectric.buildActivity(Start.class).setup();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Free music package", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		// The started intent is handed to a freshly built service, because Robolectric only
		// records service starts and does not run them.
		LocalDownloadService offered = Robolectric.buildService(LocalDownloadService.class, started).create().startCommand(0, 1).get();
		assertTrue(offered.isDownloading());
		finish(offered.task, null);
		assertFalse(offered.isDownloading());
		assertDownloaded(0, names.length);
	}

	@Test
	public void aFileAtTheServedSizeIsSkippedAndCounted() throws Exception {
		music.mkdirs();
		byte[] sameSize = new byte[10000];
		// An all-zero file of the served length is kept as it is, so the skip goes by size alone;
		// the 5-byte file is fetched again.
		Files.write(new File(music, names[0]).toPath(), sameSize);
		Files.write(new File(music, names[1]).toPath(), new byte[5]);

		service.startDownload();
		finish(service.task, null);
		assertArrayEquals(sameSize, Files.readAllBytes(new File(music, names[0]).toPath()));
		assertDownloaded(1, names.length);
		// Skipped bytes still count, so the total is 10000 times the number of URLs.
		assertEquals(10000 * names.length, service.task.downloadedSize);
	}

	@Test
	public void stopLeavesTheStartRowAndAllowsANewRun() throws Exception {
		ActivityDownloadMusic screen = openFromHome();
		TextView status = (TextView) screen.findViewById(R.id.table_download_header_small_text);
		startNow(screen);
		// Stop is pressed before any progress message has run.
		screen.findViewById(R.id.table_download_stop).performClick();
		finish(service.task, status);

		assertTrue(service.task.isCancelled());
		assertFalse(service.isDownloading());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.table_download_145).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.table_download_stop).getVisibility());
		assertFalse(status.getText().toString().startsWith("Done"));
		assertTrue(notifications().isEmpty());

		// A second run on the same service goes through to the end.
		startNow(screen);
		finish(service.task, status);
		assertEquals("Done. Restart app in 5 min", status.getText().toString());
		assertDownloaded(0, names.length);
	}

	@Test
	public void aMissingFileStopsTheRunWithAnError() throws Exception {
		// The fourth served file (index 3) is removed, so its request fails.
		new File(served.getRoot(), "RecordBeater/Music/Sportunes/Stealer/" + names[3]).delete();
		ActivityDownloadMusic screen = openFromHome();
		TextView status = (TextView) screen.findViewById(R.id.table_download_header_small_text);
		startNow(screen);
		finish(service.task, status);

		assertEquals("Error: Error accessing the SD Card", status.getText().toString());
		View start = screen.findViewById(R.id.table_download_145);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertTrue(start.isEnabled());
		// Files 0 to 2 arrive and nothing from index 3 on exists, so files are fetched in URL
		// order and the run ends at the first failure.
		assertDownloaded(0, 3);
		for (int i = 3; i < names.length; i++) {
			assertFalse(names[i], new File(music, names[i]).exists());
		}
	}
}

/*
 * Drives the workout screen's track options menu end to end under Robolectric. Each test stores a
 * track, makes it current, opens the workout through the home screen, picks an options entry by
 * index and checks the screen, chooser intent, dialog or toast that follows. The helpers share the
 * fields app, service, workout and server. openWorkoutOn must run before option, and option before
 * started or sent, since those read the workout's next started activity. Upload tests send HTTP
 * and HTTPS through system proxy properties to a local server with a freshly generated key, and
 * stopServer undoes all of that after every test.
 */
package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import dk.quamevan.recordbeater.common.db.LocationDbAdapter;
import dk.quamevan.recordbeater.common.music.MusicInfo;
import dk.quamevan.recordbeater.common.music.PersonalBestMediaPlayer;
import dk.quamevan.recordbeater.common.music.Playlist;
import dk.quamevan.recordbeater.pro.Start;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackOptionsTest {
	/**
	 * Root for the local server's files and the generated key store; JUnit deletes it after each
	 * test.
	 */
	@Rule public TemporaryFolder served = new TemporaryFolder();

	Application app;
	LocalService service;
	ActivityWorkout workout;
	StandInServer server;

	@Before
	public void setUp() {
		AppHost.prepare();
		app = RuntimeEnvironment.getApplication();
		// Kilometres are set so the expected strings read in km; tests that want miles overwrite
		// this and clear the formatter cache.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "km").commit();
	}

	@After
	public void stopServer() {
		// The proxy properties are JVM-wide, so without clearing them later connections in the
		// same run would still go to the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		// Puts back the JVM's default factory in place of the one that trusts only the generated
		// key.
		HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		// server stays null in tests that never call serveTheRouteSite.
		if (server != null)
			server.stop();
	}

	/** Makes the track the current one, as a run or History's Show does, and opens the workout from home. */
	void openWorkoutOn(long trackId) {
		LocationDbAdapter db = LocationDbAdapter.open(app);
		db.insertCurrentTrack(trackId);
		db.close();
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Row 0 of the home list is clicked with a null view; the intent it starts is what the
		// workout is built from, so the workout gets whatever extras the home screen adds.
		start.getListView().performItemClick(null, 0, 0);
		Intent intent = shadowOf(start).getNextStartedActivity();
		// Obtained before the workout is built; tests later reach the service's media player
		// through this field.
		service = AppHost.bindable(LocalService.class);
		workout = Robolectric.buildActivity(ActivityWorkout.class, intent).setup().get();
		AppHost.idle();
	}

	/** Options button, then an entry of the track options; returns the dialog. */
	AlertDialog option(int item) {
		workout.findViewById(R.id.options_btn).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title makes sure the dialog clicked is the options menu and not one left
		// over from an earlier step.
		assertEquals("Options", shadowOf(options).getTitle().toString());
		// Indices used by the tests: 0 more stats, 1 playlist, 2 music info, 3 Facebook, 4 share,
		// 5 email, 6 route site upload.
		shadowOf(options).clickOnItem(item);
		AppHost.idle();
		return options;
	}

	/** Builds the screen an option started, with the extra the workout gave it. */
	<T extends Activity> T started(Class<T> screen) {
		Intent intent = shadowOf(workout).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Checks that every screen the menu opens is told which service class to bind.
		assertEquals(LocalService.class.getName(), intent.getStringExtra("LocalServiceClass"));
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		AppHost.idle();
		return activity;
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built with a null convertView and cast to TextView, so this works only
			// for adapters whose rows are plain TextViews; an empty adapter gives an empty list.
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	Intent sent() {
		Intent chooser = shadowOf(workout).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share and email wrap the real intent in a chooser; the inner intent is returned.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void moreStatsListsTheSplitsWithTheUnfinishedOne() {
		// 1 km in 5:00, the next in 6:00, then 500 m in 2:45 (5:30 a km).
		long id = HistoryTest.storeTrack(app, System.currentTimeMillis(), 10, 75000, 75000, 75000, 75000, 90000, 90000, 90000, 90000, 82500);
		openWorkoutOn(id);
		option(0);
		MoreStats stats = started(MoreStats.class);
		assertEquals(Arrays.asList("1.00 km: 5:00 min/km", "2.00 km: 6:00 min/km", "2.50 km: 5:30 min/km"), rows(stats.getListView()));

		// In miles the split falls at the 1750 m point (9:30), and the 750 m left took 4:15; the
		// distances are rounded up (2500 m is 1.553 miles).
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "miles").commit();
		// Clears the formatter's cache so the changed unit setting is read again; without this the
		// rows would stay in km.
		Formatter.clearCache();
		option(0);
		stats = started(MoreStats.class);
		// The last row is traced here: 750 m is 0.466 miles, and 255 s / 0.466 ≈ 547 s, shown as
		// 9:07.
		assertEquals(Arrays.asList("1.09 miles: 9:30 min/mile", "1.56 miles: 9:07 min/mile"), rows(stats.getListView()));
	}

	@Test
	public void playlistAndMusicInfoListTheSongsAndLoadTheirCharts() throws Exception {
		long id = HistoryTest.storeTrack(app, System.currentTimeMillis(), 10, 60000);
		LocationDbAdapter db = LocationDbAdapter.open(app);
		// The arguments after the track are start time in ms, running SPM, song BPM, path, artist
		// and title, as the expected rows show: 150000 ms reads as Start 2:30.
		db.insertSongOnPlaylist(id, 0, 158, 160, "/sdcard/Music/Run one.mp3", "Band", "Song one");
		// With no artist or title, the row shows the file name without folder or extension.
		db.insertSongOnPlaylist(id, 150000, 162, 165, "/sdcard/Music/Run two.mp3", null, null);
		db.insertSongOnPlaylist(id, 330000, 170, 170, "/sdcard/Music/Run three.mp3", "Band", "Song three");
		db.close();
		openWorkoutOn(id);

		option(1);
		Playlist playlist = started(Playlist.class);
		assertEquals(Arrays.asList("Artist: Band\nTitle: Song one\nStart: 0:00\nSong BPM: 160\nRunning SPM: 158",
				"File: Run two\nStart: 2:30\nSong BPM: 165\nRunning SPM: 162",
				"Artist: Band\nTitle: Song three\nStart: 5:30\nSong BPM: 170\nRunning SPM: 170"), rows(playlist.getListView()));
		WebView chart = (WebView) playlist.findViewById(R.id.char_view);
		assertEquals(View.VISIBLE, chart.getVisibility());
		String url = shadowOf(chart).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://chart.apis.google.com/chart?"));
		// The first series pairs each song's start with its SPM. The second gives every BPM twice,
		// so the line stays flat across a song and steps up at the next start.
		assertTrue(url, url.contains("&chd=t:0.0,2.0,5.0|158,162,170|0,2.0,2.0,5.0,5.0,6.6666665|160,160,165,165,170,170&"));

		// Music info lists the analysed songs from the fastest tempo down and charts how many each has.
		PersonalBestMediaPlayer player = service.getCurrentMediaPlayer();
		// The analyser task is private, so it is read by reflection. The loop idles the main
		// looper so the task's callbacks run, and music info is opened only once the task has
		// finished.
		AsyncTask<?, ?, ?> analysis = ReflectionHelpers.getField(player, "asyncBpmAnalyser");
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (analysis.getStatus() != AsyncTask.Status.FINISHED) {
			Thread.sleep(5);
			main.idle();
		}
		option(2);
		MusicInfo info = started(MusicInfo.class);
		assertEquals("No bpm analyzed music.", ((TextView) info.findViewById(R.id.async_all)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.eldavia_button).getVisibility());

		// musicMap is filled directly, keyed by BPM, so the list does not depend on real files
		// being analysed.
		player.musicMap.put(130, Arrays.asList("/sdcard/Music/130bpm Slow.mp3"));
		player.musicMap.put(172, Arrays.asList("/sdcard/Music/172bpm A.mp3", "/sdcard/Music/172bpm B.mp3"));
		option(2);
		info = started(MusicInfo.class);
		// Tempos run from fastest down; the two 172 songs keep the order of their list.
		assertEquals(Arrays.asList("File: 172bpm A\nBeats per minute: 172", "File: 172bpm B\nBeats per minute: 172",
				"File: 130bpm Slow\nBeats per minute: 130"), rows(info.getListView()));
		chart = (WebView) info.findViewById(R.id.char_view);
		assertEquals(View.VISIBLE, chart.getVisibility());
		url = shadowOf(chart).getLastLoadedUrl();
		// One count per tempo: the first value is the one song at 130, the 43rd is the two at 172,
		// and each tempo in between is zero. chds=0,2 scales the axis up to the largest count.
		String counts = "1" + ",0".repeat(41) + ",2" + ",0".repeat(38);
		assertTrue(url, url.contains("chd=t:" + counts + "&chds=0,2"));
		info.findViewById(R.id.eldavia_button).performClick();
		assertEquals(Uri.parse("http://the.eldavia.com/"), shadowOf(info).getNextStartedActivity().getData());
		// Started without the service's class, both screens bind the workout's service all the same.
		assertEquals(3, Robolectric.buildActivity(MusicInfo.class).setup().get().getListView().getCount());
		// Both counts are 3, matching the three songs stored on the playlist and the three put in
		// musicMap.
		assertEquals(3, Robolectric.buildActivity(Playlist.class).setup().get().getListView().getCount());
	}

	@Test
	public void shareEmailAndFacebookHandOnTheTrack() {
		long id = HistoryTest.storeTrack(app, System.currentTimeMillis(), 10, 75000);
		openWorkoutOn(id);
		// 12:30 is 750 s over 2.50 km, which gives 300 s a km, or 5:00 min/km.
		String text = "I've just been running 2.50 km in 12:30 min (5:00 min/km) with RecordBeater";

		option(4);
		Intent share = sent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

		option(5);
		Intent mail = sent();
		File gpx = HistoryTest.gpx(id);
		// The email option must have written the track's GPX file before handing its URI to the
		// chooser.
		assertTrue(gpx.isFile());
		assertEquals(Uri.fromFile(gpx), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// The Facebook class records its last call in static fields; resetting the action stops a
		// value from an earlier test making this pass.
		Facebook.lastDialogAction = null;
		option(3);
		assertEquals("stream.publish", Facebook.lastDialogAction);
		assertEquals(text, Facebook.lastDialogParameters.getString("message"));
		assertArrayEquals(new String[] { "publish_stream", "offline_access" }, Facebook.lastPermissions);
	}

	@Test
	public void shareTextIsInMilesWhenSetAndCutAt140() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_unit_type", "miles").commit();
		long id = HistoryTest.storeTrack(app, System.currentTimeMillis(), 10, 75000);
		openWorkoutOn(id);
		option(4);
		// 2500 m is 1.5534 miles, shown as 1.55. 750 s / 1.5534 = 482.8 s a mile, shown as 8:02.
		assertEquals("I've just been running 1.55 miles in 12:30 min (8:02 min/mile) with RecordBeater",
				sent().getStringExtra(Intent.EXTRA_TEXT));

		LocationDbAdapter db = LocationDbAdapter.open(app);
		long huge = db.makeNewTrack(new java.util.Date());
		// Only a text over 140 characters is cut. The longest distance a float holds and a negative
		// duration (the wall clock set back during the run) give one of 141.
		db.updateTrack(huge, Float.MAX_VALUE, Long.MIN_VALUE);
		db.insertCurrentTrack(huge);
		db.close();
		option(4);
		String text = sent().getStringExtra(Intent.EXTRA_TEXT);
		// The cut keeps the first 140 characters, so the last letter of the 141-character text is
		// dropped.
		assertEquals(140, text.length());
		// Float.MAX_VALUE metres is about 3.40e38 m, or 2.11e35 miles, printed with digit
		// grouping, so the distance starts with 211,.
		assertTrue(text, text.startsWith("I've just been running 211,") && text.endsWith(") with RecordBeate"));
	}

	/**
	 * Serves the route site: uploads reach the stand-in through the proxy settings, over https with a
	 * key made for the site, which the client trusts as a device trusts the site's own.
	 */
	void serveTheRouteSite() throws Exception {
		server = new StandInServer(served.getRoot());
		// Plain HTTP requests go to the local server's port as their proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		File keys = new File(served.getRoot(), "site.p12");
		// keytool from the running JDK makes an RSA key pair with a self-signed certificate for
		// the route site's host name. The SAN entry is included because HTTPS host-name checks
		// match against it, and exit code 0 is required.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=mobil.loeberute.dk", "-ext", "SAN=dns:mobil.loeberute.dk", "-keystore", keys.getPath(),
				"-storetype", "PKCS12", "-storepass", "standin").inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "standin".toCharArray());
		KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		km.init(store, "standin".toCharArray());
		TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store is used as the trust store, which is what makes the self-signed
		// certificate trusted.
		tm.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		// Covers every HttpsURLConnection opened after this point; stopServer puts the default
		// back.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		// serveHttps returns the port of the HTTPS listener, which becomes the HTTPS proxy.
		System.setProperty("https.proxyPort", String.valueOf(server.serveHttps(ssl)));
	}

	/** Route sites option, then the login dialog's OK; returns the toast the upload ends with. */
	String upload(String username, String password) throws Exception {
		option(6);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.username_edit)).setText(username);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// The first toast confirms the login was accepted and the upload began.
		assertEquals("Upload started...", ShadowToast.getTextOfLatestToast());
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Limit of 30 s of wall-clock time. Each pass sleeps so the upload thread can work, then
		// idles the main looper so its result toast gets posted. The loop ends once the toast text
		// changes.
		long end = System.currentTimeMillis() + 30000;
		while ("Upload started...".equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("the upload did not end", System.currentTimeMillis() < end);
			Thread.sleep(5);
			main.idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void uploadPostsTheGpxFileWithTheLogin() throws Exception {
		serveTheRouteSite();
		long id = HistoryTest.storeTrack(app, System.currentTimeMillis(), 10, 75000);
		openWorkoutOn(id);
		assertEquals("Track uploaded", upload("runner", "p&ss word"));

		assertEquals("https", server.uploadUri.getScheme());
		assertEquals("mobil.loeberute.dk", server.uploadUri.getHost());
		assertEquals("/Integration/UploadWithUsernameAndPassword/", server.uploadUri.getPath());
		// The password is form-encoded in the query: & becomes %26 and the space becomes +.
		assertEquals("key=YOUR_LOEBERUTE_KEY&username=runner&password=p%26ss+word", server.uploadUri.getRawQuery());
		File gpx = HistoryTest.gpx(id);
		assertEquals(gpx.getName(), server.uploadFileName);
		assertArrayEquals(Files.readAllBytes(gpx.toPath()), server.uploadBytes);
		// The user name is kept and offered the next time; the password is not stored.
		assertEquals("runner", app.getSharedPreferences("loeberute", 0).getString("username", ""));
		assertFalse(app.getSharedPreferences("loeberute", 0).contains("password"));

		// Another run on the same screen is shared next, not the first again.
		long next = HistoryTest.storeTrack(app, System.currentTimeMillis(), 10, 75000);
		LocationDbAdapter db = LocationDbAdapter.open(app);
		db.insertCurrentTrack(next);
		db.close();
		assertEquals("Track uploaded", upload("runner", "p&ss word"));
		assertEquals(HistoryTest.gpx(next).getName(), server.uploadFileName);
	}

	@Test
	public void aFailedUploadEndsInTheErrorToast() throws Exception {
		serveTheRouteSite();
		// Stopped after the proxy properties point at it, so the upload's connection fails.
		server.stop();
		long id = HistoryTest.storeTrack(app, System.currentTimeMillis(), 10, 75000);
		openWorkoutOn(id);
		assertEquals("Error saving/uploading track", upload("runner", "secret"));
		// The GPX file is still written even though the upload failed.
		assertTrue(HistoryTest.gpx(id).isFile());
	}
}

/*
 * Builds a map from whole beats per minute to music file paths under the configured music folder,
 * then plays tracks whose tempo is near the runner's current step rate. A background
 * PrepareMusicMap task reads cached tempos from the local database and finds tempos for other
 * files from file names, embedded tags or an EldaVia song search, writing new finds back to the
 * cache. PlayRandom picks a track from the database near the target tempo and hands it to play.
 * play prepares it asynchronously. PrepareNew starts playback and may skip the intro. When a track
 * ends, the completion listener calls playRandom again, so playback runs as a loop until stop or
 * release.
 */
package dk.quamevan.recordbeater.common.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.eldavia.api.v4.EldaViaAPI;
import com.eldavia.api.v4.EldaViaException;
import com.eldavia.api.v4.Song;
import com.eldavia.api.v4.SongParams;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import dk.quamevan.recordbeater.common.IStepsPerMinProvider;
import dk.quamevan.recordbeater.common.LocalService;
import dk.quamevan.recordbeater.common.PersonalBestTabActivity;
import dk.quamevan.recordbeater.common.Preferences;
import dk.quamevan.recordbeater.common.R;
import dk.quamevan.recordbeater.common.db.LocationDbAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class BpmPlayer extends MediaPlayer {
	/**
	 * Static, so every player shares it. The constructor and clearCache overwrite it from the
	 * "preference_bpm_tolerance" setting. PlayRandom uses it as the allowed gap between target and
	 * track tempo.
	 */
	public static int BPM_TOLLERANCE = 1; //+/- 1 bpm
	/**
	 * Static like BPM_TOLLERANCE and reloaded from "preference_spm_tolerance" in the constructor
	 * and clearCache.
	 */
	public static int SPM_TOLLERANCE = 3; //+/- 3 spm
	/**
	 * Holds the running PrepareMusicMap task so release can cancel it.
	 */
	AsyncTask<Context, Integer, Dictionary<Integer, List<String>>> asyncBpmAnalyser = null;

	/**
	 * Runs the folder scan off the UI thread and fills the outer musicMap in place. The result it
	 * returns is that same map object. Progress is the running count of files given a tempo.
	 */
	public class PrepareMusicMap extends
			AsyncTask<Context, Integer, Dictionary<Integer, List<String>>> {
		/**
		 * Opened in doInBackground and closed in onPostExecute or onCancelled. Every cache read
		 * and write in this task goes through it.
		 */
		private LocationDbAdapter mDbHelper;
		/**
		 * MediaStore rows for audio under the music folder. getLocalMusicMap walks it twice, and
		 * the other helpers read the current row.
		 */
		private Cursor audiocursor;
		/**
		 * Row count of audiocursor, used as the denominator in the progress text.
		 */
		int audioCount;
		/**
		 * Music folder path, always ending in "/". Files whose path does not start with it are
		 * ignored.
		 */
		String prefix;

		/**
		 * Stays null if building the client throws VerifyError. In that case the search step is
		 * skipped.
		 */
		private EldaViaAPI eldaVia = null;
		/**
		 * Path-to-tempo cache loaded from the database before scanning. The second pass uses it to
		 * skip files already handled in the first pass.
		 */
		Dictionary<String, Double> bpmCache = null;

		/**
		 * Running count of files that got a tempo, published as progress.
		 */
		int songs = 0;

		@Override
		protected Dictionary<Integer, List<String>> doInBackground(
				Context... params) {
			// Cleared only in onPostExecute on normal completion. showMusicStatus-style UI checks
			// can read it while the scan runs.
			preparingMusicMap = true;
			mDbHelper = LocationDbAdapter.open(context);
			showPreparationProgress = true;
			// Publishing 0 first makes onProgressUpdate show the generic "analysing" text before
			// any file is counted.
			this.publishProgress(songs);
			try {
				eldaVia = new EldaViaAPI("YOUR_ELDAVIA_API_KEY");
				eldaVia.setTraceSends(false);
				eldaVia.setTraceRecvs(false);
			} catch (VerifyError e) {}
			// Uses the outer player's context field rather than params.
			return getLocalMusicMap(context);
		}

		/**
		 * Runs on the UI thread. The view is only touched when a host activity is attached and
		 * still has the status row.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (showPreparationProgress && localService != null
					&& localService.hostActivity != null) {
				TextView status = (TextView) localService.hostActivity
						.findViewById(R.id.table_layout_music_analyse);
				if (status != null) {
					status.setVisibility(View.VISIBLE);
					// Zero means nothing counted yet. For example, 12 becomes "Bpm analysing 12 of
					// 340 songs" when the cursor had 340 rows.
					if (values[0] == 0)
						status.setText("Bpm analysing songs...");
					else
						status.setText("Bpm analysing " + values[0] + " of "
								+ audioCount + " songs");
				}

			}
		}

		/**
		 * Hides the progress row, then shows either the folder error, a hint about unanalysed
		 * files, or nothing when tempos were found.
		 */
		@Override
		protected void onPostExecute(Dictionary<Integer, List<String>> result) {
			// A cancelled task comes to onCancelled instead, which closes the helper and the cursor.
			mDbHelper.close();
			// The helper is closed before this check, so a cancelled run still releases it here.
			if (isCancelled())
				return;
			if (audiocursor != null && !audiocursor.isClosed()) {
				audiocursor.close();
			}
			// Clearing this after success lets a later player instance start a new scan.
			preparingMusicMap = false;
			if (localService != null && localService.hostActivity != null) {
				TextView status = (TextView) localService.hostActivity
						.findViewById(R.id.table_layout_music_analyse);
				if (status != null)
					status.setVisibility(View.GONE);
				TextView songname = (TextView) localService.hostActivity
						.findViewById(R.id.table_layout_music_song_name);
				// error and errorMessage are set by getLocalMusicMap when the folder is unreadable
				// or not a directory.
				if (BpmPlayer.this.error) {
					if (songname != null) {
						songname.setText(errorMessage);
					}
				} else {
					// A non-empty map means at least one playable tempo exists. The step provider
					// is told to update its detection status.
					if (result.size() > 0) {
						stepsPerMinProvider.updateDetectionStatus(false);
					} else {
						if (songname != null) {
							// totalMusicFiles counts every row seen in the first pass, so a
							// non-zero value with an empty map means files exist but none carry a
							// tempo.
							if (totalMusicFiles > 0)
								songname.setText("Found " + totalMusicFiles + " music files but none of them where bpm analyzed. Please read Help to find out how to download free analysed workout music and how to bpm analyse your existing music.");
							else
								songname.setText("No music found in the folder specified. Please specify a folder with mp3 or wma music files in Settings.");
						}
						else
							return;
					}
					// Skipped by the return above when the song name view is missing and the map
					// is empty.
					tracker.trackEvent("MusicCounter", "BPM", "Total", totalMusicFiles);
				}
			}
		}

		/**
		 * Called instead of onPostExecute after release cancels the task. It releases the helper
		 * and the cursor that the scan may have left open.
		 */
		@Override
		protected void onCancelled() {
			if (mDbHelper != null)
				mDbHelper.close();
			if (audiocursor != null && !audiocursor.isClosed())
				audiocursor.close();
		}

		/**
		 * Fills musicMap in two passes over the MediaStore rows. Cached tempos come first so known
		 * songs are playable quickly, then the slower analysis runs for the rest. Folder problems
		 * only set error and errorMessage, and the map is returned unchanged.
		 */
		public Dictionary<Integer, List<String>> getLocalMusicMap(
				Context context) {
			// Prefix always ends in "/". For example, "/sdcard/music" becomes "/sdcard/music/", so
			// the LIKE match below cannot pick up a sibling such as "/sdcard/musicold".
			prefix = BpmPlayer.getMusicPrefix(context);

			// Loads the cache before the cursor walk. Loading also deletes cache rows whose files
			// are gone.
			bpmCache = getBpmCacheFromDb(prefix);

			File musikFolder = new File(prefix);
			// canRead fails both for a missing path and for storage that cannot be read.
			if (!musikFolder.canRead()) {
				error = true;
				errorMessage = "Please specify a musik folder in Settings. And make sure that your phone is disconnected from any computer.";
			} else if (!musikFolder.isDirectory()) {
				error = true;
				errorMessage = "Invalid music path: " + prefix
						+ "\nPlease specify your music folder in Settings";
			} else {
				// prøv at læse fra sdcard
				String proj[] = { Media._ID, Media.ARTIST, Media.TITLE,
						Media.DATA };
				// The single argument is prefix + "%", so this selects every audio row whose file
				// path lies under the folder, at any depth.
				String WHERE = MediaStore.Audio.Media.DATA + " LIKE ?";

				if (context != null) {
					// A null cursor or zero rows leaves the map as it was, with no error set.
					audiocursor = context.getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
							WHERE, new String[] { prefix + "%" }, null);

					if (audiocursor != null) {
						// Cached before the loops so progress text shows a fixed total.
						audioCount = audiocursor.getCount();
						if (audioCount > 0) {
							// add found bpm from db cache
							while (!audiocursor.isClosed()
									&& audiocursor.moveToNext()
									&& !isCancelled()) {
								// The first pass adds only files that already have a cached tempo,
								// and counts every file under the prefix in totalMusicFiles.
								String absolutePath = getAbsolutePath();
								boolean added = addSingleFileFromDbCache(
										musicMap, audiocursor, absolutePath);
								// Progress only advances when a cached tempo was actually added.
								if (added)
									this.publishProgress(++songs);
							}

							// add found bpm from other methods...
							audiocursor.moveToPosition(-1);
							// The rewind to -1 just above makes the first moveToNext land on row 0
							// again for this second pass.
							while (!audiocursor.isClosed()
									&& audiocursor.moveToNext()) {
								String absolutePath = getAbsolutePath();
								if (isCancelled())
									break;
								// Files found in the cache were already added in the first pass.
								// Only uncached paths go through the analysis chain.
								if (bpmCache.get(absolutePath) == null) {
									addSingleFile(musicMap, audiocursor,
											absolutePath);
									this.publishProgress(++songs);
								}
							}
						}
					}
				}

			}
			return musicMap;
		}

		/**
		 * Reads the file path column of the current audiocursor row, so the cursor must already be
		 * positioned on a row.
		 */
		private String getAbsolutePath() {
			return audiocursor
					.getString(audiocursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		}

		/**
		 * Applies the same prefix and length filter as addSingleFile. Counting happens before the
		 * lookup, so totalMusicFiles includes files with no cached tempo.
		 */
		private boolean addSingleFileFromDbCache(
				Dictionary<Integer, List<String>> map, Cursor cursor,
				String absolutePath) {
			boolean added = false;
			if (cursor == null || cursor.isClosed())
				return added;
			// Rejects rows outside the folder and paths of three characters or fewer.
			if (!absolutePath.startsWith(prefix) || absolutePath.length() <= 3)
				return added;

			totalMusicFiles++;

			if (!added)
				added = findBpmInDbCacheAndAddToMap(map, absolutePath);

			return added;
		}

		/**
		 * Returns path-to-tempo for cache rows under the prefix whose files still exist. Rows for
		 * missing files are collected and deleted afterwards.
		 */
		private Dictionary<String, Double> getBpmCacheFromDb(String prefix) {
			Dictionary<String, Double> res = new Hashtable<String, Double>();
			List<Integer> toBeRemoved = new ArrayList<Integer>();
			// fetchAllNotes is given the prefix, and its rows are read by the column names
			// absolutePath, bpm and _id.
			Cursor cursor = mDbHelper.fetchAllNotes(prefix);
			final int absolutePathIndex = cursor
					.getColumnIndex("absolutePath");
			final int bpmIndex = cursor
					.getColumnIndex("bpm");
			final int idIndex = cursor
					.getColumnIndex("_id");
			// Stale ids are only collected here. Deletion waits until the cursor is closed.
			while (cursor.moveToNext()) {
				String path = cursor.getString(absolutePathIndex);
				int id = cursor.getInt(idIndex);
				File file = new File(path);
				// Only existing files get into the cache map, so a deleted song is analysed again
				// if it reappears.
				if (file.exists()) {
					res.put(path, cursor.getDouble(bpmIndex));
				} else {
					toBeRemoved.add(id);
				}
			}
			// Closed before the removals so the reading cursor is done before rows are deleted.
			cursor.close();
			// A failing delete is ignored and the remaining ids are still tried.
			for (int i = 0; i < toBeRemoved.size(); i++) {
				try {
					mDbHelper.remove(toBeRemoved.get(i));
				} catch (SQLiteException e) {}
			}
			return res;
		}

		/**
		 * Tries the tempo sources in turn and stops at the first that adds the file. The result
		 * only reflects the file-name and tag steps.
		 */
		private boolean addSingleFile(Dictionary<Integer, List<String>> map,
				Cursor cursor, String absolutePath) {
			boolean added = false;
			if (cursor == null || cursor.isClosed())
				return added;
			// Same prefix and length filter as the cache pass.
			if (!absolutePath.startsWith(prefix) || absolutePath.length() <= 3)
				return added;

			// File-name parsing comes first, then the tag scan, then Echo Nest. Echo Nest is tried
			// only if its client was created, because a VerifyError during setup is swallowed and
			// leaves eldaVia null.

			if (!added)
				added = findBpmInFilenameAndAddToMap(map, absolutePath);

			if (!added)
				added = findBpmInID3AndAddToMap(absolutePath, map);

			// The search step records its own result in the map and cache. Its outcome does not
			// change the returned value.
			if (!added)
				if (eldaVia != null)
					findBpmFromEldaviaAndAddToMap(cursor, absolutePath, map);
			return added;
		}

		/**
		 * Adds the path under its cached tempo when one exists. After cancellation it reports true
		 * without touching the map.
		 */
		private boolean findBpmInDbCacheAndAddToMap(
				Dictionary<Integer, List<String>> map, String absolutePath) {
			boolean added = false;
			if (isCancelled()) {
				return true;
			}
			// bpmCache maps full path to tempo as a Double. A missing key returns null.
			Double bpm = bpmCache.get(absolutePath);
			if (bpm == null) {
				return false;
			}
			putChildInMapAtBpm(absolutePath, map, bpm);
			added = true;
			return added;
		}

		/**
		 * Accepts file names that contain "bpm" in any case and start with three digits. For
		 * example, "128bpm - Run.mp3" gives 128 and is cached and tracked. "95 bpm.mp3" gives "95
		 * ", which Integer.valueOf rejects, so the file is not added here.
		 */
		private boolean findBpmInFilenameAndAddToMap(
				Dictionary<Integer, List<String>> map, String absolutePath) {
			boolean added = false;

			int lastSlash = absolutePath.lastIndexOf("/");
			// Needs at least three characters after the last slash so the three-character
			// substring below cannot run past the end.
			if (lastSlash == -1 || absolutePath.length() <= lastSlash + 3) {
				return false;
			}
			String filename = absolutePath.substring(lastSlash + 1);
			// Always the first three characters of the file name, whatever their position relative
			// to "bpm".
			String bpmStr = absolutePath.substring(lastSlash + 1, lastSlash + 1
					+ 3);
			// The case-insensitive check means "BPM" and "Bpm" also qualify.
			if (filename.toLowerCase().contains("bpm")) {
				try {
					// Non-digit characters throw NumberFormatException, which is swallowed,
					// leaving added false.
					int bpm = Integer.valueOf(bpmStr);
					putChildInMapAtBpm(absolutePath, map, bpm);
					mDbHelper.insertBpmCacheEntry(absolutePath, bpm, true);
					added = true;
					tracker.trackEvent("MusicCounter", "BPM", String.valueOf(bpm), 1);
				} catch (NumberFormatException e) {}
			}
			return added;
		}

		/**
		 * Uses the artist and title of the current audiocursor row (the cursor parameter is not
		 * read) to ask the song search for a tempo. Rows with missing or placeholder metadata are
		 * skipped before any request.
		 */
		private void findBpmFromEldaviaAndAddToMap(Cursor cursor,
				String absolutePath, Dictionary<Integer, List<String>> map) {
			if (audiocursor == null || audiocursor.isClosed())
				return;
			if (eldaVia == null)
				return;
			String artist = audiocursor
					.getString(audiocursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
			String song_title = audiocursor
					.getString(audiocursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			// Skips empty fields, the listed placeholder artist values and titles beginning with
			// "Track ", so files without usable metadata cause no search.
			if (artist == null || song_title == null
					|| artist.length() == 0 || song_title.length() == 0
					|| artist.equals("<unknown>")
					|| artist.equals("Dine optagelser")
					|| song_title.startsWith("Track "))
				return;
			// A search failure is only printed. The file then stays out of the map for this run.
			try {
				Double bpm = getTempo(artist, song_title);
				if (bpm != null) {
					putChildInMapAtBpm(absolutePath, map, bpm);
					mDbHelper.insertBpmCacheEntry(absolutePath, bpm, true);
					tracker.trackEvent("MusicStorage", artist, song_title, bpm.intValue());
					tracker.trackEvent("MusicCounter", "BPM", String.valueOf(bpm.intValue()), 1);
				}
			} catch (EldaViaException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Asks the search for one result with an audio summary and returns that song's tempo. It
		 * returns null when there is no client, no result, or the library throws
		 * NoSuchMethodError.
		 */
		public Double getTempo(String artistName, String title)
				throws EldaViaException {
			List<Song> songs = null;
			try {
				SongParams p = new SongParams();
				p.setArtist(artistName);
				p.setTitle(title);
				// Only the first match matters, so one result is requested.
				p.setResults(1);
				p.includeAudioSummary();

				if (eldaVia != null)
					songs = eldaVia.searchSongs(p);
			} catch (NoSuchMethodError e) {
				// A library method missing at runtime is treated like "no tempo".
				return null;
			}

			Double tempo = null;
			// An empty list and a null list both leave tempo null.
			if (songs != null && songs.size() > 0) {
				tempo = songs.get(0).getTempo();
			}
			return tempo;
		}

		/**
		 * Reads a tempo from tag bytes near the start of .mp3 and .wma files. File types are
		 * chosen by lower-cased extension. Any other extension, an unreadable file or an I/O error
		 * gives false.
		 */
		private boolean findBpmInID3AndAddToMap(String filename,
				Dictionary<Integer, List<String>> map) {
			File child = new File(filename);
			if (!child.canRead())
				return false;
			FileInputStream fis = null;
			// For mp3 the header must match first, then the frame id is searched byte by byte.
			if (filename.toLowerCase().endsWith(".mp3")) {
				try {
					fis = new FileInputStream(child);
					// containsId3 consumes the first three bytes, so the scan starts just after
					// them.
					if (!containsId3(fis))
						return false;
					int bytesRead = 0;
					// look for the "TBP" frame id within the first 3000 bytes
					while (true) {
						// Each loop iteration counts one step, so at most about 3000 reads are
						// made before giving up.
						int r = fis.read(); /* input character */
						if (r == 'T') {
							r = fis.read();
							if (r == 'B') {
								if (fis.read() == 'P') {
									return readBpmFromFisAndAddChildToMap(fis,
											child, map);
								}
								break;
							}
						}
						// End of file ends the scan without a match.
						if (r == -1)
							break;
						// Post-increment means the check sees 0, 1, 2 and so on, so the loop stops
						// once the count reaches 3000.
						if (bytesRead++ >= 3000)
							break;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fis != null)
							fis.close();
					} catch (IOException e) {}
				}
			} else if (filename.toLowerCase().endsWith(".wma")) {
				// wma files have no header check. The search starts at byte 0.
				try {
					fis = new FileInputStream(child);
					int bytesRead = 0;
					// look for "BPM", possibly as UTF-16 with zero bytes between
					while (true) {
						// A zero byte may sit between letters, so both "BPM" and the same letters
						// stored two bytes apart are found.
						int r = fis.read(); // input character
						if (r == 'B') {
							r = fis.read();
							// One zero byte is skipped. After it, the next byte must be the
							// following letter.
							if (r == 0)
								r = fis.read();
							if (r == 'P') {
								r = fis.read();
								if (r == 0)
									r = fis.read();
								if (r == 'M') {
									return readBpmFromFisAndAddChildToMap(fis,
											child, map);
								}
								break;
							}
						}
						if (r == -1)
							break;
						if (bytesRead++ >= 3000)
							break;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fis != null)
							fis.close();
					} catch (IOException e) {}
				}
			}
			return false;
		}

		/**
		 * Reads up to 20 bytes after the matched tag id and keeps the first three digits. A '.'
		 * stops early. For example, bytes "\0\0\0\0\0\0128" give 128. "12." gives digits
		 * {'1','2',0}; the zero byte is trimmed off, giving 12. No digits gives an empty string
		 * and false.
		 */
		private boolean readBpmFromFisAndAddChildToMap(FileInputStream fis,
				File child, Dictionary<Integer, List<String>> map)
				throws IOException {
			int matches = 0;
			byte[] bpmByte = new byte[3];
			// The 20-byte limit skips frame size and flag bytes that come before the text value.
			for (int i = 0; i < 20; i++) {
				int x = fis.read();
				if (x == '.')
					break;

				// Non-digit bytes are ignored and do not count toward the three.
				if (x >= '0' && x <= '9') {
					bpmByte[matches++] = (byte) x;
				}

				// Three digits fill the buffer, so reading stops to avoid an index overflow.
				if (matches == 3) {
					break;
				}
			}
			boolean match;
			String bpmString;
			int bpmInt;
			try {
				// Unfilled slots are zero bytes, which trim removes since they are below the space
				// character.
				bpmString = new String(bpmByte);
				// An empty string after trimming throws NumberFormatException and the file is
				// reported as not matched.
				bpmInt = Integer.valueOf(bpmString.trim());
				String absolutePath = child.getAbsolutePath();
				putChildInMapAtBpm(absolutePath, map, bpmInt);
				mDbHelper.insertBpmCacheEntry(absolutePath, bpmInt, true);
				match = true;
				tracker.trackEvent("MusicCounter", "BPM", String.valueOf(bpmInt), 1);
			} catch (NumberFormatException e) {
				match = false;
			}
			return match;
		}

		/**
		 * Reads exactly the first three bytes of the stream and compares them to a fixed
		 * signature. A short read or an I/O error gives false.
		 */
		private boolean containsId3(FileInputStream fis) {
			byte[] id3 = new byte[3];
			try {
				// The stream position advances by the bytes read, whatever the outcome.
				int bytes = fis.read(id3);
				if (bytes == 3) {
					if (id3[0] == 73 &&
						id3[1] == 68 &&
						id3[2] == 51) {
						return true;
					}
				}
			} catch (IOException e) {

			}
			return false;
		}

		/**
		 * Stores the path under its rounded tempo and under twice that tempo, so a half-time song
		 * also matches a fast step rate. For example, 87.6 is stored under 88 and 175.
		 */
		private void putChildInMapAtBpm(String absolutePath,
				Dictionary<Integer, List<String>> map, double bpm) {
			if (isCancelled()) return;
			// Math.round gives the nearest whole tempo, with .5 rounding up.
			Integer bpmInteger = (int) Math.round(bpm);
			List<String> collection = map.get(bpmInteger);
			if (collection == null) {
				collection = new ArrayList<String>();
				map.put(bpmInteger, collection);
			}
			collection.add(absolutePath);

			// The doubled value is rounded from 2 * bpm, not doubled after rounding, so 87.6 gives
			// 175 rather than 176.
			Integer doubleBpmInteger = (int) Math.round(2 * bpm);
			List<String> doubleCollection = map.get(doubleBpmInteger);
			if (doubleCollection == null) {
				doubleCollection = new ArrayList<String>();
				map.put(doubleBpmInteger, doubleCollection);
			}
			doubleCollection.add(absolutePath);
		}
	}

	/**
	 * Set as the prepared listener by play. It starts the prepared track, resets the pace modes
	 * and may move past the intro.
	 */
	class PrepareNew implements OnPreparedListener {

		/**
		 * Cadence pace is turned off and pulse pace reset to the constructor default each time a
		 * new track starts.
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			try {
				prepared = true;
				setCadencePace(false);
				setPulsePace(defaultPulsPace);
				BpmPlayer.this.start();
				try {
					// Waits 20 ms between start and the seek.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Must run after start, and uses startPosition kept from the previous track.
				skipBeginning(mp);
				// Reads back the tempo that play stored, so playingBpm ends up unchanged here.
				playingBpm = getPlayingBpm();
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IllegalStateException e) {
				throw e;
			}
		}

		/**
		 * Resumes at a saved position when it is past 5% and at least three minutes of track
		 * remain. Otherwise, if intro skipping is enabled, jumps to 5% and remembers it. For
		 * example, a 240000 ms track gives 12000 ms.
		 */
		private void skipBeginning(MediaPlayer mp) {
			int duration = mp.getDuration();
			// Integer division by 20 is 5% rounded down in milliseconds.
			int fiveProcent = duration / 20;
			// startPosition is reset to 0 on completion, so only a track replayed without
			// completing can resume here.
			if (startPosition > fiveProcent
					&& duration > startPosition + 180000) {
				seekTo(startPosition);
			} else if ((mp instanceof BpmPlayer)
					&& ((BpmPlayer) mp).skipBeginning()) {
				// Saving the jump as startPosition lets a later prepare reuse it.
				seekTo(fiveProcent);
				startPosition = fiveProcent;
			}
		}
	}

	/**
	 * Returning false marks the error as unhandled, and MediaPlayer then calls the completion
	 * listener, which moves on to another random track.
	 */
	MediaPlayer.OnErrorListener errorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};

	/**
	 * Reads tolerances from preferences, creates an empty musicMap and starts the scan unless demo
	 * mode is on. The tracker is started here and stopped in release.
	 */
	public BpmPlayer(Context context, 
			LocalService main, IStepsPerMinProvider stepsPerMinListener,
			boolean defaultPulsPace) {
		super();
		released = false;
		// Shared tracker instance, dispatched and stopped in release.
		tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-00000000-0", context);

		this.stepsPerMinProvider = stepsPerMinListener;
		this.context = context;
		this.localService = main;
		this.defaultPulsPace = defaultPulsPace;
		randomGenerator = new Random();
		// Overwrites the static tolerances, so the most recently built player sets them for all.
		BPM_TOLLERANCE = getPrefBpmTolerence();
		SPM_TOLLERANCE = getPrefSpmTolerence();

		// Created before the scan starts, because the task fills this same map.
		musicMap = new Hashtable<Integer, List<String>>();
		// Demo mode skips the scan, leaving musicMap empty.
		if (!preparingMusicMap && !PersonalBestTabActivity.demo) {
			asyncBpmAnalyser = new PrepareMusicMap().execute(context);
		}

		// startPosition of 0 means the first track never resumes mid-way.
		startPosition = 0;
		// Completion and prepared listeners are only attached in play.
		setOnErrorListener(errorListener);
		setOnSeekCompleteListener(seekCompletionListener);
	}

	/**
	 * Rereads only the tolerances. musicMap and the database cache are untouched.
	 */
	public void clearCache() {
		BPM_TOLLERANCE = getPrefBpmTolerence();
		SPM_TOLLERANCE = getPrefSpmTolerence();
	}

	boolean defaultPulsPace = false;

	/**
	 * Set by release. PlayRandom, newBpmForPlaying and play check it and do nothing once it is
	 * true.
	 */
	public boolean released = false;

	protected LocalService localService;

	protected GoogleAnalyticsTracker tracker;
	protected Context context;

	protected Random randomGenerator;

	public IStepsPerMinProvider stepsPerMinProvider;

	/**
	 * Position in ms used by skipBeginning. It is reset to 0 when a track completes.
	 */
	int startPosition = 0;

	public boolean prepared = false;

	/**
	 * Keys are whole tempos, each file also listed under double its tempo. The background task
	 * fills it, and the UI thread reads its size.
	 */
	public Dictionary<Integer, List<String>> musicMap;
	/**
	 * Empty string means nothing played yet, and getPlayingFilename returns it unchanged.
	 */
	protected String playingPath = "";
	/**
	 * -1 until play sets a tempo.
	 */
	int playingBpm = -1;

	private boolean cadencePace = false;
	private boolean pulsePace = false;
	/**
	 * Completion chains to the next track. The errorListener's false return also routes errors
	 * here.
	 */
	protected OnCompletionListener completionListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			startPosition = 0;
			// The full duration is passed as the position reached, since the track finished.
			updateTotalBeatRunPreference(getDuration());
			playRandom();
		}
	};
	protected OnSeekCompleteListener seekCompletionListener = new OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
		}
	};

	/**
	 * One shared instance, reattached by every play call after stop swaps in a no-op.
	 */
	MediaPlayer.OnPreparedListener preparedListener = new PrepareNew();

	/**
	 * True while a scan runs. Only a finished, uncancelled scan sets it back to false.
	 */
	public boolean preparingMusicMap = false;

	/**
	 * Guards against overlapping PlayRandom tasks. It is cleared in PlayRandom.onPostExecute.
	 */
	boolean playRandomAsyncTaskStarted = false;
	boolean playRandomAsyncTaskError = false;
	String playRandomAsyncTaskErrorMessage = "";

	/**
	 * Count of files under the music folder seen by the scan's first pass.
	 */
	int totalMusicFiles = 0;
	/**
	 * Set by a failed folder check in the scan and never cleared in this class.
	 */
	boolean error = false;
	String errorMessage = "";

	/**
	 * Lets the scan's progress updates be shown. PlayRandom sets it again when it finds no usable
	 * track.
	 */
	boolean showPreparationProgress = true;

	/**
	 * Cancels the scan and sends pending tracker events before freeing the native player.
	 */
	@Override
	public void release() {
		released = true;
		// cancel(true) routes the scan to onCancelled so its cursor and helper get closed.
		if (asyncBpmAnalyser != null)
			asyncBpmAnalyser.cancel(true);
		tracker.dispatch();
		tracker.stop();
		super.release();
	}

	/**
	 * The preference is stored as a string. The default "1" gives 1 bpm.
	 */
	private int getPrefBpmTolerence() {
		String bpm = PreferenceManager.getDefaultSharedPreferences(
				context).getString("preference_bpm_tolerance", "1");
		return Integer.valueOf(bpm);
	}

	private int getPrefSpmTolerence() {
		String spm = PreferenceManager.getDefaultSharedPreferences(
				context).getString("preference_spm_tolerance", "3");
		return Integer.valueOf(spm);
	}

	/**
	 * Empty hook with the play position in ms, called on completion and on stop. Subclasses can
	 * override it.
	 */
	protected void updateTotalBeatRunPreference(int currentPosition) {
		//no impl
	}

	public void setCadencePace(boolean newValue) {
		this.cadencePace = newValue;
	}

	public boolean getCadencePace() {
		return cadencePace;
	}

	public void setPulsePace(boolean newValue) {
		this.pulsePace = newValue;
	}

	public boolean getPulsePace() {
		return pulsePace;
	}

	/**
	 * True when the scan failed or no tempo has been found yet, so the status message should stay
	 * visible.
	 */
	public boolean showMusicStatus() {
		return (BpmPlayer.this.error || musicMap.size() == 0);
	}

	/**
	 * Records the position reached, then swaps in no-op listeners so a stopped player does not
	 * chain to the next track or start again. play reinstalls the real ones.
	 */
	@Override
	public void stop() throws IllegalStateException {
		// getCurrentPosition is only read while playing. Otherwise 0 is recorded.
		updateTotalBeatRunPreference(isPlaying() ? getCurrentPosition() : 0);
		super.stop();
		setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
			}
		});
		setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
	}

	@Override
	public void seekTo(int msec) {
		super.seekTo(msec);
	}

	/**
	 * Starts one background pick at a time. During a phone call it only shows a toast and starts
	 * nothing.
	 */
	public void playRandom() {
		// A call made while a pick is running is dropped, not queued.
		if (!playRandomAsyncTaskStarted) {
			if (localService.isOnThePhone) {
				Toast.makeText(localService, "Phone call. No music...", Toast.LENGTH_SHORT).show();
			} else {
				playRandomAsyncTaskStarted = true;
				new PlayRandom().execute();
			}
		}
	}

	/**
	 * Chooses a track for the current target tempo from the database cache and starts it. Errors
	 * are reported through fields that onPostExecute shows on the UI thread.
	 */
	public class PlayRandom extends AsyncTask<Void, Void, Void> {

		private LocationDbAdapter mDbHelper;

		@Override
		protected Void doInBackground(Void... params) {
			// Opened per task and closed in onPostExecute.
			mDbHelper = LocationDbAdapter.open(context);
			playRandomAsync();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mDbHelper.close();
			// The message is shown only when the last pick failed and a host activity is attached.
			if (BpmPlayer.this.playRandomAsyncTaskError &&
					localService != null  && localService.hostActivity != null) {
				TextView songname = (TextView) localService.hostActivity
						.findViewById(R.id.table_layout_music_song_name);
				if (songname != null) {
					songname.setText(playRandomAsyncTaskErrorMessage);
				}
			}
			// Cleared after the UI update, so a new playRandom can start only once this task has
			// finished.
			playRandomAsyncTaskStarted = false;
		}

		/**
		 * Picks a random track within the tolerance of the target tempo, falling back to the
		 * closest match. It then bumps the play counter and doubles a slow tempo when that lands
		 * nearer the target.
		 */
		public void playRandomAsync() {
			if (released)
				return;
			// Stays false until PrepareNew runs for the new track.
			prepared = false;
			String musicPrefix = BpmPlayer.getMusicPrefix(context
					.getApplicationContext());

			File musicDir = new File(musicPrefix);

			// An unreadable folder ends the pick with a message and leaves the current player
			// state alone.
			if (!(musicDir.canRead())) {
				playRandomAsyncTaskError = true;
				playRandomAsyncTaskErrorMessage = "Can't read from SD Card. Make sure your phone is disconnected from any computer";
				return;
			}
			String path = null;
			int newBpm = -1;
			// Target is the step rate plus any pace offset. It is 160 if there is no step
			// provider.
			int bpm = newBpmForPlaying();
			if (released)
				return;
			// Tracks whose cached tempo is within BPM_TOLLERANCE of the target, read from
			// absolutePath and bpm columns.
			Cursor cTollerent = mDbHelper.findTracksWithinTollerance(bpm,
					musicPrefix, BPM_TOLLERANCE);
			int count = cTollerent.getCount();
			// Picks from the first half of the rows. For example, count 5 gives half 2 and pos 0
			// or 1. Count 0 or 1 gives pos 0.
			int half = (int) Math.floor(count / 2d);
			int pos;
			if (count <= 1)
				pos = 0;
			else {
				Random random = new Random();
				pos = random.nextInt(half);
			}
			// With zero rows the move fails, path stays null and the closest-match fallback runs.
			if (cTollerent.moveToPosition(pos)) {
				path = cTollerent
						.getString(cTollerent
								.getColumnIndex("absolutePath"));
				newBpm = (int) Math.round(cTollerent.getDouble(cTollerent
						.getColumnIndex("bpm")));
			}
			cTollerent.close();

			// The fallback takes the first row of findClosestRandom. If that is empty too, the
			// folder has no analysed music.
			if (path == null) {
				Cursor c = mDbHelper.findClosestRandom(bpm, musicPrefix);
				if (c.moveToFirst()) {
					path = c.getString(c
							.getColumnIndex("absolutePath"));
					newBpm = (int) Math.round(c.getDouble(c
							.getColumnIndex("bpm")));
				}
				c.close();

				// Setting showPreparationProgress lets scan progress show again.
				if (path == null) {
					playRandomAsyncTaskError = true;
					playRandomAsyncTaskErrorMessage = "No bpm analysed music in path "
							+ musicPrefix;
					showPreparationProgress = true;
					return;
				}
			}
			// A cached path whose file is gone ends this pick with a waiting message instead of a
			// data source error.
			if (!new File(path).exists()) {
				playRandomAsyncTaskError = true;
				playRandomAsyncTaskErrorMessage = "Wait! Refreshing music library...";
				showPreparationProgress = true;
				return;
			}

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// A running counter in preferences. Each pick stores the next value against the chosen
			// path in the database.
			int inc = pref.getInt("song_increment", 0) + 1;
			mDbHelper.updateSongIncrement(path, inc);
			pref.edit().putInt("song_increment", inc).commit();

			// For example, target 170 and track 86 differ by 84. 172 is only 2 away, so the track
			// plays as 172.
			int difference = newBpm - bpm;
			try {
				// Within tolerance the track's own tempo is kept.
				if (Math.abs(difference) > BPM_TOLLERANCE) {
					int times2 = newBpm * 2;
					// Doubling is kept only when it is strictly closer to the target.
					if (Math.abs(times2 - bpm) < Math.abs(newBpm - bpm))
						newBpm = times2;
				}
				playingPath = path;
				playingBpm = newBpm;
				playRandomAsyncTaskError = false;
				// An I/O error from the data source is printed, and playingPath and playingBpm
				// still hold the failed pick.
				play(path, newBpm);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Playback does not start during a phone call. The prepared track just stays paused.
	 */
	@Override
	public void start() throws IllegalStateException {
		if (!localService.isOnThePhone)
			super.start();
	}

	/**
	 * Target tempo is the provider's last value plus an offset. In cadence mode the offset is the
	 * pace preference. In pulse mode it is a heart-rate correction capped at plus or minus that
	 * preference. Otherwise it is zero.
	 */
	protected int newBpmForPlaying() {
		// Returned as-is when released or when no step provider is set.
		int newBpm = 160;
		if (!released && stepsPerMinProvider != null) {
			int newSPM = 0;
			int spmOffset = getPaceOffset();
			// Cadence mode wins over pulse mode when both are on.
			if (getCadencePace()) {
				newSPM = spmOffset;
			} else if (Preferences.useHeartRateMonitor(localService) && localService.isConnectedAndHaveReceivedHrmMessage()
					&& (matchMusicToPulseZone() && getPulsePace())) {
				// set new bpm according to heartrate
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(localService);
				// Zone bounds are read as strings and parsed, with defaults 0 and 200.
				String lower = app_preferences.getString("preference_pulse_zone_min", "0");
				String upper = app_preferences.getString("preference_pulse_zone_max", "200");
				int zoneLower = Integer.parseInt(lower);
				int zoneUpper = Integer.parseInt(upper);
				int current = localService.getHeartRatePct();
				// For example, zone 120 to 160 gives target 140. A rate of 110 gives +15 and 170
				// gives -15, then the pace offset of 5 clamps each to +5 or -5. A rate inside the
				// zone gives 0.
				double target = zoneLower + (zoneUpper - zoneLower) / 2.0;

				// calc spm correction
				if (current < zoneLower)
					newSPM = (int) ((target - current) / 2.0);
				else if (current > zoneUpper)
					newSPM = -1 * (int) ((current - target) / 2.0);

				// set spm correction max or min according to user
				// preferences
				if (newSPM > spmOffset)
					newSPM = spmOffset;
				else if (newSPM < -1 * spmOffset)
					newSPM = -1 * spmOffset;
			}
			// With the default offset 5 in cadence mode, a last value of 160 gives 165.
			newBpm = stepsPerMinProvider.getLastBpm() + newSPM;
		}
		return newBpm;
	}

	/**
	 * Default false, so pulse-based correction is off unless enabled in settings.
	 */
	public boolean matchMusicToPulseZone() {
		boolean match = PreferenceManager.getDefaultSharedPreferences(
				localService).getBoolean(
				"preference_match_music_to_pulse_zone", false);
		return match;
	}

	/**
	 * Records the path and tempo, reattaches the real listeners and prepares asynchronously.
	 * PrepareNew then starts playback.
	 */
	public void play(String mp3Path, int bpm) throws IOException {
		if (!released) {
			playingPath = mp3Path;
			playingBpm = bpm;
			// Reattached here because stop replaces both listeners with no-ops.
			setOnCompletionListener(completionListener);
			setOnPreparedListener(preparedListener);
			// reset returns the player to idle, which setDataSource requires before a new source.
			reset();
			try {
				setDataSource(mp3Path);
				prepareAsync();
			} catch (IllegalStateException e) {
			}
		}
	}

	/**
	 * Appends a trailing "/" so prefix matching treats the setting as a folder.
	 */
	protected static String getMusicPrefix(Context context) {
		String prefFolder = myMusicFolder(context);
		if (!prefFolder.endsWith("/")) {
			prefFolder += "/";
		}
		return prefFolder;
	}

	private static String myMusicFolder(Context context) {
		SharedPreferences app_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Falls back to the external storage root when no folder is set.
		String myFolder = app_preferences.getString(
				"preference_mymusic_folder", Environment
						.getExternalStorageDirectory().getAbsolutePath());
		return myFolder;
	}

	/**
	 * True only for SDK level strings "4" to "7".
	 */
	public static boolean isPlatformWithBug() {
		return (Build.VERSION.SDK.equals("4") 
				|| Build.VERSION.SDK.equals("5")
				|| Build.VERSION.SDK.equals("6")
				|| Build.VERSION.SDK.equals("7"));
	}

	/**
	 * Preference defaults to true, so intros are skipped unless disabled.
	 */
	protected boolean skipBeginning() {
		boolean skip = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("preference_skip_intros", true);
		return skip;
	}

	/**
	 * Parsed as long and narrowed to int. The default "5" gives 5.
	 */
	protected int getPaceOffset() {
		String offsetStr = PreferenceManager.getDefaultSharedPreferences(
				context).getString("preference_pace_offset", "5");
		long offset = Long.valueOf(offsetStr);
		return (int) offset;
	}

	public String getPlayingPath() {
		return this.playingPath;
	}

	public int getPlayingBpm() {
		return this.playingBpm;
	}

	/**
	 * Leaves room for reserved characters out of 29. For example, reserved 4 allows 25 characters
	 * before "...".
	 */
	public String getPlayingFilename(int reserved) {
		int MAX_LENGTH = 29 - reserved;
		return getPlayingFilename(playingPath, MAX_LENGTH);
	}

	/**
	 * Strips the folder and extension. Names longer than MAX_LENGTH are cut and get "...", so the
	 * result can be three characters longer than MAX_LENGTH.
	 */
	public static String getPlayingFilename(String path, int MAX_LENGTH) {
		String res;
		if (path.equals(""))
			res = path;
		else {
			// Takes the text between the last '/' and the last '.', so "/m/Run 128.mp3" gives "Run
			// 128".
			res = path.substring(path.lastIndexOf('/') + 1, path
					.lastIndexOf("."));
			if (res.length() > MAX_LENGTH) {
				res = res.substring(0, MAX_LENGTH) + "...";
			}
		}
		return res;
	}

	/**
	 * These three return fixed values here. Subclasses can override them.
	 */
	public boolean cannotFastForward() {
		return false;
	}

	public boolean canFastForward() {
		return true;
	}
	
	public boolean getStreamMp3WithoutXingOrVcriHeader() {
		return false;
	}
}

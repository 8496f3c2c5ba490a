/*
 * Gives the whole process shared access to one database, with every connection field held as
 * static state. open() counts callers, and the first caller creates the helper and a writable
 * handle, retrying if that fails. close() releases the handle only when the count returns to zero,
 * so each open needs exactly one matching close, and instance methods work only between them. The
 * methods read and write location points per track, track summaries, playlist entries and a bpm
 * cache keyed by file path. They also use a state table whose newest row names the current track,
 * resolved by the same max(_id) subquery in several queries.
 */
package dk.quamevan.recordbeater.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.format.Time;

import dk.quamevan.recordbeater.common.DistanceDurationView;
import dk.quamevan.recordbeater.common.Formatter;

import java.util.Date;

/**
 * A class which helps with database operations. 
 */

public class LocationDbAdapter
{

	/**
	 * Set by the first open and cleared by the last close; every instance method reads mDb through
	 * these shared fields.
	 */
	private static DatabaseHelper mDbHelper;
	private static SQLiteDatabase mDb  = null;
	private static LocationDbAdapter singletonInstance  = null;

	//The user count variables are used to ensure that mDb is only closed
	//when the last user closes it.
	private static int userCount = 0;
	/**
	 * Instances come only from open, which hands every caller the same object.
	 */
	protected LocationDbAdapter() {}
	
	/**
	 * These counters synchronize on the class, the same lock that open and close hold.
	 */
	public synchronized static void incrementUserCount() {
		userCount++;
    }
	
	public synchronized static void decrementUserCount() {
		userCount--;
	}
	
	public synchronized static int concurrentUsers() {
		return userCount;
	}
	
	/**
     * open() Open the database for writing, retrying a few times if it cannot
     * be opened. If it still cannot be opened, throw an exception to
     * signal the failure.
     */
	public synchronized static LocationDbAdapter open(Context mCtx) throws SQLException {		
		// The count goes up before the open attempt and is undone if every attempt fails.
		incrementUserCount();
		// Only the first caller, or the first one after the last close, builds the helper; later
		// callers get the existing instance.
		if(LocationDbAdapter.singletonInstance == null) { 
		
	        mDbHelper = new DatabaseHelper(mCtx);
			// Up to 5 attempts with a 200 ms sleep after each failure, about one second at most,
			// all while holding the class lock, so other open and close calls wait; an interrupt
			// is ignored and the loop continues.
			int counter =5;
			boolean success = false;
			do {
				try {
					mDb = mDbHelper.getWritableDatabase();
			        // The instance is created only after the handle opens, so a non-null
			        // singletonInstance implies mDb is set.
			        singletonInstance = new LocationDbAdapter();
					success = true;
				} catch(SQLiteException e) {
					counter--;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
					}
						
				}
			} while(!success && counter > 0);
	
			// The static state and the count are reset so that the next open starts from scratch.
			if(!success) {
				mDb = null;
				singletonInstance = null;
				decrementUserCount();
	            throw new SQLException("Could not open DB for writing");
			}
	    }
		return singletonInstance;
	}
	
	
    /**
     * close - Close the database if possible
     */

	public void close() {
		// Locks the class as open does, so no open can hand out the handle this close releases.
		synchronized (LocationDbAdapter.class) {
			// Earlier closes only lower the count; the helper closes when the count is exactly
			// zero.
			decrementUserCount();
	    	if(concurrentUsers() == 0) {
	    		// After this, mDb is null, so adapter methods must not run until open is called
	    		// again.
	    		mDbHelper.close();
	    		mDb = null;
	    		singletonInstance = null;
	    	}
		}
	}
	
    public long insertCurrentTrack(long trackId) {
        ContentValues initValues = new ContentValues();
        initValues.put(DatabaseHelper.KEY_TRACK_ID, trackId);
        // Appending a row makes trackId the current track, since getCurrentTrackId and the
        // current-track queries read the newest state row.
        return mDb.insert(DatabaseHelper.DATABASE_STATE_TABLE, null, initValues);
    }
	
    /**
     * This overload leaves the spm, altitude and hr columns NULL.
     */
    public long insertLocation(double longitute, double latitude, long deltaTime, long accTime, float deltaLength, float accLength, long trackId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.KEY_GEO_LONG, longitute);
        initialValues.put(DatabaseHelper.KEY_GEO_LAT, latitude);
        initialValues.put(DatabaseHelper.KEY_DELTA_TIME, deltaTime);
        initialValues.put(DatabaseHelper.KEY_ACC_TIME, accTime);
        initialValues.put(DatabaseHelper.KEY_DELTA_LENGTH, deltaLength);
        initialValues.put(DatabaseHelper.KEY_ACC_LENGTH, accLength);
        initialValues.put(DatabaseHelper.KEY_TRACK_ID, trackId);

        return mDb.insert(DatabaseHelper.DATABASE_LOCATION_TABLE, null, initialValues);
    }
    
    /**
     * The parameters order altitude before spm, which differs from the column order in the GPX
     * export query.
     */
    public long insertLocation(double longitute, double latitude, long deltaTime, long accTime, float deltaLength, float accLength, long trackId, float altitude, float spm, float hr) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.KEY_GEO_LONG, longitute);
        initialValues.put(DatabaseHelper.KEY_GEO_LAT, latitude);
        initialValues.put(DatabaseHelper.KEY_DELTA_TIME, deltaTime);
        initialValues.put(DatabaseHelper.KEY_ACC_TIME, accTime);
        initialValues.put(DatabaseHelper.KEY_DELTA_LENGTH, deltaLength);
        initialValues.put(DatabaseHelper.KEY_ACC_LENGTH, accLength);
        initialValues.put(DatabaseHelper.KEY_TRACK_ID, trackId);
        initialValues.put(DatabaseHelper.KEY_SPM, spm);
        initialValues.put(DatabaseHelper.KEY_ALTITUDE, altitude);
        initialValues.put(DatabaseHelper.KEY_HR, hr);

        return mDb.insert(DatabaseHelper.DATABASE_LOCATION_TABLE, null, initialValues);
    }

    
    public long getCurrentTrackId() {
    		// Stays -1 when the state table is empty.
    		long trackId = -1;
    		// AUTOINCREMENT makes the largest _id the most recently inserted row.
    		Cursor c = mDb.rawQuery("select " + DatabaseHelper.KEY_TRACK_ID + " from " + DatabaseHelper.DATABASE_STATE_TABLE 
    				+ " where " + DatabaseHelper.KEY_ROWID + " = (select max("+ DatabaseHelper.KEY_ROWID + ") from " + DatabaseHelper.DATABASE_STATE_TABLE + ")", null);
    		if(c.moveToFirst()) {
    			trackId = c.getLong(0);
    		}
    		c.close();
    		return trackId;
    }
    
    /**
     * Start time is stored as epoch milliseconds; distance and duration start at zero for
     * updateTrack to fill, and the returned row id, or -1 on error, is the track id used
     * elsewhere.
     */
    public long makeNewTrack(Date startTime) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.KEY_TRACK_START_TIME, startTime.getTime());
        initialValues.put(DatabaseHelper.KEY_TRACK_DISTANCE, 0.0f);
        initialValues.put(DatabaseHelper.KEY_TRACK_DURATION, 0L);
        return mDb.insert(DatabaseHelper.DATABASE_TRACK_TABLE, null, initialValues);
    }

    /**
     * deleteNote - delete a GPS point from the DB specified by a rowID
     */    
    public boolean deleteNote(long rowId)
    {
	    // True only when a matching row was removed.
	    return mDb.delete(DatabaseHelper.DATABASE_LOCATION_TABLE, DatabaseHelper.KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * fetchAllNotes - Fetch all the GPS points stored in the DB
     */    
    public Cursor fetchAllNotes()
    {
        // Covers every track and applies no ordering.
        return mDb.query(DatabaseHelper.DATABASE_LOCATION_TABLE, new String[] {
        		DatabaseHelper.KEY_ROWID, 
        		DatabaseHelper.KEY_GEO_LONG, 
        		DatabaseHelper.KEY_GEO_LAT, 
        }, null, null, null, null, null);
    }
    
    /**
     * fetchCurrentTrackNotes - Fetch the GPS points of the current track
     */    
    public Cursor fetchCurrentTrackNotes()
    {
        // The current track is resolved in the same way as getCurrentTrackId, and the latest point
        // comes first.
        return mDb.query(DatabaseHelper.DATABASE_LOCATION_TABLE, new String[] {
        		DatabaseHelper.KEY_ROWID, 
        		DatabaseHelper.KEY_GEO_LONG, 
        		DatabaseHelper.KEY_GEO_LAT,
        		DatabaseHelper.KEY_DELTA_LENGTH,
        		DatabaseHelper.KEY_DELTA_TIME,
        		DatabaseHelper.KEY_ACC_LENGTH,
        		DatabaseHelper.KEY_ACC_TIME,
        }, DatabaseHelper.KEY_TRACK_ID + " = (select " + DatabaseHelper.KEY_TRACK_ID + " from " 
        		       		+ DatabaseHelper.DATABASE_STATE_TABLE + " where " + DatabaseHelper.KEY_ROWID + " = (select max("
        		       				+ DatabaseHelper.KEY_ROWID  + ") from " + DatabaseHelper.DATABASE_STATE_TABLE + "))", 
        		       				null, null, null, DatabaseHelper.KEY_ACC_TIME + " DESC" ); //order by timestamp descending
    }

    /**
     * fetchCurrentTrackNotesApprox - Fetch every skip'th GPS point (by row id) of the current track
     */
    public Cursor fetchCurrentTrackNotesApprox(int skip)
    {
        // The modulo works on the global row id, not the position within the track. For example,
        // skip 3 keeps rows with ids 3, 6 and 9 of the current track, and skip 1 keeps every row.
        return mDb.query(DatabaseHelper.DATABASE_LOCATION_TABLE, new String[] {
        		DatabaseHelper.KEY_ROWID, 
        		DatabaseHelper.KEY_GEO_LONG, 
        		DatabaseHelper.KEY_GEO_LAT,
        		DatabaseHelper.KEY_DELTA_LENGTH,
        		DatabaseHelper.KEY_DELTA_TIME,
        		DatabaseHelper.KEY_ACC_LENGTH,
        		DatabaseHelper.KEY_ACC_TIME,
        }, DatabaseHelper.KEY_ROWID + " %" + skip + " = 0 and " + DatabaseHelper.KEY_TRACK_ID + " = (select " + DatabaseHelper.KEY_TRACK_ID + " from " 
        		       		+ DatabaseHelper.DATABASE_STATE_TABLE + " where " + DatabaseHelper.KEY_ROWID + " = (select max("
        		       				+ DatabaseHelper.KEY_ROWID  + ") from " + DatabaseHelper.DATABASE_STATE_TABLE + "))", 
        		       				null, null, null, DatabaseHelper.KEY_ACC_TIME + " DESC" ); //order by timestamp descending
    }

    /**
     * fetchTrackNotesForGpxExport - Fetch the GPS points of a track for GPX export
     */    
    public Cursor fetchTrackNotesForGpxExport(long trackId)
    {
        // Ordered oldest first; spm, altitude and hr are NULL for points written by the shorter
        // insertLocation.
        return mDb.query(DatabaseHelper.DATABASE_LOCATION_TABLE, new String[] {
        		DatabaseHelper.KEY_GEO_LONG, 
        		DatabaseHelper.KEY_GEO_LAT,
        		DatabaseHelper.KEY_ACC_TIME,
        		DatabaseHelper.KEY_SPM,
        		DatabaseHelper.KEY_ALTITUDE,
        		DatabaseHelper.KEY_HR
        }, DatabaseHelper.KEY_TRACK_ID + " = " + trackId  
        		       				, 
        		       				null, null, null, DatabaseHelper.KEY_ACC_TIME ); //order by timestamp ascending
    }



    /**
     * fetchAllNotes - Fetch all the GPS points of a track
     */    
    public Cursor fetchAllNotes(long trackId)
    {
        return mDb.query(DatabaseHelper.DATABASE_LOCATION_TABLE, new String[] {
        		DatabaseHelper.KEY_ROWID, 
        		DatabaseHelper.KEY_GEO_LONG, 
        		DatabaseHelper.KEY_GEO_LAT
        }, DatabaseHelper.KEY_TRACK_ID + " = " + trackId  
        		       				, 
        		       				null, null, null, DatabaseHelper.KEY_ACC_TIME + " DESC" ); //order by timestamp descending
    }

    /**
     * fetchTracks - Fetch all the Tracks stored on the DB.  Returns the tracks
     * ID, start time, distance and duration.
     */    
    public Cursor fetchTracks()
    {
        // Newest track first.
        return mDb.query(DatabaseHelper.DATABASE_TRACK_TABLE, new String[] {
        		DatabaseHelper.KEY_ROWID, 
        		DatabaseHelper.KEY_TRACK_START_TIME,
        		DatabaseHelper.KEY_TRACK_DISTANCE,
        		DatabaseHelper.KEY_TRACK_DURATION
        }, null, null, null, null, DatabaseHelper.KEY_ROWID + " DESC "
        		       				); //order by id descending
    }
    
    public Cursor fetchTrack(long trackId)
    {
        // Returns at most one row because _id is the primary key, and the column order differs
        // from fetchTracks.
        return mDb.query(DatabaseHelper.DATABASE_TRACK_TABLE, new String[] {
        		DatabaseHelper.KEY_TRACK_DISTANCE,
        		DatabaseHelper.KEY_TRACK_DURATION,
        		DatabaseHelper.KEY_TRACK_START_TIME
        }, DatabaseHelper.KEY_ROWID + "=" + trackId, null, null, null, null
        		       				);
    }
    
    /**
     * fetchNote - Fetch a specific GPS point from the DB using a rowID
     * @throws SQLException
     */
    public Cursor fetchNote(long rowId) throws SQLException
    {
        // A distinct query on the primary key; when no row matches, moveToFirst leaves an empty
        // cursor.
        Cursor mCursor =
                mDb.query(true, DatabaseHelper.DATABASE_LOCATION_TABLE, new String[] {
                		DatabaseHelper.KEY_ROWID, 
                		DatabaseHelper.KEY_GEO_LONG,
                		DatabaseHelper.KEY_GEO_LAT 
                }, DatabaseHelper.KEY_ROWID + "=" + rowId, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * updateNote - Update a point in the DB using its RowID
     */
    public boolean updateNote(long rowId, double longitude, double latitude)
    {
    	
        ContentValues args = new ContentValues();
        args.put(DatabaseHelper.KEY_GEO_LONG, longitude);
        args.put(DatabaseHelper.KEY_GEO_LAT, latitude);
        
        return mDb.update(DatabaseHelper.DATABASE_LOCATION_TABLE, args, DatabaseHelper.KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * deleteAllNotes - Remove all the GPS points from the database
     */    
    public boolean deleteAllNotes()
    {
	    // Clears the points of every track but leaves the track rows.
	    return mDb.delete(DatabaseHelper.DATABASE_LOCATION_TABLE, null, null) > 0;
    }
 
    /**
     * updateTrack - Update the distance and duration of a track
     */    
    public boolean updateTrack(long trackId ,float accLength,  long accTime) {
            ContentValues args = new ContentValues();
            args.put(DatabaseHelper.KEY_TRACK_DISTANCE, accLength);
            args.put(DatabaseHelper.KEY_TRACK_DURATION, accTime);
	    // True only when exactly one track row was updated.
	    return mDb.update(DatabaseHelper.DATABASE_TRACK_TABLE, args, DatabaseHelper.KEY_ROWID + "=" + trackId, null) == 1;
    }
    
    /**
     * The two deletes are separate statements. The result is true only if both removed rows, so a
     * track with no points returns false even though its track row is deleted.
     */
    public boolean deleteTrack(long trackId) 
        { boolean status1 = false; boolean status2=false;
        if(mDb.delete(DatabaseHelper.DATABASE_LOCATION_TABLE, DatabaseHelper.KEY_TRACK_ID + " = " + trackId, null) > 0) status1 = true;
        if(mDb.delete(DatabaseHelper.DATABASE_TRACK_TABLE, DatabaseHelper.KEY_ROWID + " = " + trackId, null) > 0) status2 = true;
        return status1 && status2;
        }


	/**
	 * Gives, for each opponent track, the latest point at or before accTime. Example: points at
	 * 10, 20 and 30 s with accTime 25 give the point at 20 s; with no such point, the entry has
	 * distance 0 and time accTime.
	 */
	public DistanceDurationView[] fetchLastKnownOpponentPositions(
			long[] opponentTrackIds, long accTime) {
		int numberOfOpponents = opponentTrackIds.length;
		DistanceDurationView[] res = new DistanceDurationView[numberOfOpponents];
		for(int i=0; i<numberOfOpponents; i++) {
            // Runs one query per opponent, each limited to a single row.
            Cursor c = mDb.query(DatabaseHelper.DATABASE_LOCATION_TABLE, 
            		new String[] {DatabaseHelper.KEY_ACC_LENGTH, DatabaseHelper.KEY_ACC_TIME}, 
            		DatabaseHelper.KEY_TRACK_ID + " = " + opponentTrackIds[i] + " and " +
            				DatabaseHelper.KEY_ACC_TIME + " <= " + accTime, 
            				null, null, null, DatabaseHelper.KEY_ACC_TIME + " DESC", "1");//the string contains the max number of results to get
            if(c.moveToFirst()) {
				res[i] = new DistanceDurationView(opponentTrackIds[i], c.getFloat(c.getColumnIndex(DatabaseHelper.KEY_ACC_LENGTH)), 
			               						  c.getLong(c.getColumnIndex(DatabaseHelper.KEY_ACC_TIME)), "");
			}
            else {
				res[i] = new DistanceDurationView(opponentTrackIds[i], 0.0f, accTime, "");
            }
            c.close();
		}
		return res;
	}

	/**
	 * Builds a day/month label from each track's start time. Time.month is zero-based, hence the
	 * +1, so a start on 5 March gives "5/3"; an unknown id gives "NA".
	 */
	public String[] fetchTrackNames(long[] opponentTrackIds) {
		String[] res = new String[opponentTrackIds.length];
		for(int i=0; i<opponentTrackIds.length; i++) {
            Cursor c = mDb.query(DatabaseHelper.DATABASE_TRACK_TABLE, 
            		new String[] {DatabaseHelper.KEY_TRACK_START_TIME}, 
            		DatabaseHelper.KEY_ROWID + "=" + opponentTrackIds[i], 
            				null, null, null, null);
            if(c.moveToFirst()) {
            	long startTime = c.getLong(c.getColumnIndex(DatabaseHelper.KEY_TRACK_START_TIME));
            	Time t = new Time();
            	t.set(startTime);
            	res[i] = t.monthDay + "/" + (t.month+1);
            }
            else {
				res[i] = "NA";
            }
            c.close();
		}
		return res;
	}
	
	
    /**
     * spm and bpm arrive as ints and are stored in float columns.
     */
    public long insertSongOnPlaylist(long trackId, long accTime, int spm, int playingBpm, String playingPath, String artist, String songTitle) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.KEY_TRACK_ID, trackId);
        initialValues.put(DatabaseHelper.KEY_ACC_TIME, accTime);
        initialValues.put(DatabaseHelper.KEY_SPM, spm);
        initialValues.put(DatabaseHelper.KEY_BPM, playingBpm);
        initialValues.put(DatabaseHelper.KEY_ABSOLUTE_PATH, playingPath);
        initialValues.put(DatabaseHelper.KEY_ARTIST, artist);
        initialValues.put(DatabaseHelper.KEY_TITLE, songTitle);
        
        return mDb.insert(DatabaseHelper.DATABASE_PLAYLIST_TABLE, null, initialValues);
    }

	/**
	 * Entries come back in order of accTime, earliest first.
	 */
	public Cursor fetchPlaylistForCurrentTrack(long trackId) {
		 return mDb.query(DatabaseHelper.DATABASE_PLAYLIST_TABLE, 
	            		new String[] {DatabaseHelper.KEY_ACC_TIME, DatabaseHelper.KEY_ABSOLUTE_PATH, 
	            		DatabaseHelper.KEY_SPM, DatabaseHelper.KEY_BPM, DatabaseHelper.KEY_ARTIST, DatabaseHelper.KEY_TITLE}, 
	            		DatabaseHelper.KEY_TRACK_ID + " = " + trackId, null, null, null, DatabaseHelper.KEY_ACC_TIME );
	}
	
	//Bpm caching done in this class as well.
	public long insertBpmCacheEntry(String absolutePath, double bpm, boolean active) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.KEY_ABSOLUTE_PATH, absolutePath);
        initialValues.put(DatabaseHelper.KEY_BPM, bpm);
        initialValues.put(DatabaseHelper.KEY_ACTIVE, active);
       
        // Returns 0 without inserting when the handle is not open, instead of the -1 that insert
        // returns on error.
        return mDb.isOpen() ? mDb.insert(DatabaseHelper.DATABASE_BPM_CACHE_TABLE, null, initialValues): 0;
	}
	
    /**
     * Queries the bpm cache, not locations, with a prefix match on the path, up to 50000 rows; %
     * or _ in the criteria also act as LIKE wildcards.
     */
    public Cursor fetchAllNotes(String playlistCriteria)
    {
        return mDb.query(DatabaseHelper.DATABASE_BPM_CACHE_TABLE, new String[] {
        		DatabaseHelper.KEY_ROWID, 
        		DatabaseHelper.KEY_ABSOLUTE_PATH, 
        		DatabaseHelper.KEY_BPM,
        		DatabaseHelper.KEY_ACTIVE,
        }, DatabaseHelper.KEY_ABSOLUTE_PATH + " LIKE ?", 
        new String[] { playlistCriteria +"%"}, null, null, null, "50000");
    }
    
    /**
     * Orders active entries by distance from the target, using the smaller of the bpm and double
     * the bpm. Example: target 160 puts 82 (min(78, 4) = 4) ahead of 150 (min(10, 140) = 10); only
     * the first row is returned.
     */
    public Cursor findClosestRandom(int bpm, String playlistCriteria)
    {
        return mDb.query(DatabaseHelper.DATABASE_BPM_CACHE_TABLE, new String[] {
        		DatabaseHelper.KEY_ROWID, 
        		DatabaseHelper.KEY_ABSOLUTE_PATH, 
        		DatabaseHelper.KEY_BPM
        }, DatabaseHelper.KEY_ABSOLUTE_PATH + " LIKE ? AND "+ 
        		DatabaseHelper.KEY_ACTIVE + " = 1 ", new String[] { playlistCriteria +"%"}, null, null, "min(abs(" + DatabaseHelper.KEY_BPM + " - " + bpm + "), abs(" + DatabaseHelper.KEY_BPM + " * 2 - " + bpm +"))" , "1");
    }
    
    public void remove(int id) {
        mDb.delete(DatabaseHelper.DATABASE_BPM_CACHE_TABLE, DatabaseHelper.KEY_ROWID + " = " + id, null);
    }
    
    /**
     * An entry matches if its bpm, or its bpm doubled, rounds to within tollerence of the target.
     * Example: for 160 with tolerance 3, 158 and 81 (162) match but 170 does not. Results are
     * ordered by increment, where SQLite puts NULL first, up to 100 rows.
     */
    public Cursor findTracksWithinTollerance(int bpm, String playlistCriteria, int tollerence)
    {
        return mDb.query(DatabaseHelper.DATABASE_BPM_CACHE_TABLE, new String[] {
        		DatabaseHelper.KEY_ROWID, 
        		DatabaseHelper.KEY_ABSOLUTE_PATH, 
        		DatabaseHelper.KEY_BPM,
        }, DatabaseHelper.KEY_ABSOLUTE_PATH + " LIKE ? AND "
        		+ "(round(abs(" + DatabaseHelper.KEY_BPM + " - " + bpm + "),0) <= " + tollerence + " OR " 
        		+ "round(abs(" + DatabaseHelper.KEY_BPM + " * 2 - " + bpm +"),0) <= " + tollerence  + ") AND " + 
        		DatabaseHelper.KEY_ACTIVE + " = 1 ", new String[] { playlistCriteria +"%"}, null, null, DatabaseHelper.KEY_INCREMENT, "100");
    }
    
    /**
     * Reads and then writes in two steps and updates every row with this path. A path that is
     * absent reads as active, writes false, matches no row and returns false.
     */
    public boolean switchActive(String absolutePath) {
    	boolean old = fetchActiveStatus(absolutePath);
    	ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_ACTIVE, !old);

        String WHERE = DatabaseHelper.KEY_ABSOLUTE_PATH + " = ?";
        return mDb.update(DatabaseHelper.DATABASE_BPM_CACHE_TABLE, values, WHERE, new String[] { absolutePath }) > 0;
    }
    
    /**
     * moveToNext on a fresh cursor lands on the first row; a path with no row is treated as
     * active.
     */
    public boolean fetchActiveStatus(String absolutePath) {
    	Cursor c = mDb.query(DatabaseHelper.DATABASE_BPM_CACHE_TABLE, new String[] { DatabaseHelper.KEY_ACTIVE }, DatabaseHelper.KEY_ABSOLUTE_PATH + " = ?", 
                new String[] { absolutePath }, null, null, null, "1");
    	 if (c.moveToNext()) {
    		 boolean result = c.getInt(c.getColumnIndex(DatabaseHelper.KEY_ACTIVE)) == 1;
    		 c.close();
    		 return result;
    	 } else {
    		 c.close();
    		 return true;
    	 }

    }
    
    /**
     * The increment sets the order of results in findTracksWithinTollerance.
     */
    public boolean updateSongIncrement(String absolutePath, int newIncrement)
    {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_INCREMENT, newIncrement);

        String WHERE = DatabaseHelper.KEY_ABSOLUTE_PATH + " = ?";
        return mDb.update(DatabaseHelper.DATABASE_BPM_CACHE_TABLE, values, WHERE, new String[] { absolutePath }) > 0;
    }

    /**
     * Reads the unit preference through Formatter.useMiles and delegates to the other overload.
     */
    public Cursor fetchSplitTimes(long trackId, Context context) {
        boolean useMiles = Formatter.useMiles(context, null);
        return fetchSplitTimes(trackId, useMiles);
    }

    public Cursor fetchSplitTimes(long trackId, boolean useMiles)
    {
        // The "1=0" seed lets every boundary condition start with OR, and the list is closed at
        // 630.
        StringBuilder WHERE = new StringBuilder(DatabaseHelper.KEY_TRACK_ID + " = " + trackId + " AND ( 1=0 ");
        int stepSize;
        if(useMiles) {
            // The step is Formatter.milesToKilometer times 1000, truncated to whole metres.
            stepSize = (int) (1000.0f * Formatter.milesToKilometer); // Miles
        } else {
            stepSize = 1000; // Kilometers
        }
        // Keeps the point whose segment crosses each boundary m below 50000, where the previous
        // length (accLength minus deltaLength) is below m and accLength reaches m. Example:
        // accLength 1005 and deltaLength 10 give 995 < 1000 <= 1005, which marks the 1000 m split.
        // SQL's AND binds tighter than OR, so each pair stays grouped.
        for(int m = stepSize; m < 50000; m += stepSize) {
            WHERE.append(" OR " + DatabaseHelper.KEY_ACC_LENGTH + " - " + DatabaseHelper.KEY_DELTA_LENGTH + " < " + m + " AND " +DatabaseHelper.KEY_ACC_LENGTH + " >= " + m);
        }
        WHERE.append(" ) ");

        // Splits come back ordered by time, at most 1000 rows.
        return mDb.query(DatabaseHelper.DATABASE_LOCATION_TABLE, new String[] {
                        DatabaseHelper.KEY_ACC_TIME,
                        DatabaseHelper.KEY_ACC_LENGTH,
        }, WHERE.toString(), null, null, null, DatabaseHelper.KEY_ACC_TIME, "1000");
    }
}

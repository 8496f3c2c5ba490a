/*
 * Defines the SQLite schema as table and column names, CREATE and ALTER statements, and a
 * migration that steps by version. The base tables hold location points per track, track summaries
 * and a state table of track ids; later steps add a bpm cache keyed by file path, a playlist table
 * and extra location columns. onCreate builds the three base tables and then replays onUpgrade
 * from version 1, so a fresh install and an upgraded one run the same later steps and reach the
 * same schema.
 */
package dk.quamevan.recordbeater.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * A custom database helper class
 */
public class DatabaseHelper extends SQLiteOpenHelper 
{

	public static final String TAG = "DatabaseHelper";
	// Database Variables
	public static final String DATABASE_NAME = "recordbeater";
	public static final String DATABASE_TRACK_TABLE = "tracks";
	public static final String DATABASE_LOCATION_TABLE = "locations";
	public static final String DATABASE_STATE_TABLE = "mainState";
	public static final String DATABASE_PLAYLIST_TABLE = "playlist";
	/**
	 * Raising this makes Android call onUpgrade with the stored and new versions, so each new
	 * version needs its own block in onUpgrade, guarded by oldVersion < n and newVersion >= n.
	 */
	private static final int DATABASE_VERSION = 4;

	// Location Table Keys
	public static final String KEY_ROWID = "_id";
	public static final String KEY_GEO_LAT = "geopointlat";
	public static final String KEY_GEO_LONG = "geopointlong";
	public static final String KEY_DELTA_TIME = "deltaTime";
	public static final String KEY_ACC_TIME = "accTime";
	public static final String KEY_DELTA_LENGTH = "deltaLength";
	public static final String KEY_ACC_LENGTH = "accLength";
	public static final String KEY_SPM = "spm";
	public static final String KEY_ALTITUDE = "altitude";
	public static final String KEY_HR = "hr";
	
	//Playlist table Keys
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BPM = "bpm";
	public static final String KEY_ABSOLUTE_PATH = "absolutePath";
	public static final String KEY_TIMESTAMP = "timestamp";
	
	//Track table keys
	public static final String KEY_TRACK_START_TIME = "startTime";
	public static final String KEY_TRACK_DISTANCE = "distance";
	public static final String KEY_TRACK_DURATION = "duration";
	
	//Both 
	public static final String KEY_TRACK_ID = "trackId";
	
	//State table keys
	public static final String KEY_STATE = "state";
	
	// Bpm cache table
	public static final String DATABASE_BPM_CACHE_TABLE = "bpmCache";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_INCREMENT = "increment";
	
	
	
	/**
	 * Rows are only appended; LocationDbAdapter treats the trackId of the row with the highest _id
	 * as the current track.
	 */
	private static final String DATABASE_STATE_TABLE_CREATE =
			"create table IF NOT EXISTS "  + DATABASE_STATE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_TRACK_ID + " integer" +  "); ";
        


	private static final String DATABASE_CREATE_TRACK_TABLE = 
			"create table IF NOT EXISTS " + DATABASE_TRACK_TABLE  + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_TRACK_START_TIME + " long not null, " + KEY_TRACK_DISTANCE + " float, "
			+ KEY_TRACK_DURATION + " long" + "); ";
	
	/**
	 * spm, altitude and hr are absent here because onCreate replays the ALTER steps; listing them
	 * in this CREATE would make those ALTERs fail with a duplicate column.
	 */
	private static final String DATABASE_CREATE_LOCATION_TABLE = 
			"create table IF NOT EXISTS " + DATABASE_LOCATION_TABLE  + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_GEO_LONG + " float not null, " + KEY_GEO_LAT + " float not null, "
			+ KEY_DELTA_TIME + " long not null, " + KEY_ACC_TIME + " long not null, " 
			+ KEY_DELTA_LENGTH + " float not null, " + KEY_ACC_LENGTH + " float not null, "
			+ KEY_TRACK_ID + " integer not null" + "); ";

	/**
	 * Created only by upgrade step 2; the increment column comes later through an ALTER in step 3.
	 */
	private static final String DATABASE_BPM_CACHE_TABLE_CREATE =
			"create table IF NOT EXISTS "  + DATABASE_BPM_CACHE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_BPM + " float, " + KEY_ABSOLUTE_PATH + " text, " + KEY_ACTIVE  + " boolean" +  "); ";

	private static final String DATABASE_PLAYLIST_TABLE_CREATE =
			"create table IF NOT EXISTS "  + DATABASE_PLAYLIST_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_TRACK_ID + " integer, " + KEY_ACC_TIME  + " long not null, " + KEY_SPM +  " float, "
			+ KEY_BPM + " float, " + KEY_ABSOLUTE_PATH + " text, " + KEY_ARTIST + " text, " + KEY_TITLE + " text" + "); ";
	
	
	/**
	 * SQLite's ADD COLUMN fails if the column already exists, so each ALTER must run exactly once,
	 * which the version guards in onUpgrade ensure.
	 */
	private static final String ALTER_TABLE_LOCATIONS_ADD_ALTITUDE = "ALTER TABLE " + DATABASE_LOCATION_TABLE + " ADD COLUMN " + KEY_ALTITUDE + " float;";
	private static final String ALTER_TABLE_LOCATIONS_ADD_SPM = "ALTER TABLE " + DATABASE_LOCATION_TABLE + " ADD COLUMN " + KEY_SPM + " float;";
	private static final String ALTER_TABLE_LOCATIONS_ADD_HR = "ALTER TABLE " + DATABASE_LOCATION_TABLE + " ADD COLUMN " + KEY_HR + " float;";
	private static final String ALTER_TABLE_BPM_CACHE_ADD_INCREMENT = "ALTER TABLE " + DATABASE_BPM_CACHE_TABLE + " ADD COLUMN " + KEY_INCREMENT + " integer;";
	

	/**
	 * Constructor
	 */
	DatabaseHelper(Context context) 
	{
		// The package-private constructor lets only classes in this package build the helper; the
		// database is opened and migrated on the first getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * onCreate - create the DataBase
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{		
        db.execSQL(DATABASE_STATE_TABLE_CREATE);
        db.execSQL(DATABASE_CREATE_TRACK_TABLE);
        db.execSQL(DATABASE_CREATE_LOCATION_TABLE);
        // On a fresh install this calls onUpgrade(db, 1, 4), which runs the steps for versions 2,
        // 3 and 4 in order.
        onUpgrade(db, 1, DATABASE_VERSION);//run all updates at creation time.
	}

   /**
    * onUpgrade - apply every schema step between oldVersion and newVersion
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
   {
	   Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
               + newVersion);
		 
	   // Example: upgrading from version 2 to 4 skips this block and runs only the blocks for 3
	   // and 4.
	   if ( newVersion >= 2 && oldVersion < 2)
		{ 
		   db.execSQL(DATABASE_BPM_CACHE_TABLE_CREATE);
		}
	   
	   if ( newVersion >= 3 && oldVersion < 3)
		{ 
		   db.execSQL(ALTER_TABLE_LOCATIONS_ADD_SPM); //Add new column
		   db.execSQL(ALTER_TABLE_LOCATIONS_ADD_ALTITUDE); //Add new column
		   // The bpm cache table must already exist here; on a path starting at version 1, step 2
		   // above has just created it.
		   db.execSQL(ALTER_TABLE_BPM_CACHE_ADD_INCREMENT); //Add new column
		   db.execSQL(DATABASE_PLAYLIST_TABLE_CREATE);
		}
	   if ( newVersion >= 4 && oldVersion < 4)
		{ 
		   db.execSQL(ALTER_TABLE_LOCATIONS_ADD_HR); //Add new column
		}
   }
}

/*
 * Stand-in for the system media store's audio table (MediaStore.Audio.Media, authority "media"),
 * which Robolectric does not have. Register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, "media"). Each query lists the audio
 * files found under the external storage folder at that moment, with the columns _id, artist,
 * title and _data (the file's path). Artist and title come from the file's ID3v2 TPE1 and TIT2
 * frames when it has them; otherwise the artist is "<unknown>" and the title is the file name
 * without its extension. The caller's projection, selection, arguments and order are applied by
 * SQLite to these rows, as the media store does.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

	private static final List<String> AUDIO = Arrays.asList("mp3", "wma", "ogg", "wav", "m4a");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<File> files = new ArrayList<File>();
		collect(Environment.getExternalStorageDirectory(), files);
		SQLiteDatabase db = SQLiteDatabase.create(null);
		try {
			db.execSQL("create table audio (_id integer primary key, artist text, title text, _data text)");
			for (File f : files) {
				String[] tags = tags(f);
				String name = f.getName();
				ContentValues row = new ContentValues();
				row.put("artist", tags[0] != null ? tags[0] : "<unknown>");
				row.put("title", tags[1] != null ? tags[1] : name.substring(0, name.lastIndexOf('.')));
				row.put("_data", f.getAbsolutePath());
				db.insert("audio", null, row);
			}
			Cursor c = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
			MatrixCursor result = new MatrixCursor(c.getColumnNames());
			while (c.moveToNext()) {
				Object[] values = new Object[c.getColumnCount()];
				for (int i = 0; i < values.length; i++)
					values[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
				result.addRow(values);
			}
			c.close();
			return result;
		} finally {
			db.close();
		}
	}

	private static void collect(File folder, List<File> into) {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		Arrays.sort(children);
		for (File f : children) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory())
				collect(f, into);
			else if (name.lastIndexOf('.') > 0 && AUDIO.contains(name.substring(name.lastIndexOf('.') + 1)))
				into.add(f);
		}
	}

	/** The TPE1 (artist) and TIT2 (title) text of an ID3v2.3 or 2.4 tag at the file's start; null where absent. */
	private static String[] tags(File f) {
		String[] found = new String[2];
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			byte[] header = new byte[10];
			in.readFully(header);
			int version = header[3];
			if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4))
				return found;
			int left = synchsafe(header, 6);
			while (left > 10) {
				byte[] frame = new byte[10];
				in.readFully(frame);
				String id = new String(frame, 0, 4, "ISO-8859-1");
				int size = version == 4 ? synchsafe(frame, 4) : ByteBuffer.wrap(frame, 4, 4).getInt();
				if (frame[0] == 0 || size <= 0 || size > left - 10)
					break;
				byte[] data = new byte[size];
				in.readFully(data);
				left -= 10 + size;
				int slot = id.equals("TPE1") ? 0 : id.equals("TIT2") ? 1 : -1;
				if (slot >= 0)
					found[slot] = text(data);
			}
		} catch (IOException e) {
			// A short or unreadable file has no tags.
		}
		return found;
	}

	private static int synchsafe(byte[] b, int at) {
		return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
	}

	/** A text frame's value: its first byte names the encoding (0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8). */
	private static String text(byte[] data) {
		String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
		if (data.length == 0 || data[0] < 0 || data[0] > 3)
			return null;
		String s = new String(data, 1, data.length - 1, Charset.forName(charsets[data[0]]));
		int end = s.indexOf('\0');
		s = end >= 0 ? s.substring(0, end) : s;
		return s.length() > 0 ? s : null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

/*
 * Stores outgoing events and received push alarms in a local SQLite database through
 * SQLiteOpenHelper. Events sit in one table that acts as a queue: create appends a row, read
 * returns the highest-priority oldest row without removing it, delete and delete(int) remove rows,
 * and deleteType prunes later events of one type. Push alarms carry display and alert settings:
 * createPushAlarm stores each one unless its identification is already present, readPushAlarm
 * returns the earliest unacknowledged one, ackPushAlarm marks it, and deletePushAlarms clears
 * acknowledged rows. Each public data method takes the shared lock, opens the database, does its
 * work, then closes it before unlocking, so calls on one instance run one at a time.
 */
package com.miverel.esafemepro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.models.PushAlarm;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Schema creation and migration run through the SQLiteOpenHelper callbacks; because every method
 * closes the database when it finishes, the next call reopens it through getReadableDatabase or
 * getWritableDatabase.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * and recreates every table, so stored events and alarms are lost.
	 */
	private static final int DATABASE_VERSION = 6;

	private static final String DATABASE_NAME = "events.db";
	/**
	 * Event queue table; its column order must stay in step with the event NUM_COL_ indexes below.
	 */
	private static final String TABLE_EVENTS = "Table_events";
	private static final String TABLE_EVENTS_SMS = "Table_events_sms";
	private static final String TABLE_PUSH_ALARMS = "Table_push_alarms";

	private static final String COL_ID = "id";
	private static final String COL_TYPE = "type";
	private static final String COL_DATA = "data";
	private static final String COL_SYSDATE = "sysdate";
	private static final String COL_VALIDGPS = "validgps";
	private static final String COL_GPSDATE = "gpsdate";
	private static final String COL_LATITUDE = "latitude";
	private static final String COL_LONGITUDE = "longitude";
	private static final String COL_ALTITUDE = "altitude";
	private static final String COL_SPEED = "speed";
	private static final String COL_BEARING = "bearing";
	private static final String COL_DEST = "dest";
	/**
	 * create always writes "0" here, and read never loads it back.
	 */
	private static final String COL_SMS = "sms";
	private static final String COL_PRIORITY = "priority";

	private static final String COL_TITLE_TEXT = "title_text";
	private static final String COL_TITLE_COLOR = "title_color";
	private static final String COL_TITLE_BACKGROUND = "title_background";
	private static final String COL_TITLE_SIZE = "title_size";
	private static final String COL_TITLE_STYLE = "title_style";
	private static final String COL_MESSAGE_TEXT = "message_text";
	private static final String COL_MESSAGE_COLOR = "message_color";
	private static final String COL_MESSAGE_BACKGROUND = "message_background";
	private static final String COL_MESSAGE_SIZE = "message_size";
	private static final String COL_MESSAGE_STYLE = "message_style";

	private static final String COL_BUTTON_ACK_TEXT = "button_ack_text";
	private static final String COL_BUTTON_ACK_COLOR = "button_ack_color";
	private static final String COL_BUTTON_ACK_BACKGROUND = "button_ack_background";
	private static final String COL_BUTTON_NACK_TEXT = "button_nack_text";
	private static final String COL_BUTTON_NACK_COLOR = "button_nack_color";
	private static final String COL_BUTTON_NACK_BACKGROUND = "button_nack_background";
	private static final String COL_DURATION = "duration";
	private static final String COL_VOLUME_MAX = "volume_max";
	private static final String COL_SOUND = "sound";
	private static final String COL_VIBRATOR = "vibrator";
	private static final String COL_FLASH_CAMERA = "flash_camera";
	private static final String COL_FLASH_SCREEN = "flash_screen";
	private static final String COL_BUTTON_MUTE = "button_mute";
	private static final String COL_BUTTON_MUTE_BACKGROUND = "button_mute_background";
	private static final String COL_BUTTON_MUTE_ICON_COLOR = "button_mute_icon_color";
	private static final String COL_BUTTON_MAP_BACKGROUND = "button_map_background";
	private static final String COL_BUTTON_MAP_ICON_COLOR = "button_map_icon_color";
	private static final String COL_METADATA = "metadata";
	private static final String COL_DATE = "date";
	private static final String COL_INDOOR = "indoor";
	private static final String COL_ACK = "ack";
	private static final String COL_IDENTIFICATION = "identification";

	/**
	 * Positions of each column in a full-row query of the event table; they hold only while the
	 * CREATE TABLE statement keeps its column order. Index 12 is the sms column, which read does
	 * not load, so priority sits at 13.
	 */
	private static final int NUM_COL_ID = 0;
	private static final int NUM_COL_TYPE = 1;
	private static final int NUM_COL_DATA = 2;
	private static final int NUM_COL_SYSDATE = 3;
	private static final int NUM_COL_VALIDGPS = 4;
	private static final int NUM_COL_GPSDATE = 5;
	private static final int NUM_COL_LATITUDE = 6;
	private static final int NUM_COL_LONGITUDE = 7;
	private static final int NUM_COL_ALTITUDE = 8;
	private static final int NUM_COL_SPEED = 9;
	private static final int NUM_COL_BEARING = 10;
	private static final int NUM_COL_DEST = 11;
	private static final int NUM_COL_PRIORITY = 13;

	/**
	 * Positions in the push alarm table, where id is also 0; numbering restarts at 1 after id, so
	 * these overlap the event indexes and must only be used on push alarm cursors.
	 */
	private static final int NUM_COL_TITLE_TEXT = 1;
	private static final int NUM_COL_TITLE_COLOR = 2;
	private static final int NUM_COL_TITLE_BACKGROUND = 3;
	private static final int NUM_COL_TITLE_SIZE = 4;
	private static final int NUM_COL_TITLE_STYLE = 5;
	private static final int NUM_COL_MESSAGE_TEXT = 6;
	private static final int NUM_COL_MESSAGE_COLOR = 7;
	private static final int NUM_COL_MESSAGE_BACKGROUND = 8;
	private static final int NUM_COL_MESSAGE_SIZE = 9;
	private static final int NUM_COL_MESSAGE_STYLE = 10;

	private static final int NUM_COL_BUTTON_ACK_TEXT = 11;
	private static final int NUM_COL_BUTTON_ACK_COLOR = 12;
	private static final int NUM_COL_BUTTON_ACK_BACKGROUND = 13;
	private static final int NUM_COL_BUTTON_NACK_TEXT = 14;
	private static final int NUM_COL_BUTTON_NACK_COLOR = 15;
	private static final int NUM_COL_BUTTON_NACK_BACKGROUND = 16;
	private static final int NUM_COL_DURATION = 17;
	private static final int NUM_COL_VOLUME_MAX = 18;
	private static final int NUM_COL_SOUND = 19;
	private static final int NUM_COL_VIBRATOR = 20;
	private static final int NUM_COL_FLASH_CAMERA = 21;
	private static final int NUM_COL_FLASH_SCREEN = 22;
	private static final int NUM_COL_BUTTON_MUTE = 23;
	private static final int NUM_COL_BUTTON_MUTE_BACKGROUND = 24;
	private static final int NUM_COL_BUTTON_MUTE_ICON_COLOR = 25;
	private static final int NUM_COL_BUTTON_MAP_BACKGROUND = 26;
	private static final int NUM_COL_BUTTON_MAP_ICON_COLOR = 27;
	private static final int NUM_COL_METADATA = 28;
	private static final int NUM_COL_DATE = 29;
	private static final int NUM_COL_INDOOR = 30;
	/**
	 * Index 31 is the ack column, which is not copied into PushAlarm, so identification is the
	 * 33rd column at index 32.
	 */
	private static final int NUM_COL_IDENTIFICATION = 32;

	/**
	 * Serializes every data method of this instance, because each one closes the helper's shared
	 * database at its end and an overlapping call would otherwise find it closed in the middle of
	 * a query. Separate DatabaseHandler instances each hold their own lock and do not exclude one
	 * another.
	 */
	private final Lock lock = new ReentrantLock();

	/***************************************************************************************************************************************************************/

	public DatabaseHandler(Context context) {
		// A null CursorFactory selects the default cursors; the database file is opened only on
		// the first getReadableDatabase or getWritableDatabase call, and onCreate or onUpgrade
		// runs at that point.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/***************************************************************************************************************************************************************/

	@Override
	public void onCreate(SQLiteDatabase db) {

		String query;

		// Apart from the id and the data blob, every event column is TEXT and all are NOT NULL, so
		// create must supply each value; read then parses the numbers back out of the text through
		// the cursor getters.
		query = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS + " (" + //
				COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + //
				COL_TYPE + " TEXT NOT NULL, " + //
				COL_DATA + " BLOB NOT NULL, " + //
				COL_SYSDATE + " TEXT NOT NULL, " + //
				COL_VALIDGPS + " TEXT NOT NULL, " + //
				COL_GPSDATE + " TEXT NOT NULL, " + //
				COL_LATITUDE + " TEXT NOT NULL, " + //
				COL_LONGITUDE + " TEXT NOT NULL, " + //
				COL_ALTITUDE + " TEXT NOT NULL, " + //
				COL_SPEED + " TEXT NOT NULL, " + //
				COL_BEARING + " TEXT NOT NULL, " + //
				COL_DEST + " TEXT NOT NULL, " + //
				COL_SMS + " TEXT NOT NULL, " + //
				COL_PRIORITY + " TEXT NOT NULL);";

		db.execSQL(query);

		// Same column layout as the event table, so the event NUM_COL_ indexes match its rows as
		// well.
		query = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS_SMS + " (" + //
				COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + //
				COL_TYPE + " TEXT NOT NULL, " + //
				COL_DATA + " BLOB NOT NULL, " + //
				COL_SYSDATE + " TEXT NOT NULL, " + //
				COL_VALIDGPS + " TEXT NOT NULL, " + //
				COL_GPSDATE + " TEXT NOT NULL, " + //
				COL_LATITUDE + " TEXT NOT NULL, " + //
				COL_LONGITUDE + " TEXT NOT NULL, " + //
				COL_ALTITUDE + " TEXT NOT NULL, " + //
				COL_SPEED + " TEXT NOT NULL, " + //
				COL_BEARING + " TEXT NOT NULL, " + //
				COL_DEST + " TEXT NOT NULL, " + //
				COL_SMS + " TEXT NOT NULL, " + //
				COL_PRIORITY + " TEXT NOT NULL);";

		db.execSQL(query);

		// Only the four text fields and metadata are NOT NULL; ack defaults to 0 so a new alarm
		// starts unacknowledged, and identification is UNIQUE, which lets createPushAlarm skip an
		// alarm already stored. SQLite treats each NULL as distinct under UNIQUE, so rows without
		// an identification never collide.
		query = "CREATE TABLE IF NOT EXISTS " + TABLE_PUSH_ALARMS + " (" + //
				COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + //
				COL_TITLE_TEXT + " TEXT NOT NULL, " + //
				COL_TITLE_COLOR + " INTEGER, " + //
				COL_TITLE_BACKGROUND + " INTEGER, " + //
				COL_TITLE_SIZE + " FLOAT, " + //
				COL_TITLE_STYLE + " INTEGER, " + //
				COL_MESSAGE_TEXT + " TEXT NOT NULL, " + //
				COL_MESSAGE_COLOR + " INTEGER, " + //
				COL_MESSAGE_BACKGROUND + " INTEGER, " + //
				COL_MESSAGE_SIZE + " FLOAT, " + //
				COL_MESSAGE_STYLE + " INTEGER, " + //
				COL_BUTTON_ACK_TEXT + " TEXT NOT NULL, " + //
				COL_BUTTON_ACK_COLOR + " INTEGER, " + //
				COL_BUTTON_ACK_BACKGROUND + " INTEGER, " + //
				COL_BUTTON_NACK_TEXT + " TEXT NOT NULL, " + //
				COL_BUTTON_NACK_COLOR + " INTEGER, " + //
				COL_BUTTON_NACK_BACKGROUND + " INTEGER, " + //
				COL_DURATION + " INTEGER, " + //
				COL_VOLUME_MAX + " INTEGER, " + //
				COL_SOUND + " INTEGER, " + //
				COL_VIBRATOR + " INTEGER, " + //
				COL_FLASH_CAMERA + " INTEGER, " + //
				COL_FLASH_SCREEN + " INTEGER, " + //
				COL_BUTTON_MUTE + " INTEGER, " + //
				COL_BUTTON_MUTE_BACKGROUND + " INTEGER, " + //
				COL_BUTTON_MUTE_ICON_COLOR + " INTEGER, " + //
				COL_BUTTON_MAP_BACKGROUND + " INTEGER, " + //
				COL_BUTTON_MAP_ICON_COLOR + " INTEGER, " + //
				COL_METADATA + " TEXT NOT NULL, " + //
				COL_DATE + " LONG, " + //
				COL_INDOOR + " INTEGER, " + //
				COL_ACK + " INTEGER DEFAULT 0, " + //
				COL_IDENTIFICATION + " LONG UNIQUE);";

		db.execSQL(query);

	}

	/***************************************************************************************************************************************************************/

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all three tables whatever oldVersion is and rebuilds them through onCreate, so an
		// upgrade discards every pending event and alarm rather than migrating them.
		String query;

		query = "DROP TABLE IF EXISTS " + TABLE_EVENTS + ";";

		db.execSQL(query);

		query = "DROP TABLE IF EXISTS " + TABLE_EVENTS_SMS + ";";

		db.execSQL(query);

		query = "DROP TABLE IF EXISTS " + TABLE_PUSH_ALARMS + ";";

		db.execSQL(query);

		// Reusing onCreate leaves the schema identical to that of a fresh install.
		onCreate(db);

	}

	/***************************************************************************************************************************************************************/

	public long getCount() {
		lock.lock();
		SQLiteDatabase db = getReadableDatabase();

		// queryNumEntries runs a COUNT over the whole event table without loading any rows.
		long value = DatabaseUtils.queryNumEntries(db, TABLE_EVENTS);

		// After this close, the next method reopens the database through the helper.
		db.close();
		lock.unlock();
		return value;
	}

	/***************************************************************************************************************************************************************/

	public long getCount(int priority) {
		lock.lock();
		SQLiteDatabase db = getReadableDatabase();

		long value = 0;
		// Count events with at least the given priority
		String filter = COL_PRIORITY + " >= " + priority;

		// Loads every matching row only to take the cursor size; for stored priorities 1, 2 and 3
		// and an argument of 2, two rows match and 2 is returned. A null cursor leaves the count
		// at 0.
		Cursor cursor = db.query(TABLE_EVENTS, null, filter, null, null, null, null, null);

		if (cursor != null) {
			value = cursor.getCount();

			cursor.close();
		}

		db.close();
		lock.unlock();
		return value;
	}

	/***************************************************************************************************************************************************************/

	public boolean create(Event event) {
		// The id is left out of the values, so AUTOINCREMENT assigns the next one, and that id
		// then decides the event's place among equal priorities in read and its position for
		// delete and deleteType.
		lock.lock();
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(COL_TYPE, event.getType());

		values.put(COL_DATA, event.getData());

		values.put(COL_SYSDATE, event.getSysDate());

		values.put(COL_VALIDGPS, event.getValidGps());

		values.put(COL_GPSDATE, event.getGpsDate());

		values.put(COL_LATITUDE, event.getLatitude());

		values.put(COL_LONGITUDE, event.getLongitude());

		values.put(COL_ALTITUDE, event.getAltitude());

		values.put(COL_SPEED, event.getSpeed());

		values.put(COL_BEARING, event.getBearing());

		values.put(COL_DEST, event.getDest());

		values.put(COL_SMS, "0");

		values.put(COL_PRIORITY, event.getPriority());

		// insertWithOnConflict returns -1 on failure, so true means a row was written; since no id
		// is supplied and no other column is unique, REPLACE never finds an existing row to
		// overwrite.
		boolean value = (db.insertWithOnConflict(TABLE_EVENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1);

		db.close();
		lock.unlock();
		return value;
	}

	/***************************************************************************************************************************************************************/

	public Event read() {
		// Peeks at the next event without removing it; the id set on the returned object is what
		// delete(int) needs to remove that same row afterwards.
		lock.lock();
		SQLiteDatabase db = getReadableDatabase();

		Event event = null;

		String filter = "";

		// Highest priority first, then lowest id, so among equal priorities the earliest insert
		// wins: rows (id 1, priority 1), (id 2, priority 3) and (id 3, priority 3) yield id 2. The
		// limit "1" keeps the cursor to that single row.
		String sortOrder = COL_PRIORITY + " DESC," + COL_ID + " ASC";

		Cursor cursor = db.query(TABLE_EVENTS, null, filter, null, null, null, sortOrder, "1");

		// An empty table gives a cursor with no first row, and the method then returns null.
		if (cursor != null && cursor.moveToFirst()) {

			event = new Event();

			// Each value is taken by fixed index, and the cursor converts the stored TEXT into the
			// int, long, float or double the setter takes.
			event.setType(cursor.getInt(NUM_COL_TYPE));
			event.setData(cursor.getBlob(NUM_COL_DATA));
			event.setSysDate(cursor.getLong(NUM_COL_SYSDATE));
			event.setValidGps(cursor.getInt(NUM_COL_VALIDGPS));
			event.setGpsDate(cursor.getLong(NUM_COL_GPSDATE));
			event.setLatitude(cursor.getFloat(NUM_COL_LATITUDE));
			event.setLongitude(cursor.getFloat(NUM_COL_LONGITUDE));
			event.setAltitude(cursor.getDouble(NUM_COL_ALTITUDE));
			event.setSpeed(cursor.getFloat(NUM_COL_SPEED));
			event.setBearing(cursor.getFloat(NUM_COL_BEARING));
			event.setDest(cursor.getString(NUM_COL_DEST));
			event.setPriority(cursor.getInt(NUM_COL_PRIORITY));
			event.setId(cursor.getInt(NUM_COL_ID));
		}
		// close cursor
		if (cursor != null)
			cursor.close();

		db.close();
		lock.unlock();
		return event;
	}

	/***************************************************************************************************************************************************************/

	public boolean delete() {
		lock.lock();
		SQLiteDatabase db = getWritableDatabase();

		// Deleting the first selected event
		String filter = COL_ID + " = (SELECT " + COL_ID + " FROM " + TABLE_EVENTS + " ORDER BY " + COL_ID + " ASC)";

		// The scalar subquery yields the first id in ascending order, the lowest id, so the oldest
		// event is deleted whatever its priority; this is the event read returns only when no
		// later event has a higher priority. Returns false on an empty table.
		boolean value = db.delete(TABLE_EVENTS, filter, null) != 0;

		db.close();
		lock.unlock();
		return value;
	}

	/***************************************************************************************************************************************************************/

	public boolean deleteType(int type) {
		lock.lock();
		SQLiteDatabase db = getWritableDatabase();

		// Stays true when there is no event at all
		boolean value = true;
		// Selecting the oldest event
		String filter = "";

		// The oldest event is looked up first so it can be kept out of the deletion below.
		String sortOrder = COL_ID + " ASC";

		Cursor cursor = db.query(TABLE_EVENTS, null, filter, null, null, null, sortOrder, "1");

		if (cursor != null && cursor.moveToFirst()) {

			// Example: ids 4 (type 2), 5 (type 1) and 6 (type 2) with type 2 give id 4; the filter
			// type=2 AND id > 4 then removes only row 6, keeps row 4 even though it matches the
			// type, and returns true.
			int id = cursor.getInt(NUM_COL_ID);

			// Delete the events of this type that come after the oldest event

			filter = COL_TYPE + "=" + type + " AND " + COL_ID + " > " + id;

			// False when an oldest event exists but no later event has this type.
			value = (db.delete(TABLE_EVENTS, filter, null) != 0);

		}
		if (cursor != null)
			cursor.close();

		db.close();
		lock.unlock();
		return value;
	}

	/***************************************************************************************************************************************************************/

	public boolean delete(int id) {
		lock.lock();
		SQLiteDatabase db = getWritableDatabase();
		// Deleting the selected event
		String filter = COL_ID + " = " + id;

		// id is the primary key, so at most one row matches and the result is true only when that
		// event was still stored.
		int rows = db.delete(TABLE_EVENTS, filter, null);

		db.close();

		lock.unlock();

		return rows == 1;
	}

	/***************************************************************************************************************************************************************/

	public boolean createPushAlarm(PushAlarm alarm) {
		lock.lock();
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(COL_TITLE_TEXT, alarm.getTitleText());
		values.put(COL_TITLE_COLOR, alarm.getTitleColor());
		values.put(COL_TITLE_BACKGROUND, alarm.getTitleBackground());
		values.put(COL_TITLE_SIZE, alarm.getTitleSize());
		values.put(COL_TITLE_STYLE, alarm.getTitleStyle());
		values.put(COL_MESSAGE_TEXT, alarm.getMessageText());
		values.put(COL_MESSAGE_COLOR, alarm.getMessageColor());
		values.put(COL_MESSAGE_BACKGROUND, alarm.getMessageBackground());
		values.put(COL_MESSAGE_SIZE, alarm.getMessageSize());
		values.put(COL_MESSAGE_STYLE, alarm.getMessageStyle());
		values.put(COL_BUTTON_ACK_TEXT, alarm.getButtonAckText());
		values.put(COL_BUTTON_ACK_COLOR, alarm.getButtonAckColor());
		values.put(COL_BUTTON_ACK_BACKGROUND, alarm.getButtonAckBackground());
		values.put(COL_BUTTON_NACK_TEXT, alarm.getButtonNackText());
		values.put(COL_BUTTON_NACK_COLOR, alarm.getButtonNackColor());
		values.put(COL_BUTTON_NACK_BACKGROUND, alarm.getButtonNackBackground());
		values.put(COL_DURATION, alarm.getDuration());
		values.put(COL_VOLUME_MAX, alarm.getVolume());
		values.put(COL_SOUND, alarm.getSound());
		// ContentValues stores these boolean flags as 1 or 0 in the INTEGER columns, and the
		// readers turn them back with a nonzero test.
		values.put(COL_VIBRATOR, alarm.isVibrator());
		values.put(COL_FLASH_CAMERA, alarm.isFlashCamera());
		values.put(COL_FLASH_SCREEN, alarm.isFlashScreen());
		values.put(COL_BUTTON_MUTE, alarm.isButtonMute());
		values.put(COL_BUTTON_MUTE_BACKGROUND, alarm.getButtonMuteBackground());
		values.put(COL_BUTTON_MUTE_ICON_COLOR, alarm.getButtonMuteIconColor());
		values.put(COL_BUTTON_MAP_BACKGROUND, alarm.getButtonMapBackground());
		values.put(COL_BUTTON_MAP_ICON_COLOR, alarm.getButtonMapIconColor());
		values.put(COL_METADATA, alarm.getMetadata());
		values.put(COL_DATE, alarm.getDate());
		values.put(COL_INDOOR, alarm.isIndoor());
		values.put(COL_IDENTIFICATION, alarm.getIdentification());
		// The string "0" becomes integer 0 under the column's INTEGER affinity, which is the value
		// the ack=0 filter in readPushAlarm compares against.
		values.put(COL_ACK, "0");

		// With CONFLICT_IGNORE an alarm whose identification is already stored is not inserted and
		// the stored row is left as it was; insertWithOnConflict then returns -1 just as for an
		// error, so false covers both a duplicate and a failed insert.
		boolean value = (db.insertWithOnConflict(TABLE_PUSH_ALARMS, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1);

		db.close();
		lock.unlock();
		return value;
	}

	/***************************************************************************************************************************************************************/

	public PushAlarm readPushAlarm() {
		lock.lock();
		SQLiteDatabase db = getReadableDatabase();

		PushAlarm alarm = null;

		// Only alarms not yet acknowledged are candidates; all of them share ack 0, so the ack
		// sort key ties and the lowest id, the earliest stored alarm, decides.
		String filter = COL_ACK + "=0";

		String sortOrder = COL_ACK + " DESC," + COL_ID + " ASC";

		Cursor cursor = db.query(TABLE_PUSH_ALARMS, null, filter, null, null, null, sortOrder, "1");
		// Returns null when no alarm exists or every stored alarm has been acknowledged.
		if (cursor != null && cursor.moveToFirst()) {

			alarm = new PushAlarm();

			// Uses the push alarm indexes; the ack column is skipped, so a returned alarm carries
			// no acknowledgement state of its own.
			alarm.setId(cursor.getInt(NUM_COL_ID));
			alarm.setTitleText(cursor.getString(NUM_COL_TITLE_TEXT));
			alarm.setTitleColor(cursor.getInt(NUM_COL_TITLE_COLOR));
			alarm.setTitleBackground(cursor.getInt(NUM_COL_TITLE_BACKGROUND));
			alarm.setTitleSize(cursor.getFloat(NUM_COL_TITLE_SIZE));
			alarm.setTitleStyle(cursor.getInt(NUM_COL_TITLE_STYLE));
			alarm.setMessageText(cursor.getString(NUM_COL_MESSAGE_TEXT));
			alarm.setMessageColor(cursor.getInt(NUM_COL_MESSAGE_COLOR));
			alarm.setMessageBackground(cursor.getInt(NUM_COL_MESSAGE_BACKGROUND));
			alarm.setMessageSize(cursor.getFloat(NUM_COL_MESSAGE_SIZE));
			alarm.setMessageStyle(cursor.getInt(NUM_COL_MESSAGE_STYLE));
			alarm.setButtonAckText(cursor.getString(NUM_COL_BUTTON_ACK_TEXT));
			alarm.setButtonAckColor(cursor.getInt(NUM_COL_BUTTON_ACK_COLOR));
			alarm.setButtonAckBackground(cursor.getInt(NUM_COL_BUTTON_ACK_BACKGROUND));
			alarm.setButtonNackText(cursor.getString(NUM_COL_BUTTON_NACK_TEXT));
			alarm.setButtonNackColor(cursor.getInt(NUM_COL_BUTTON_NACK_COLOR));
			alarm.setButtonNackBackground(cursor.getInt(NUM_COL_BUTTON_NACK_BACKGROUND));
			alarm.setDuration(cursor.getInt(NUM_COL_DURATION));
			alarm.setVolume(cursor.getInt(NUM_COL_VOLUME_MAX));
			alarm.setSound(cursor.getInt(NUM_COL_SOUND));
			alarm.setVibrator(cursor.getInt(NUM_COL_VIBRATOR) != 0);
			alarm.setFlashCamera(cursor.getInt(NUM_COL_FLASH_CAMERA) != 0);
			alarm.setFlashScreen(cursor.getInt(NUM_COL_FLASH_SCREEN) != 0);
			alarm.setButtonMute(cursor.getInt(NUM_COL_BUTTON_MUTE) != 0);
			alarm.setButtonMuteBackground(cursor.getInt(NUM_COL_BUTTON_MUTE_BACKGROUND));
			alarm.setButtonMuteIconColor(cursor.getInt(NUM_COL_BUTTON_MUTE_ICON_COLOR));
			alarm.setButtonMapBackground(cursor.getInt(NUM_COL_BUTTON_MAP_BACKGROUND));
			alarm.setButtonMapIconColor(cursor.getInt(NUM_COL_BUTTON_MAP_ICON_COLOR));
			alarm.setMetadata(cursor.getString(NUM_COL_METADATA));
			alarm.setDate(cursor.getLong(NUM_COL_DATE));
			alarm.setIndoor(cursor.getInt(NUM_COL_INDOOR) != 0);
			alarm.setIdentification(cursor.getLong(NUM_COL_IDENTIFICATION));
		}
		// close cursor
		if (cursor != null)
			cursor.close();

		db.close();
		lock.unlock();
		return alarm;

	}

	/***************************************************************************************************************************************************************/

	public boolean ackPushAlarm(int id) {
		lock.lock();
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COL_ACK, "1");

		// updating row
		String filter = COL_ID + "=" + id;

		// Sets ack to 1 on the row with this id so readPushAlarm stops returning it and
		// deletePushAlarms will remove it; rows > 0 is false only when no alarm has that id, and
		// acking an already acknowledged alarm still returns true.
		int rows = db.update(TABLE_PUSH_ALARMS, values, filter, null);

		db.close();
		lock.unlock();

		return rows > 0;
	}

	/***************************************************************************************************************************************************************/

	public ArrayList<PushAlarm> readPushAlarms() {
		// Returns every stored alarm, acknowledged or not, each built exactly as in readPushAlarm;
		// an empty table yields an empty list, never null.
		ArrayList<PushAlarm> alarms = new ArrayList<PushAlarm>();

		lock.lock();
		SQLiteDatabase db = getReadableDatabase();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_PUSH_ALARMS;

		// No ORDER BY is given, so the list follows whatever order SQLite returns the rows in.
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {

			// A do-while fits because moveToFirst has already placed the cursor on the first row;
			// moveToNext returns false after the last row and ends the loop.
			do {

				PushAlarm alarm = new PushAlarm();

				alarm.setId(cursor.getInt(NUM_COL_ID));
				alarm.setTitleText(cursor.getString(NUM_COL_TITLE_TEXT));
				alarm.setTitleColor(cursor.getInt(NUM_COL_TITLE_COLOR));
				alarm.setTitleBackground(cursor.getInt(NUM_COL_TITLE_BACKGROUND));
				alarm.setTitleSize(cursor.getFloat(NUM_COL_TITLE_SIZE));
				alarm.setTitleStyle(cursor.getInt(NUM_COL_TITLE_STYLE));
				alarm.setMessageText(cursor.getString(NUM_COL_MESSAGE_TEXT));
				alarm.setMessageColor(cursor.getInt(NUM_COL_MESSAGE_COLOR));
				alarm.setMessageBackground(cursor.getInt(NUM_COL_MESSAGE_BACKGROUND));
				alarm.setMessageSize(cursor.getFloat(NUM_COL_MESSAGE_SIZE));
				alarm.setMessageStyle(cursor.getInt(NUM_COL_MESSAGE_STYLE));
				alarm.setButtonAckText(cursor.getString(NUM_COL_BUTTON_ACK_TEXT));
				alarm.setButtonAckColor(cursor.getInt(NUM_COL_BUTTON_ACK_COLOR));
				alarm.setButtonAckBackground(cursor.getInt(NUM_COL_BUTTON_ACK_BACKGROUND));
				alarm.setButtonNackText(cursor.getString(NUM_COL_BUTTON_NACK_TEXT));
				alarm.setButtonNackColor(cursor.getInt(NUM_COL_BUTTON_NACK_COLOR));
				alarm.setButtonNackBackground(cursor.getInt(NUM_COL_BUTTON_NACK_BACKGROUND));
				alarm.setDuration(cursor.getInt(NUM_COL_DURATION));
				alarm.setVolume(cursor.getInt(NUM_COL_VOLUME_MAX));
				alarm.setSound(cursor.getInt(NUM_COL_SOUND));
				alarm.setVibrator(cursor.getInt(NUM_COL_VIBRATOR) != 0);
				alarm.setFlashCamera(cursor.getInt(NUM_COL_FLASH_CAMERA) != 0);
				alarm.setFlashScreen(cursor.getInt(NUM_COL_FLASH_SCREEN) != 0);
				alarm.setButtonMute(cursor.getInt(NUM_COL_BUTTON_MUTE) != 0);
				alarm.setButtonMuteBackground(cursor.getInt(NUM_COL_BUTTON_MUTE_BACKGROUND));
				alarm.setButtonMuteIconColor(cursor.getInt(NUM_COL_BUTTON_MUTE_ICON_COLOR));
				alarm.setButtonMapBackground(cursor.getInt(NUM_COL_BUTTON_MAP_BACKGROUND));
				alarm.setButtonMapIconColor(cursor.getInt(NUM_COL_BUTTON_MAP_ICON_COLOR));
				alarm.setMetadata(cursor.getString(NUM_COL_METADATA));
				alarm.setDate(cursor.getLong(NUM_COL_DATE));
				alarm.setIndoor(cursor.getInt(NUM_COL_INDOOR) != 0);
				alarm.setIdentification(cursor.getLong(NUM_COL_IDENTIFICATION));
				// Adding alarm to list
				alarms.add(alarm);

			} while (cursor.moveToNext());
		}
		// close cursor
		if (cursor != null)
			cursor.close();

		db.close();
		lock.unlock();
		return alarms;
	}

	/***************************************************************************************************************************************************************/

	public boolean deletePushAlarms() {
		lock.lock();
		SQLiteDatabase db = getWritableDatabase();
		// Deleting the acknowledged push alarms
		String filter = COL_ACK + "> 0";

		// Removes every acknowledged alarm in one statement and leaves pending ones in place;
		// false means no alarm had been acknowledged.
		int rows = db.delete(TABLE_PUSH_ALARMS, filter, null);

		db.close();

		lock.unlock();

		return rows > 0;
	}

	/***************************************************************************************************************************************************************/
}

/*
 * Stores the app's cameras in table device and one account in table user, in the SQLite database
 * p2phd.db. Each method opens the database, does one job and closes it again. addDevice and
 * updateDeviceInfoByDBID share the column set that device() builds. saveUser keeps the user table
 * at one row by deleting and inserting inside one transaction.
 */
package com.mellalor.P2PHD;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The saved cameras (table device) and the saved account (table user, one row). */
public class DatabaseManager extends SQLiteOpenHelper {

	public DatabaseManager(Context context) {
		// Schema version 1; onUpgrade is empty, so raising this number would leave existing tables
		// unchanged.
		super(context, "p2phd.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns missing from an insert get their defaults: addDevice never sets snapshot or
		// ask_format_sdcard, so new rows start with a null snapshot and ask_format_sdcard 0.
		db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT,"
				+ " dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER,"
				+ " camera_channel INTEGER, snapshot BLOB, ask_format_sdcard INTEGER DEFAULT 0, cameraStatus TEXT,"
				+ " cameraShareFrom TEXT, ownerCameraId TEXT, cameraModel INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE user (name TEXT, pwd TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the new row's _id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long addDevice(String dev_nickname, String dev_uid, String dev_name, String dev_pwd, String view_acc,
			String view_pwd, int event_notification, int camera_channel, String cameraStatus,
			String cameraShareFrom, String ownerCameraId, int cameraModel) {
		ContentValues v = device(dev_uid, dev_nickname, dev_name, dev_pwd, view_acc, view_pwd, event_notification,
				camera_channel);
		v.put("cameraStatus", cameraStatus);
		v.put("cameraShareFrom", cameraShareFrom);
		v.put("ownerCameraId", ownerCameraId);
		v.put("cameraModel", cameraModel);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert("device", null, v);
		db.close();
		return id;
	}

	/**
	 * Overwrites the eight shared columns and ask_format_sdcard of the row with this _id.
	 * cameraStatus, cameraShareFrom, ownerCameraId, cameraModel and snapshot stay as they were,
	 * and no row changes if the id is absent.
	 */
	public void updateDeviceInfoByDBID(long db_id, String dev_uid, String dev_nickname, String dev_name,
			String dev_pwd, String view_acc, String view_pwd, int event_notification, int camera_channel,
			int ask_format_sdcard) {
		ContentValues v = device(dev_uid, dev_nickname, dev_name, dev_pwd, view_acc, view_pwd, event_notification,
				camera_channel);
		v.put("ask_format_sdcard", ask_format_sdcard);
		SQLiteDatabase db = getWritableDatabase();
		db.update("device", v, "_id=?", new String[] { String.valueOf(db_id) });
		db.close();
	}

	/**
	 * Deletes every row whose dev_uid matches exactly; case counts here, unlike the screens'
	 * lookups.
	 */
	public void removeDeviceByUID(String dev_uid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("device", "dev_uid=?", new String[] { dev_uid });
		db.close();
	}

	/** Stores the account, replacing the one stored before. */
	public void saveUser(String name, String pwd) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("pwd", pwd);
		SQLiteDatabase db = getWritableDatabase();
		// Delete and insert commit together, so readers never see the table between the two steps.
		db.beginTransaction();
		db.delete("user", null, null);
		db.insert("user", null, v);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/** {name, pwd}, or null when none is stored. */
	public String[] getUser() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("user", new String[] { "name", "pwd" }, null, null, null, null, null);
		// Only the first row is read; with the saveUser rule there is at most one.
		String[] user = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		c.close();
		db.close();
		return user;
	}

	/**
	 * The eight columns that addDevice and updateDeviceInfoByDBID both write.
	 */
	private static ContentValues device(String dev_uid, String dev_nickname, String dev_name, String dev_pwd,
			String view_acc, String view_pwd, int event_notification, int camera_channel) {
		ContentValues v = new ContentValues();
		v.put("dev_nickname", dev_nickname);
		v.put("dev_uid", dev_uid);
		v.put("dev_name", dev_name);
		v.put("dev_pwd", dev_pwd);
		v.put("view_acc", view_acc);
		v.put("view_pwd", view_pwd);
		v.put("event_notification", event_notification);
		v.put("camera_channel", camera_channel);
		return v;
	}
}

package com.welridor.taxitrackcab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's SMS store for the authority "sms": content://sms holds every message,
 * content://sms/inbox the received ones (type 1). An insert notifies content://sms as the phone
 * does.
 */
public class SmsInbox extends ContentProvider {

	static final int INBOX = 1;
	static final int SENT = 2;

	private SQLiteDatabase db;

	/** Registers the store with the host. */
	static void install() {
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
	}

	/** A message arrives (type 1) or is sent (type 2) at the given time. */
	static void add(int type, String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), values);
		Harness.idle();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, address TEXT, body TEXT, date INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = selection;
		if ("inbox".equals(uri.getLastPathSegment())) {
			where = "type = " + INBOX + (selection == null ? "" : " AND (" + selection + ")");
		}
		return db.query("sms", projection, where, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("sms", null, values);
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		return Uri.withAppendedPath(uri, Long.toString(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

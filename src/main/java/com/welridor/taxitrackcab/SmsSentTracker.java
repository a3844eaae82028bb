package com.welridor.taxitrackcab;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * Watches the SMS store and hands each inbox message received after it was made, once, to
 * I.processSMS. Sent and older messages are not handed on: they would reset the pending code.
 */
public class SmsSentTracker extends ContentObserver {

	private final long madeAt = System.currentTimeMillis();
	private long lastId = -1;

	public SmsSentTracker(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		Cursor cursor = I.contentResolver.query(Uri.parse("content://sms/inbox"),
				new String[] { "_id", "address", "body" }, "date > ? AND _id > ?",
				new String[] { Long.toString(madeAt), Long.toString(lastId) }, "_id");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				lastId = cursor.getLong(0);
				I.processSMS(cursor.getString(1), cursor.getString(2));
			}
		} finally {
			cursor.close();
		}
	}
}

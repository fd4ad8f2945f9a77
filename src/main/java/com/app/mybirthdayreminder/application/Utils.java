/*
 * Static helpers for the device's storage and contacts. One checks whether external storage is
 * mounted. The other two read from the contacts provider: a cursor of every birthday event, sorted
 * by display name, and a contact's photo decoded into a Bitmap. No state is kept between calls.
 */
package com.app.mybirthdayreminder.application;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;

import java.io.InputStream;

public class Utils {

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Birthday events of the phone's contacts. Columns: _id, raw contact id, contact id, display
	 * name, event type, start date (yyyy-MM-dd). Null when there are none.
	 */
	public static Cursor getContactsBirthdays(Context context) {
		String[] projection = new String[] { ContactsContract.Data._ID,
				ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.CONTACT_ID,
				ContactsContract.Data.DISPLAY_NAME, Event.TYPE, Event.START_DATE };
		// The two placeholders are bound in order by args: the event row type, then the birthday
		// event type.
		String where = ContactsContract.Data.MIMETYPE + "= ? AND " + Event.TYPE + "= ?";
		String[] args = new String[] { Event.CONTENT_ITEM_TYPE,
				String.valueOf(Event.TYPE_BIRTHDAY) };
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				projection, where, args, ContactsContract.Data.DISPLAY_NAME);
		// An empty cursor is closed and turned into null; query itself may also return null, so
		// callers need only test for null.
		if (c != null && c.getCount() == 0) {
			c.close();
			return null;
		}
		return c;
	}

	/**
	 * Returns null when the contact has no photo stream, and also when BitmapFactory cannot decode
	 * the stream.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null)
			return null;
		return BitmapFactory.decodeStream(input);
	}
}

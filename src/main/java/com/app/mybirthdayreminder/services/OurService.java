/*
 * Posts one notification for each person whose birthday is today, each time the alarm set by
 * BirthdayChecker starts it. onStart opens the database, refreshes days left, builds the
 * notifications from getNextDate, closes the database and stops the service. Each notification
 * carries a tap intent with the person's name, year, img value and source, shows a photo loaded
 * from MyApplication.filePath or a default avatar, and cannot be swiped away. Notifications from
 * earlier runs are cancelled first, so only today's list stays visible.
 */
package com.app.mybirthdayreminder.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.app.mybirthdayreminder.R;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class OurService extends Service {

	Cursor cursor;
	DB db;
	Intent intent;
	Context context;
	SharedPreferences sPref;
	String Token;
	Activity activity;
	Cursor vkCursor;

	/**
	 * Notification ids are NOTIFY_ID_BASE + 1 up to NOTIFY_ID_BASE + count, one per person due
	 * today.
	 */
	private final int NOTIFY_ID_BASE = 61413;

	/**
	 * This is the upper bound of the cancel loop at the end of CheckNotify, which stops at
	 * NOTIFY_ID_BASE + 199.
	 */
	private final int MAX_NOTIFY = 200;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DB(this);
		sPref = getSharedPreferences("ForToken", MODE_PRIVATE);
		context = this;
		Token = sPref.getString("ourtoken", "");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		db.open();
		db.DaysLeft();
		CheckNotify();
		db.close();
		stopSelf();
	}

	public void CheckNotify() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears earlier notifications from this app before today's list is posted.
		nm.cancelAll();

		cursor = db.getNextDate();

		int i = 0;
		if (cursor.moveToFirst()) {
			do {
				i++;
				String name = cursor.getString(cursor
						.getColumnIndex(DB.COLUMN_TXT));

				// Characters 6 to 9 of the stored date are the year field that addRec writes after
				// the second slash.
				String year = cursor.getString(
						cursor.getColumnIndex(DB.COLUMN_DATE)).substring(6, 10);

				String vkid = cursor.getString(cursor.getColumnIndex(DB.COLUMN_IMG));

				int way = cursor.getInt(cursor.getColumnIndex(DB.COLUMN_FROM));

				// The tel: data differs for each img value, so Intent matching keeps a separate
				// PendingIntent for each person even though every one uses request code 0.
				Intent notifyIntent = new Intent(getPackageName()
						+ ".congratulate",
						Uri.parse("tel:" + vkid));
				notifyIntent.putExtra("name", name);
				notifyIntent.putExtra("year", year);
				notifyIntent.putExtra("vkid", vkid);
				notifyIntent.putExtra("way", way);
				notifyIntent.putExtra("index", NOTIFY_ID_BASE + i);

				Notification notification = new Notification(R.drawable.cake,
						getResources().getString(R.string.sAttention),
						System.currentTimeMillis());
				RemoteViews contentView = new RemoteViews(getPackageName(),
						R.layout.notify);

				// If the file is missing, is stays null and no photo is decoded, so the avatar
				// below is used.
				InputStream is = null;
				try {
					is = new FileInputStream(MyApplication.filePath + vkid
							+ ".jpg");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				Bitmap photo = BitmapFactory.decodeStream(is);

				if (photo == null)
					photo = BitmapFactory.decodeResource(getResources(),
							R.drawable.avatar);
				contentView.setImageViewBitmap(R.id.ivNotify, photo);

				contentView.setTextViewText(R.id.tvNotify,
						getResources().getString(R.string.today) + " " + name
								+ "!");

				notification.contentIntent = PendingIntent.getActivity(this, 0,
						notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentView = contentView;

				// only the first notification plays sound/vibration
				if(i == 1) {
					// The later checks overwrite the earlier ones: sound alone gives
					// DEFAULT_SOUND, vibration alone gives DEFAULT_VIBRATE, and both give
					// DEFAULT_ALL.
					if(sPref.getBoolean("sound", false))
						notification.defaults = Notification.DEFAULT_SOUND;
					if(sPref.getBoolean("vibro", false))
						notification.defaults = Notification.DEFAULT_VIBRATE;
					if(sPref.getBoolean("sound", false) && sPref.getBoolean("vibro", false))
						notification.defaults = Notification.DEFAULT_ALL;
				}

				notification.flags |= Notification.FLAG_NO_CLEAR;
				nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// With three rows the ids are NOTIFY_ID_BASE + 1 to + 3, which matches the tap
				// intent's "index" extra.
				nm.notify(NOTIFY_ID_BASE + i, notification);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Cancels ids from after the last one posted up to NOTIFY_ID_BASE + 199. When nobody is due,
		// this starts at NOTIFY_ID_BASE + 1.
		for (int j = i + 1; j < MAX_NOTIFY; j++) {
			nm.cancel(NOTIFY_ID_BASE + j);
		}
	}
}

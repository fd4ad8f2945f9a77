/*
 * Runs a widget that shows one birthday at a time over the rows of DB.SortDate(PN), stepping
 * forward and backward with wraparound at both ends. onUpdate starts UpdateService. That service
 * and UpdateServicePrev read the shared row position stored under "index" in the "ForToken"
 * preferences, show one row's name, day, month name and avatar, store the row they showed, push
 * the view to every TheWidget instance and stop. The next and previous buttons restart these two
 * services, and tapping the body opens BdListActivity.
 */
package com.app.mybirthdayreminder.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.app.mybirthdayreminder.R;
import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class TheWidget extends AppWidgetProvider {
	public TheWidget() {
		super();
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// No extras are sent; the row to show comes from the stored "index".
		Intent newPage = new Intent(context, UpdateService.class);
		context.startService(newPage);
	}

	/**
	 * Moves one row forward, wrapping to the first row after the last. Each start opens its own DB
	 * and cursor, updates all instances and stops itself.
	 */
	public static class UpdateService extends Service {
		DB db;
		Context mContext;
		private List<RemoteViews> mRemoteViewsItems = new ArrayList<RemoteViews>();
		private final int PN = 0;
		private final int VK = 1;
		private final int FB = 2;
		public static final String INT_NUM = "extra_number";
		public static final String INT_COUNT = "extra_count";

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {

			SharedPreferences sPref = getSharedPreferences("ForToken", MODE_PRIVATE);
			// This holds the row currently shown. The default -1 makes the first forward step show
			// row 0.
			int forIndex = sPref.getInt("index", -1);
			// This code for working with birthday database and it's widget
			db = new DB(this);
			db.open();
			// The trio widget passes VK here instead and keeps its own counter, so the two widgets
			// page independently.
			Cursor c = db.SortDate(PN);

			String name = "";
			String date = "";
			int dateMonth = 0;
			String imageUri = "";

			// With 5 rows and a stored 4, position 5 fails and the else branch wraps to row 0 and
			// stores 0.
			if (c.moveToPosition(forIndex + 1)) {
				name = c.getString(c.getColumnIndex("namen"));
				date = c.getString(c.getColumnIndex("birthdayn"))
						.substring(0, 2);
				dateMonth = Integer.valueOf(c.getString(
						c.getColumnIndex("birthdayn")).substring(3, 5));
				imageUri = c.getString(c.getColumnIndex("img"));

				SharedPreferences.Editor ed = sPref.edit();
				ed.putInt("index", forIndex + 1);
				ed.commit();
			} else {
				// An empty cursor fails here too, so nothing is stored and the view gets the
				// defaults: empty text, Month[0] and a path built from an empty img value.
				if (c.moveToFirst()) {
					name = c.getString(c.getColumnIndex("namen"));
					date = c.getString(c.getColumnIndex("birthdayn"))
							.substring(0, 2);
					dateMonth = Integer.valueOf(c.getString(
							c.getColumnIndex("birthdayn")).substring(3, 5));
					imageUri = c.getString(c.getColumnIndex("img"));

					SharedPreferences.Editor ed = sPref.edit();
					ed.putInt("index", 0);
					ed.commit();
				}
			}

			// Made for firstPage
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.newpage);
			// The texts are set unconditionally, unlike in the trio widget, so empty defaults
			// overwrite what the layout shows.
			updateViews.setTextViewText(R.id.tvPageName, name);
			updateViews.setTextViewText(R.id.tvPageDate, date);
			String[] Month = this.getResources().getStringArray(R.array.Month);
			updateViews.setTextViewText(R.id.tvPageDateMonth, Month[dateMonth]);

			// A missing avatar file only prints a stack trace and leaves the avatar unset for this
			// update.
			try {
				Bitmap avatarBM = BitmapFactory.decodeStream(new FileInputStream(
						MyApplication.filePath + imageUri + ".jpg"));
				updateViews.setImageViewBitmap(R.id.ivPageAvatar, avatarBM);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			Intent defineIntent;
			PendingIntent pendingIntent;

			defineIntent = new Intent(this, UpdateService.class);
			// Request code 0 is shared with the previous-button intent, but the target classes
			// differ, so the two PendingIntents stay distinct.
			pendingIntent = PendingIntent
					.getService(this, 0, defineIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.bPageMoveNext,
					pendingIntent);

			Intent defineIntentPrev;
			PendingIntent pendingIntentPrev;

			defineIntentPrev = new Intent(this, UpdateServicePrev.class);
			pendingIntentPrev = PendingIntent.getService(this, 0,
					defineIntentPrev, 0);
			updateViews.setOnClickPendingIntent(R.id.bPageMovePrevious,
					pendingIntentPrev);

			Intent activityIntent = new Intent(this, BdListActivity.class);
			PendingIntent activityPendingIntent = PendingIntent.getActivity(
					this, 0, activityIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.PageLayout,
					activityPendingIntent);

			intent.getIntExtra(INT_NUM, 0);

			// Every TheWidget instance receives this same view, because the position is one shared
			// value.
			ComponentName thisWidget = new ComponentName(this, TheWidget.class);

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);

			c.close();
			db.close();
			stopSelf();
		}
	}

	/**
	 * Moves one row back, wrapping from the first row to the last.
	 */
	public static class UpdateServicePrev extends Service {
		DB db;
		Context mContext;
		private List<RemoteViews> mRemoteViewsItems = new ArrayList<RemoteViews>();
		private final int PN = 0;
		private final int VK = 1;
		private final int FB = 2;
		public static final String INT_NUM = "extra_number";
		public static final String INT_COUNT = "extra_count";

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {

			SharedPreferences sPref = getSharedPreferences("ForToken", MODE_PRIVATE);
			int forIndex = sPref.getInt("index", -1);

			db = new DB(this);
			db.open();
			Cursor c = db.SortDate(PN);
			String name = "";
			String date = "";
			int dateMonth = 0;
			String imageUri = "";

			if (forIndex == 0) {
				// Если в индексе значение "0", то позиция перетаскивает
				// последнюю запись к нулевой
				forIndex = c.getCount();
			}

			// Shows the row before the one shown. A stored 3 shows row 2 and stores 2; a stored 0,
			// turned into 5 with 5 rows, shows row 4. The default -1 gives -2, which fails and
			// falls to moveToLast.
			if (c.moveToPosition(forIndex - 1)) {
				name = c.getString(c.getColumnIndex("namen"));
				date = c.getString(c.getColumnIndex("birthdayn"))
						.substring(0, 2);
				dateMonth = Integer.valueOf(c.getString(
						c.getColumnIndex("birthdayn")).substring(3, 5));
				imageUri = c.getString(c.getColumnIndex("img"));

				SharedPreferences.Editor ed = sPref.edit();
				ed.putInt("index", forIndex - 1);
				ed.commit();
			} else if (c.moveToLast()) {
				name = c.getString(c.getColumnIndex("namen"));
				date = c.getString(c.getColumnIndex("birthdayn"))
						.substring(0, 2);
				dateMonth = Integer.valueOf(c.getString(
						c.getColumnIndex("birthdayn")).substring(3, 5));
				imageUri = c.getString(c.getColumnIndex("img"));

				// Если перемещаемся к концу списка, то индекс выставляется на
				// последний
				SharedPreferences.Editor ed = sPref.edit();
				// Stores the last row, the one shown, as the branch above does, so the next step
				// back shows the row before it.
				ed.putInt("index", c.getCount() - 1);
				ed.commit();
			}

			// Made for firstPage
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.newpage);
			updateViews.setTextViewText(R.id.tvPageName, name);
			updateViews.setTextViewText(R.id.tvPageDate, date);
			String[] Month = this.getResources().getStringArray(R.array.Month);
			updateViews.setTextViewText(R.id.tvPageDateMonth, Month[dateMonth]);

			try {
				Bitmap avatarBM = BitmapFactory.decodeStream(new FileInputStream(
						MyApplication.filePath + imageUri + ".jpg"));
				updateViews.setImageViewBitmap(R.id.ivPageAvatar, avatarBM);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			Intent defineIntent;
			PendingIntent pendingIntent;

			defineIntent = new Intent(this, UpdateService.class);
			pendingIntent = PendingIntent
					.getService(this, 0, defineIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.bPageMoveNext,
					pendingIntent);

			Intent defineIntentPrev;
			PendingIntent pendingIntentPrev;

			defineIntentPrev = new Intent(this, UpdateServicePrev.class);
			pendingIntentPrev = PendingIntent.getService(this, 0,
					defineIntentPrev, 0);
			updateViews.setOnClickPendingIntent(R.id.bPageMovePrevious,
					pendingIntentPrev);

			Intent activityIntent = new Intent(this, BdListActivity.class);
			PendingIntent activityPendingIntent = PendingIntent.getActivity(
					this, 0, activityIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.PageLayout,
					activityPendingIntent);

			intent.getIntExtra(INT_NUM, 0);

			ComponentName thisWidget = new ComponentName(this, TheWidget.class);

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
			// The cursor and DB close only after the view is pushed, and stopSelf leaves nothing
			// running until the next click.
			c.close();
			db.close();
			stopSelf();
		}
	}
}

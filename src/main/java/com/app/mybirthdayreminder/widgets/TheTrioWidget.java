/*
 * Runs a home-screen widget that shows birthdays three at a time, paging forward and backward
 * through the rows returned by DB.SortDate(VK). The provider only starts TrioUpdateService on each
 * update. That service and TrioUpdateServicePrev each read a page of up to three rows, put the
 * names, days, month names and avatars into a fresh RemoteViews, push it to every instance of the
 * widget and then stop themselves. The two services share a page counter stored under "trioindex"
 * in the "ForToken" preferences, kept as one past the page last shown, so the forward step reads
 * it as is and the backward step subtracts two. The widget's buttons restart these same services,
 * and tapping the body opens BdListActivity.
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

public class TheTrioWidget extends AppWidgetProvider {
	public TheTrioWidget() {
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
		// The intent carries no extras, because the service takes its position from preferences.
		// appWidgetIds is not passed on because the service updates every instance at once.
		Intent newPage = new Intent(context, TrioUpdateService.class);
		context.startService(newPage);
	}

	/**
	 * Shows the next page of three, wrapping to the first page after the last. Each start opens
	 * its own DB handle and cursor and ends with stopSelf, so between clicks the only state kept
	 * is the preference value.
	 */
	public static class TrioUpdateService extends Service {
		Context mContext;		
		DB db;
		private final int PN = 0;
		/**
		 * VK is the argument both trio services pass to DB.SortDate, so both page through the same
		 * row order.
		 */
		private final int VK = 1;
		private final int FB = 2;
		
		@Override
		public IBinder onBind(Intent intent) {
			// The service is only started, never bound, so binding is refused with null.
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {
			// The same "ForToken" file also holds TheWidget's "index" key; only "trioindex" is
			// read or written here.
			SharedPreferences sPref = getSharedPreferences("ForToken", MODE_PRIVATE);
			// This holds a page number, not a row. On first run -1 makes the position negative, so
			// the wrap branch shows rows 0 to 2 and stores 1.
			int forTrioIndex = sPref.getInt("trioindex", -1);

			db = new DB(this);
			db.open();
			Cursor c = db.SortDate(VK);

			String name1 = "";
			String date1 = "";
			int dateMonth1 = 0;
			String imageUri1 = "";

			String name2 = "";
			String date2 = "";
			int dateMonth2 = 0;
			String imageUri2 = "";

			String name3 = "";
			String date3 = "";
			int dateMonth3 = 0;
			String imageUri3 = "";

			// Page p starts at row p*3. With 8 rows, a stored 2 gives position 6, so rows 6 and 7
			// fill two slots and the third keeps its empty default. A stored 3 gives position 9,
			// which fails and falls through to the wrap branch.
			if (c.moveToPosition(forTrioIndex * 3)) {
				name1 = c.getString(c.getColumnIndex("namen"));
				// Characters 0-1 of birthdayn become the day text, and characters 3-4 are parsed
				// as the month number that later indexes the Month array. A shorter value, or
				// non-digits in the month, throws and ends onStart before the widget is updated.
				date1 = c.getString(c.getColumnIndex("birthdayn"))
						.substring(0, 2);
				dateMonth1 = Integer.valueOf(c.getString(c
						.getColumnIndex("birthdayn")).substring(3, 5));
				imageUri1 = c.getString(c.getColumnIndex("img"));

				// Once moveToNext fails the cursor stays past the end, so the third move also
				// fails and both later slots keep their defaults.
				if (c.moveToNext()) {
					name2 = c.getString(c.getColumnIndex("namen"));
					date2 = c.getString(c.getColumnIndex("birthdayn"))
							.substring(0, 2);
					dateMonth2 = Integer.valueOf(c.getString(c
							.getColumnIndex("birthdayn")).substring(
							3, 5));
					imageUri2 = c.getString(c.getColumnIndex("img"));

				}

				if (c.moveToNext()) {
					name3 = c.getString(c.getColumnIndex("namen"));
					date3 = c.getString(c.getColumnIndex("birthdayn"))
							.substring(0, 2);
					dateMonth3 = Integer.valueOf(c.getString(c
							.getColumnIndex("birthdayn")).substring(
							3, 5));
					imageUri3 = c.getString(c.getColumnIndex("img"));

				}

				SharedPreferences.Editor ed = sPref.edit();
				// The row count is not checked here. Stepping past the last page is only caught on
				// the next click, when the move to p*3 fails.
				ed.putInt("trioindex", forTrioIndex + 1);
				ed.commit();
			} else {
				// This branch is reached when the stored page is negative or lies past the rows,
				// and it restarts at page 0. With an empty cursor moveToFirst fails, nothing is
				// stored and every slot keeps its default.
				if (c.moveToFirst()) {
					// for first slot
					name1 = c.getString(c.getColumnIndex("namen"));
					date1 = c.getString(c.getColumnIndex("birthdayn"))
							.substring(0, 2);
					dateMonth1 = Integer.valueOf(c.getString(c
							.getColumnIndex("birthdayn")).substring(3, 5));
					imageUri1 = c.getString(c.getColumnIndex("img"));

					// for second slot
					if (c.moveToNext()) {
						name2 = c.getString(c.getColumnIndex("namen"));
						date2 = c.getString(c.getColumnIndex("birthdayn"))
								.substring(0, 2);
						dateMonth2 = Integer.valueOf(c.getString(c
								.getColumnIndex("birthdayn")).substring(
								3, 5));
						imageUri2 = c.getString(c.getColumnIndex("img"));
					}

					// for third slot
					if (c.moveToNext()) {
						name3 = c.getString(c.getColumnIndex("namen"));
						date3 = c.getString(c.getColumnIndex("birthdayn"))
								.substring(0, 2);
						dateMonth3 = Integer.valueOf(c.getString(c
								.getColumnIndex("birthdayn")).substring(
								3, 5));
						imageUri3 = c.getString(c.getColumnIndex("img"));
					}

					// Like any page shown, the first one stores one past it
					SharedPreferences.Editor ed = sPref.edit();
					ed.putInt("trioindex", 1);
					ed.commit();
				}
			}

			// updateAppWidget replaces the whole widget view with this one, so a slot not set
			// below shows the layout's own text rather than the previous page.
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.newtriopage);

			// The parsed month number indexes this array directly; a number outside its bounds
			// throws ArrayIndexOutOfBoundsException.
			String[] Month = this.getResources().getStringArray(R.array.Month);
			// != compares references. A slot never filled from the cursor still holds the ""
			// literal assigned above, so it is skipped.
			if (name1 != "") {
				// settings for first slot
				updateViews.setTextViewText(R.id.tvPageName1, name1);
				updateViews.setTextViewText(R.id.tvPageDate1, date1);
				updateViews.setTextViewText(R.id.tvPageDateMonth1,
						Month[dateMonth1]);
			}

			if (name2 != "") {
				// settings for second slot
				updateViews.setTextViewText(R.id.tvPageName2, name2);
				updateViews.setTextViewText(R.id.tvPageDate2, date2);
				updateViews.setTextViewText(R.id.tvPageDateMonth2,
						Month[dateMonth2]);
			}

			if (name3 != "") {
				// settings for third slot
				updateViews.setTextViewText(R.id.tvPageName3, name3);
				updateViews.setTextViewText(R.id.tvPageDate3, date3);
				updateViews.setTextViewText(R.id.tvPageDateMonth3,
						Month[dateMonth3]);
			}
			
			// One try block covers all three files. The first FileNotFoundException skips every
			// avatar after it in this update, and it is only printed.
			try {
				Bitmap avatarBM = BitmapFactory.decodeStream(new FileInputStream(
						MyApplication.filePath + imageUri1 + ".jpg"));
				updateViews.setImageViewBitmap(R.id.ivPageAvatar1, avatarBM);
				
				avatarBM = BitmapFactory.decodeStream(new FileInputStream(
						MyApplication.filePath + imageUri2 + ".jpg"));
				updateViews.setImageViewBitmap(R.id.ivPageAvatar2, avatarBM);
				
				avatarBM = BitmapFactory.decodeStream(new FileInputStream(
						MyApplication.filePath + imageUri3 + ".jpg"));
				updateViews.setImageViewBitmap(R.id.ivPageAvatar3, avatarBM);				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			Intent defineIntent;
			PendingIntent pendingIntent;

			defineIntent = new Intent(this, TrioUpdateService.class);
			// Both getService calls use request code 0, but they target different classes, so the
			// system keeps them as two distinct PendingIntents.
			pendingIntent = PendingIntent
					.getService(this, 0, defineIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.bPageMoveNextTrio,
					pendingIntent);

			Intent defineIntentPrev;
			PendingIntent pendingIntentPrev;

			defineIntentPrev = new Intent(this, TrioUpdateServicePrev.class);
			pendingIntentPrev = PendingIntent.getService(this, 0,
					defineIntentPrev, 0);
			updateViews.setOnClickPendingIntent(R.id.bPageMovePreviousTrio,
					pendingIntentPrev);

			Intent activityIntent = new Intent(this, BdListActivity.class);
			PendingIntent activityPendingIntent = PendingIntent.getActivity(
					this, 0, activityIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.PageLayoutTrio,
					activityPendingIntent);

			// A ComponentName updates every placed instance of TheTrioWidget in one call, which is
			// why the ids from onUpdate are not needed.
			ComponentName thisWidget = new ComponentName(this,
					TheTrioWidget.class);

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);

			// All values have already been copied into Strings and the RemoteViews, so the cursor
			// and DB can close. stopSelf ends the service until the next click starts it again.
			c.close();
			db.close();
			stopSelf();
		}
	}

	/**
	 * Shows the page before the one last shown. It clamps pages that run past the end, and it
	 * wraps from the first page back to the last three rows.
	 */
	public static class TrioUpdateServicePrev extends Service {
		Context mContext;		
		private final int PN = 0;
		private final int VK = 1;
		private final int FB = 2;
		DB db;
		public static final String INT_NUM = "extra_number";
		public static final String INT_COUNT = "extra_count";

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {
			SharedPreferences sPref = getSharedPreferences("ForToken", MODE_PRIVATE);
			int forTrioIndex = sPref.getInt("trioindex", -1);

			// The stored value is one past the shown page, so subtracting two gives the page
			// before it: a stored 3 (page 2 shown) gives page 1. A stored 1 or the default -1
			// gives a negative page, so the move below fails and the wrap branch runs.
			forTrioIndex = forTrioIndex - 1 - 1;
			
			db = new DB(this);
			db.open();
			Cursor c = db.SortDate(VK);
			
			String name1 = "";
			String date1 = "";
			int dateMonth1 = 0;
			String imageUri1 = "";

			String name2 = "";
			String date2 = "";
			int dateMonth2 = 0;
			String imageUri2 = "";

			String name3 = "";
			String date3 = "";
			int dateMonth3 = 0;
			String imageUri3 = "";

			// count/3 is the page that starts just past the full pages; with 10 rows it is 3,
			// starting at row 9. Any larger page is pulled back to it.
			if (forTrioIndex > c.getCount() / 3) {
				// выходим за гранцы отображения контактов
				forTrioIndex = c.getCount() / 3;
			}

			if (c.moveToPosition(forTrioIndex * 3)) {
				// If the page would run past the end, the start moves back to three rows from the
				// end so that all three slots fill. With 10 rows and page 3, 7 < 8, so rows 7 to 9
				// are shown instead of row 9 alone; with 7 rows and page 2, 4 < 5 moves the start
				// from 6 to 4.
				if (c.getCount() - 3 < forTrioIndex * 3 - 1) {
					// тогда позиция курсора переместится на третью с конца
					// запись
					c.moveToPosition(c.getCount() - 3);
				}

				// for first slot
				name1 = c.getString(c.getColumnIndex("namen"));
				date1 = c.getString(c.getColumnIndex("birthdayn"))
						.substring(0, 2);
				dateMonth1 = Integer.valueOf(c.getString(
						c.getColumnIndex("birthdayn")).substring(3, 5));
				imageUri1 = c.getString(c.getColumnIndex("img"));

				if (c.moveToNext()) {
					// for second slot
					name2 = c.getString(c.getColumnIndex("namen"));
					date2 = c.getString(c.getColumnIndex("birthdayn"))
							.substring(0, 2);
					dateMonth2 = Integer.valueOf(c.getString(
							c.getColumnIndex("birthdayn")).substring(3,
							5));
					imageUri2 = c.getString(c.getColumnIndex("img"));
				}

				if (c.moveToNext()) {
					// for third slot
					name3 = c.getString(c.getColumnIndex("namen"));
					date3 = c.getString(c.getColumnIndex("birthdayn"))
							.substring(0, 2);
					dateMonth3 = Integer.valueOf(c.getString(
							c.getColumnIndex("birthdayn")).substring(3,
							5));
					imageUri3 = c.getString(c.getColumnIndex("img"));
				}

				SharedPreferences.Editor ed = sPref.edit();
				// Stores one past the page just shown, as the forward service does.
				ed.putInt("trioindex", forTrioIndex + 1);
				ed.commit();
			} else {
				// This branch runs for a negative page, or when the clamped start equals the row
				// count (9 rows, page 3 gives position 9), and it shows the last three rows. With
				// fewer than three rows, count-3 is negative, the move fails, nothing is stored
				// and all slots stay empty.
				if (c.moveToPosition(c.getCount() - 3)) {
					// for first slot
					name1 = c.getString(c.getColumnIndex("namen"));
					date1 = c.getString(c.getColumnIndex("birthdayn"))
							.substring(0, 2);
					dateMonth1 = Integer.valueOf(c.getString(
							c.getColumnIndex("birthdayn")).substring(3, 5));
					imageUri1 = c.getString(c.getColumnIndex("img"));

					// for second slot
					if (c.moveToNext()) {
						name2 = c.getString(c.getColumnIndex("namen"));
						date2 = c.getString(c
								.getColumnIndex("birthdayn"))
								.substring(0, 2);
						dateMonth2 = Integer.valueOf(c.getString(
								c.getColumnIndex("birthdayn")).substring(
								3, 5));
						imageUri2 = c.getString(c.getColumnIndex("img"));
					}
					// for third slot
					if (c.moveToNext()) {
						name3 = c.getString(c.getColumnIndex("namen"));
						date3 = c.getString(c
								.getColumnIndex("birthdayn"))
								.substring(0, 2);
						dateMonth3 = Integer.valueOf(c.getString(
								c.getColumnIndex("birthdayn")).substring(
								3, 5));
						imageUri3 = c.getString(c.getColumnIndex("img"));						
					}
					// Если перемещаемся к концу списка, то индекс выставляется
					// на последний
					SharedPreferences.Editor ed = sPref.edit();
					// Stores one past the last page; with 10 rows the last page is 3, so it
					// stores 4.
					ed.putInt("trioindex", (c.getCount() + 2) / 3);
					ed.commit();
				}
			}

			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.newtriopage);

			// Unlike the forward service, the first slot is written without the empty check. If no
			// row was read, it gets empty text and Month[0].
			updateViews.setTextViewText(R.id.tvPageName1, name1);
			updateViews.setTextViewText(R.id.tvPageDate1, date1);
			String[] Month = this.getResources().getStringArray(R.array.Month);
			updateViews.setTextViewText(R.id.tvPageDateMonth1, Month[dateMonth1]);

			if (name2 != "") {
				updateViews.setTextViewText(R.id.tvPageName2, name2);
				updateViews.setTextViewText(R.id.tvPageDate2, date2);
				updateViews.setTextViewText(R.id.tvPageDateMonth2, Month[dateMonth2]);
			}

			if (name3 != "") {
				updateViews.setTextViewText(R.id.tvPageName3, name3);
				updateViews.setTextViewText(R.id.tvPageDate3, date3);
				updateViews.setTextViewText(R.id.tvPageDateMonth3, Month[dateMonth3]);
			}
			
			// Avatars two and three are only tried when their names were filled. A missing first
			// file still skips both of them.
			try {
				Bitmap avatarBM = BitmapFactory.decodeStream(new FileInputStream(
						MyApplication.filePath + imageUri1 + ".jpg"));
				updateViews.setImageViewBitmap(R.id.ivPageAvatar1, avatarBM);

				if (name2 != "") {
					avatarBM = BitmapFactory.decodeStream(new FileInputStream(
							MyApplication.filePath + imageUri2 + ".jpg"));
					updateViews.setImageViewBitmap(R.id.ivPageAvatar2, avatarBM);
				}
				
				if (name3 != "") {
					avatarBM = BitmapFactory.decodeStream(new FileInputStream(
							MyApplication.filePath + imageUri3 + ".jpg"));
					updateViews.setImageViewBitmap(R.id.ivPageAvatar3, avatarBM);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			Intent defineIntent;
			PendingIntent pendingIntent;

			defineIntent = new Intent(this, TrioUpdateService.class);
			pendingIntent = PendingIntent
					.getService(this, 0, defineIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.bPageMoveNextTrio,
					pendingIntent);

			Intent defineIntentPrev;
			PendingIntent pendingIntentPrev;

			defineIntentPrev = new Intent(this, TrioUpdateServicePrev.class);
			pendingIntentPrev = PendingIntent.getService(this, 0,
					defineIntentPrev, 0);
			updateViews.setOnClickPendingIntent(R.id.bPageMovePreviousTrio,
					pendingIntentPrev);
			
			Intent activityIntent = new Intent(this, BdListActivity.class);
			PendingIntent activityPendingIntent = PendingIntent.getActivity(
					this, 0, activityIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.PageLayoutTrio,
					activityPendingIntent);

			ComponentName thisWidget = new ComponentName(this,
					TheTrioWidget.class);

			// Every TheTrioWidget instance gets the same page, because there is only one shared
			// counter.
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);

			c.close();
			db.close();
			stopSelf();
		}
	}
}

/*
 * Runs a daily upkeep pass: it keeps stored day-of-year values in step with leap and non-leap
 * years by means of the "isVis" preference, recomputes days left, and then schedules OurService to
 * run at today's midnight and every day after that. Restarting itself from onDestroy keeps the
 * schedule in place.
 */
package com.app.mybirthdayreminder.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.app.mybirthdayreminder.databases.DB;

import java.sql.Date;
import java.util.Calendar;

public class BirthdayChecker extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Only the hour, minute and second are cleared, so the start time keeps the current
		// millisecond.
		Calendar calSet = Calendar.getInstance();

		calSet.set(Calendar.HOUR_OF_DAY, 0);
		calSet.set(Calendar.MINUTE, 0);
		calSet.set(Calendar.SECOND, 0);

		DB db = new DB(this);
		db.open();

		SharedPreferences sPref = getSharedPreferences("ForToken", MODE_PRIVATE);
		// isVis records whether values were last shifted for a leap year; it defaults to true, so
		// in a non-leap year the first run subtracts a day.
		boolean isVis = sPref.getBoolean("isVis", true);

		// shift day-of-year values when switching between leap and non-leap years
		Date dat = new Date(System.currentTimeMillis());
		// Date.getYear counts years since 1900, and 1900 is divisible by 4, so this test gives the
		// same answer as one on the calendar year.
		if ((isVis == false) && (dat.getYear() % 4 == 0)) {
			db.DaysUpDate(1);
			SharedPreferences.Editor editor = sPref.edit();

			editor.putBoolean("isVis", true);

			editor.commit();

		} else if ((isVis == true) && (dat.getYear() % 4 != 0)) {
			db.DaysUpDate(-1);
			SharedPreferences.Editor editor = sPref.edit();

			editor.putBoolean("isVis", false);

			editor.commit();
		}

		db.DaysLeft();
		db.close();

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		Intent serIntent = new Intent(this, OurService.class);

		PendingIntent serPendInt = PendingIntent.getService(this, 0, serIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// calSet is today's midnight, usually already past, so the first alarm fires at once and
		// then once a day. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent.
		am.setRepeating(AlarmManager.RTC, calSet.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, serPendInt);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		startService(new Intent(this, BirthdayChecker.class));
	}
}

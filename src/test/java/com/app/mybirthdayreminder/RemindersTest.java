/*
 * Drives the reminder path under Robolectric: a boot broadcast starts BirthdayChecker, which arms
 * a daily repeating alarm whose saved intent starts OurService, and OurService posts one
 * notification per due person; tapping one opens Congratulate. Tests seed the ForToken preferences
 * and DB rows, then hand each started intent to run before asserting on notifications, columns or
 * screens. A hidden flag, set through setHide or by the decline button, keeps a person out of
 * later postings, and DaysLeft lifts it only for days already passed.
 */
package com.app.mybirthdayreminder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.mybirthdayreminder.activities.Congratulate;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;
import com.app.mybirthdayreminder.services.BirthdayChecker;
import com.app.mybirthdayreminder.services.OurService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily check, its reminders and the greeting screen. */
public class RemindersTest extends AppTest {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Opens its own DB, sets the hidden flag for this name and source, and closes it, so the next
	 * read sees the change.
	 */
	private void hide(String name, int from) {
		DB db = new DB(app);
		db.open();
		db.setHide(name, from);
		db.close();
	}

	@Test
	public void bootArmsDailyAlarmWhoseServiceRemindsCheckedPeopleDueToday() throws Exception {
		// The stored days already follow this year's type, so no leap-year shift runs.
		app.getSharedPreferences("ForToken", 0).edit().putBoolean("sound", true)
				.putBoolean("isVis", Calendar.getInstance().get(Calendar.YEAR) % 4 == 0).commit();
		// Of these five, only the first and the last are reminded: one is unchecked, one is hidden
		// and one is due tomorrow.
		person("Ann Lee", "1", day(0), "true", 0);
		person("Bob Ray", "2", day(0), "false", 0);
		person("Cal Doe", "3", day(0), "true", 0);
		hide("Cal Doe", 0);
		person("Dan Poe", "4", day(1), "true", 0);
		person("Vic Kay", "5", day(0), "true", 1);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The boot receiver posts nothing itself; it only starts BirthdayChecker, and the checker
		// arms the alarm.
		Intent checker = shadowOf(app).getNextStartedService();
		assertEquals(BirthdayChecker.class.getName(), checker.getComponent().getClassName());
		run(checker);

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Intent daily = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(OurService.class.getName(), daily.getComponent().getClassName());
		// The alarm's saved intent is run by hand, since no time passes in the test.
		run(daily);

		assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
		// Postings get consecutive ids in posting order.
		Notification first = shadowOf(notifications()).getNotification(61414);
		Notification second = shadowOf(notifications()).getNotification(61415);
		// With the sound preference on, only the first posting carries the default sound.
		assertEquals(Notification.DEFAULT_SOUND, first.defaults);
		assertEquals(0, second.defaults);
		// The notification uses a custom RemoteViews, so it is inflated here to read its text.
		View shown = first.contentView.apply(app, null);
		assertEquals("Today is the birthday of Ann Lee!", ((TextView) shown.findViewById(R.id.tvNotify)).getText().toString());
		assertEquals("Vic Kay", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("name"));
	}

	@Test
	public void tappingReminderOpensGreetingScreen() throws Exception {
		// The year is forced to 1990 so the expected age is the current year minus 1990.
		person("Ann Lee", "1", day(0).replaceAll("\\d{4}$", "1990"), "true", 0);
		// The 30 here is the width the greeting screen's icon is checked for below.
		photo("1", 30);
		run(new Intent(app, OurService.class));
		Intent tap = shadowOf(shadowOf(notifications()).getNotification(61414).contentIntent).getSavedIntent();
		assertEquals(Congratulate.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

		Congratulate screen = Robolectric.buildActivity(Congratulate.class, tap).setup().get();
		Calendar now = Calendar.getInstance();
		assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.tvCongName)).getText().toString());
		assertEquals("Turns " + (now.get(Calendar.YEAR) - 1990), ((TextView) screen.findViewById(R.id.tvCongOld)).getText().toString());
		assertEquals("Personal", ((TextView) screen.findViewById(R.id.tvWay)).getText().toString());
		// MyApplication.month is indexed from 1, hence the +1 on Calendar.MONTH, which counts from
		// 0.
		assertEquals(now.get(Calendar.DAY_OF_MONTH) + " " + MyApplication.month[now.get(Calendar.MONTH) + 1],
				((TextView) screen.findViewById(R.id.tvDate)).getText().toString());
		assertEquals(30, ((android.graphics.drawable.BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivIconNotify)).getDrawable()).getBitmap().getWidth());

		// The phone button dials and the later button just finishes the screen.
		screen.findViewById(R.id.bPhoneList).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
		screen.findViewById(R.id.bNotifyLater).performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Opens the greeting screen from the intent saved in the posting with this id and presses the
	 * decline button.
	 */
	private void noThanks(int id) {
		Intent tap = shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntent();
		Congratulate screen = Robolectric.buildActivity(Congratulate.class, tap).setup().get();
		screen.findViewById(R.id.bNoThanks).performClick();
	}

	@Test
	public void noThanksCancelsTheReminderAndHidesThePersonForTheDay() throws Exception {
		person("Ann Lee", "1", day(0), "true", 0);
		person("Bob Ray", "2", day(0), "true", 0);
		person("Cal Doe", "3", day(0), "true", 0);
		run(new Intent(app, OurService.class));
		noThanks(61414);
		assertNull(shadowOf(notifications()).getNotification(61414));
		// Declining both cancels the posting and sets the first row's hidden flag to "1".
		assertEquals("1", column(DB.COLUMN_HIDE).get(0));

		// Posted again, Bob and Cal are one lower; each tap carries its own posting's number.
		run(new Intent(app, OurService.class));
		assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
		noThanks(61414);
		// Declining the new first posting leaves only the one at the next id, which now belongs to
		// the third person.
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		Intent left = shadowOf(shadowOf(notifications()).getNotification(61415).contentIntent).getSavedIntent();
		assertEquals("Cal Doe", left.getStringExtra("name"));
	}

	@Test
	public void ratePromptOnFourthOpeningAndUnknownYearShowsNoAge() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("ForToken", 0);
		// The stored count of 3 becomes 4 on this opening, and that fourth opening shows the rate
		// prompt.
		prefs.edit().putInt("NumberOfNotifications", 3).commit();
		Intent tap = new Intent("com.app.mybirthdayreminder.congratulate", android.net.Uri.parse("tel:5"))
				.putExtra("name", "Vic Kay").putExtra("year", "0000").putExtra("vkid", "5").putExtra("way", 1);
		Congratulate screen = Robolectric.buildActivity(Congratulate.class, tap).setup().get();
		// Year 0000 shows an empty age line, and way 1 is labelled VK.
		assertEquals("", ((TextView) screen.findViewById(R.id.tvCongOld)).getText().toString());
		assertEquals("VK", ((TextView) screen.findViewById(R.id.tvWay)).getText().toString());
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sNeedVoteTitle), shadowOf(rate).getTitle().toString());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("id=com.app.mybirthdayreminder"));
		assertEquals(4, prefs.getInt("NumberOfNotifications", 0));
	}

	/**
	 * Storing the other year type makes the checker shift day-of-year values. A second run must
	 * not shift again. 5 March is day 64 (31 + 28 + 5) in a common year, and January days keep
	 * their number, 5.
	 */
	@Test
	public void leapYearShiftRunsOncePerChangeOfYearTypeAndSparesJanuary() throws Exception {
		boolean leap = Calendar.getInstance().get(Calendar.YEAR) % 4 == 0;
		// The stored layout is the other year type, so this start shifts.
		app.getSharedPreferences("ForToken", 0).edit().putBoolean("isVis", !leap).commit();
		person("March", "1", "5.3.1990", "true", 0);
		person("January", "2", "5.1.1990", "true", 0);
		run(new Intent(app, BirthdayChecker.class));
		run(new Intent(app, BirthdayChecker.class));
		assertEquals(String.valueOf(leap ? 66 : 64), column(DB.COLUMN_DAYYEAR).get(0));
		assertEquals("5", column(DB.COLUMN_DAYYEAR).get(1));
	}

	@Test
	public void daysLeftUnhidesOnlyPassedDays() throws Exception {
		person("Yesterday", "1", day(-1), "true", 0);
		person("Today", "2", day(0), "true", 0);
		hide("Yesterday", 0);
		hide("Today", 0);
		DB db = new DB(app);
		db.open();
		// Unhides a passed day but keeps today's row hidden.
		db.DaysLeft();
		db.close();
		// On the first of January no day of this year has passed yet.
		String passed = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) > 1 ? "0" : "1";
		assertEquals(java.util.Arrays.asList(passed, "1"), column(DB.COLUMN_HIDE));
	}
}

/*
 * Drives the main screen as a user would, through the AppTest helpers: adding, editing and
 * deleting people in AddPerson; sorting, searching and ticking reminders; toggling a whole source;
 * switching networks and the ad layout; importing contacts from a fake provider; clearing a
 * source; setting reminder preferences; and moving photos to the SD card. Most tests seed rows
 * with person and photo, launch BdListActivity, click its views, and then check both the rows the
 * adapter draws and the stored columns. After AddPerson saves, the main activity is paused and
 * resumed before its rows are read, as it would be when returning from that screen.
 */
package com.app.mybirthdayreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.app.mybirthdayreminder.activities.AddPerson;
import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.activities.PrefActivity;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;
import com.app.mybirthdayreminder.services.OurService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the main screen. */
public class ListJobsTest extends AppTest {

	/**
	 * Text of the TextView with this id inside a row or screen.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** What is stored in this column for the person of this name, or null when there is none. */
	private String stored(String column, String name) {
		// Relies on column returning every column in the same row order, so an index into the
		// names also picks that person's value. With duplicate names, the first match wins.
		int i = column(DB.COLUMN_TXT).indexOf(name);
		return i < 0 ? null : column(column).get(i);
	}

	/**
	 * Builds AddPerson from the intent the main screen really started, so any extras it carries,
	 * such as an edit's data, reach the new screen.
	 */
	private AddPerson openAddPerson(BdListActivity main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AddPerson.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AddPerson.class, intent).setup().get();
	}

	@Test
	public void addPersonByHandWithPickedPictureAndCancel() {
		ActivityController<BdListActivity> main = launch();
		main.get().findViewById(R.id.bAdd).performClick();
		AddPerson screen = openAddPerson(main.get());
		((EditText) screen.findViewById(R.id.edFirstName)).setText("Ann");
		((EditText) screen.findViewById(R.id.edSecondName)).setText("Lee");
		((DatePicker) screen.findViewById(R.id.datePicker1)).updateDate(1990, 2, 5);
		// Tapping the icon starts the gallery picker, and pick then answers it with a 200 by 100
		// picture.
		screen.findViewById(R.id.imIcon).performClick();
		pick(screen, 200, 100);
		screen.findViewById(R.id.bSave).performClick();
		assertTrue(screen.isFinishing());
		main.pause().resume();

		assertEquals(Collections.singletonList("Ann Lee"), names(main.get()));
		View row = row(main.get(), 0);
		// DatePicker months are zero-based, so updateDate(1990, 2, 5) is 5 March, shown as "05"
		// and "March".
		assertEquals("05", text(row, R.id.tvDateTop));
		assertEquals("March", text(row, R.id.tvDateBot));
		assertTrue(((CheckBox) row.findViewById(R.id.checkBox1)).isChecked());
		// Days left must already have been computed for the new row, and never negative.
		assertTrue(Integer.parseInt(stored(DB.COLUMN_DAYSLEFT, "Ann Lee")) >= 0);
		// The picked picture, scaled down, is the person's photo.
		assertEquals(100, BitmapFactory.decodeFile(MyApplication.filePath + "1.jpg").getWidth());

		// A cancelled screen must store nothing: the list still holds only Ann Lee.
		main.get().findViewById(R.id.bAdd).performClick();
		AddPerson cancelled = openAddPerson(main.get());
		((EditText) cancelled.findViewById(R.id.edFirstName)).setText("Bob");
		cancelled.findViewById(R.id.bCancel).performClick();
		assertTrue(cancelled.isFinishing());
		main.pause().resume();
		assertEquals(Collections.singletonList("Ann Lee"), names(main.get()));

		// A picker backed out of, or one that hands over no picture, leaves the default avatar.
		main.get().findViewById(R.id.bAdd).performClick();
		AddPerson plain = openAddPerson(main.get());
		((EditText) plain.findViewById(R.id.edFirstName)).setText("Cal");
		((EditText) plain.findViewById(R.id.edSecondName)).setText("Doe");
		plain.findViewById(R.id.imIcon).performClick();
		// A cancelled picker result with no data intent.
		shadowOf(plain).receiveResult(shadowOf(plain).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		plain.findViewById(R.id.imIcon).performClick();
		// Bytes that no decoder accepts.
		pick(plain, "not a picture".getBytes());
		plain.findViewById(R.id.bSave).performClick();
		// Cal is saved as img 2 because the cancelled add stored nothing. Width 24 is the default
		// avatar, as this test holds it.
		assertEquals(24, BitmapFactory.decodeFile(MyApplication.filePath + "2.jpg").getWidth());
	}

	@Test
	public void editPersonFromLongPress() {
		// The arguments are name, img, birthday as d.M.yyyy, reminder flag, and source 0.
		person("Ann Lee", "1", "5.3.1990", "true", 0);
		ActivityController<BdListActivity> main = launch();
		longPress(main.get(), 0, "Edit");
		AddPerson screen = openAddPerson(main.get());
		assertEquals("Ann", ((EditText) screen.findViewById(R.id.edFirstName)).getText().toString());
		assertEquals("Lee", ((EditText) screen.findViewById(R.id.edSecondName)).getText().toString());
		DatePicker date = (DatePicker) screen.findViewById(R.id.datePicker1);
		// Again zero-based: month 2 is March.
		assertEquals(Arrays.asList(1990, 2, 5), Arrays.asList(date.getYear(), date.getMonth(), date.getDayOfMonth()));
		assertTrue(((CheckBox) screen.findViewById(R.id.cbAddCheck)).isChecked());

		((EditText) screen.findViewById(R.id.edFirstName)).setText("Anna");
		// Month 6 is July, shown on the row as "17" and "July".
		date.updateDate(1991, 6, 17);
		((CheckBox) screen.findViewById(R.id.cbAddCheck)).setChecked(false);
		screen.findViewById(R.id.imIcon).performClick();
		pick(screen, 120, 120);
		screen.findViewById(R.id.bSave).performClick();
		main.pause().resume();

		View row = row(main.get(), 0);
		assertEquals("Anna Lee", text(row, R.id.tvName));
		assertEquals("17", text(row, R.id.tvDateTop));
		assertEquals("July", text(row, R.id.tvDateBot));
		assertFalse(((CheckBox) row.findViewById(R.id.checkBox1)).isChecked());
		// The edit keeps img 1, so the new 120-pixel picture replaces the old file in place.
		assertEquals(120, BitmapFactory.decodeFile(MyApplication.filePath + "1.jpg").getWidth());
	}

	@Test
	public void deletePersonFromLongPressThenAddAnother() throws Exception {
		String[] names = { "Ann Lee", "Bob Ray", "Cal Doe" };
		// The photo widths 10, 20 and 30 tell each person's file apart after the delete.
		for (int i = 1; i <= names.length; i++) {
			person(names[i - 1], String.valueOf(i), day(10), "true", 0);
			photo(String.valueOf(i), 10 * i);
		}
		ActivityController<BdListActivity> main = launch();
		longPress(main.get(), 0, "Delete");
		assertEquals(Arrays.asList("Bob Ray", "Cal Doe"), names(main.get()));

		// The new person takes an img that no stored row has, so no one else's photo is written over.
		main.get().findViewById(R.id.bAdd).performClick();
		AddPerson screen = openAddPerson(main.get());
		((EditText) screen.findViewById(R.id.edFirstName)).setText("Dan");
		((EditText) screen.findViewById(R.id.edSecondName)).setText("Kim");
		screen.findViewById(R.id.bSave).performClick();
		main.pause().resume();
		assertTrue(names(main.get()).contains("Dan Kim"));
		// Bob's and Cal's files keep their widths, so the new person did not reuse img 2 or 3.
		assertEquals(20, BitmapFactory.decodeFile(MyApplication.filePath + "2.jpg").getWidth());
		assertEquals(30, BitmapFactory.decodeFile(MyApplication.filePath + "3.jpg").getWidth());
	}

	@Test
	public void sortByNameDateAndCheckKeptPerSourceAcrossRestarts() {
		// Days ahead of 10, 100 and 40 make date order differ from name order.
		person("Cal Doe", "1", day(10), "false", 0);
		person("Amy Fox", "2", day(100), "false", 0);
		person("Bob Ray", "3", day(40), "true", 0);
		ActivityController<BdListActivity> main = launch();
		main.get().findViewById(R.id.bSortName).performClick();
		assertEquals(Arrays.asList("Amy Fox", "Bob Ray", "Cal Doe"), names(main.get()));
		main.get().findViewById(R.id.bSortDate).performClick();
		assertEquals(Arrays.asList("Cal Doe", "Bob Ray", "Amy Fox"), names(main.get()));
		main.get().findViewById(R.id.bSortCheck).performClick();
		// Only Bob is checked, so the check sort puts him first.
		assertEquals("Bob Ray", names(main.get()).get(0));

		// Name sort is chosen while button1 is active and check sort while button2 is active; the
		// relaunch then shows that both choices were saved.
		main.get().findViewById(R.id.bSortName).performClick();
		main.get().findViewById(R.id.button1).performClick();
		main.get().findViewById(R.id.bSortCheck).performClick();
		main.get().findViewById(R.id.button2).performClick();
		main.pause().stop().destroy();

		BdListActivity again = launch().get();
		assertEquals(Arrays.asList("Amy Fox", "Bob Ray", "Cal Doe"), names(again));
		// After the check sort on the second source, the stored vksorting value is 2.
		assertEquals(2, app.getSharedPreferences("ForToken", 0).getInt("vksorting", -1));
	}

	@Test
	public void searchShowsMatchingRowsAndStripsQuotes() {
		person("Ann Lee", "1", day(10), "true", 0);
		person("Bob Ray", "2", day(20), "true", 0);
		BdListActivity main = launch().get();
		EditText search = (EditText) main.findViewById(R.id.etSearch);
		// "ra" matches "Ray" whatever the case; "Ann Lee" has no "ra".
		search.setText("ra");
		assertEquals(Collections.singletonList("Bob Ray"), names(main));
		// Quote and percent characters are removed from the field as typed, leaving "nn", which
		// matches only "Ann".
		search.setText("n'\"n%");
		assertEquals("nn", search.getText().toString());
		assertEquals(Collections.singletonList("Ann Lee"), names(main));
	}

	@Test
	public void rowCheckBoxSetsAndUnsetsTheReminder() {
		person("Ann Lee", "1", day(10), "true", 0);
		person("Bob Ray", "2", day(20), "false", 0);
		BdListActivity main = launch().get();
		android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.listView1);
		// getChildAt uses the adapter positions, since all rows are laid out from the top.
		View row = list.getChildAt(names(main).indexOf("Ann Lee"));
		View off = list.getChildAt(names(main).indexOf("Bob Ray"));
		// A row's background tells whether its reminder is set.
		assertEquals(R.drawable.checked, shadowOf(row.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.unchecked, shadowOf(off.getBackground()).getCreatedFromResId());
		CheckBox box = (CheckBox) row.findViewById(R.id.checkBox1);
		// Each click flips the stored flag, the toast and the background together.
		box.performClick();
		assertEquals("Unset", ShadowToast.getTextOfLatestToast());
		assertEquals("false", stored(DB.COLUMN_CHECK, "Ann Lee"));
		assertEquals(R.drawable.unchecked, shadowOf(row.getBackground()).getCreatedFromResId());
		box.performClick();
		assertEquals("Set", ShadowToast.getTextOfLatestToast());
		assertEquals("true", stored(DB.COLUMN_CHECK, "Ann Lee"));
	}

	@Test
	public void reusedRowOfAnUnsetReminderIsDrawnUnchecked() {
		person("Bob Ray", "2", day(20), "false", 0);
		person("Dan Fox", "4", day(30), "false", 0);
		BdListActivity main = launch().get();
		android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.listView1);
		// Bob's unchecked view is passed back in as the recycled view for Dan, and it must still
		// be drawn unchecked.
		View view = row(main, names(main).indexOf("Bob Ray"));
		view = list.getAdapter().getView(names(main).indexOf("Dan Fox"), view, list);
		assertEquals(R.drawable.unchecked, shadowOf(view.getBackground()).getCreatedFromResId());
	}

	@Test
	public void changeCheckFlipsEveryRowOfTheSource() {
		person("Ann Lee", "1", day(10), "true", 0);
		person("Bob Ray", "2", day(20), "true", 0);
		// Source 1, so the bulk toggle on the other source must leave it alone.
		person("Vic Kay", "3", "5.3.1990", "true", 1);
		BdListActivity main = launch().get();
		View button = main.findViewById(R.id.bChangeCheck);
		button.performClick();
		assertEquals("false", stored(DB.COLUMN_CHECK, "Ann Lee"));
		assertEquals("false", stored(DB.COLUMN_CHECK, "Bob Ray"));
		assertEquals("true", stored(DB.COLUMN_CHECK, "Vic Kay"));
		assertFalse(((CheckBox) row(main, 1).findViewById(R.id.checkBox1)).isChecked());
		// The button's own background flips between uncheck and check with the state.
		assertEquals(R.drawable.uncheck, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		assertEquals("true", stored(DB.COLUMN_CHECK, "Ann Lee"));
		assertEquals(R.drawable.check, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void otherNetworkShowsAdsAndProButton() {
		person("Vic Kay", "3", "5.3.1990", "true", 1);
		ActivityController<BdListActivity> controller = launch();
		BdListActivity main = controller.get();
		// Switches to the other source; the landscape change then lays the screen out again and
		// must keep the ad layout.
		main.findViewById(R.id.button1).performClick();
		// Turning the phone lays the screen out anew.
		controller.pause().resume();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(View.GONE, main.findViewById(R.id.listView1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.adViewMain).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvAd).getVisibility());
		main.findViewById(R.id.bAd).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The pro button opens a store page for that package.
		assertTrue(store.getDataString().endsWith("details?id=com.app.dblist"));

		main.findViewById(R.id.button2).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.listView1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bAd).getVisibility());

		// With the network preference set to 1, the other source shows its list again instead of
		// ads.
		app.getSharedPreferences("ForToken", 0).edit().putInt("network", 1).commit();
		main.findViewById(R.id.button1).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.listView1).getVisibility());
		assertEquals(Collections.singletonList("Vic Kay"), names(main));
	}

	/** The phone's contacts, as the host's contacts provider hands them over. */
	public static class Contacts extends ContentProvider {
		/**
		 * Photo URIs get a 40 by 40 picture only for contact id 1 and an empty cursor otherwise.
		 * Other queries get three birthday rows, filled column by column from the projection;
		 * unknown columns are null. The third date, "--07-04", has no year.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.getPath().endsWith("/photo")) {
				// For a contacts/<id>/photo path, segment 1 is the contact id.
				if (uri.getPathSegments().get(1).equals("1"))
					c.addRow(new Object[] { picture(40, 40) });
				return c;
			}
			for (Object[] contact : new Object[][] { { 11L, 1L, "Ann Lee", "1990-03-05" }, { 12L, 2L, "Bob Ray", "1985-12-20" },
					{ 13L, 3L, "Cal Doe", "--07-04" } }) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					row[i] = projection[i].equals("_id") ? contact[0]
							: projection[i].equals(ContactsContract.Data.CONTACT_ID) ? contact[1]
							: projection[i].equals(ContactsContract.Data.DISPLAY_NAME) ? contact[2]
							: projection[i].equals(ContactsContract.CommonDataKinds.Event.START_DATE) ? contact[3] : null;
				c.addRow(row);
			}
			return c;
		}

		/**
		 * Only query is used; creation reports success and every write does nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void importContactsWithBirthdays() {
		// Registers the fake under the contacts authority, so the app's contacts queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		BdListActivity main = launch().get();
		menu(main, "Add", null);
		main.findViewById(R.id.bSortName).performClick();
		// Imported names carry a trailing space, as asserted here.
		assertEquals(Arrays.asList("Ann Lee ", "Bob Ray ", "Cal Doe "), names(main));
		assertEquals("December", text(row(main, 1), R.id.tvDateBot));
		assertEquals("20", text(row(main, 1), R.id.tvDateTop));
		// A birthday kept without its year.
		assertEquals("July", text(row(main, 2), R.id.tvDateBot));
		assertEquals("04", text(row(main, 2), R.id.tvDateTop));
		// Of the two imported photo files, one holds the provider's 40-pixel picture and the other
		// the 24-pixel default.
		assertEquals(40, BitmapFactory.decodeFile(MyApplication.filePath + "5011.jpg").getWidth());
		assertEquals(24, BitmapFactory.decodeFile(MyApplication.filePath + "5012.jpg").getWidth());
	}

	@Test
	public void clearEmptiesOnlyTheChosenSource() {
		person("Ann Lee", "1", day(10), "true", 0);
		person("Vic Kay", "3", "5.3.1990", "true", 1);
		BdListActivity main = launch().get();
		// The "Personal" submenu item clears only source 0, so Vic in source 1 stays stored.
		menu(main, "Clear", "Personal");
		assertEquals(Collections.emptyList(), names(main));
		assertNull(stored(DB.COLUMN_CHECK, "Ann Lee"));
		assertEquals("true", stored(DB.COLUMN_CHECK, "Vic Kay"));
	}

	@Test
	public void preferencesSetSoundAndVibrationOfTheNextReminder() throws Exception {
		BdListActivity main = launch().get();
		menu(main, "Preferences", null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
		// The first two preference rows turn sound and vibration on.
		prefs.getListView().performItemClick(null, 0, 0);
		prefs.getListView().performItemClick(null, 1, 1);
		assertTrue(app.getSharedPreferences("ForToken", 0).getBoolean("sound", false));
		assertTrue(app.getSharedPreferences("ForToken", 0).getBoolean("vibro", false));

		// A checked person whose birthday is today, so running the service must post reminder
		// 61414 with every default on.
		person("Ann Lee", "1", day(0), "true", 0);
		run(new Intent(app, OurService.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(Notification.DEFAULT_ALL, shadowOf(nm).getNotification(61414).defaults);
	}

	@Test
	public void yesMovesPhotosToTheSdCard() throws Exception {
		// With storage mounted and a photo in the files dir, the launch asks whether to move the
		// photos.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		person("Ann Lee", "1", day(10), "true", 0);
		photo("1", 30);
		ActivityController<BdListActivity> main = launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sReplace), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		File sd = new File(Environment.getExternalStorageDirectory(), ".MyBirthdayReminder");
		assertEquals(30, BitmapFactory.decodeFile(new File(sd, "1.jpg").getPath()).getWidth());
		// The move removes the original and records isOnExternal.
		assertFalse(new File(app.getFilesDir(), "1.jpg").exists());
		assertTrue(app.getSharedPreferences("ForToken", 0).getBoolean("isOnExternal", false));

		main.get().findViewById(R.id.bAdd).performClick();
		AddPerson screen = openAddPerson(main.get());
		((EditText) screen.findViewById(R.id.edFirstName)).setText("Bob");
		((EditText) screen.findViewById(R.id.edSecondName)).setText("Ray");
		screen.findViewById(R.id.bSave).performClick();
		// After the move, photos of newly added people are written to the SD folder.
		assertTrue(new File(sd, "2.jpg").exists());
	}
}

/*
 * Opens the main screen over two stored birthdays. Checks the app-wide setup, the list order by
 * days left, the two start prompts and that the BirthdayChecker service is started. Days left are
 * filled through DB.DaysLeft before launch, so the sort has values to use.
 */
package com.app.mybirthdayreminder;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.application.CustumUncaughtExceptionHandler;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;
import com.app.mybirthdayreminder.services.BirthdayChecker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening the app from the launcher. */
public class StartTest extends AppTest {

	@Test
	public void opensMainScreenWithPromptsAndChecker() {
		// Removing the token makes the Facebook prompt appear on start.
		app.getSharedPreferences("ForToken", 0).edit().remove("facebookToken").commit();
		// Storage is reported as mounted for this launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DB db = new DB(app);
		db.open();
		db.addRec("Late Person", "1", "20.12.1990", "true", 0);
		db.addRec("Early Person", "2", "5.1.1985", "true", 0);
		db.DaysLeft();
		db.close();

		BdListActivity activity = launch().get();

		assertEquals("March", MyApplication.month[3]);
		assertEquals("data/data/com.app.mybirthdayreminder/files/", MyApplication.filePath);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustumUncaughtExceptionHandler);

		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		// Sorted by days left: the 20th of December comes before the 5th of January.
		assertEquals("Late Person", ((TextView) row(activity, 0).findViewById(R.id.tvName)).getText().toString());
		assertEquals("January", ((TextView) row(activity, 1).findViewById(R.id.tvDateBot)).getText().toString());

		AlertDialog facebook = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.needAuthFB), shadowOf(facebook).getTitle().toString());
		// Neutral closes the Facebook prompt. Two dialogs in all were shown, and the replace
		// prompt is the earlier of the two.
		facebook.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(!facebook.isShowing());
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.sReplace),
				shadowOf((AlertDialog) ShadowAlertDialog.getShownDialogs().get(0)).getMessage().toString());

		// Launching also starts the daily checker.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BirthdayChecker.class.getName(), started.getComponent().getClassName());
	}
}

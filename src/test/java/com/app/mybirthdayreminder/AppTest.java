package com.app.mybirthdayreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What every test shares: the host set up as a device would be, and the app opened from its launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Platform.Dialogs.class, Platform.HomeScreen.class })
public abstract class AppTest {

	protected Application app;

	@Before
	public void device() throws Exception {
		app = RuntimeEnvironment.getApplication();
		linkFilesDir(app);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Connected, with the network type names that LoginActivity looks for.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(network, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(cm).setNetworkInfo(type, network);
		}
		// Start-up prompts are answered by the tests that are about them.
		app.getSharedPreferences("ForToken", 0).edit().putString("facebookToken", "seen").commit();
	}

	/** On a device the working directory is /, so the app's relative data/data/... path is its files dir. */
	private static void linkFilesDir(Application app) throws Exception {
		Path link = Paths.get(MyApplication.PHONE_WAY.substring(1));
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, app.getFilesDir().toPath().toAbsolutePath());
	}

	protected static ActivityController<BdListActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.app.mybirthdayreminder", BdListActivity.class.getName());
		return Robolectric.buildActivity(BdListActivity.class, launcher).setup();
	}

	/** Runs the service an intent names, as the system does for a started service. */
	@SuppressWarnings("unchecked")
	protected static void run(Intent started) throws ClassNotFoundException {
		Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
		Robolectric.buildService(service, started).create().startCommand(0, 1);
	}

	protected static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Adds a person the way the app's own imports do, with days left brought up to date. */
	protected void person(String name, String img, String date, String check, int from) {
		DB db = new DB(app);
		db.open();
		db.addRec(name, img, date, check, from);
		db.DaysLeft();
		db.close();
	}

	/** One column of every stored person, in the order they were added. */
	protected List<String> column(String column) {
		DB db = new DB(app);
		db.open();
		Cursor c = db.getAllData();
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(c.getColumnIndex(column)));
		c.close();
		db.close();
		return values;
	}

	/** Today plus some days, as d.M.yyyy. */
	protected static String day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, fromToday);
		return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
	}

	/** Long-presses row i of the main list and picks the context item with this title. */
	protected static void longPress(BdListActivity activity, int i, String title) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		list.showContextMenuForChild(list.getChildAt(i));
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int item = 0; item < menu.getListView().getCount(); item++)
			if (title.equals(menu.getListView().getAdapter().getItem(item).toString()))
				shadowOf(menu).clickOnItem(item);
		idle();
	}

	/** A picture of this size, as the gallery would hand it over. */
	protected static byte[] picture(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Stores a square photo of this width for the person with this img, where the app keeps photos. */
	protected static void photo(String img, int width) throws IOException {
		FileOutputStream out = new FileOutputStream(MyApplication.filePath + img + ".jpg");
		out.write(picture(width, width));
		out.close();
	}

	/** Answers the gallery picker the activity started with a picture of this size. */
	protected void pick(Activity activity, int width, int height) {
		pick(activity, picture(width, height));
	}

	/** Answers the gallery picker the activity started with a file of these bytes. */
	protected void pick(Activity activity, byte[] bytes) {
		Uri uri = Uri.parse("content://media/external/images/media/" + bytes.length);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Opens the options menu and picks the item with this title, in a submenu when one is given. */
	protected static void menu(BdListActivity activity, String title, String subTitle) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = find(menu, title);
		if (subTitle != null)
			item = find(item.getSubMenu(), subTitle);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	/** The names the main list shows, top to bottom. */
	protected static List<String> names(BdListActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) row(activity, i).findViewById(R.id.tvName)).getText().toString());
		return names;
	}

	/** Row i of the main list, drawn by the app's adapter. */
	protected static View row(BdListActivity activity, int i) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		return list.getAdapter().getView(i, null, list);
	}
}

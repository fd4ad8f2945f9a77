package com.app.mybirthdayreminder;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.application.MyApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/** What every test shares: the host set up as a device would be, and the app opened from its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void device() throws Exception {
		app = RuntimeEnvironment.getApplication();
		linkFilesDir(app);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Start-up prompts are answered by the tests that are about them.
		app.getSharedPreferences("ForToken", 0).edit().putString("facebookToken", "seen").commit();
	}

	/** On a device the working directory is /, so the app's relative data/data/... path is its files dir. */
	public static void linkFilesDir(Application app) throws Exception {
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

	protected static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Row i of the main list, drawn by the app's adapter. */
	protected static View row(BdListActivity activity, int i) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		return list.getAdapter().getView(i, null, list);
	}
}

/*
 * Exercises VK and Facebook sign-in, friend loading and wall greetings against a StandInServer
 * loaded from stubs/sample.json, started before each test and stopped after it. VK sign-in goes
 * through LoginActivity's WebView: signInOnVk feeds its WebViewClient a redirect carrying the
 * token, and the result intent comes back through receiveResult. Tokens live in the ForToken
 * preferences under ourtoken and facebookToken, so tests put stale or expired values there to
 * reach the failure paths. Photo downloads run on their own threads, which awaitPhotos joins
 * before checking the files and logs; the last tests call Note, Auth and Api directly.
 */
package com.app.mybirthdayreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.app.api.Api;
import com.app.api.Auth;
import com.app.api.KException;
import com.app.api.Note;
import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.activities.Congratulate;
import com.app.mybirthdayreminder.activities.LoginActivity;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.async.FriendsGetAsync;
import com.app.mybirthdayreminder.databases.DB;
import com.app.stubserver.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** VK and Facebook, against the stand-in server and its sample data. */
public class SocialTest extends AppTest {

	/**
	 * Each test gets a fresh server, so its wall posts and uploads start empty.
	 */
	private StandInServer server;

	@Before
	public void server() throws Exception {
		server = StandInServer.fromFile("stubs/sample.json", 0);
		server.useForApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Photos are fetched on threads of their own: wait for those started since the threads before
	 * were taken. None may die, not even on Anna's photo address, which answers a page.
	 */
	private static void awaitPhotos(Set<Thread> before, String... ids) throws InterruptedException {
		// New threads named "Thread-" are taken as the photo fetchers; each join is capped at 5
		// seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
				thread.join(5000);
		for (String id : ids)
			assertTrue(id, new File(MyApplication.filePath + id + ".jpg").length() > 0);
		// Any entry under the tag "tag" that carries a throwable fails the test, with its message.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("tag"))
			assertNull(log.msg, log.throwable);
	}

	/** Signs in on VK's page as the host hands its redirect to the activity's WebViewClient. */
	private Intent signInOnVk(ShadowActivity.IntentForResult started, String token) {
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		WebView page = (WebView) login.findViewById(R.id.wvVK);
		assertEquals(Auth.getUrl("YOUR_VK_APP_ID", Auth.getSettings()), shadowOf(page).getLastLoadedUrl());
		// The start of the sign-in page itself must not finish the activity; only the redirect
		// does.
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		assertFalse(login.isFinishing());
		// The user_id of 1 set here is the sender that later wall posts are checked for.
		shadowOf(page).getWebViewClient().onPageStarted(page,
				Auth.redirect_url + "#access_token=" + token + "&expires_in=0&user_id=1", null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		return shadowOf(login).getResultIntent();
	}

	/** Log in, VK, from the menu: signs in with this token, or backs out of the page for none. */
	private void logInOnVk(BdListActivity main, String token) {
		menu(main, "Log in", "VK");
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// A null token returns RESULT_CANCELED with no data, as backing out of the page does.
		shadowOf(main).receiveResult(started.intent, token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				token == null ? null : signInOnVk(started, token));
		idle();
	}

	@Test
	public void vkSignInLoadsFriendsWithBirthdays() throws Exception {
		person("Fb Friend", "9", "5.3.1990", "true", 2);
		BdListActivity main = launch().get();
		// Backing out of the sign-in page loads nothing and keeps the Facebook list.
		logInOnVk(main, null);
		// After the cancel, no progress dialog may be left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("Fb Friend"), column(DB.COLUMN_TXT));

		// Threads are taken before signing in, so awaitPhotos waits only for fetches started by
		// this load.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		logInOnVk(main, "token-ivan");
		assertEquals("token-ivan", app.getSharedPreferences("ForToken", 0).getString("ourtoken", ""));

		main.findViewById(R.id.button1).performClick();
		// Both friends from the sample data with birthdays appear under button1, while none appear
		// under button3.
		assertEquals(Arrays.asList("Maria Smirnova", "Oleg Ivanov"), sortedNames(main));
		main.findViewById(R.id.button3).performClick();
		assertEquals(0, names(main).size());
		awaitPhotos(before, "2", "3");
	}

	@Test
	public void failedFriendsFetchKeepsTheStoredFriends() throws Exception {
		person("Vk Friend", "9", "5.3.1990", "true", 1);
		BdListActivity main = launch().get();
		// The server rejects this token, so the failed fetch must leave the stored row in place.
		logInOnVk(main, "expired");
		assertEquals(Arrays.asList("Vk Friend"), column(DB.COLUMN_TXT));

		person("Fb Friend", "8", "03/05/1990", "true", 2);
		app.getSharedPreferences("ForToken", 0).edit().putString("facebookToken", "expired").commit();
		// The Facebook fetch is run directly with an expired token, and the earlier rows must
		// survive it too.
		new FriendsGetAsync(new ProgressDialog(main)).execute(main);
		idle();
		assertEquals(Arrays.asList("Vk Friend", "Fb Friend"), column(DB.COLUMN_TXT));
	}

	/**
	 * Sorts by name before reading, so the order does not depend on today's date.
	 */
	private List<String> sortedNames(BdListActivity main) {
		main.findViewById(R.id.bSortName).performClick();
		return names(main);
	}

	@Test
	public void facebookSignInLoadsFriendsWithBirthdays() throws Exception {
		person("Vk Friend", "9", "5.3.1990", "true", 1);
		BdListActivity main = launch().get();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		menu(main, "Log in", "Facebook");
		assertEquals("token-ivan", app.getSharedPreferences("ForToken", 0).getString("facebookToken", ""));
		// The stored expiry must lie in the future.
		assertTrue(app.getSharedPreferences("ForToken", 0).getLong("facebookExpires", 0) > System.currentTimeMillis());
		idle();
		main.findViewById(R.id.button3).performClick();
		assertEquals(Arrays.asList("Maria Smirnova", "Oleg Ivanov"), sortedNames(main));
		// Each row shows the month name in tvDateBot and the day number in tvDateTop.
		assertEquals("March", ((TextView) row(main, 0).findViewById(R.id.tvDateBot)).getText().toString());
		assertEquals("20", ((TextView) row(main, 1).findViewById(R.id.tvDateTop)).getText().toString());
		main.findViewById(R.id.button1).performClick();
		assertEquals(0, names(main).size());
		awaitPhotos(before, "2", "3");

		// Yes on the start prompt signs in the same way.
		app.getSharedPreferences("ForToken", 0).edit().remove("facebookToken").commit();
		launch();
		// With the token removed, the launch asks to sign in again, and Yes takes the same path as
		// the menu.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("token-ivan", app.getSharedPreferences("ForToken", 0).getString("facebookToken", ""));
	}

	/**
	 * Builds the intent a posting would carry (way 1 for VK, 2 for Facebook) and presses send.
	 */
	private Congratulate greet(int way, String id, String name) {
		Intent tap = new Intent("com.app.mybirthdayreminder.congratulate", Uri.parse("tel:" + id))
				.putExtra("name", name).putExtra("year", "1990").putExtra("vkid", id).putExtra("way", way);
		Congratulate screen = Robolectric.buildActivity(Congratulate.class, tap).setup().get();
		screen.findViewById(R.id.bSendMessage).performClick();
		return screen;
	}

	@Test
	public void vkGreetingWithAttachedPictureGoesOnTheFriendsWall() throws Exception {
		app.getSharedPreferences("ForToken", 0).edit().putString("ourtoken", "token-ivan").commit();
		Congratulate screen = greet(1, "2", "Maria Smirnova");
		Dialog compose = ShadowDialog.getLatestDialog();
		TextView attached = (TextView) compose.findViewById(R.id.tvdAttach);
		compose.findViewById(R.id.bAttachment).performClick();
		// Bytes that are not an image must upload nothing.
		pick(screen, "not a picture".getBytes());
		assertEquals(0, server.uploads().size());
		compose.findViewById(R.id.bAttachment).performClick();
		pick(screen, 300, 300);
		// The screen is free while the picture goes up, and counts it once it is there.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", attached.getText().toString());
		// Polls for up to 5 seconds (50 rounds of 100 ms), idling the main looper so the upload's
		// result can reach the screen.
		for (int i = 0; i < 50 && attached.getText().length() == 0; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("Attach: 1", attached.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.uploads().size());
		((EditText) compose.findViewById(R.id.etMessageDialog)).setText("Happy birthday, Maria!");
		compose.findViewById(R.id.bSend).performClick();

		JSONObject post = server.wall(2).get(0);
		assertEquals("Happy birthday, Maria!", post.getString("message"));
		assertEquals(1, post.getLong("from"));
		// The attachment names the photo by owner 1 and the id the server gave the upload.
		assertEquals("photo1_" + server.uploads().keySet().iterator().next(), post.getString("attachments"));
	}

	@Test
	public void staleVkTokenSignsInAgainThenSendsTheGreeting() throws Exception {
		// The server refuses this token, so the first send posts nothing and starts sign-in.
		app.getSharedPreferences("ForToken", 0).edit().putString("ourtoken", "stale").commit();
		Congratulate screen = greet(1, "2", "Maria Smirnova");
		Dialog compose = ShadowDialog.getLatestDialog();
		((EditText) compose.findViewById(R.id.etMessageDialog)).setText("Happy birthday!");
		compose.findViewById(R.id.bSend).performClick();
		assertEquals(0, server.wall(2).size());

		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		Intent result = signInOnVk(started, "token-ivan");
		// Once the new token comes back, the pending greeting goes out without a second tap.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("Happy birthday!", server.wall(2).get(0).getString("message"));
	}

	@Test
	public void facebookGreetingSignsInAndPostsOnTheFriendsWall() throws Exception {
		// With no Facebook token stored, send signs in first and then posts the default text.
		greet(2, "3", "Oleg Ivanov");
		JSONObject post = server.wall(3).get(0);
		assertEquals(1, post.getLong("from"));
		assertEquals("Happy Birthday!", post.getString("message"));
	}

	@Test
	public void noteParsesBothKeyLayoutsAndUnescapesTheTitle() throws Exception {
		// With true, uid is read as owner_id. Numbers may come as strings or numbers, and HTML
		// entities in the title are unescaped.
		Note got = Note.parse(new JSONObject("{\"nid\":5,\"uid\":\"7\",\"title\":\"Fish &amp; chips\",\"ncom\":\"2\",\"text\":\"t\",\"date\":100}"), true);
		assertEquals(Arrays.asList(5L, 7L, 2L, 100L), Arrays.asList(got.nid, got.owner_id, got.ncom, got.date));
		assertEquals("Fish & chips", got.title);
		// With false, owner_id is read under its own key, and a missing ncom gives 0.
		Note listed = Note.parse(new JSONObject("{\"nid\":\"6\",\"owner_id\":8,\"title\":\"&quot;Hi&quot; &lt;3\"}"), false);
		assertEquals(Arrays.asList(6L, 8L, 0L), Arrays.asList(listed.nid, listed.owner_id, listed.ncom));
		assertEquals("\"Hi\" <3", listed.title);
	}

	@Test
	public void redirectWithoutTokenIsRefused() throws Exception {
		// The redirect yields the token and the user id, in that order.
		assertEquals(Arrays.asList("abc", "42"),
				Arrays.asList(Auth.parseRedirectUrl(Auth.redirect_url + "#access_token=abc&expires_in=0&user_id=42")));
		try {
			Auth.parseRedirectUrl(Auth.redirect_url + "#error=access_denied");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void apiErrorReplyBecomesKExceptionWithItsCode() throws Exception {
		try {
			// The server's error reply for a stale token must surface as a KException carrying
			// code 5.
			new Api("stale", "YOUR_VK_APP_ID").getFriends(1L, null, null);
			fail();
		} catch (KException e) {
			assertEquals(5, e.error_code);
		}
	}
}

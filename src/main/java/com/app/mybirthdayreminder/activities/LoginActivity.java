/*
 * Runs a web-view login and hands the token and user id it yields back to the caller. onCreate
 * warns when no network is connected, clears the cache and all cookies, and loads the address from
 * Auth.getUrl. The web view client passes each starting page address to parseUrl, which on the
 * redirect address saves both values through saveText and finishes with RESULT_OK and both values
 * as extras.
 */
package com.app.mybirthdayreminder.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.api.Auth;
import com.app.mybirthdayreminder.R;

public class LoginActivity extends Activity {

	ProgressDialog pd;

	String[] auth;
	String UID, Token;

	WebView webview;

	Context context;

	/**
	 * The only button of the no-network dialog; because that dialog cannot be cancelled, closing
	 * the activity is the only way out of it.
	 */
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		if (!hasInternetConnection())
			showDialog(0);

		getSharedPreferences("ForToken", MODE_PRIVATE);
		context = this;
		context = getApplicationContext();
		webview = (WebView) findViewById(R.id.wvVK);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.clearCache(true);
		webview.setWebViewClient(new VkontacteWebViewClient());

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// With every stored cookie removed, the login page cannot reuse a session from an earlier
		// sign-in.
		cookieManager.removeAllCookie();


		String url = Auth.getUrl("YOUR_VK_APP_ID", Auth.getSettings());

		webview.loadUrl(url);

	}

	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		if (id == 0) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.sAttention);
			adb.setMessage(R.string.sNotFound);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(R.string.sCancel, myClickListener);
			adb.setCancelable(false);
			dialog = adb.create();
		} else
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	/**
	 * True only when a network whose type name is WIFI or MOBILE, in any letter case, reports
	 * connected; a missing manager or network list yields false.
	 */
	public boolean hasInternetConnection() {
		boolean has = false;
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return has;
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		if (netInfo == null)
			return has;

		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					has = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					has = true;
		}

		return has;
	}

	class VkontacteWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			parseUrl(url);
		}
	}

	/**
	 * Writes the token under "ourtoken" and the id under "id", the keys VKGetFriendsAsync reads
	 * back; commit writes synchronously.
	 */
	public final void saveText(String string, String id) {
		SharedPreferences sPref = getSharedPreferences("ForToken",
				MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString("ourtoken", string);
		ed.putString("id", id);
		ed.commit();
	}

	private void parseUrl(String url) {
		try {
			if (url == null)
				return;

			auth = Auth.parseRedirectUrl(url);
			Intent intent = new Intent();

			if (url.startsWith(Auth.redirect_url)) {

				// A redirect that carries an error leaves the activity open with no result set.
				if (!url.contains("error=")) {
					intent.putExtra("token", auth[0]);
					// The pair is stored before the id is parsed, so an id that is not a number
					// reaches the catch after saving, and no result is set.
					saveText(auth[0], auth[1]);
					intent.putExtra("user_id", Long.parseLong(auth[1]));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}

			else {
				finish();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

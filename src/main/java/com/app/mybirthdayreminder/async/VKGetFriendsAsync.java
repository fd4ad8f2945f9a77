/*
 * Refreshes the stored VK friends in the background, saves their pictures, then starts the
 * birthday checker. It reads the token and user id that LoginActivity.saveText stored and fetches
 * the friends list. It replaces the type-1 records with one "first last" record per friend and
 * starts one thread per friend to write that friend's medium photo as uid.jpg. After the last
 * record it calls DaysLeft and SortDate(1) and closes the database; onPostExecute starts the
 * BirthdayChecker service and dismisses the dialog if it is still showing.
 */
package com.app.mybirthdayreminder.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.app.api.Api;
import com.app.api.KException;
import com.app.api.User;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;
import com.app.mybirthdayreminder.services.BirthdayChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public class VKGetFriendsAsync extends AsyncTask<Context, Void, Void> {

	ProgressDialog dialog;
	Api api;
	DB db;
	ArrayList<User> fl;
	Thread thread;
	String Token, id;
	int Number;
	/**
	 * Static so the picture threads and onPostExecute can reach it; with no argument, the context
	 * from an earlier run is used.
	 */
	static Context context;

	public VKGetFriendsAsync(ProgressDialog pd) {

		dialog = pd;
		fl = null;
	}

	@Override
	protected Void doInBackground(Context... params) {
		if (params.length != 0) {
			context = params[0];
		}

		SharedPreferences sPref = context.getSharedPreferences("ForToken",
				Context.MODE_PRIVATE);
		Token = sPref.getString("ourtoken", null);
		id = sPref.getString("id", null);

		db = new DB(context);
		db.open();
		try {

			// Set before the request so that a failed call leaves an empty list rather than null.
			// A missing stored id, for example, throws NumberFormatException at the parse below,
			// and the loop then runs zero times.
			fl = new ArrayList<User>();

			api = new Api(Token, "YOUR_VK_APP_ID");
			fl = api.getFriends(Long.parseLong(id), null, null);
			// Cleared only once the new list is in, so a failed request keeps the stored
			// type-1 records.
			db.Clear(1);

		} catch (final NumberFormatException e1) {

			e1.printStackTrace();
		} catch (final MalformedURLException e1) {

			e1.printStackTrace();
		} catch (final IOException e1) {

			e1.printStackTrace();
		} catch (final JSONException e1) {

			e1.printStackTrace();
		} catch (final KException e1) {

			e1.printStackTrace();
		}

		Number = fl.size();

		for (int i = 0; i < Number; i++) {

			try {

				final String FirstName = fl.get(i).first_name;
				final String SecondName = fl.get(i).last_name;
				final String date = fl.get(i).birthdate;
				final long UID = fl.get(i).uid;

				db.addRec(FirstName + " " + SecondName, String.valueOf(UID), date,
						"true", 1);

				final URL photo_url = new URL(fl.get(i).photo_medium);

				final String PictureName = UID + ".jpg";

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						HttpURLConnection conn = null;
						try {
							conn = (HttpURLConnection) photo_url
									.openConnection();
							conn.setDoInput(true);
							conn.connect();

							FileOutputStream osFile = null;
							// Same folder choice as in FriendsGetAsync: openFileOutput when
							// filePath equals PHONE_WAY, a file stream otherwise.
							if (MyApplication.PHONE_WAY
									.equals(MyApplication.filePath)) {
								osFile = context.openFileOutput(PictureName,
										Context.MODE_PRIVATE);
							} else {
								osFile = new FileOutputStream(new File(
										MyApplication.filePath + PictureName));
							}
							if (conn != null && osFile != null) {
								Bitmap bmp1 = BitmapFactory
										.decodeStream(conn.getInputStream());

								// An answer that is no picture leaves the file empty.
								if (bmp1 != null)
									bmp1.compress(Bitmap.CompressFormat.JPEG, 100,
											osFile);
							}

							osFile.flush();
							osFile.close();
						} catch (final NumberFormatException e) {
							e.printStackTrace();

						} catch (final MalformedURLException e) {
							e.printStackTrace();
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				};
				// The threads are not joined, so pictures may still be written after the task has
				// returned.
				thread = new Thread(runnable);
				thread.start();
			} catch (final NumberFormatException e) {
				e.printStackTrace();

			} catch (final MalformedURLException e) {
				e.printStackTrace();
			}
			// Runs on the last pass; because the check follows the catch, it still runs when the
			// final friend throws one of the caught URL or number errors.
			if (i == Number - 1) {
				db.DaysLeft();
				db.SortDate(1);
				db.close();
			}
		}
		// with no friends loaded the loop never closes the database
		if (Number == 0) {
			db.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs after every background pass, including one that loaded no friends.
		context.startService(new Intent(context, BirthdayChecker.class));

		if (dialog.isShowing()) {
			dialog.dismiss();
		}

	}
}

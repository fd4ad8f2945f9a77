/*
 * Refreshes the stored Facebook friends in the background and saves their pictures. doInBackground
 * rebuilds a session from the token and expiry in the "ForToken" preferences. It asks friends.get
 * for the friend ids and users.getInfo for their name, uid, birthday and picture, then replaces
 * the type-2 records with one record per friend. It starts one thread per friend to write that
 * friend's picture as uid.jpg, then calls DaysLeft and closes the database. onPostExecute
 * dismisses the constructor's dialog without waiting for the picture threads.
 */
package com.app.mybirthdayreminder.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendsGetAsync extends AsyncTask<Context, Void, Boolean> {

	/**
	 * Static so the picture threads can reach it; a call with no argument reuses the context from
	 * an earlier run.
	 */
	private static Context context;
	
	private ProgressDialog dialog;
	private JSONArray json;
	private Thread thread;

	public FriendsGetAsync(ProgressDialog pd) {
		dialog = pd;

	}

	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	@Override
	protected Boolean doInBackground(Context... params) {

		if (params.length != 0) {
			FriendsGetAsync.context = params[0];
		}

		SharedPreferences sp = context.getSharedPreferences("ForToken",
				Context.MODE_PRIVATE);

		String Token = sp.getString("facebookToken", null);

		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebook.setAccessToken(Token);
		facebook.setAccessExpires(sp.getLong("facebookExpires", 0));

		Bundle parameters = new Bundle();

		parameters.putString("method", "friends.get");

		DB db = new DB(context);
		db.open();

		try {
			String friends = facebook.request(parameters);

			Bundle parameters1 = new Bundle();
			parameters1.putString("method", "users.getInfo");
			parameters1.putString("fields",
					"uid, name, birthday_date, pic_small");
			// Drops the first and last characters of the friends answer, so a list such as
			// "[1,2,3]" is sent as "1,2,3".
			parameters1.putString("uids",
					friends.substring(1, friends.length() - 1));
			
			String response = facebook.request(parameters1);	
		
				try {
					json = new JSONArray(response);
				} catch (JSONException e1) {

					e1.printStackTrace();
					db.close();
					// False is returned only here, when the user answer is not a JSON array; the
					// old type-2 records stay in place.
					return false;
				}

				// Cleared only once the new list is in, so a failed request keeps the stored
				// type-2 records.
				db.Clear(2);

				// A friend missing one of the four fields throws JSONException, which ends the
				// loop in the outer catch and keeps the records added so far.
				for (int i = 0; i < json.length(); i++) {

					db.addRec(json.getJSONObject(i).getString("name"), json
							.getJSONObject(i).getString("uid"),
							json.getJSONObject(i).getString("birthday_date"),
							"true", 2);

					final URL photo_url = new URL(json.getJSONObject(
							i).getString("pic_small"));
					final String PictureName = json.getJSONObject(i).getString("uid")
							+ ".jpg";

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
								// Writes through openFileOutput into the app files folder when
								// filePath equals PHONE_WAY, and to a file in the chosen folder
								// otherwise.
								if (MyApplication.PHONE_WAY
										.equals(MyApplication.filePath)) {

									osFile = FriendsGetAsync.context
											.openFileOutput(PictureName,
													Context.MODE_PRIVATE);
								} else {
									osFile = new FileOutputStream(
											new File(
													MyApplication.filePath
															+ PictureName));
								}
								Bitmap bmp1 = BitmapFactory
										.decodeStream(conn.getInputStream());
								// An answer that is no picture leaves the file empty.
								if (bmp1 != null)
									bmp1.compress(Bitmap.CompressFormat.JPEG, 100,
											osFile);
								osFile.flush();
								osFile.close();
							} catch (NumberFormatException e) {
								e.printStackTrace();

							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					};
					thread = new Thread(runnable);
					thread.start();

				}
			 
		} catch (MalformedURLException e1) {

			e1.printStackTrace();
		} catch (IOException e1) {

			e1.printStackTrace();
		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		// Also reached after each caught failure, so DaysLeft runs and the database closes on
		// those paths too.
		db.DaysLeft();
		db.close();
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);
		dialog.dismiss();
	}
}

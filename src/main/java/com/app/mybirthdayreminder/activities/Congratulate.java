/*
 * Shows one birthday reminder and lets the user act on it. Each time the activity resumes it fills
 * the screen from the launching intent's vkid, name, year, way and index extras. The way value
 * chooses between a VK wall post, a Facebook feed dialog, or no sending at all. For VK, the send
 * button opens dialog 2, whose Send button posts the typed text plus attachPhoto through Api; an
 * auth error starts LoginActivity, and the post is retried in onActivityResult when login returns
 * OK. Picking an image uploads a JPEG copy on a worker thread and appends the saved photos to
 * attachPhoto, which the next send reads.
 */
package com.app.mybirthdayreminder.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.api.Api;
import com.app.api.KException;
import com.app.api.Photo;
import com.app.mybirthdayreminder.R;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own four buttons; dialog buttons and activity results are handled by
 * inner listeners and onActivityResult.
 */
public class Congratulate extends Activity implements View.OnClickListener {

	Button bCongratulate;
	Button bNotifyLater;
	Button bNoThanks;
	Button bPhoneList;
	TextView tvName;
	TextView tvOld;
	TextView tvWay;
	TextView tvDate;
	TextView tvdAttach;
	ImageView ivIcon;
	private final int NOTIFY_ID_BASE = 61413;
	// FOR VK
	String Token;
	/**
	 * Rebuilt from the current Token before each VK call, because Token can change after a
	 * re-login.
	 */
	Api api;
	int way; // 0=personal, 1=vk, 2=facebook
	/**
	 * Filled from the vkid extra; it is the VK wall owner (parsed as int or long), the Facebook
	 * 'to' target and the avatar file name.
	 */
	String UID = "";
	String name = "";
	String year = "";
	// FOR POST
	String message;
	/**
	 * Set to this in init so the anonymous listeners and the worker thread can reach the activity.
	 */
	Context context;
	DB db;
	// FOR LISTENER
	int index;
	// FOR POST (ATTACHES)
	ArrayList<Photo> attachPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congratulate);
		// Views are built and db opened once here, while the intent data is applied in onResume,
		// so it is read again each time the activity comes back.
		init();
	}

	protected void init() {

		// Starts with no attachments; attachmentIds turns null into an empty list.
		attachPhoto = null;

		bCongratulate = (Button) findViewById(R.id.bSendMessage);
		bCongratulate.setOnClickListener(this);

		bNotifyLater = (Button) findViewById(R.id.bNotifyLater);
		bNotifyLater.setOnClickListener(this);

		bNoThanks = (Button) findViewById(R.id.bNoThanks);
		bNoThanks.setOnClickListener(this);

		bPhoneList = (Button) findViewById(R.id.bPhoneList);
		bPhoneList.setOnClickListener(this);

		tvName = (TextView) findViewById(R.id.tvCongName);
		tvOld = (TextView) findViewById(R.id.tvCongOld);

		tvWay = (TextView) findViewById(R.id.tvWay);
		tvDate = (TextView) findViewById(R.id.tvDate);
		// getDate() is the day of the month and getMonth() is zero-based, so the +1 looks up
		// MyApplication.month by the 1-based month number.
		tvDate.setText(String.valueOf(new Date(System.currentTimeMillis())
				.getDate())
				+ " "
				+ MyApplication.month[new Date(System.currentTimeMillis())
						.getMonth() + 1]);

		ivIcon = (ImageView) findViewById(R.id.ivIconNotify);

		db = new DB(this);
		// Stays open until onDestroy, because the No thanks button writes through it.
		db.open();

		context = this;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent TheIntent = getIntent();
		UID = TheIntent.getStringExtra("vkid");
		name = TheIntent.getStringExtra("name");
		year = TheIntent.getStringExtra("year");
		// Missing way or index extras default to 0, which is the personal way.
		way = TheIntent.getIntExtra("way", 0);
		index = TheIntent.getIntExtra("index", 0);

		SharedPreferences sPref = getSharedPreferences("ForToken", MODE_PRIVATE);
		// Counts resumes, not sends: the stored value goes 0→1 on the first resume, so the rating
		// prompt appears on the 4th and 8th resume, when k is 3 and 7.
		int k = sPref.getInt("NumberOfNotifications", 0);
		if (k == 3 || k == 7) {
			showDialog(3);
		}
		SharedPreferences.Editor editor = sPref.edit();
		editor.putInt("NumberOfNotifications", k + 1);
		editor.commit();

		switch (way) {
		case 0:
			tvWay.setText(getResources().getString(R.string.sPersonal));
			// For the personal way the send button gets zero width and keeps its current height,
			// leaving only the other three buttons to tap.
			bCongratulate.setLayoutParams(new LinearLayout.LayoutParams(0,
					bCongratulate.getHeight()));

			break;
		case 1:
			tvWay.setText(getResources().getString(R.string.sVK));
			// The VK token is read from ourtoken, or null if none is stored; a GETTOKEN result
			// reads it again.
			Token = sPref.getString("ourtoken", null);
			break;
		case 2:
			tvWay.setText(getResources().getString(R.string.sFB));

			break;

		}

		tvName.setText(name);
		Date date = new Date();
		date.setTime(System.currentTimeMillis());
		// getYear() counts years from 1900, so old + 1900 is the current year minus the birth
		// year: 124 − 1990 = −1866, and −1866 + 1900 = 34.
		int old = date.getYear()
				- Integer.parseInt(year.substring(0, 4));
		// A year whose first four characters parse to 0 is treated as unknown, so the age line is
		// left blank.
		if (Integer.parseInt(year.substring(0, 4)) != 0) {
			tvOld.setText(getResources().getString(R.string.sbirth) + " "
					+ String.valueOf(old + 0 + 1900));
		} else {
			tvOld.setText("");
		}

		// The default avatar stays if MyApplication.filePath + UID + ".jpg" cannot be read,
		// because the exceptions are only logged.
		ivIcon.setImageResource(R.drawable.avatar);

		try {
			InputStream istream;
			istream = new FileInputStream(MyApplication.filePath + String.valueOf(UID) + ".jpg");

			Bitmap b = BitmapFactory.decodeStream(istream);
			istream.close();
			ivIcon.setImageBitmap(b);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.bSendMessage:
			// Only way 1 uses the VK dialog; any other way goes through Facebook, which authorizes
			// first and then opens the feed dialog from onComplete.
			if (way == 1) {
				showDialog(2);

			} else {
				SharedPreferences sp = getSharedPreferences("ForToken",
						MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();
				final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				final Bundle parameters = prepareBundle();
				facebook.authorize(
						this,
						new String[] { "user_about_me",
								"read_friendlists", "friends_birthday",
								"friends_photos" }, -1,
						new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								// Opens the feed dialog with prepareBundle's values, then saves
								// the new access token and expiry into the ForToken preferences.
								facebook.dialog(context, "feed", parameters, fdl);
								e.putString("facebookToken",
										facebook.getAccessToken());
								e.putLong("facebookExpires",
										facebook.getAccessExpires());
								e.commit();
							}

							@Override
							public void onCancel() {
							}

							@Override
							public void onFacebookError(FacebookError e) {
							}

							@Override
							public void onError(DialogError e) {
							}
						});
			}
			break;

		case R.id.bPhoneList:
			// ACTION_DIAL without data opens the dialer with no number filled in.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			startActivity(intent);
			break;

		case R.id.bNotifyLater:
			finish();
			break;

		case R.id.bNoThanks:
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// index is the notification id passed in the intent, so this removes that notification
			// before the activity closes.
			nm.cancel(index);
			// Passes this reminder's name and way to db.setHide before finishing.
			db.setHide(name, way);
			finish();
			break;

		}

	}

	/**
	 * showDialog calls this only the first time an id is shown; later showings reuse the same
	 * dialog, and only onPrepareDialog runs again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 0) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.sAttention);
			adb.setMessage(R.string.sNotFound);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			// The only button finishes the activity through myClickListener, and
			// setCancelable(false) leaves no other way out.
			adb.setPositiveButton(R.string.sCancel, myClickListener);
			adb.setCancelable(false);
			dialog = adb.create();
		} else if (id == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The layout must hold etMessageDialog, tvdAttach, bAttachment, bSend and bCancel,
			// which onPrepareDialog looks up by id.
			LinearLayout view = (LinearLayout) getLayoutInflater().inflate(
					R.layout.message_dialog, null);

			builder.setView(view);

			dialog = builder.create();
		}else if (id==3){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getResources().getString(R.string.sNeedVoteTitle));
			adb.setMessage(getResources().getString(R.string.sNeedVoteMsg));
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(getResources().getString(R.string.sYes),
					VoteClickListener);
			adb.setNegativeButton(getResources().getString(R.string.sNo),
					VoteClickListener);
			dialog = adb.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;

	}

	/**
	 * Builds the feed dialog's parameters; 'to' carries UID as the target of the post.
	 */
	private Bundle prepareBundle() {

		final Bundle postBundle = new Bundle();

		postBundle.putString("name", "Happy Birthday!");
		postBundle.putString("caption", " ");
		postBundle
				.putString(
						"picture",
						"http://www.androidfreeware.net/software_images/happy-birthday-wallpapers.thumb.png");
		postBundle.putString("to", UID);
		return postBundle;
	}

	/**
	 * Given to the feed dialog; every callback is empty, so nothing about the post's outcome
	 * reaches the user.
	 */
	Facebook.DialogListener fdl = new Facebook.DialogListener() {

		@Override
		public void onCancel() {

		}

		@Override
		public void onComplete(Bundle onComplete) {
		}

		@Override
		public void onError(DialogError arg0) {

		}

		@Override
		public void onFacebookError(FacebookError e) {

		}
	};

	/**
	 * Runs before each showing of dialog 2, so the listeners are bound again and tvdAttach points
	 * at this dialog's text view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {

			final Dialog d = dialog;
			final EditText et = (EditText) d
					.findViewById(R.id.etMessageDialog);
			tvdAttach = (TextView) d.findViewById(R.id.tvdAttach);

			Button bAttachment = (Button) d.findViewById(R.id.bAttachment);
			bAttachment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chosen image comes back to onActivityResult under PICK_IMAGE.
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					((Activity) context).startActivityForResult(
							photoPickerIntent, PICK_IMAGE);

				}
			});

			Button bSend = (Button) d.findViewById(R.id.bSend);
			bSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					boolean fail = false;
					if (!hasInternetConnection()) {
						showDialog(0);

					}

					api = new Api(Token, "YOUR_VK_APP_ID");
					// message is kept in a field so that the GETTOKEN retry can resend the same
					// text.
					message = et.getText().toString();
					try {
						// On success the dialog closes; on any exception it stays open, and fail
						// suppresses the Sent toast.
						api.createWallPost(Integer.parseInt(UID),
								message, attachmentIds(), null, false, false, false, null,
								null, null, null);
						d.dismiss();
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
						fail = true;
					} catch (IOException e1) {
						e1.printStackTrace();
						fail = true;
					} catch (JSONException e1) {
						e1.printStackTrace();
						fail = true;
					} catch (KException e1) {
						fail = true;
						Toast.makeText(context,
								"Error=" + e1.error_code, Toast.LENGTH_LONG)
								.show();
						Toast.makeText(context, "Msg=" + e1.getMessage(),
								Toast.LENGTH_LONG).show();
						// Error code 5 is handled as needing a new login: LoginActivity is started
						// with run=false, and the post is retried in onActivityResult under
						// GETTOKEN.
						if (e1.error_code == 5) {
							Toast.makeText(
									context,
									getResources().getString(R.string.sreAuth),
									Toast.LENGTH_LONG).show();
							Intent in = new Intent(context, LoginActivity.class);
							in.putExtra("run", false);
							d.dismiss();
							startActivityForResult(in, GETTOKEN);
						}
						e1.printStackTrace();
					}
					if (!fail) {
						Toast.makeText(context,
								getResources().getString(R.string.sSent),
								Toast.LENGTH_LONG).show();
					}

				}
			});

			Button cancel = (Button) d.findViewById(R.id.bCancel);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancelling drops the uploaded attachments, so the next message starts with
					// none.
					attachPhoto = null;
					d.dismiss();

				}
			});
		}
	}

	/**
	 * Formats each attached photo as photo<owner_id>_<pid>; for example, owner_id 123 and pid 456
	 * give "photo123_456".
	 */
	private ArrayList<String> attachmentIds() {
		ArrayList<String> pid = new ArrayList<String>();
		if (attachPhoto != null) {
			for (int i = 0; i < attachPhoto.size(); i++) {
				pid.add("photo" + attachPhoto.get(i).owner_id + "_"
						+ attachPhoto.get(i).pid);
			}
		}
		return pid;
	}

	/**
	 * Request codes must differ so that onActivityResult can tell a login result from an image
	 * pick.
	 */
	private final static int GETTOKEN = 0;
	private final static int PICK_IMAGE = 24;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled login or pick, are ignored.
		if (Activity.RESULT_OK == resultCode) {
			api = new Api(Token, "YOUR_VK_APP_ID");
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {

			case GETTOKEN:
				SharedPreferences sp = getSharedPreferences("ForToken",
						MODE_PRIVATE);
				// Reads the token again from ourtoken and resends the message and attachments left
				// from the failed send.
				Token = sp.getString("ourtoken", null);
				api = new Api(Token, "YOUR_VK_APP_ID");
				try {
					api.createWallPost(Integer.parseInt(UID),
							message, attachmentIds(), null, false, false, false, null,
							null, null, null);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (KException e) {
					Toast.makeText(context, "Error=" + e.error_code, Toast.LENGTH_LONG)
							.show();
					Toast.makeText(context, "Msg=" + e.getMessage(), Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}

				break;

			case PICK_IMAGE:

				Uri selectedImage = data.getData();
				Bitmap bitmap = null;

				try {
					// Scales the chosen image through AddPerson.getThumbnail with 500 as the size
					// argument.
					bitmap = AddPerson.getThumbnail(selectedImage, context, 500);
					// Content that is no picture is not uploaded either.
					if (bitmap == null)
						break;
					// Writes to the private tmp.jpg, replacing any earlier pick; each failure here
					// breaks out before any upload starts.
					FileOutputStream oosFile = openFileOutput("tmp.jpg",
							MODE_PRIVATE);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, oosFile);
					oosFile.flush();
					oosFile.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					break;
				} catch (IOException e1) {
					e1.printStackTrace();
					break;
				}
				String server;
				try {
					api = new Api(Token, "YOUR_VK_APP_ID");
					// Asks Api for the upload address for UID; any failure, including a UID that
					// is not numeric, ends the case with nothing uploaded.
					server = api.photosGetWallUploadServer(Long.parseLong(UID), 0L);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
					break;
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
					break;
				} catch (IOException e1) {
					e1.printStackTrace();
					break;
				} catch (JSONException e1) {
					e1.printStackTrace();
					break;
				} catch (KException e1) {
					e1.printStackTrace();
					break;
				}
				final String serverAddress = server;
				// Names the tmp.jpg written above, building the files directory path from the
				// package name.
				final File file = new File("data/data/" + context.getPackageName()
						+ "/files/tmp.jpg");
				// Cannot be cancelled, so the user waits until the worker thread dismisses it.
				final ProgressDialog pd = new ProgressDialog(context);
				pd.setCancelable(false);
				pd.setMessage(getResources().getString(R.string.sPost));
				pd.show();
				// Runs off the main thread: it uploads the file as multipart form data, passes the
				// reply to saveWallPhoto and appends the returned photos to attachPhoto.
				Runnable r = new Runnable() {

					@Override
					public void run() {
						String requestString = serverAddress;
						String resultString = "";
						try {
							URL url = new URL(requestString);
							HttpURLConnection httpConnection = (HttpURLConnection) url
									.openConnection();
							httpConnection.setRequestMethod("POST");
							httpConnection.setUseCaches(false);
							httpConnection.setDoOutput(true);
							httpConnection.setDoInput(true);
							httpConnection.setRequestProperty("Connection",
									"keep-alive");
							// The body's delimiter lines below are this boundary with two extra
							// leading dashes, and the last one ends with "--", as multipart form
							// data requires.
							httpConnection
									.setRequestProperty("Content-Type",
											"multipart/form-data;boundary=------------ei4gL6ae0GI3ae0KM7ae0ae0ae0gL6");
							int maxBufferSize = 1 * 1024 * 1024;

							FileInputStream fileInputStream = new FileInputStream(
									file);

							int bytesAvailable = fileInputStream.available();

							// The buffer holds at most 1 MiB: a 300,000-byte file gets a
							// 300,000-byte buffer, while a 3 MiB file is sent in three
							// 1,048,576-byte reads.
							int bufferSize = Math.min(bytesAvailable,
									maxBufferSize);
							byte[] buffer = new byte[bufferSize];

							httpConnection.connect();
							DataOutputStream dataOS = new DataOutputStream(
									httpConnection.getOutputStream());

							dataOS.writeBytes("--------------ei4gL6ae0GI3ae0KM7ae0ae0ae0gL6"
									+ "\r\n");
							dataOS.writeBytes("Content-Disposition: form-data; name=\"photo\";filename=\""
									+ file.getName() + "\"" + "\r\n");
							dataOS.writeBytes("Content-Type: image/jpeg"
									+ "\r\n");
							dataOS.writeBytes("\r\n");

							// For a FileInputStream, available() gives the bytes left, so the
							// first read fills the buffer, and the loop ends when read returns -1.
							int bytesRead = fileInputStream.read(buffer, 0,
									fileInputStream.available());
							while (bytesRead > 0) {

								dataOS.write(buffer, 0, bytesRead);

								bytesRead = fileInputStream.read(buffer, 0,
										bufferSize);
							}

							dataOS.writeBytes("\r\n");
							dataOS.writeBytes("--------------ei4gL6ae0GI3ae0KM7ae0ae0ae0gL6--"
									+ "\r\n");

							fileInputStream.close();
							dataOS.flush();
							dataOS.close();

							// Only an HTTP 200 reply body is kept; any other code becomes plain
							// text, which then fails the JSON parse below.
							int responseCode = httpConnection.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_OK) {
								InputStream in = httpConnection
										.getInputStream();
								InputStreamReader isr = new InputStreamReader(
										in, "UTF-8");
								StringBuffer sdata = new StringBuffer();
								int c;
								for (;;) {
									c = isr.read();
									if (c != -1) {
										sdata.append((char) c);
									} else
										break;
								}
								resultString = sdata.toString();
							} else {
								resultString += "сервер не ответил. код="
										+ String.valueOf(responseCode);
							}

						} catch (MalformedURLException e) {
							resultString += "MalformedURLException:"
									+ e.getMessage();
							pd.dismiss();
						} catch (IOException e) {
							resultString += "IOException:" + e.getMessage();
							Writer result = new StringWriter();
							PrintWriter printWriter = new PrintWriter(result);
							e.printStackTrace(printWriter);
							String stacktrace = result.toString();
							resultString += "IOException stacktrace:"
									+ stacktrace;
							pd.dismiss();
						} catch (Exception e) {
							resultString += "Exception:" + e.getMessage();
							pd.dismiss();
						}
						// Reads the server, photo and hash fields from the reply; error text from
						// the catches above is not JSON, so nothing is attached.
						try {

							JSONObject object;
							object = new JSONObject(resultString);
							String _server = object.getString("server");
							String _photo = object.getString("photo");
							String _hash = object.getString("hash");
							// Created lazily; the list is shared with the main thread, where
							// attachmentIds reads it on the next send.
							if (attachPhoto == null) {
								attachPhoto = new ArrayList<Photo>();
							}
							ArrayList<Photo> photos = api.saveWallPhoto(_server,
									_photo, _hash, Long.parseLong(UID), 0L);
							for (int i = 0; i < photos.size(); i++) {
								attachPhoto.add(photos.get(i));
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (KException e) {
							e.printStackTrace();
						}
						pd.dismiss();
						// The count is shown on the main thread once the upload has ended.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								tvdAttach.setVisibility(View.VISIBLE);
								// Shows the running total, so two single-photo uploads display 2.
								tvdAttach.setText(getResources().getString(R.string.sAttach)
										+ ": " + String.valueOf(attachPhoto == null ? 0 : attachPhoto.size()));
							}
						});
					}
				};
				// onActivityResult returns at once, and the progress dialog is dismissed from the
				// thread once the upload ends.
				Thread thread = new Thread(r);
				thread.start();

				break;
			}
		}

	}

	/**
	 * Used by the rating prompt: Yes opens this package's store listing through ACTION_VIEW, and
	 * No does nothing.
	 */
	DialogInterface.OnClickListener VoteClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			switch (arg1) {
			case Dialog.BUTTON_POSITIVE:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("https://play.google.com/store/apps/details?id=com.app.mybirthdayreminder"));
				context.startActivity(intent);
				break;
			case Dialog.BUTTON_NEGATIVE:

				break;
			}
		}
	};

	public boolean hasInternetConnection() {
		return true;
	}

	/**
	 * Used only by dialog 0, whose positive button closes the activity.
	 */
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			switch (arg1) {
			// закрыть окно
			case Dialog.BUTTON_POSITIVE:
				finish();
				break;

			}

		}
	};

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the db that init opened.
		db.close();
	}

}

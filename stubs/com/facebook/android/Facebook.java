/*
 * Stand-in for the Facebook SDK, a sign-in service's library that can't be had here. It signs in
 * against the stand-in server (stubs/com/app/stubserver/StandInServer.java) and sends its requests
 * there. The server's address is the system property fb.api.url; Facebook's own by default.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

	public static final String BASE_URL_PROPERTY = "fb.api.url";
	private static final String BASE_URL = "https://api.facebook.com/";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Signs in on the server, which answers with the signed-in person's token and expiry. */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("client_id", appId);
		try {
			JSONObject reply = new JSONObject(post("oauth/authorize", params));
			if (reply.has("error")) {
				listener.onFacebookError(new FacebookError(reply.getString("error")));
				return;
			}
			accessToken = reply.getString("access_token");
			accessExpires = reply.getLong("expires");
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			listener.onComplete(values);
		} catch (Exception e) {
			listener.onError(new DialogError(e.getMessage(), e));
		}
	}

	/** Calls the method named in the parameters and returns the reply's body. */
	public String request(Bundle parameters) throws MalformedURLException, IOException {
		parameters.putString("format", "json");
		return post("restserver.php", parameters);
	}

	/** Sends the dialog's action (a feed post) straight to the server. */
	public void dialog(Context context, String action, Bundle parameters,
			DialogListener listener) {
		try {
			JSONObject reply = new JSONObject(post(action, parameters));
			if (reply.has("error")) {
				listener.onFacebookError(new FacebookError(reply.getString("error")));
				return;
			}
			Bundle values = new Bundle();
			values.putString("post_id", reply.getString("post_id"));
			listener.onComplete(values);
		} catch (Exception e) {
			listener.onError(new DialogError(e.getMessage(), e));
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	private String post(String path, Bundle parameters) throws IOException {
		StringBuilder body = new StringBuilder();
		if (accessToken != null)
			parameters.putString("access_token", accessToken);
		for (String key : parameters.keySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(key).append('=')
					.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
		}
		String base = System.getProperty(BASE_URL_PROPERTY, BASE_URL);
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			reply.write(buf, 0, n);
		in.close();
		return reply.toString("UTF-8");
	}
}

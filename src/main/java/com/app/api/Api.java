/*
 * Wraps VK's method API: each public method builds a form-encoded parameter string with add, posts
 * it through call to the base address plus the method name, and maps the JSON "response" into User
 * or Photo objects, a post id or an upload URL. call appends the access token to the caller's
 * builder, reads the whole reply as UTF-8 JSON and turns a top-level "error" object into a
 * KException. add skips null values, so any optional argument left null is simply not sent.
 * Nothing is shared between requests but the token, and the base address is read again on each
 * request.
 */
package com.app.api;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VK's method API over HTTP. Its address is the system property vk.api.url, VK's own by default.
 */
public class Api {

	/**
	 * Public so the base address can be changed through System.setProperty; call reads it on every
	 * request, so a change applies to the next call.
	 */
	public static final String BASE_URL_PROPERTY = "vk.api.url";
	private static final String BASE_URL = "https://api.vk.com/method/";

	/**
	 * Sent as the access_token parameter of every request that call makes.
	 */
	private final String access_token;

	public Api(String access_token, String api_id) {
		this.access_token = access_token;
	}

	/**
	 * The field list is fixed; null arguments are left out by add. Each element of the response
	 * array becomes one User, and any element without "uid" makes getLong throw JSONException.
	 */
	public ArrayList<User> getFriends(Long user_id, String name_case, Integer lid)
			throws IOException, JSONException, KException {
		StringBuilder params = new StringBuilder("fields=first_name,last_name,bdate,photo_medium");
		add(params, "uid", user_id);
		add(params, "name_case", name_case);
		add(params, "lid", lid);
		JSONArray array = call("friends.get", params).getJSONArray("response");
		ArrayList<User> users = new ArrayList<User>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			User u = new User();
			u.uid = o.getLong("uid");
			u.first_name = unescape(o.optString("first_name"));
			u.last_name = unescape(o.optString("last_name"));
			// The has check keeps birthdate null when VK leaves bdate out, where optString would
			// give an empty string.
			u.birthdate = o.has("bdate") ? o.getString("bdate") : null;
			// The null fallback makes a missing photo null rather than an empty string.
			u.photo_medium = o.optString("photo_medium", null);
			users.add(u);
		}
		return users;
	}

	/**
	 * The three flags are sent as 1 only when true and left out otherwise; attachments are joined
	 * with commas and skipped when null or empty. Returns the post_id of the "response" object.
	 */
	public long createWallPost(long owner_id, String text, Collection<String> attachments,
			String export, boolean services, boolean from_group, boolean signed, String lat,
			String lon, Long publish_date, Long post_id) throws IOException, JSONException,
			KException {
		StringBuilder params = new StringBuilder();
		add(params, "owner_id", owner_id);
		add(params, "message", text);
		if (attachments != null && !attachments.isEmpty())
			add(params, "attachments", TextUtils.join(",", attachments));
		add(params, "services", export);
		if (from_group)
			add(params, "from_group", 1);
		if (signed)
			add(params, "signed", 1);
		add(params, "lat", lat);
		add(params, "long", lon);
		add(params, "publish_date", publish_date);
		add(params, "post_id", post_id);
		return call("wall.post", params).getJSONObject("response").getLong("post_id");
	}

	/**
	 * Returns the upload_url of the "response" object; a null user or group id is not sent.
	 */
	public String photosGetWallUploadServer(Long user_id, Long group_id) throws IOException,
			JSONException, KException {
		StringBuilder params = new StringBuilder();
		add(params, "uid", user_id);
		add(params, "gid", group_id);
		return call("photos.getWallUploadServer", params).getJSONObject("response")
				.getString("upload_url");
	}

	/**
	 * Each element of the response array becomes one Photo holding only its pid and owner_id.
	 */
	public ArrayList<Photo> saveWallPhoto(String server, String photo, String hash,
			Long user_id, Long group_id) throws IOException, JSONException, KException {
		StringBuilder params = new StringBuilder();
		add(params, "server", server);
		add(params, "photo", photo);
		add(params, "hash", hash);
		add(params, "uid", user_id);
		add(params, "gid", group_id);
		JSONArray array = call("photos.saveWallPhoto", params).getJSONArray("response");
		ArrayList<Photo> photos = new ArrayList<Photo>();
		for (int i = 0; i < array.length(); i++) {
			Photo p = new Photo();
			p.pid = array.getJSONObject(i).getLong("pid");
			p.owner_id = array.getJSONObject(i).getLong("owner_id");
			photos.add(p);
		}
		return photos;
	}

	/**
	 * &amp; is replaced last so that text which was escaped twice is unescaped only once:
	 * "&amp;lt;" becomes "&lt;", not "<".
	 */
	public static String unescape(String text) {
		if (text == null)
			return null;
		return text.replace("&quot;", "\"").replace("&#39;", "'").replace("<br>", "\n")
				.replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}

	/**
	 * Changes the caller's builder by adding the token to it, so a builder must not be passed in
	 * twice.
	 */
	private JSONObject call(String method, StringBuilder params) throws IOException,
			JSONException, KException {
		add(params, "access_token", access_token);
		String base = System.getProperty(BASE_URL_PROPERTY, BASE_URL);
		HttpURLConnection conn = (HttpURLConnection) new URL(base + method).openConnection();
		// Output must be enabled before getOutputStream for the POST body to be sent.
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		// Values were already URL-encoded by add, so the body is plain ASCII pairs written as
		// UTF-8.
		out.write(params.toString().getBytes("UTF-8"));
		out.close();
		// For an HTTP error status HttpURLConnection throws IOException here, so only a successful
		// reply reaches the JSON parsing.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies 4096-byte chunks until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buf)) != -1;)
			body.write(buf, 0, n);
		in.close();
		JSONObject root = new JSONObject(body.toString("UTF-8"));
		// An error reply becomes a KException with its code; optString gives an empty message when
		// error_msg is missing.
		if (root.has("error")) {
			JSONObject error = root.getJSONObject("error");
			throw new KException(error.getInt("error_code"), error.optString("error_msg"));
		}
		return root;
	}

	/**
	 * Appends name=value with '&' only between pairs. Example: add(sb, "lat", "55.7") on an empty
	 * builder gives "lat=55.7"; add(sb, "message", "a b") then adds "&message=a+b".
	 */
	private static void add(StringBuilder params, String name, Object value) {
		if (value == null)
			return;
		try {
			if (params.length() > 0)
				params.append('&');
			params.append(name).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}

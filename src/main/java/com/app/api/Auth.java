package com.app.api;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VK's sign-in page and the redirect that carries the token back.
 */
public class Auth {

	public static final String redirect_url = "https://oauth.vk.com/blank.html";

	public static String getUrl(String api_id, String settings) {
		return "https://oauth.vk.com/authorize?client_id=" + api_id + "&scope=" + settings
				+ "&redirect_uri=" + URLEncoder.encode(redirect_url)
				+ "&display=touch&response_type=token";
	}

	public static String getSettings() {
		return "friends,wall,photos,offline";
	}

	/**
	 * Returns the access token and the user id of the redirect; throws for a page without a token.
	 */
	public static String[] parseRedirectUrl(String url) throws Exception {
		String token = extract(url, "access_token=(.*?)&");
		String user_id = extract(url, "user_id=(\\d*)");
		if (token == null || token.length() == 0 || user_id == null || user_id.length() == 0)
			throw new Exception("Failed to parse redirect url " + url);
		return new String[] { token, user_id };
	}

	private static String extract(String from, String regex) {
		Matcher m = Pattern.compile(regex).matcher(from);
		return m.find() ? m.group(1) : null;
	}
}

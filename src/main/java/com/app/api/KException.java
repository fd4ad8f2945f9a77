/*
 * Checked exception carrying an API error code plus an optional captcha image and sid.
 */
package com.app.api;

import android.util.Log;

public class KException extends Exception {
	public int error_code = 0;
	public String captcha_img;
	public String captcha_sid;

	/**
	 * Package-private, so only com.app.api code can create one.
	 */
	KException(int error_code, String message) {
		super(message);
		this.error_code = error_code;
		Log.d("tag","KExeption=\""+message+"\"");
	}
}

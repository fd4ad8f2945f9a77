/*
 * Stand-in for the Facebook SDK's FacebookError (see Facebook.java in this folder).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}

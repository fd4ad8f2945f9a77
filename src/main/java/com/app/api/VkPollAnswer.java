/*
 * Holds one poll answer's id, text, vote count and rate.
 */
package com.app.api;

public class VkPollAnswer {
	public long id;
	public int rate;
	public int votes;
	public String text;
}

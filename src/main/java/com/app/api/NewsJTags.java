/*
 * String keys for the kinds of content a news entry can carry, including singular and plural pairs
 * such as note and notes.
 */
package com.app.api;

public class NewsJTags {
	public static final String VIDEO = "video";
	public static final String PHOTO = "photo";
	public static final String FRIENDS = "friends";
	public static final String NOTE = "note";
	public static final String NOTES = "notes";
	public static final String ATTACHMENT = "attachment";
	public static final String COMMENTS = "comments";
	public static final String LIKES = "likes";
	public static final String AUDIO = "audio";
	public static final String PHOTOS = "photos";
	/**
	 * PHOTO_TAGS is plural here, while NewsTypes uses photo_tag.
	 */
	public static final String PHOTO_TAGS = "photo_tags";
}

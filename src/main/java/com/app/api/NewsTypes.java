/*
 * News item type codes; several match NewsJTags values, but FRIEND and PHOTO_TAG are singular and
 * POST has no counterpart there.
 */
package com.app.api;

public class NewsTypes {
	public static final String PHOTO = "photo";
	public static final String AUDIO = "audio";
	public static final String FRIEND = "friend";
	public static final String NOTE = "note";
	public static final String PHOTO_TAG = "photo_tag";
    public static final String VIDEO = "video";
    public static final String POST = "post";
}

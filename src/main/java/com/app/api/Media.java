/*
 * Plain data holder for a media item's type, ids and thumbnail source.
 */
package com.app.api;

public class Media{
	public String type;
	public String owner_id;
	public String item_id;
	public String app_id;
	public String thumb_src;
}

/*
 * Plain data holder for an application's id, name and two image sources.
 */
package com.app.api;

public class VkApp {
	public String app_id;
	public String app_name;
	public String src;
	public String src_big;
}

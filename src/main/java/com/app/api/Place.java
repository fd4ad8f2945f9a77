/*
 * Plain data holder for a place's id, title, address, location ids and type.
 */
package com.app.api;

public class Place {
	public String place_id;
	public String title;
	public String address;
	public String country_id;
	public String city_id;
	public String type;
}

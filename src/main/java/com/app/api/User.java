package com.app.api;

public class User {
	public long uid;
	public String first_name;
	public String last_name;
	/** VK's bdate: D.M.YYYY, or D.M when the year is hidden; null when unknown. */
	public String birthdate;
	public String photo_medium;
}

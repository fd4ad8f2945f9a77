/*
 * At start, installs the uncaught exception handler, loads the month names, and picks and creates
 * the picture folder from the "isOnExternal" preference. Both results go into static fields that
 * the adapter and download tasks read.
 */
package com.app.mybirthdayreminder.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import com.app.mybirthdayreminder.R;

import java.io.File;

public class MyApplication extends Application {

	/**
	 * The download tasks compare filePath with this to choose openFileOutput over a plain file
	 * stream.
	 */
	public static final String PHONE_WAY = "/data/data/com.app.mybirthdayreminder/files/";
	public static String filePath;
	public static String[] month;
	
	@Override
	public void onCreate() {

		Thread.setDefaultUncaughtExceptionHandler(new CustumUncaughtExceptionHandler(this));
		MyApplication.month = this.getResources().getStringArray(R.array.Month);
		
		SharedPreferences sPref = this.getSharedPreferences("ForToken",MODE_PRIVATE);
		boolean isOnExternal = sPref.getBoolean("isOnExternal", false);
	
		if (isOnExternal) {
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + ".MyBirthdayReminder/";
	
			File dest = new File(filePath);
			// mkdir creates only the last folder level, and its result is not checked.
			dest.mkdir();
	
		}
		else {
			filePath = "data/data/" + this.getPackageName() + "/files/";
			File dest = new File(filePath);
			dest.mkdir();
		}	
		
		super.onCreate();
	}
}

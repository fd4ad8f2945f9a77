/*
 * Keeps birthdays in one SQLite table, with each row tagged by a source number in fr, and works
 * out for every row a day-of-year value and a days-left count so the services can find whose
 * birthday is today. open must be called before any other method, because only open sets mDB, and
 * close releases the helper afterwards. addRec and Change turn an input date into a
 * slash-separated string plus a dayyear number through BdListActivity helpers. DaysLeft then
 * derives daysleft and clears hide from dayyear, and getNextDate reads the result. Most reads,
 * updates and deletes filter on fr, so each source is listed, checked and cleared on its own.
 */
package com.app.mybirthdayreminder.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.app.mybirthdayreminder.activities.BdListActivity;

import java.util.Calendar;

public class DB {

	private static final String DB_NAME = "List";
	/**
	 * onUpgrade adds the hide column whenever newVersion is 7, so any older database opened with
	 * this value gets that column.
	 */
	private static final int DB_VERSION = 7;
	private static final String DB_TABLE = "ListTable";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_IMG = "img";
	public static final String COLUMN_TXT = "namen";
	public static final String COLUMN_DATE = "birthdayn";
	public static final String COLUMN_CHECK = "checkn";
	public static final String COLUMN_DAYYEAR = "dayyear";
	public static final String COLUMN_DAYSLEFT = "daysleft";
	public static final String COLUMN_FROM = "fr";
	public static final String COLUMN_HIDE = "hide";

	/**
	 * checkn is declared integer but is written as the text "true" or "false"; SQLite's type
	 * affinity keeps such text as text, and getNextDate and SortCheck compare it that way.
	 */
	private static final String DB_CREATE = "create table " + DB_TABLE + "("
			+ COLUMN_ID + " integer primary key autoincrement, " + COLUMN_IMG
			+ " text, " + COLUMN_TXT + " text, " + COLUMN_DATE + " text, "
			+ COLUMN_DAYYEAR + " integer, " + COLUMN_DAYSLEFT + " integer, "
			+ COLUMN_CHECK + " integer, " + COLUMN_FROM + " integer, "
			+ COLUMN_HIDE + " integer" + ");";

	public DB(Context ctx) {
		mCtx = ctx;
	}

	public void open() {
		// Each call builds a new helper; getWritableDatabase runs onCreate or onUpgrade the first
		// time the file is missing or older than DB_VERSION.
		mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
		mDB = mDBHelper.getWritableDatabase();
	}

	public void close() {
		if (mDBHelper != null) {
			mDBHelper.close();
		}
	}

	public Cursor getAllData() {
		return mDB.query(DB_TABLE, null, null, null, null, null, null);
	}

	/**
	 * _id is the primary key, so the cursor holds at most one row, and none if that id belongs to
	 * another source.
	 */
	public Cursor getPerson(int id, int index) {
		return mDB.rawQuery("SELECT * FROM ListTable WHERE (" + COLUMN_FROM
				+ "=" + String.valueOf(index) + ") AND (" + COLUMN_ID + "="
				+ id + ");", null);
	}

	/**
	 * Returns rows that are due today, visible and checked; the result is only current after
	 * DaysLeft has run on the same day.
	 */
	public Cursor getNextDate() {
		return mDB.rawQuery("SELECT * FROM " + DB_TABLE + " WHERE ("
				+ COLUMN_HIDE + "=0) AND (" + COLUMN_DAYSLEFT + "=" + 0
				+ ") AND (" + COLUMN_CHECK + "=" + "\"true\"" + ");", null);
	}

	public Cursor SortName(int index) {
		return mDB.query(DB_TABLE, null, "fr=" + String.valueOf(index), null,
				null, null, COLUMN_TXT);
	}

	public Cursor SortDate(int index) {
		return mDB.query(DB_TABLE, null, "fr=" + String.valueOf(index), null,
				null, null, COLUMN_DAYSLEFT);
	}

	/**
	 * i equal to 1 adds a day and any other value takes one away; rows with dayyear up to 31 are
	 * left alone, so January dates keep their value, while for example 60 becomes 61 with i = 1.
	 */
	public void DaysUpDate(int i) {
		if (i == 1)
			mDB.execSQL("UPDATE " + DB_TABLE
					+ " SET dayyear = dayyear+1 WHERE dayyear>31;");
		else
			mDB.execSQL("UPDATE " + DB_TABLE
					+ " SET dayyear = dayyear-1 WHERE dayyear>31;");
	}

	public void DaysLeft() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Today's day and month go through the same ParseDate and SubDate path that addRec uses
		// for dayyear, so DayYear can be compared directly with stored rows.
		String Today = BdListActivity.ParseDate(String.valueOf(cal.getTime()
				.getDate())
				+ "."
				+ String.valueOf((cal.getTime().getMonth() + 1)));
		int DayYear = BdListActivity.SubDate("01.01", Today, cal.getTime()
				.getYear() + 1900);

		// Rows whose date is already behind today get hide cleared, so a row hidden with setHide
		// shows again for its next occurrence.
		mDB.execSQL("UPDATE " + DB_TABLE + " SET " + COLUMN_HIDE
				+ "=0 WHERE " + COLUMN_DAYYEAR + "<" + String.valueOf(DayYear)
				+ ";");
		mDB.execSQL("UPDATE " + DB_TABLE + " SET " + COLUMN_DAYSLEFT + " = "
				+ "" + COLUMN_DAYYEAR + " - " + String.valueOf(DayYear)
				+ " WHERE (" + COLUMN_DAYYEAR + ">=" + String.valueOf(DayYear)
				+ ");");

		// Dates already past this year wrap into next year: with DayYear 100, a dayyear of 105
		// gives 5 in the previous statement, and a dayyear of 90 gives 90 - 100 + 366 = 356 here.
		mDB.execSQL("UPDATE " + DB_TABLE + " SET " + COLUMN_DAYSLEFT + " = "
				+ "" + COLUMN_DAYYEAR + " - " + String.valueOf(DayYear)
				+ "+366" + " WHERE (" + COLUMN_DAYYEAR + "<"
				+ String.valueOf(DayYear) + ");");
		mDB.execSQL("UPDATE " + DB_TABLE + " SET " + COLUMN_DAYSLEFT + " = 0"
				+ " WHERE (" + COLUMN_DAYYEAR + "=" + String.valueOf(DayYear)
				+ ");");
	}

	/**
	 * As text, "true" sorts after "false", so descending order lists checked rows first.
	 */
	public Cursor SortCheck(int index) {
		return mDB.query(DB_TABLE, null, "fr =" + String.valueOf(index), null,
				null, null, COLUMN_CHECK + " DESC");
	}

	/**
	 * Sets checkn on every row of the source to "true" when check is non-zero and to "false" when
	 * it is zero.
	 */
	public void Change(int check, int index) {
		mDB.execSQL("UPDATE " + DB_TABLE + " SET " + COLUMN_CHECK + "=\""
				+ String.valueOf(check != 0) + "\"" + " WHERE " + "fr" + " = "
				+ String.valueOf(index) + ";");
	}

	public void Change(String name, int check, int index) {
		String query = "UPDATE " + DB_TABLE + " SET " + COLUMN_CHECK + "=\""
				+ String.valueOf(check != 0) + "\" WHERE (" + "fr" + "="
				+ String.valueOf(index) + ")AND(" + COLUMN_TXT + " = ?);";
		mDB.execSQL(query, new Object[] { name });
	}

	/**
	 * Matches the name anywhere in the text, so "ann" finds "Joanna"; a % or _ inside name also
	 * acts as a LIKE wildcard.
	 */
	public Cursor Search(String name, int index) {
		String query = "SELECT * FROM " + DB_TABLE + " WHERE ((" + COLUMN_TXT
				+ ") Like ?) AND (fr="
				+ String.valueOf(index) + ");";
		return mDB.rawQuery(query, new String[] { "%" + name + "%" });

	}

	public void addRec(String txt, String img, String mydate, String Check,
			int from) {
		// For source 0, a row whose img matches an existing source 0 row is skipped, so repeated
		// imports add no duplicates.
		if (from == 0) {
			Cursor cur = mDB.rawQuery(
					"SELECT * FROM " + DB_TABLE + " WHERE img = " + img + " AND fr"
							+ " = " + String.valueOf(from) + ";", null);
			boolean stored = cur.getCount() > 0;
			cur.close();
			if (stored)
				return;
		}
		// A null date, an empty date or the text "null" adds nothing.
		if (mydate == null)
			return;
		if ("".equals(mydate))
			return;
		if ("null".equals(mydate))
			return;

		ContentValues cv = new ContentValues();
		cv.put(COLUMN_TXT, txt);
		cv.put(COLUMN_IMG, img);
		cv.put(COLUMN_HIDE, 0);

		String dat = "";
		// If ParseDate gives "AA.BB", dat is first "BB/AA/YYYY" and then swapped back to
		// "AA/BB/YYYY", the same order that the else branch produces for sources other than 2.
		if ((from == 0)) {
			// stored as month/day, then swapped to day/month
			dat = BdListActivity.ParseDate(mydate).substring(3, 5);
			dat += '/';
			dat += (BdListActivity.ParseDate(mydate).substring(0, 2));

			// ParseDateToYear returns a year whenever the length is over 5, so "/0000" is only
			// used for dates of up to five characters.
			if (mydate.length() >= 6) {
				dat += ParseDateToYear(mydate);
			} else {
				dat += "/0000";
			}
			dat = dat.substring(3, 5) + "/" + dat.substring(0, 2) + "/"
					+ dat.substring(6);
		} else if (mydate == null) {
			dat = "01/01/0000";
		} else {
			dat = BdListActivity.ParseDate(mydate).substring(0, 2);
			dat += '/';
			dat += (BdListActivity.ParseDate(mydate).substring(3, 5));

			if (mydate.length() >= 6) {
				dat += ParseDateToYear(mydate);
			} else {
				dat += "/0000";
			}
			if ((from == 2))
				dat = dat.substring(3, 5) + "/" + dat.substring(0, 2) + "/"
						+ dat.substring(6);
		}

		cv.put(COLUMN_DATE, dat);
		String newYear = "01.01";
		// dayyear comes from the first five characters and the year field; a "/0000" year is
		// passed to SubDate as 0.
		String rec = dat.substring(0, 5);
		int year = Integer.valueOf(dat.substring(6, 10));
		int dayYear = BdListActivity.SubDate(newYear, rec, year);
		cv.put(COLUMN_DAYYEAR, dayYear);

		cv.put(COLUMN_CHECK, Check);
		cv.put(COLUMN_FROM, from);
		mDB.insert(DB_TABLE, null, cv);

	}

	/**
	 * Rewrites name, date, dayyear and checkn on the rows whose img matches; fr and hide stay as
	 * they were, and the date fields are ordered as addRec orders them for source 2.
	 */
	public void Change(String txt, String img, String mydate, String Check,
			int from) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_TXT, txt);

		String dat = BdListActivity.ParseDate(mydate).substring(3, 5);
		dat += '/';
		dat += (BdListActivity.ParseDate(mydate).substring(0, 2));
		dat += ParseDateToYear(mydate);
		cv.put(COLUMN_DATE, dat);

		String newYear = "01.01";
		String rec = dat.substring(0, 5);
		int year = Integer.valueOf(dat.substring(6, 10));
		int dayYear = BdListActivity.SubDate(newYear, rec, year);
		cv.put(COLUMN_DAYYEAR, dayYear);

		cv.put(COLUMN_CHECK, Check);
		String where = COLUMN_IMG + "=" + img;
		mDB.update(DB_TABLE, cv, where, null);

	}

	/**
	 * Hides matching rows of one source from getNextDate until DaysLeft finds their dayyear below
	 * today's.
	 */
	public void setHide(String name, int index) {
		String query = "UPDATE " + DB_TABLE + " SET " + COLUMN_HIDE + "=1 "
				+ "WHERE (" + "fr" + "=" + String.valueOf(index) + ")AND("
				+ COLUMN_TXT + " = ?);";
		mDB.execSQL(query, new Object[] { name });
	}

	private String ParseDateToYear(String date) {
		// "05.12.1990" gives "/1990", while "05.12" gives "", so the caller's year field is then
		// missing.
		return (date.length() > 5) ? ("/" + date.substring(date.length() - 4,
				date.length())) : ("");
	}

	public void delRec(long id) {
		// Deletes by primary key only, whatever the row's source.
		mDB.delete(DB_TABLE, COLUMN_ID + " = " + id, null);
	}

	public void Clear(int index) {
		// Removes every row of the given source at once.
		mDB.delete(DB_TABLE, "fr" + "=" + String.valueOf(index), null);
	}

	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("tag", "create DB");
			db.execSQL(DB_CREATE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 4) {
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD " + COLUMN_FROM
						+ " integer;");
				db.execSQL("UPDATE " + DB_TABLE + " SET " + COLUMN_FROM + "= 0;");
			}
			if (newVersion == 7) {
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD " + COLUMN_HIDE
						+ " integer;");
				db.execSQL("UPDATE " + DB_TABLE + " SET " + COLUMN_HIDE + "= 0;");
			}
		}
	}

	private final Context mCtx;
	private DBHelper mDBHelper;
	private SQLiteDatabase mDB;
}

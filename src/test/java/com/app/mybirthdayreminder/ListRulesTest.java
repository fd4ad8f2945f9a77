/*
 * Checks the date rules behind the birthday list: how DB stores each source's birthday format as
 * day/month/year, how days left are counted, and the static helpers BdListActivity.ParseDate and
 * SubDate. Rows come in through person and are read back with column in the order they were added.
 */
package com.app.mybirthdayreminder;


import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.databases.DB;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The date rules the list rests on. */
public class ListRulesTest extends AppTest {

	@Test
	public void addRecStoresEverySourceAsDayMonthYear() {
		person("Typed In", "1", "5.3.1990", "true", 0);
		// Source 0 also takes slashes in day/month/year order.
		person("Contact", "2", "20/12/1985", "true", 0);
		person("Vk Year", "3", "5.3.1990", "true", 1);
		// A missing year is stored as 0000.
		person("Vk Noyear", "4", "15.11", "true", 1);
		// Source 2 puts the month first, so 03/05/1990 becomes 05/03/1990, and 12/24 becomes
		// 24/12/0000.
		person("Fb Year", "5", "03/05/1990", "true", 2);
		person("Fb Noyear", "6", "12/24", "true", 2);
		// Null, empty and the text "null" add no row, which is why six values are expected.
		for (String none : new String[] { null, "", "null" })
			person("Skipped", "7", none, "true", 1);
		assertEquals(Arrays.asList("05/03/1990", "20/12/1985", "05/03/1990", "15/11/0000", "05/03/1990", "24/12/0000"),
				column(DB.COLUMN_DATE));
		// A typed-in person whose img is already stored is not added twice.
		person("Typed Again", "1", "6.3.1990", "true", 0);
		assertEquals(6, column(DB.COLUMN_DATE).size());
	}

	@Test
	public void daysLeftCountsTodayAsZeroAndWrapsPassedDaysToNextYear() {
		person("Today", "1", day(0), "true", 1);
		person("Yesterday", "2", day(-1), "true", 1);
		List<String> left = column(DB.COLUMN_DAYSLEFT);
		assertEquals("0", left.get(0));
		// A passed day counts toward next year's date, so yesterday gives a number above 360.
		assertTrue(Integer.parseInt(left.get(1)) > 360);
	}

	@Test
	public void parseDatePadsOneDigitDaysAndMonths() {
		assertEquals("05.03", BdListActivity.ParseDate("5.3.1990"));
		assertEquals("15.03", BdListActivity.ParseDate("15.3.1990"));
		assertEquals("05.12", BdListActivity.ParseDate("5.12.1990"));
		assertEquals("15.12", BdListActivity.ParseDate("15.12.1990"));
		assertEquals("05.03", BdListActivity.ParseDate("5.3"));
		assertEquals("15.11", BdListActivity.ParseDate("15.11"));
	}

	@Test
	public void subDateCountsTheFirstDayItself() {
		assertEquals(1, BdListActivity.SubDate("01.01", "01.01", 2026));
		// The count includes both ends: the 10th through the 15th is 6 days.
		assertEquals(6, BdListActivity.SubDate("10.03", "15.03", 2026));
		assertEquals(31, BdListActivity.SubDate("01.01", "31.01", 2026));
		// Into the next year: the rest of December, then January up to the 10th.
		assertEquals(28, BdListActivity.SubDate("15.12", "10.01", 2026));
	}
}

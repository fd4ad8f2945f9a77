package com.app.mybirthdayreminder;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.widgets.FBWidget;
import com.app.mybirthdayreminder.widgets.TheTrioWidget;
import com.app.mybirthdayreminder.widgets.TheWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The three home-screen widgets, placed on the host's home screen and paged by their buttons. */
public class WidgetsTest extends AppTest {

	private ShadowAppWidgetManager home;
	private int widget;

	/** Places the widget: its provider's onUpdate starts the service that draws it. */
	private void place(Class<? extends AppWidgetProvider> provider, int layout) throws ClassNotFoundException {
		home = shadowOf(AppWidgetManager.getInstance(app));
		widget = home.createWidget(provider, layout);
		drawFromStartedService();
	}

	private void drawFromStartedService() throws ClassNotFoundException {
		run(shadowOf(app).getNextStartedService());
	}

	/** Taps a button of the widget and lets the service it starts redraw it. */
	private void tap(int button) throws ClassNotFoundException {
		home.getViewFor(widget).findViewById(button).performClick();
		drawFromStartedService();
	}

	/** The texts the widget shows; a slot a short page leaves unset keeps its text, as on a home screen. */
	private List<String> shown(int... ids) {
		List<String> texts = new ArrayList<String>();
		View view = home.getViewFor(widget);
		for (int id : ids)
			texts.add(((TextView) view.findViewById(id)).getText().toString());
		return texts;
	}

	@Test
	public void personalWidgetStepsThroughOneBirthdayAtATimeAndWraps() throws Exception {
		person("Ann Lee", "1", "5.3.1990", "true", 0);
		person("Bob Ray", "2", day(10), "true", 0);
		person("Cal Doe", "3", day(20), "true", 0);
		person("Vic Kay", "4", day(5), "true", 1);
		photo("2", 30);
		place(TheWidget.class, R.layout.newpage);
		int[] ids = { R.id.tvPageName };
		assertEquals(Arrays.asList("Bob Ray"), shown(ids));
		ImageView avatar = (ImageView) home.getViewFor(widget).findViewById(R.id.ivPageAvatar);
		assertEquals(30, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		tap(R.id.bPageMoveNext);
		assertEquals(Arrays.asList("Cal Doe"), shown(ids));
		tap(R.id.bPageMoveNext);
		assertEquals(Arrays.asList("Ann Lee", "05", "March"), shown(R.id.tvPageName, R.id.tvPageDate, R.id.tvPageDateMonth));
		tap(R.id.bPageMoveNext);
		assertEquals(Arrays.asList("Bob Ray"), shown(ids));
		tap(R.id.bPageMovePrevious);
		assertEquals(Arrays.asList("Ann Lee"), shown(ids));
		tap(R.id.bPageMovePrevious);
		assertEquals(Arrays.asList("Cal Doe"), shown(ids));

		home.getViewFor(widget).findViewById(R.id.PageLayout).performClick();
		assertEquals(BdListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private void people(int count, int from) {
		for (int i = 1; i <= count; i++) {
			// Facebook's dates come as MM/DD/YYYY.
			String[] d = day(i * 10).split("\\.");
			String facebook = String.format("%02d/%02d/%s", Integer.parseInt(d[1]), Integer.parseInt(d[0]), d[2]);
			person("Person " + i, String.valueOf(i), from == 2 ? facebook : day(i * 10), "true", from);
		}
	}

	@Test
	public void vkWidgetPagesThreeAtATimeWrappingAtBothEnds() throws Exception {
		people(7, 1);
		person("Not Vk", "9", day(1), "true", 0);
		place(TheTrioWidget.class, R.layout.newtriopage);
		int[] names = { R.id.tvPageName1, R.id.tvPageName2, R.id.tvPageName3 };
		assertEquals(Arrays.asList("Person 1", "Person 2", "Person 3"), shown(names));
		tap(R.id.bPageMoveNextTrio);
		assertEquals(Arrays.asList("Person 4", "Person 5", "Person 6"), shown(names));
		tap(R.id.bPageMoveNextTrio);
		assertEquals("Person 7", shown(names).get(0));
		tap(R.id.bPageMoveNextTrio);
		assertEquals(Arrays.asList("Person 1", "Person 2", "Person 3"), shown(names));
		tap(R.id.bPageMoveNextTrio);
		assertEquals(Arrays.asList("Person 4", "Person 5", "Person 6"), shown(names));
		tap(R.id.bPageMovePreviousTrio);
		assertEquals(Arrays.asList("Person 1", "Person 2", "Person 3"), shown(names));
		tap(R.id.bPageMovePreviousTrio);
		assertEquals(Arrays.asList("Person 5", "Person 6", "Person 7"), shown(names));
		tap(R.id.bPageMovePreviousTrio);
		assertEquals(Arrays.asList("Person 4", "Person 5", "Person 6"), shown(names));
		tap(R.id.bPageMoveNextTrio);
		assertEquals("Person 7", shown(names).get(0));
	}

	@Test
	public void facebookWidgetPagesThreeAtATimeWrappingAtBothEnds() throws Exception {
		people(4, 2);
		place(FBWidget.class, R.layout.fbpage);
		int[] names = { R.id.tvPageNamefb1, R.id.tvPageNamefb2, R.id.tvPageNamefb3 };
		assertEquals(Arrays.asList("Person 1", "Person 2", "Person 3"), shown(names));
		tap(R.id.bPageMoveNextFB);
		assertEquals("Person 4", shown(names).get(0));
		tap(R.id.bPageMoveNextFB);
		assertEquals(Arrays.asList("Person 1", "Person 2", "Person 3"), shown(names));
		tap(R.id.bPageMoveNextFB);
		assertEquals("Person 4", shown(names).get(0));
		tap(R.id.bPageMovePreviousFB);
		assertEquals(Arrays.asList("Person 1", "Person 2", "Person 3"), shown(names));
		tap(R.id.bPageMoveNextFB);
		assertEquals("Person 4", shown(names).get(0));
		tap(R.id.bPageMovePreviousFB);
		tap(R.id.bPageMovePreviousFB);
		assertEquals(Arrays.asList("Person 2", "Person 3", "Person 4"), shown(names));
	}
}

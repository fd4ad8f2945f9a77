/*
 * Launches the app once and dumps what is visible. The print method walks the decor view depth
 * first: it prints each non-empty TextView and expands each ListView through its adapter. Dialogs
 * still showing are dumped the same way. The root is then laid out at 480 by 800 and drawn into a
 * PNG, which needs the native graphics mode set on the class.
 */
package com.app.mybirthdayreminder;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.stubserver.StandInServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start. Starts the stand-in server with stubs/sample.json, opens the app
 * from its launcher under Robolectric, prints what the main screen shows and saves a picture of it
 * to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		StandInServer.fromFile("stubs/sample.json", 0).useForApp();
		// Without a Facebook token the start prompt shows, so the dump includes a dialog.
		app.getSharedPreferences("ForToken", 0).edit().remove("facebookToken").commit();
		BdListActivity activity = launch().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("== Main screen ==");
		print(root, "");
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) {
				System.out.println("== Dialog ==");
				print(dialog.getWindow().getDecorView(), "");
			}
		// A host that cannot render only loses the picture; the text dump is already printed.
		try {
			Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			// Measures and lays out at exactly 480 by 800 before drawing, so the picture has that
			// size whatever the window had.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			root.draw(new android.graphics.Canvas(picture));
			FileOutputStream out = new FileOutputStream("target/main-screen.png");
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Picture: target/main-screen.png");
		} catch (Throwable e) {
			System.out.println("This host can't draw the screen: " + e);
		}
	}

	private static void print(View view, String indent) {
		// Hidden views are skipped together with everything inside them.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		// A ListView may hold views only for laid-out rows, so every row's view is built from the
		// adapter instead.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println(indent + "List, " + list.getAdapter().getCount() + " rows");
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list), indent + "  ");
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}

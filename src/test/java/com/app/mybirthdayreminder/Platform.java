package com.app.mybirthdayreminder;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/** Where Robolectric, the app's host here, does less than the platform does. */
public class Platform {

/**
 * Managed dialogs as the platform shows them: Robolectric's own showDialog prepares a dialog
 * before creating its views, the platform creates them first (Activity.createDialog).
 */
@Implements(Activity.class)
public static class Dialogs extends ShadowActivity {

	@RealObject
	private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	@Override
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (dialog == null)
				return false;
			ReflectionHelpers.callInstanceMethod(Dialog.class, dialog, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}
}

/** A widget update by provider reaches every placed widget of that provider, as on a home screen. */
@Implements(AppWidgetManager.class)
public static class HomeScreen extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
}

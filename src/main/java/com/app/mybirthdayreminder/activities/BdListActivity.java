/*
 * Shows the stored birthdays for one of three sources, PN, VK or FB, picked by the static type
 * field. Each source keeps its own sort mode. refreshCursor turns the source and its sort mode
 * into a DB query, and RefreshAdapter binds that cursor to the list through a new PCursorAdapter.
 * Sort modes, the shown source and the signed-in "network" live in the "ForToken" preferences.
 * While a source other than PN is shown and it differs from the stored network, the list is hidden
 * and ad views take its place. Dialogs start Facebook sign-in, the VK login screen, or a one-time
 * move of photos to external storage. Two AsyncTasks import phone contacts' birthdays and move the
 * photo files, both sharing the one progress dialog pd.
 */
package com.app.mybirthdayreminder.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.mybirthdayreminder.R;
import com.app.mybirthdayreminder.adapters.PCursorAdapter;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.application.Utils;
import com.app.mybirthdayreminder.async.FriendsGetAsync;
import com.app.mybirthdayreminder.async.VKGetFriendsAsync;
import com.app.mybirthdayreminder.databases.DB;
import com.app.mybirthdayreminder.services.BirthdayChecker;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * onCreate and onConfigurationChanged bind the views, onResume and onPause open and close db, and
 * each click handler re-reads the cursor before the adapter is rebuilt.
 */
public class BdListActivity extends Activity implements View.OnClickListener {
    private Button bAdd, bSortName, bSortDate, bSortCheck, bVK, bPer, bAd, bFB,
	    bChangeCheck;

    /**
     * These source codes are passed to every DB query and saved under "type" and "network"; PN is
     * also used as the menu group id.
     */
    private static final int VK = 1;
    private static final int FB = 2;
    private static final int PN = 0;

    /**
     * Static, so the chosen source is shared by every instance of the activity; onResume and
     * onConfigurationChanged reset it from the "type" preference.
     */
    public static int type = PN;
    /**
     * Column names in from pair by position with view ids in to, so both arrays must keep the same
     * length and order for PCursorAdapter.
     */
    String[] from = new String[] { "img", "namen", "birthdayn", "checkn" };
    int[] to = new int[] { R.id.ivAvatar, R.id.tvName, R.id.tvDateTop,
	    R.id.checkBox1 };
    /**
     * Flips on each bChangeCheck press; while true, the next press passes 0 to db.Change, and
     * while false it passes 1.
     */
    boolean toCheck = true;

    /**
     * Ids handed to showDialog and matched in onCreateDialog; they must stay distinct from each
     * other.
     */
    private final static int DIALOG_REPLACE = 12;
    private final static int DIALOG_FACEBOOK = 13;

    /**
     * Sort mode per source: 0 by name, 1 by date, 2 by check; 1 is also the default onResume falls
     * back to.
     */
    private int fbsorting = 1;
    private int vksorting = 1;
    private int sorting = 1;

    /**
     * Kept so the contacts cursor opened in AddPersonAsync can be registered with this activity.
     */
    private Activity ContextActivity;
    private Context context;
    private static final int CONTEXT_MENU_ITEM_CHANGE = 1;
    private static final int CONTEXT_MENU_ITEM_DELETE = 2;

    private static final int MENU_DELETE_ALL = 5;
    private static final int MENU_CLEAR_ALL = 6;

    private static final int MENU_ADD = 3;
    private static final int MENU_PREFERENCES = 8;

    private static final int MENU_SUB_CLEAR = 11;
    private static final int MENU_SUB_LOGIN = 10;

    private static final int MENU_CLEAR_FB = 9;

    private static final int MENU_LOGIN = 4;
    private static final int MENU_LOGIN_FACEBOOK = 7;
    /**
     * Request code for LoginActivity; onActivityResult does not compare against it, and this is
     * the only activity started for a result here.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int DIALOG_VK = 14;
    private static final int DIALOG_CHOOSE = 15;
    private static final int DIALOG_VOTE = 16;
    private DB db;
    private Cursor cursor;
    private EditText etSearch;
    private PCursorAdapter scAdapter;
    private ProgressDialog pd;
    private ListView lvMain;
    private SharedPreferences sPref;
    /**
     * Holds the "ourtoken" value that loadText reads during onCreate.
     */
    public String Token;
    private AdView adView;
    private TextView tvAd;
    String friends;
    public static final String Facebook_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Binds every button to this listener and opens db before the first query. Seeds the counters
     * on first launch, wires the search box, and starts BirthdayChecker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main);

	context = this;
	ContextActivity = this;

	lvMain = (ListView) findViewById(R.id.listView1);

	lvMain.setFocusable(true);

	bAdd = (Button) findViewById(R.id.bAdd);
	bAdd.setOnClickListener(this);

	bSortName = (Button) findViewById(R.id.bSortName);
	bSortName.setOnClickListener(this);

	bSortDate = (Button) findViewById(R.id.bSortDate);
	bSortDate.setOnClickListener(this);

	bSortCheck = (Button) findViewById(R.id.bSortCheck);
	bSortCheck.setOnClickListener(this);

	bVK = (Button) findViewById(R.id.button1);
	bVK.setOnClickListener(this);

	bFB = (Button) findViewById(R.id.button3);
	bFB.setOnClickListener(this);

	bChangeCheck = (Button) findViewById(R.id.bChangeCheck);
	bChangeCheck.setOnClickListener(this);

	bPer = (Button) findViewById(R.id.button2);
	bPer.setOnClickListener(this);

	tvAd = (TextView) findViewById(R.id.tvAd);

	bAd = (Button) findViewById(R.id.bAd);
	bAd.setOnClickListener(this);

	// The same "ForToken" file backs all saved state here; saveText and loadText open it again by
	// name.
	sPref = getSharedPreferences("ForToken", Activity.MODE_PRIVATE);
	adView = (AdView) findViewById(R.id.adViewMain);

	Token = loadText();
	// The photo move prompt appears only while photos are not yet marked external, a card is
	// mounted and "showReplaceDialog" is false; answering No leaves "isOnExternal" false, so the
	// prompt returns on the next create.
	if (sPref.getBoolean("isOnExternal", false) == false
		&& Utils.isSDCardMounted()
		&& !sPref.getBoolean("showReplaceDialog", false))
	    showDialog(DIALOG_REPLACE);

	// Asks for Facebook sign-in when nothing has been stored under "facebookToken".
	if (sPref.getString("facebookToken", "") == "") {
	    ContextActivity = this;

	    showDialog(DIALOG_FACEBOOK);

	}

	// db must be open before refreshCursor, which queries it straight away.
	db = new DB(this);
	db.open();
	refreshCursor();

	// This adapter is not yet attached to the list; lvMain gets one only when RefreshAdapter runs,
	// as onResume does.
	scAdapter = new PCursorAdapter(this, R.layout.listitem, cursor, from,
		to);

	// A missing key reads as -1, so "index" and "trioindex" are set to 0 only once, on the first
	// launch.
	if (sPref.getInt("index", -1) == -1) {
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putInt("index", 0);
	    ed.commit();
	}
	if (sPref.getInt("trioindex", -1) == -1) {
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putInt("trioindex", 0);
	    ed.commit();
	}

	// Long-pressing a row opens the Edit/Delete menu built in onCreateContextMenu.
	registerForContextMenu(lvMain);

	// This single dialog is reused by the login flow, the Facebook load and both AsyncTasks.
	pd = new ProgressDialog(this);

	etSearch = (EditText) findViewById(R.id.etSearch);
	etSearch.setVisibility(View.VISIBLE);
	getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	etSearch.addTextChangedListener(new TextWatcher() {
	    public void onTextChanged(CharSequence s, int start, int before,
		    int count) {

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count,
		    int after) {

	    }

	    // Rewriting the Editable calls this method again, so the query runs only on a pass that
	    // finds nothing to strip. Example "a''b": the first pass removes the quote at index 1 and
	    // gets "a'b", but the index shift skips the second quote. The next pass gives "ab", and
	    // the third pass searches for "ab".
	    public void afterTextChanged(Editable s) {
		// strip quotes and percent signs before searching
		String S = etSearch.getText().toString();
		boolean changed = false;
		for (int i = 0; i < S.length(); i++) {
		    if (S.charAt(i) == '\'' || S.charAt(i) == '\"'
			    || S.charAt(i) == '%') {
			S = S.substring(0, i) + S.substring(i + 1, S.length());
			changed = true;

		    }
		}
		if (changed) {
		    s.clear();
		    s.append(S);
		} else {

		    // The old cursor is released from activity management before it is replaced, and the
		    // new one is registered so the activity handles it across its lifecycle.
		    stopManagingCursor(cursor);
		    cursor = db.Search(S, type);

		    startManagingCursor(cursor);
		    RefreshAdapter();
		}
	    }
	});

	// The checker service is started on every create of this activity.
	startService(new Intent(context, BirthdayChecker.class));
    }

    /**
     * Reloading the layout drops every old view, so each reference and listener must be bound
     * again. db is reopened, and the sort modes and source are taken back from preferences before
     * the cursor is rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	setContentView(R.layout.main);
	db.close();
	db = new DB(this);
	db.open();
	if (pd.isShowing())
	    pd.dismiss();
	// Each saved value is read with the current field as its fallback, so a missing key keeps what
	// is in memory.
	vksorting = sPref.getInt("vksorting", vksorting);
	sorting = sPref.getInt("sorting", sorting);
	fbsorting = sPref.getInt("fbsorting", fbsorting);
	type = sPref.getInt("type", PN);
	bAdd = (Button) findViewById(R.id.bAdd);
	bAdd.setOnClickListener(this);

	bSortName = (Button) findViewById(R.id.bSortName);
	bSortName.setOnClickListener(this);

	bSortDate = (Button) findViewById(R.id.bSortDate);
	bSortDate.setOnClickListener(this);

	bSortCheck = (Button) findViewById(R.id.bSortCheck);
	bSortCheck.setOnClickListener(this);
	lvMain = (ListView) findViewById(R.id.listView1);

	lvMain.setFocusable(true);

	registerForContextMenu(lvMain);

	refreshCursor();
	RefreshAdapter();

	pd = new ProgressDialog(this);

	bVK = (Button) findViewById(R.id.button1);
	bVK.setOnClickListener(this);

	bFB = (Button) findViewById(R.id.button3);
	bFB.setOnClickListener(this);

	bChangeCheck = (Button) findViewById(R.id.bChangeCheck);
	bChangeCheck.setOnClickListener(this);

	bPer = (Button) findViewById(R.id.button2);
	bPer.setOnClickListener(this);

	tvAd = (TextView) findViewById(R.id.tvAd);
	bAd = (Button) findViewById(R.id.bAd);
	bAd.setOnClickListener(this);
	adView = (AdView) findViewById(R.id.adViewMain);
	// The new layout shows the list; as in onResume, another network than the stored one shows
	// the ads instead.
	if (type != PN && type != sPref.getInt("network", 0)) {
	    adView.setVisibility(View.VISIBLE);
	    tvAd.setVisibility(View.VISIBLE);
	    bAd.setVisibility(View.VISIBLE);
	    lvMain.setVisibility(View.GONE);
	}

	// The selected source's button gets its "selected" drawable; landscape uses the land variants
	// for VK and PN and the same FB drawables as portrait.
	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	    switch (type) {
	    case PN:
		bVK.setBackgroundResource(R.drawable.vkunselected);
		bPer.setBackgroundResource(R.drawable.personselected);
		bFB.setBackgroundResource(R.drawable.fbunselected);
		break;
	    case VK:
		bVK.setBackgroundResource(R.drawable.vkselected);
		bPer.setBackgroundResource(R.drawable.personunselected);
		bFB.setBackgroundResource(R.drawable.fbunselected);
		break;
	    case FB:
		bVK.setBackgroundResource(R.drawable.vkunselected);
		bPer.setBackgroundResource(R.drawable.personunselected);
		bFB.setBackgroundResource(R.drawable.fbselected);
		break;
	    }
	else

	    switch (type) {
	    case PN:
		bVK.setBackgroundResource(R.drawable.vkunselectedland);
		bPer.setBackgroundResource(R.drawable.personselectedland);
		bFB.setBackgroundResource(R.drawable.fbunselected);
		break;
	    case VK:
		bVK.setBackgroundResource(R.drawable.vkselectedland);
		bPer.setBackgroundResource(R.drawable.personunselectedland);
		bFB.setBackgroundResource(R.drawable.fbunselected);
		break;
	    case FB:
		bVK.setBackgroundResource(R.drawable.vkunselectedland);
		bPer.setBackgroundResource(R.drawable.personunselectedland);
		bFB.setBackgroundResource(R.drawable.fbselected);
		break;
	    }
	etSearch = (EditText) findViewById(R.id.etSearch);
	etSearch.setVisibility(View.VISIBLE);
	getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	etSearch.addTextChangedListener(new TextWatcher() {
	    public void onTextChanged(CharSequence s, int start, int before,
		    int count) {

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count,
		    int after) {

	    }

	    // Unlike the watcher set in onCreate, this one passes the text to db.Search without
	    // stripping quotes or percent signs.
	    public void afterTextChanged(Editable s) {

		stopManagingCursor(cursor);
		cursor = db.Search(etSearch.getText().toString(), type);

		startManagingCursor(cursor);
		RefreshAdapter();
	    }
	});

    }

    /**
     * Activity caches the dialog built for each id, so each case runs once per id; an unknown id
     * yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	AlertDialog.Builder adb = new AlertDialog.Builder(this);
	switch (id) {
	case DIALOG_REPLACE:
	    adb.setTitle(getResources().getString(R.string.sAttention));
	    adb.setMessage(getResources().getString(R.string.sReplace));
	    adb.setIcon(android.R.drawable.ic_dialog_info);
	    adb.setPositiveButton(getResources().getString(R.string.sYes),
		    replaceClickListener);
	    adb.setNegativeButton(getResources().getString(R.string.sNo),
		    replaceClickListener);
	    dialog = adb.create();
	    return dialog;
	case DIALOG_FACEBOOK:
	    adb.setTitle(getResources().getString(R.string.needAuthFB));
	    adb.setMessage(getResources().getString(R.string.sFacebookAuth));
	    adb.setIcon(android.R.drawable.ic_dialog_info);
	    adb.setPositiveButton(getResources().getString(R.string.sYes),
		    myFacebookClickListener);
	    adb.setNegativeButton(getResources().getString(R.string.sExit),
		    myFacebookClickListener);
	    adb.setNeutralButton(getResources().getString(R.string.sNo),
		    myFacebookClickListener);
	    dialog = adb.create();
	    return dialog;
	case DIALOG_VK:
	    adb.setTitle(getResources().getString(R.string.needAuth));
	    adb.setMessage(getResources().getString(R.string.sAuth));
	    adb.setIcon(android.R.drawable.ic_dialog_info);
	    adb.setPositiveButton(getResources().getString(R.string.sYes),
		    myClickListener);
	    adb.setNegativeButton(getResources().getString(R.string.sExit),
		    myClickListener);
	    adb.setNeutralButton(getResources().getString(R.string.sNo),
		    myClickListener);
	    dialog = adb.create();
	    return dialog;
	case DIALOG_CHOOSE:
	    adb.setTitle(getResources().getString(R.string.sChooseNetworkTitle));
	    adb.setMessage(getResources().getString(R.string.sChooseNetworkMsg));
	    adb.setIcon(android.R.drawable.ic_dialog_info);
	    adb.setPositiveButton(getResources().getString(R.string.sFB),
		    chooseClickListener);
	    adb.setNegativeButton(getResources().getString(R.string.sNotify),
		    chooseClickListener);
	    adb.setNeutralButton(getResources().getString(R.string.sVK),
		    chooseClickListener);
	    dialog = adb.create();
	    return dialog;
	case DIALOG_VOTE:
	    adb = new AlertDialog.Builder(this);

	    adb.setTitle(getResources().getString(R.string.sNeedVoteTitle));
	    adb.setMessage(getResources().getString(R.string.sNeedVoteMsg));
	    adb.setIcon(android.R.drawable.ic_dialog_info);
	    adb.setPositiveButton(getResources().getString(R.string.sYes),
		    VoteClickListener);
	    adb.setNegativeButton(getResources().getString(R.string.sNo),
		    VoteClickListener);
	    dialog = adb.create();
	    return dialog;

	}

	return null;
    }

    /**
     * FB button runs Facebook sign-in, VK button opens the login screen, and the notify button
     * only closes the dialog.
     */
    DialogInterface.OnClickListener chooseClickListener = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	    switch (arg1) {
	    case Dialog.BUTTON_NEGATIVE:
		break;

	    case Dialog.BUTTON_POSITIVE:
		FAuth();
		break;
	    case Dialog.BUTTON_NEUTRAL:
		startLoginActivity();
		break;

	    }

	}
    };

    private BdListActivity getActivity() {
	return this;
    }

    /**
     * Yes opens the VK login screen, No just closes, and Exit ends the whole process with
     * System.exit.
     */
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    switch (which) {

	    case Dialog.BUTTON_POSITIVE:
		startLoginActivity();
		break;
	    case Dialog.BUTTON_NEUTRAL:
		break;
	    case Dialog.BUTTON_NEGATIVE:
		System.exit(0);
		break;
	    }

	}
    };
    /**
     * Only Yes acts: it shows a non-cancelable progress dialog and starts PhotoMoover, which
     * dismisses it in onPostExecute.
     */
    DialogInterface.OnClickListener replaceClickListener = new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) {
	    switch (which) {

	    case Dialog.BUTTON_POSITIVE:
		PhotoMoover photoMoover = new PhotoMoover();
		pd.setCancelable(false);
		pd.show();
		photoMoover.execute();
		break;

	    }

	}
    };

    /**
     * Yes starts Facebook sign-in, No closes the dialog, and Exit ends the process.
     */
    DialogInterface.OnClickListener myFacebookClickListener = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    switch (which) {

	    case Dialog.BUTTON_POSITIVE:
		FAuth();
		break;
	    case Dialog.BUTTON_NEUTRAL:
		break;
	    case Dialog.BUTTON_NEGATIVE:
		System.exit(0);
		break;

	    }

	}
    };
    /**
     * Yes opens the app's store page through an ACTION_VIEW intent; No does nothing.
     */
    DialogInterface.OnClickListener VoteClickListener = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    switch (which) {

	    case Dialog.BUTTON_POSITIVE:
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
			.parse("https://play.google.com/store/apps/details?id=com.app.mybirthdayreminder"));
		context.startActivity(intent);

	    }

	}
    };

    /**
     * Asks Facebook to authorize with friend, birthday and photo permissions. Errors and cancel
     * are ignored, so nothing changes unless onComplete runs.
     */
    void FAuth() {
	final Facebook facebook = new Facebook(Facebook_APP_ID);

	facebook.authorize(((Activity) context), new String[] {
		"user_about_me", "read_friendlists", "friends_birthday",
		"friends_photos" }, -1, new Facebook.DialogListener() {

	    @Override
	    public void onFacebookError(FacebookError e) {

	    }

	    @Override
	    public void onError(DialogError e) {

	    }

	    // Saves the token and its expiry, and marks FB as the network whose list is shown without
	    // ads. Then the friend download starts and VK rows are cleared.
	    @Override
	    public void onComplete(Bundle values) {
		pd.setTitle(getResources().getString(R.string.sLoad));
		pd.setMessage(getResources().getString(R.string.sLoading));
		pd.setCancelable(false);
		pd.show();
		SharedPreferences.Editor e = sPref.edit();
		e.putString("facebookToken", facebook.getAccessToken());
		e.putLong("facebookExpires", facebook.getAccessExpires());
		e.putInt("network", FB);
		e.commit();
		// execute returns at once, so db is closed only while the task is started and reopened
		// before FB's rival VK rows are cleared.
		db.close();

		FriendsGetAsync mt = new FriendsGetAsync(pd);

		mt.execute(context);
		db.open();
		db.Clear(VK);

		refreshCursor();
		RefreshAdapter();

	    }

	    @Override
	    public void onCancel() {

	    }
	});
    }

    /**
     * Writes the token under "ourtoken" and the id under "id"; loadText reads the token back, with
     * "" when none is stored.
     */
    public final void saveText(String text, String id) {
	SharedPreferences sPref = getSharedPreferences("ForToken",
		Activity.MODE_PRIVATE);
	SharedPreferences.Editor ed = sPref.edit();
	ed.putString("ourtoken", text);
	ed.putString("id", id);
	ed.commit();
    }

    public final String loadText() {
	SharedPreferences sPref = getSharedPreferences("ForToken",
		Activity.MODE_PRIVATE);
	String savedText = sPref.getString("ourtoken", "");
	return savedText;
    }

    /**
     * Counts days from now to date, using characters 0-1 as day and 3-4 as month of each string.
     * February is fixed at 28 days, and year does not enter the result.
     */
    public static int SubDate(String now, String date, int year) {
	// The day of now is taken one lower, so the same day in the same month gives 1; for now
	// "10.05" and date "15.05", d1 is 9 and the result is 6.
	int d1 = Integer.valueOf(now.substring(0, 2)) - 1;
	int d2 = Integer.valueOf(date.substring(0, 2));
	int m1 = Integer.valueOf(now.substring(3, 5));
	int m2 = Integer.valueOf(date.substring(3, 5));
	int result = 0, tmp = 0;
	// Index 0 stays 0, so the wrap-around loop starting at 0 adds nothing for it.
	int DayNumb[] = new int[13];
	DayNumb[1] = 31;
	DayNumb[2] = 28;
	DayNumb[3] = 31;
	DayNumb[4] = 30;
	DayNumb[5] = 31;
	DayNumb[6] = 30;
	DayNumb[7] = 31;

	DayNumb[8] = 31;
	DayNumb[9] = 30;
	DayNumb[10] = 31;
	DayNumb[11] = 30;
	DayNumb[12] = 31;
	// A date earlier in the current month comes out as zero or negative: now "10.05" with date
	// "03.05" gives 3 - 9 = -6.
	if (m1 == m2) {
	    result = d2 - d1;
	} else {
	    // Days left in now's month plus whole months between plus d2 + 1; now "30.04" to date
	    // "02.05" gives (30 - 29) + 0 + 2 + 1 = 4.
	    result = DayNumb[m1] - d1;
	    if (m2 >= m1)
		for (int i = m1 + 1; i < m2; i++) {
		    tmp += DayNumb[i];
		}

	    else {
		// When the target month is earlier in the year, the count runs to December and wraps; now
		// "20.12" to date "05.01" gives (31 - 19) + 0 + 5 + 1 = 18.
		for (int i = m1 + 1; i < 13; i++) {
		    tmp += DayNumb[i];
		}
		for (int i = 0; i < m2; i++) {
		    tmp += DayNumb[i];
		}
	    }
	    result = result + tmp + d2 + 1;
	}
	return result;
    }

    /**
     * Pads a one-digit day or month with a leading zero and keeps the first five characters, so
     * "5.3.1990" becomes "05.03" and "12.3" becomes "12.03". Input shorter than two characters
     * makes charAt throw.
     */
    public static String ParseDate(String date) {
	int i;
	String tmp = new String();
	int k = 0;
	// Each character except the last two is copied, with a '0' put in front of a digit that is
	// followed by a dot at the day or month position.
	for (i = 0; i < date.length() - 2; i++) {
	    if ((date.charAt(i + 1) == '.' && i == 0)
		    || (date.charAt(i + 1) == '.' && i > 2 - k && i < 4 - k)) {
		// k records that the day had one digit, which moves the month's dot one place left. With k
		// = 0 the month dot is checked at index 4 ("12.3.1990"), and with k = 1 at index 3
		// ("5.3.1990").
		k = 1;
		tmp += '0';

	    }
	    tmp += date.charAt(i);
	}

	// The last two characters are copied without any padding check, so a one-digit month at the
	// end is left for the next step.
	tmp += date.charAt(date.length() - 2);
	tmp += date.charAt(date.length() - 1);

	// A result like "05.3" or "05.3." has an unpadded month; it is rebuilt as the first three
	// characters plus '0' plus the month digit, giving "05.03".
	if ((tmp.length() == 4 || (tmp.length() == 5 && tmp.charAt(4) == '.'))) {
	    String date1 = "";
	    for (i = 0; i <= 2; i++) {
		date1 += tmp.charAt(i);
	    }

	    date1 += '0';
	    date1 += tmp.charAt(3);
	    tmp = date1;
	}
	if (tmp.length() >= 5) {
	    return tmp.substring(0, 5);
	} else {
	    return tmp;
	}
    }

    /**
     * Both items use PN as their group id; onContextItemSelected tells them apart by item id
     * alone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
	    ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
	menu.add(PN, CONTEXT_MENU_ITEM_CHANGE, 0,
		getResources().getString(R.string.sEdit));
	menu.add(PN, CONTEXT_MENU_ITEM_DELETE, 0,
		getResources().getString(R.string.sDelete));

    }

    /**
     * Edit opens AddPerson with the row id and the current source; Delete removes the row by id.
     * Both end with a re-query and a new adapter.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)

	item.getMenuInfo();
	switch (item.getItemId()) {
	case CONTEXT_MENU_ITEM_CHANGE:
	    Intent ChangeIntent = new Intent(context, AddPerson.class);
	    ChangeIntent.putExtra("isChanging", 1);
	    // The row id is cast from long to int before it is passed as "ChangingId".
	    int id = (int) menuInfo.id;
	    ChangeIntent.putExtra("ChangingId", id);
	    ChangeIntent.putExtra("vk", type);
	    startActivity(ChangeIntent);

	    break;
	case CONTEXT_MENU_ITEM_DELETE:
	    db.delRec(menuInfo.id);
	    break;
	}
	refreshCursor();
	RefreshAdapter();
	return true;
    }

    /**
     * The login and clear submenus each add one item per source, with ids that onMenuItemSelected
     * maps back to FB, VK or PN.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

	menu.add(PN, MENU_ADD, 0, getResources().getString(R.string.sAdd));
	menu.add(PN, MENU_PREFERENCES, 0,
		getResources().getString(R.string.sPreferences));
	SubMenu sm = menu.addSubMenu(PN, MENU_SUB_LOGIN, 1, getResources()
		.getString(R.string.sLogIn));
	sm.add(PN, MENU_LOGIN_FACEBOOK, 0, getResources().getString(R.string.sFB));
	sm.add(PN, MENU_LOGIN, 0, getResources().getString(R.string.sVK));

	sm = menu.addSubMenu(PN, MENU_SUB_CLEAR, 1, getResources().getString(
		R.string.sClear));
	sm.add(PN, MENU_DELETE_ALL, 0, getResources().getString(
		R.string.scPersonal));
	sm.add(PN, MENU_CLEAR_ALL, 0, getResources().getString(
		R.string.scVK));

	sm.add(PN, MENU_CLEAR_FB, 0, getResources().getString(
		R.string.scFB));

	return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each clear item removes the rows of one source, then refreshes. Add imports contacts in the
     * background behind a non-cancelable progress dialog.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	switch (item.getItemId()) {
	case MENU_DELETE_ALL:
	    db.Clear(PN);
	    refreshCursor();
	    RefreshAdapter();

	    break;
	case MENU_CLEAR_ALL:
	    db.Clear(VK);
	    refreshCursor();
	    RefreshAdapter();

	    break;
	case MENU_CLEAR_FB:
	    db.Clear(FB);
	    refreshCursor();
	    RefreshAdapter();

	    break;
	case MENU_ADD:
	    AddPersonAsync async = new AddPersonAsync();
	    pd.show();
	    pd.setCancelable(false);
	    async.execute();
	    break;
	case MENU_LOGIN:

	    startLoginActivity();

	    break;
	case MENU_LOGIN_FACEBOOK:
	    FAuth();

	    break;

	case MENU_PREFERENCES:
	    startActivity(new Intent(context, PrefActivity.class));
	    break;

	}
	return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Picks the query from the shown source and that source's own sort mode; for example type VK
     * with vksorting 2 runs db.SortCheck(VK). A type or sort value outside the handled ones leaves
     * cursor unchanged. db must be open.
     */
    public void refreshCursor() {
	stopManagingCursor(cursor);
	if (type == PN) {
	    switch (sorting) {
	    case 0:
		cursor = db.SortName(type);
		break;
	    case 1:
		cursor = db.SortDate(type);
		break;
	    case 2:
		cursor = db.SortCheck(type);
		break;
	    }
	}
	if (type == VK)
	    switch (vksorting) {
	    case 0:
		cursor = db.SortName(type);

		break;

	    case 1:
		cursor = db.SortDate(type);

		break;
	    case 2:
		cursor = db.SortCheck(type);

		break;
	    }

	if (type == FB)
	    switch (fbsorting) {
	    case 0:
		cursor = db.SortName(type);

		break;

	    case 1:
		cursor = db.SortDate(type);

		break;
	    case 2:
		cursor = db.SortCheck(type);

		break;
	    }
	startManagingCursor(cursor);
    }

    /**
     * Saves the sort modes and shown source before closing db and releasing the ad view.
     */
    @Override
    protected void onDestroy() {
	super.onDestroy();
	SharedPreferences.Editor e = sPref.edit();
	e.putInt("vksorting", vksorting);
	e.putInt("sorting", sorting);
	e.putInt("fbsorting", fbsorting);
	e.putInt("type", type);
	e.commit();
	db.close();
	if (adView != null)
	    adView.destroy();

    }

    /**
     * Reopens the db closed in onPause, then restores the source and sort modes and applies the
     * list-or-ads rule before re-querying.
     */
    @Override
    protected void onResume() {
	super.onResume();
	db.open();
	boolean orP = false;// portrait
	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    orP = true;
	    View view = findViewById(R.id.l);
	    int h = view.getHeight();
	    View tmp = findViewById(R.id.ll);

	    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tmp
		    .getLayoutParams();
	    h -= lp.height;
	    lp = (LinearLayout.LayoutParams) bFB.getLayoutParams();
	    h -= lp.height;
	    lp = (LinearLayout.LayoutParams) bSortName.getLayoutParams();
	    h -= lp.height;
	    lp = (LinearLayout.LayoutParams) lvMain.getLayoutParams();

	}

	// Missing keys default to date sorting (1) for every source and to the PN source.
	vksorting = sPref.getInt("vksorting", 1);
	sorting = sPref.getInt("sorting", 1);
	fbsorting = sPref.getInt("fbsorting", 1);
	type = sPref.getInt("type", PN);

	// The list shows for PN or for the source equal to "network"; any other source shows the ads.
	// "network" defaults to 0, the PN value, so before any sign-in both VK and FB show ads. After
	// a Facebook sign-in, VK shows ads and FB shows the list.
	if (type != sPref.getInt("network", 0)) {
	    if (type != PN) {
		adView.setVisibility(View.VISIBLE);
		tvAd.setVisibility(View.VISIBLE);
		bAd.setVisibility(View.VISIBLE);
		lvMain.setVisibility(View.GONE);

	    } else {
		adView.setVisibility(View.GONE);
		tvAd.setVisibility(View.GONE);
		bAd.setVisibility(View.GONE);
		lvMain.setVisibility(View.VISIBLE);
	    }

	} else {
	    adView.setVisibility(View.GONE);
	    tvAd.setVisibility(View.GONE);
	    bAd.setVisibility(View.GONE);
	    lvMain.setVisibility(View.VISIBLE);

	}

	if (orP)
	    switch (type) {
	    case PN:
		bVK.setBackgroundResource(R.drawable.vkunselected);
		bPer.setBackgroundResource(R.drawable.personselected);
		bFB.setBackgroundResource(R.drawable.fbunselected);
		break;
	    case VK:
		bVK.setBackgroundResource(R.drawable.vkselected);
		bPer.setBackgroundResource(R.drawable.personunselected);
		bFB.setBackgroundResource(R.drawable.fbunselected);
		break;
	    case FB:
		bVK.setBackgroundResource(R.drawable.vkunselected);
		bPer.setBackgroundResource(R.drawable.personunselected);
		bFB.setBackgroundResource(R.drawable.fbselected);
		break;
	    }
	else
	    switch (type) {
	    case PN:
		bVK.setBackgroundResource(R.drawable.vkunselectedland);
		bPer.setBackgroundResource(R.drawable.personselectedland);
		bFB.setBackgroundResource(R.drawable.fbunselected);
		break;
	    case VK:
		bVK.setBackgroundResource(R.drawable.vkselectedland);
		bPer.setBackgroundResource(R.drawable.personunselectedland);
		bFB.setBackgroundResource(R.drawable.fbunselected);
		break;
	    case FB:
		bVK.setBackgroundResource(R.drawable.vkunselectedland);
		bPer.setBackgroundResource(R.drawable.personunselectedland);
		bFB.setBackgroundResource(R.drawable.fbselected);
		break;
	    }
	refreshCursor();
	RefreshAdapter();

    }

    /**
     * Closes db and saves the sort modes and source; onResume reopens db and reads them back.
     */
    @Override
    protected void onPause() {
	super.onPause();
	db.close();
	SharedPreferences.Editor ed = sPref.edit();
	ed.putInt("vksorting", vksorting);
	ed.putInt("sorting", sorting);
	ed.putInt("fbsorting", fbsorting);
	ed.putInt("type", type);
	ed.commit();
    }

    /**
     * Every click also falls through to the shared tail, which rebuilds the adapter, saves the
     * sort modes and re-applies the list-or-ads rule for the possibly changed type.
     */
    public void onClick(View v) {
	switch (v.getId()) {
	// Passes 0 while toCheck is true and 1 otherwise, then flips toCheck. The check icon therefore
	// shows when the next press will pass 0.
	case R.id.bChangeCheck:
	    stopManagingCursor(cursor);
	    int check;
	    if (toCheck == true)
		check = 0;
	    else
		check = 1;
	    db.Change(check, type);
	    startManagingCursor(cursor);
	    toCheck = !toCheck;
	    if (toCheck)
		bChangeCheck.setBackgroundResource(R.drawable.check);
	    else {
		bChangeCheck.setBackgroundResource(R.drawable.uncheck);
	    }
	    refreshCursor();
	    break;

	case R.id.bSearch:
	    etSearch.setVisibility(View.VISIBLE);
	    break;
	// The Intent carrying "isChanging" is replaced by a fresh one before it starts, so AddPerson
	// opens without that extra.
	case R.id.bAdd:

	    Intent intent = new Intent(this, AddPerson.class);
	    intent.putExtra("isChanging", 0);
	    intent = new Intent(this, AddPerson.class);
	    startActivity(intent);
	    break;

	// Each sort button stores the mode only for the shown source, so the other sources keep their
	// own order.
	case R.id.bSortName:
	    stopManagingCursor(cursor);
	    if (type == PN)
		sorting = 0;
	    if (type == VK)
		vksorting = 0;
	    if (type == FB)
		fbsorting = 0;
	    cursor = db.SortName(type);
	    startManagingCursor(cursor);
	    break;
	case R.id.bSortDate:
	    stopManagingCursor(cursor);
	    if (type == PN)
		sorting = 1;
	    if (type == VK)
		vksorting = 1;
	    if (type == FB)
		fbsorting = 1;
	    cursor = db.SortDate(type);
	    startManagingCursor(cursor);
	    break;
	case R.id.bSortCheck:
	    stopManagingCursor(cursor);
	    if (type == PN)
		sorting = 2;
	    if (type == VK)
		vksorting = 2;
	    if (type == FB)
		fbsorting = 2;
	    cursor = db.SortCheck(type);
	    startManagingCursor(cursor);
	    break;

	// Source buttons swap the highlight, set type and re-query with that source's saved sort mode.
	case R.id.button2:
	    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		bVK.setBackgroundResource(R.drawable.vkunselected);
		bPer.setBackgroundResource(R.drawable.personselected);
		bFB.setBackgroundResource(R.drawable.fbunselected);
	    } else {
		bVK.setBackgroundResource(R.drawable.vkunselectedland);
		bPer.setBackgroundResource(R.drawable.personselectedland);
		bFB.setBackgroundResource(R.drawable.fbunselected);
	    }

	    type = PN;
	    refreshCursor();
	    break;
	case R.id.button1:
	    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		bVK.setBackgroundResource(R.drawable.vkselected);
		bPer.setBackgroundResource(R.drawable.personunselected);
		bFB.setBackgroundResource(R.drawable.fbunselected);
	    } else {
		bVK.setBackgroundResource(R.drawable.vkselectedland);
		bPer.setBackgroundResource(R.drawable.personunselectedland);
		bFB.setBackgroundResource(R.drawable.fbunselected);
	    }
	    type = VK;
	    refreshCursor();
	    break;

	case R.id.button3:
	    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		bVK.setBackgroundResource(R.drawable.vkunselected);
		bPer.setBackgroundResource(R.drawable.personunselected);
		bFB.setBackgroundResource(R.drawable.fbselected);
	    } else {
		bVK.setBackgroundResource(R.drawable.vkunselectedland);
		bPer.setBackgroundResource(R.drawable.personunselectedland);
		bFB.setBackgroundResource(R.drawable.fbselected);
	    }

	    type = FB;
	    refreshCursor();
	    break;

	// Opens another app's store page through an ACTION_VIEW intent.
	case R.id.bAd:
	    Intent proIntent = new Intent(Intent.ACTION_VIEW);
	    proIntent.setData(Uri
		    .parse("https://play.google.com/store/apps/details?id=com.app.dblist"));
	    context.startActivity(proIntent);
	    break;
	}
	// Cursor changes made above appear in the list only once the new adapter is set here.
	RefreshAdapter();
	SharedPreferences.Editor e = sPref.edit();
	e.putInt("vksorting", vksorting);
	e.putInt("sorting", sorting);
	e.putInt("fbsorting", fbsorting);
	e.commit();
	// Same rule as in onResume, applied with the type this click may have just changed.
	if (type != sPref.getInt("network", 0)) {
	    if (type != PN) {
		adView.setVisibility(View.VISIBLE);
		tvAd.setVisibility(View.VISIBLE);
		bAd.setVisibility(View.VISIBLE);
		lvMain.setVisibility(View.GONE);

	    } else {
		adView.setVisibility(View.GONE);
		tvAd.setVisibility(View.GONE);
		bAd.setVisibility(View.GONE);
		lvMain.setVisibility(View.VISIBLE);
	    }

	} else {
	    adView.setVisibility(View.GONE);
	    tvAd.setVisibility(View.GONE);
	    bAd.setVisibility(View.GONE);
	    lvMain.setVisibility(View.VISIBLE);
	}

    }

    /**
     * A new adapter is built each time over the current cursor field, so callers must assign
     * cursor first.
     */
    public void RefreshAdapter() {
	scAdapter = new PCursorAdapter(this, R.layout.listitem,
		cursor, from, to);
	lvMain.setAdapter(scAdapter);
    }

    /**
     * The progress dialog is shown before the login screen opens; onActivityResult dismisses it
     * when the login is not OK, and otherwise hands it to VKGetFriendsAsync.
     */
    private void startLoginActivity() {
	Intent intent = new Intent();
	intent.setClass(this, LoginActivity.class);
	pd.setTitle(getResources().getString(R.string.sLoad));
	pd.setMessage(getResources().getString(R.string.sLoading));
	pd.show();
	startActivityForResult(intent, REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Backing out of the sign-in page only takes the progress dialog down.
	if (resultCode != RESULT_OK) {
	    pd.dismiss();
	    return;
	}
	// As in FAuth, db is closed only while the download is started. VK is then stored as the
	// network and FB rows are cleared; the list is re-queried when onResume runs.
	db.close();
	SharedPreferences.Editor e = sPref.edit();
	pd.setCancelable(false);
	VKGetFriendsAsync vkgfa = new VKGetFriendsAsync(pd);
	vkgfa.execute(context);
	e.putInt("network", VK);
	db.open();
	db.Clear(FB);
	e.commit();
    }

    /**
     * Copies phone contacts that have birthdays into db as PN-style rows, each with a saved photo.
     * onPostExecute dismisses pd, runs db.DaysLeft and refreshes the list on the UI thread.
     */
    public class AddPersonAsync extends AsyncTask<Object, Object, Object> {
	List<String> names;
	List<String> dates;

	@Override
	protected void onPostExecute(Object result) {
	    super.onPostExecute(result);

	    pd.dismiss();
	    db.DaysLeft();

	    refreshCursor();
	    RefreshAdapter();
	}

	@Override
	protected Object doInBackground(Object... arg0) {
	    final Cursor c2 = Utils.getContactsBirthdays(context);

	    if (c2 != null) {
		ContextActivity.startManagingCursor(c2);
		names = new ArrayList<String>();
		dates = new ArrayList<String>();
		if (c2.moveToFirst()) {
		    do {

			// The photo name is the contact row's _id plus 5000, so _id 12 gives "5012" and the
			// file "5012.jpg" under MyApplication.filePath.
			int img = c2.getInt(c2.getColumnIndex("_id"));
			String simg = String.valueOf((img + 5000));

			try {
			    FileOutputStream oosFile = new FileOutputStream(
				    MyApplication.filePath + simg + ".jpg");
			    // The value in column 2 selects the contact photo; when none is found, the bundled
			    // avatar is written instead.
			    Bitmap bitmap = Utils.loadContactPhoto(context
				    .getContentResolver(), c2.getLong(2));
			    if (bitmap == null)
				bitmap = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.avatar);
			    // PNG data is written under the ".jpg" name, which is the name PhotoMoover later
			    // looks for.
			    bitmap
				    .compress(Bitmap.CompressFormat.PNG, 100,
					    oosFile);
			    oosFile.flush();
			    oosFile.close();
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			}

			String date = c2.getString(5);
			String name = c2.getString(3) + ' ';
			// A birthday kept without its year, "--MM-dd", gets year 0000 like others with none.
			if (date.startsWith("--"))
			    date = "0000" + date.substring(1);
			// Reorders "yyyy-MM-dd" into "dd/MM/yyyy": "1990-03-05" becomes "05/03/1990", and
			// "--05-17" becomes "0000-05-17" and then "17/05/0000".
			date = date.substring(8) + "/" + date.substring(5, 7)
				+ "/" + date.substring(0, 4);
			// A contact is skipped only when its name and date were both first seen at the same
			// list position. A second "Ann " on 05/03/1990 after one at index 0 is dropped, but a
			// different name on that date is added. Names carry a trailing space, which the match
			// includes.
			if (dates.indexOf(date) != names.indexOf(name)
				|| dates.indexOf(date) < 0) {
			    names.add(name);

			    dates.add(date);

			    db.addRec(name, simg, date, "true", 0);

			}

		    } while (c2.moveToNext());
		}
	    }
	    return null;
	}
    }

    /**
     * Copies each row's photo from the app's internal files folder to ".MyBirthdayReminder" on
     * external storage and deletes the internal copy. It then marks "isOnExternal" and points
     * MyApplication.filePath at the new folder.
     */
    public class PhotoMoover extends AsyncTask<Object, Object, Object> {
	/**
	 * The external root is read once, when the task object is created.
	 */
	private final File externalPath = Environment
		.getExternalStorageDirectory();
	private final String filePath = ".MyBirthdayReminder";

	PhotoMoover() {

	}

	@Override
	protected void onPostExecute(Object result) {
	    super.onPostExecute(result);
	    pd.dismiss();
	    SharedPreferences.Editor editor = sPref.edit();
	    editor.putBoolean("isOnExternal", true);
	    editor.commit();
	}

	@Override
	protected Object doInBackground(Object... arg0) {
	    // A file that fails to copy is logged and skipped, and the loop goes on with the next row.
	    Cursor c3 = db.getAllData();
	    String fileName = new String();
	    File dest;// destination for photos
	    if (c3.moveToFirst()) {
		do {

		    try {
			fileName = c3.getString(c3.getColumnIndex("img"))
				+ ".jpg";
			dest = new File(externalPath + File.separator + filePath
				+ File.separator + fileName);
			// The folder and an empty destination file are created first if they do not exist yet.
			if (!dest.exists()) {
			    dest.getParentFile().mkdirs();
			    dest.createNewFile();
			}

			AddPerson.writeFromInputToOutput(new FileInputStream(
				"data/data/" + context.getPackageName()
					+ "/files/" + fileName),
				new FileOutputStream(dest));

			File file = new File("data/data/"
				+ context.getPackageName() + "/files/"
				+ fileName);
			// The internal file is deleted only after the copy call returned without throwing.
			file.delete();

		    } catch (FileNotFoundException e) {

			e.printStackTrace();
		    } catch (IOException e) {

			e.printStackTrace();
		    }
		} while (c3.moveToNext());

	    }
	    c3.close();
	    SharedPreferences.Editor editor = sPref.edit();
	    editor.putBoolean("isOnExternal", true);
	    editor.commit();
	    // The trailing separator is needed because AddPersonAsync appends the file name directly
	    // to filePath.
	    MyApplication.filePath = Environment.getExternalStorageDirectory()
		    .getAbsolutePath() + File.separator + ".MyBirthdayReminder/";

	    return null;
	}

    }

}

/*
 * Robolectric tests that drive Home through its views and menus, then check what it leaves behind:
 * the MyPref preferences (code to description), the MyIntro2 welcome flag, toasts, dialogs and
 * started activities. Each test builds a fresh Home with launch(), often after seeding MyPref,
 * because the list is filled from the preferences when the screen is created. The helpers type a
 * search, read list rows through the adapter, click option items by title and long-press rows.
 * backFromRicRebuildsTheScreen carries a search through Ric and back, using RicTest.waitForTask to
 * let Ric's fetch finish.
 */
package com.dorbetix.SDASpedizioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Opens the same named private preference files Home uses, so a test can seed them before
	 * launch() or inspect them after an action.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * setup() runs create, start, resume and visible, so by the time this returns Home has already
	 * filled its list and shown any dialog from onCreate.
	 */
	private static Home launch() {
		return Robolectric.buildActivity(Home.class).setup().get();
	}

	/** Types a code and a description and presses the button. */
	private static void search(Home home, String code, String description) {
		((TextView) home.findViewById(R.id.cod_sped)).setText(code);
		((TextView) home.findViewById(R.id.desc_sped)).setText(description);
		// Both fields are filled before the click because Home reads the code and the description
		// together when the button is pressed.
		home.findViewById(R.id.button1).performClick();
	}

	/** The text of row i of the recent-searches list, as rowpref shows it. */
	private static String row(Home home, int i, int id) {
		ListView list = home.findViewById(R.id.pref);
		// Asks the adapter for a fresh view (convertView null) instead of reading the ListView's
		// laid-out children, so any row can be read whether or not it is on screen; id picks riga1
		// (the code) or riga2 (the description).
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	private static void chooseOption(Home home, String title) {
		// The menu is a new RoboMenu filled by Home's own onCreateOptionsMenu, not the activity's
		// real options menu.
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Every item whose title matches exactly is clicked; a title that matches nothing
			// clicks nothing, and the test's later assertions then fail.
			if (menu.getItem(i).getTitle().toString().equals(title)) ((RoboMenuItem) menu.getItem(i)).click();
		}
	}

	/** Long-presses row i and returns the menu it opens. */
	private static AlertDialog longPress(Home home, int i) {
		ListView list = home.findViewById(R.id.pref);
		// The main looper is drained first so the list has laid out its rows as children before
		// getChildAt is called.
		shadowOf(Looper.getMainLooper()).idle();
		// performLongClick returns true only when a long-click handler consumed the press, so this
		// fails if the row has no handler.
		assertTrue(list.getChildAt(i).performLongClick());
		// The dialog opened by the handler is posted, so the looper is drained again before the
		// latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void launcherOpensHomeAndWelcomeDialogShowsOnlyOnce() {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry, so this checks that Home is
		// the declared entry point.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Home.class.getName(), launch.getComponent().getClassName());

		Robolectric.buildActivity(Home.class, launch).setup();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals("Grazie per aver scelto SDA Tracking", shadowOf(welcome).getTitle());
		assertEquals(R.drawable.log2, shadowOf(welcome).getIconId());
		assertFalse(shadowOf(welcome).isCancelable());
		assertEquals("OK", welcome.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// info1 is already true here although OK was never pressed, so Home stores the flag when
		// it shows the dialog, not when the user dismisses it.
		assertTrue(prefs("MyIntro2").getBoolean("info1", false));

		Robolectric.buildActivity(Home.class, launch).setup();
		// The second Home finds info1 set and shows no dialog, so the latest dialog is still the
		// first one.
		assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchSavesCodeAndStartsRic() {
		Home home = launch();
		search(home, "AB1", "casa");
		// The code is stored as the key and the description as its value.
		assertEquals("casa", prefs("MyPref").getString("AB1", null));
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Ric.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2, started.requestCode);
		// The extra carries the bare typed code, not a URL.
		assertEquals("AB1", started.intent.getStringExtra("link"));
	}

	@Test
	public void emptyCodeIsNeitherSavedNorSearched() {
		Home home = launch();
		search(home, "", "casa");
		assertEquals("Nessun codice inserito", ShadowToast.getTextOfLatestToast());
		// Nothing at all was stored, not even the description under an empty key.
		assertTrue(prefs("MyPref").getAll().isEmpty());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void recentCodesAreListedWithTheirDescriptions() {
		// With MyPref empty, Home sets no adapter at all rather than an empty one.
		assertNull(((ListView) launch().findViewById(R.id.pref)).getAdapter());

		// CD2 has an empty description, yet it still counts as a saved entry and gets its own row.
		prefs("MyPref").edit().putString("AB1", "casa").putString("CD2", "").commit();
		Home home = launch();
		assertEquals(2, ((ListView) home.findViewById(R.id.pref)).getAdapter().getCount());
		// Rows follow the iteration order of the preferences map, which is not fixed, so the test
		// first finds which index holds AB1.
		int ab = row(home, 0, R.id.riga1).equals("AB1") ? 0 : 1;
		assertEquals("AB1", row(home, ab, R.id.riga1));
		assertEquals("casa", row(home, ab, R.id.riga2));
		assertEquals("CD2", row(home, 1 - ab, R.id.riga1));
		assertEquals("", row(home, 1 - ab, R.id.riga2));
	}

	@Test
	public void tappingARowSearchesItsCode() {
		prefs("MyPref").edit().putString("AB1", "casa").putString("CD2", "").commit();
		Home home = launch();
		shadowOf((ListView) home.findViewById(R.id.pref)).performItemClick(1);
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Ric.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2, started.requestCode);
		// Row 1 is whichever code the adapter placed second; the click must pass on exactly that
		// row's code.
		assertEquals(row(home, 1, R.id.riga1), started.intent.getStringExtra("link"));
	}

	@Test
	public void longPressDeletesOneCode() {
		prefs("MyPref").edit().putString("AB1", "casa").putString("CD2", "").commit();
		Home home = launch();
		// Both codes are read before the deletion because their order is not fixed.
		String code = row(home, 0, R.id.riga1);
		String other = row(home, 1, R.id.riga1);
		AlertDialog menu = longPress(home, 0);
		assertEquals("Clicca per eliminare il codice:\n" + code, shadowOf(menu).getTitle());
		assertEquals("Elimina", menu.getListView().getAdapter().getItem(0).toString());

		// Item 0, Elimina, removes that key from MyPref and rebuilds the list, leaving only the
		// other code.
		shadowOf(menu).clickOnItem(0);
		assertEquals("Codice " + code + " rimosso dalle ricerche recenti", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs("MyPref").contains(code));
		assertEquals(1, ((ListView) home.findViewById(R.id.pref)).getAdapter().getCount());
		assertEquals(other, row(home, 0, R.id.riga1));
	}

	@Test
	public void clearingRecentSearchesKeepsTheWelcomeFlag() {
		prefs("MyPref").edit().putString("AB1", "casa").commit();
		Home home = launch();
		chooseOption(home, "Cancella ricerche");
		assertEquals("Ricerche recenti eliminate", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs("MyPref").getAll().isEmpty());
		// Clearing empties MyPref only; the welcome flag lives in the separate MyIntro2 file, so
		// the dialog does not come back.
		assertTrue(prefs("MyIntro2").getBoolean("info1", false));
		// After clearing, the list keeps an adapter with zero rows, whereas a Home launched with
		// no codes has no adapter at all.
		assertEquals(0, ((ListView) home.findViewById(R.id.pref)).getAdapter().getCount());
	}

	@Test
	public void myAppsOpensTheStoreListOfThePublisher() {
		Home home = launch();
		chooseOption(home, "My apps");
		Intent started = shadowOf(home).getNextStartedActivity();
		// My apps starts App rather than the store; App then sends the market: intent itself and
		// finishes.
		assertEquals(App.class.getName(), started.getComponent().getClassName());

		App app = Robolectric.buildActivity(App.class, started).setup().get();
		assertEquals(Uri.parse("market://search?q=pub:dorbetix"), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(app.isFinishing());
	}

	@Test
	public void backFromRicRebuildsTheScreen() throws Exception {
		Home home = launch();
		search(home, "AB1", "casa");
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		Ric ric = Robolectric.buildActivity(Ric.class, started.intent).setup().get();
		// Ric fetches the page in an AsyncTask; waiting lets that fetch finish before Back is
		// pressed.
		RicTest.waitForTask();
		ric.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// A cancelled result leaves the screen untouched: there is still no adapter, because
		// MyPref was empty at launch.
		assertNull(((ListView) home.findViewById(R.id.pref)).getAdapter());
		// Passing back Ric's own result (RESULT_OK after Back) makes Home rebuild: the list now
		// shows AB1 and the code field is cleared.
		shadowOf(home).receiveResult(started.intent, shadowOf(ric).getResultCode(), shadowOf(ric).getResultIntent());
		assertEquals("AB1", row(home, 0, R.id.riga1));
		assertEquals("", ((TextView) home.findViewById(R.id.cod_sped)).getText().toString());

		// Tapping, long-pressing and searching still work after the rebuild, so the rebuild
		// attaches the handlers again.
		shadowOf((ListView) home.findViewById(R.id.pref)).performItemClick(0);
		assertEquals("AB1", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("link"));
		assertEquals("Clicca per eliminare il codice:\nAB1", shadowOf(longPress(home, 0)).getTitle());
		search(home, "CD2", "");
		assertEquals("CD2", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("link"));
	}

	@Test
	public void bothScreensLoadTheirBanner() throws Exception {
		launch();
		// Each screen calls loadAd once while it is created, and the AdView stub logs every call
		// under the AdView tag, so the log count equals the number of banners loaded.
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
		Robolectric.buildActivity(Ric.class, new Intent().putExtra("link", "AB1")).setup();
		RicTest.waitForTask();
		assertEquals(2, ShadowLog.getLogsForTag("AdView").size());
	}
}

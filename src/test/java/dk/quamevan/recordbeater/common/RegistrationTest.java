/*
 * Tests the trial registration path of the home screen's options menu. menu() prepares a RoboMenu
 * as the framework would and can select one item by its title. enterCode opens the Registration
 * dialog, types a code and submits it. The trial flag is kept in the "Version" preferences under
 * "IsTrial", where the tests read it or set it.
 */
package dk.quamevan.recordbeater.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import dk.quamevan.recordbeater.pro.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	/**
	 * Market page of the Pro package; it is used both to make a market app resolve the intent and
	 * to check the intent the purchase button starts.
	 */
	static final String MARKET = "market://details?id=dk.quamevan.recordbeater.pro";

	/** Opens the options menu as the framework does, picks the item titled pick (if any), and tells the titles. */
	static List<String> menu(Start start, String pick) {
		Menu menu = new RoboMenu(start);
		start.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
			// Titles are gathered in menu order, so the returned list also shows which items the
			// trial or full state offers.
			if (titles.get(i).equals(pick)) {
				start.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
		return titles;
	}

	static void enterCode(Start start, String code) {
		menu(start, "Registration");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter registration code", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(code);
		// The positive button submits the code; idling the main looper lets the dialog that
		// follows appear before the caller reads it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void trialMenuOffersRegistrationAndAWrongCodeOffersTheFullVersion() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals(List.of("Registration", "Settings", "Help", "Exit"), menu(start, null));

		enterCode(start, "not-a-code");
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		// A code that is not accepted leads to the purchase dialog and leaves the trial on.
		assertEquals("Buy full version", shadowOf(ad).getTitle().toString());
		// With no app resolving the market intent, the purchase button is hidden.
		assertEquals(View.GONE, ad.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertTrue(start.getSharedPreferences("Version", Context.MODE_PRIVATE).getBoolean("IsTrial", false));
		assertEquals("Registration", menu(start, null).get(0));

		// An empty code, with a market app present: the ad now leads to the Pro page.
		ResolveInfo market = new ResolveInfo();
		// Registering a resolver for the market intent lets the purchase dialog's positive button
		// show and start the market page.
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "com.android.vending";
		market.activityInfo.name = "Market";
		shadowOf(start.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), market);
		// Earlier started activities are dropped, so the next one read is the one the purchase
		// button starts.
		shadowOf(start.getApplication()).clearNextStartedActivities();
		enterCode(start, "");
		assertEquals("Buy full version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(MARKET, shadowOf(start.getApplication()).getNextStartedActivity().getDataString());
		// Still in trial: Registration stays first in the menu.
		assertEquals("Registration", menu(start, null).get(0));
	}

	@Test
	public void installedProWithMatchingSignatureEndsTheTrial() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// The app found under the Pro name counts only when signed with the same key as this app.
		start.getSharedPreferences("Version", Context.MODE_PRIVATE).edit().putBoolean("IsTrial", true).commit();
		// The signature is set on the entry found under this app's own package name.
		shadowOf(start.getPackageManager()).getInternalMutablePackageInfo(start.getPackageName()).signatures =
				new Signature[] { new Signature("0102") };
		// With the trial ended the menu drops Registration; picking Help starts a view intent for
		// the help page.
		assertEquals(List.of("Settings", "Help", "Exit"), menu(start, "Help"));
		Intent help = shadowOf(start.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://help.example/p/help.html", help.getDataString());
	}
}

/*
 * Keeps trial state in the private "Version" preferences as an IsTrial flag, which defaults to
 * true, and a TrialStart time. isTrial is false whenever a launcher activity of the Pro package
 * resolves and shares this app's signature; otherwise the flag decides. A trial lasts 30 days from
 * the time resetTrialPeriod stores, and with no start stored it counts as already over.
 * enterRegistrationCode writes the flag, then shows either the unlocked notice or the buy dialog.
 */
package dk.quamevan.recordbeater.common;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Calendar;
import java.util.List;

/*
	Trial state is stored in the "Version" preferences.
	The app is unlocked when the Pro package is installed or a valid code is entered.
*/
public class LimitationService {
	/**
	 * Each dialog method sets this to its context. The market button's listener reads it at click
	 * time, so it uses whichever context was stored last.
	 */
	static Context context = null;
	

	public static boolean isTrial(Context context) {
		// The Pro check runs first, and the stored flag is read only when Pro is not found.
		return isProInstalled(context) ? false : context.getSharedPreferences("Version", Context.MODE_PRIVATE).getBoolean("IsTrial", true);
	}
	
	private static void lockApp(Context myContext) {
		SharedPreferences preferences = myContext.getSharedPreferences("Version", Context.MODE_PRIVATE);
  		// commit writes synchronously, so a following isTrial call sees the new value.
  		preferences.edit().putBoolean("IsTrial", true).commit();
	}
	
	private static void unlockApp(Context myContext) {
		SharedPreferences preferences = myContext.getSharedPreferences("Version", Context.MODE_PRIVATE);
  		preferences.edit().putBoolean("IsTrial", false).commit();
	}
	
	public static void resetTrialPeriod(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("Version", Context.MODE_PRIVATE);
    	Calendar c = Calendar.getInstance();
    	long start = c.getTime().getTime();
    	preferences.edit().putLong("TrialStart", start).commit();
	}
	
	public static boolean isTrialExpired(Context context) {
		return isTrial(context) ? millisecsLeftOfTrial(context) <= 0 : false;
	}
	
	public static long daysLeftOfTrial(Context context) {
		// Partial days round up: 1 ms left gives 1 day, and 1.2 days gives 2. An expired or
		// never-started trial gives 0.
		long daysLeftOfTrial = (long)Math.ceil(((double)millisecsLeftOfTrial(context) / (double)86400000));
		return daysLeftOfTrial < 0 ? 0 : daysLeftOfTrial;
	}
	
	private static long millisecsLeftOfTrial(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("Version", Context.MODE_PRIVATE);
    	// -1 means resetTrialPeriod never ran. It leads to -1 ms left, so the trial reads as
    	// expired.
    	long start = preferences.getLong("TrialStart", -1);
    	long millisecsLeftOfTrial = -1;
    	
    	if (start == -1) millisecsLeftOfTrial = -1;
    	else {
    		long now = Calendar.getInstance().getTime().getTime();
    		long millisecsSinceFirstStart = now - start;
    		// This is 30 days in milliseconds. The long literals keep the product from overflowing
    		// int.
    		long sharewareDays = 1000L * 60L * 60L * 24L * 30L;
    		millisecsLeftOfTrial = sharewareDays - millisecsSinceFirstStart;
    	}
    	
    	return millisecsLeftOfTrial;
	}
	
	public static String getPackage(Context context) {
		String res = context.getSharedPreferences("Version", Context.MODE_PRIVATE).getString("Package", "dk.quamevan.recordbeater");
		return res;
	}
	
	private static boolean isProInstalled(Context context){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName("dk.quamevan.recordbeater.pro","dk.quamevan.recordbeater.pro.Start"));

		// Both checks are needed: a package with that name but a different signature does not
		// unlock the app.
		return isCallable(context, intent)
				&& context.getPackageManager().checkSignatures(context.getPackageName(), "dk.quamevan.recordbeater.pro") == PackageManager.SIGNATURE_MATCH;
	}

	private static boolean isCallable(Context context, Intent intent) {
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
		return list.size() > 0;
	}
	
	public static void showFullVersionAd(Context myContext){
		LimitationService.showFullVersionAd(null, myContext);
	}
	
	public static void showFullVersionAd(String message, Context myContext){
		// A null context shows nothing, and a null message falls back to the default text.
		if(myContext == null) return;
		if(message == null) message = "This is a free edition of RecordBeater. Please buy the full version of RecordBeater in the Android Market.";
			
		LimitationService.context = myContext;
		AlertDialog.Builder alert = new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Buy full version")
			.setMessage(message)
			.setNegativeButton("Sure later", null);
			
		// Only offer the "Go to Market" button if something can open the Market link
		Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=dk.quamevan.recordbeater.pro"));
		List<ResolveInfo> intentActivities = context.getPackageManager().queryIntentActivities(goToMarketIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// If no app can open the market link, the dialog shows only the "Sure later" button.
		if(intentActivities.size() > 0) {
			alert.setPositiveButton("Go to Market",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=dk.quamevan.recordbeater.pro"));
						context.startActivity(goToMarket);
					}
				});
		}
		alert.show();
	}
	
	public static void showUnlockedMessage(Context myContext){
		if(myContext == null) return;
		LimitationService.context = myContext;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Free version unlocked")
			.setMessage("Thank you for buying RecordBeater Pro. The free version is now unlocked and works like the Pro version but with your existing history and settings.");
		
		// With a null listener, Ok just closes the dialog.
		alert.setPositiveButton("Ok", null);
		alert.show();
	}
	
	
	public static boolean enterRegistrationCode(Context myContext, String value){
		// The code is compared ignoring case and is accepted only during one fixed year and month;
		// Calendar.MONTH counts from zero. A null value throws here.
		if (value.toLowerCase().equals("woman12") && Calendar.getInstance().get(Calendar.YEAR) == 2012 && Calendar.getInstance().get(Calendar.MONTH) == 4) {
			unlockApp(myContext);
			showUnlockedMessage(myContext);
			return true;
    	} else {
    		// Any rejected code sets IsTrial back to true, even if it was false before.
    		lockApp(myContext);
    		showFullVersionAd(myContext);
    	}
		
		return false;
	}
}

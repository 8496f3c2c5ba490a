/*
 * Small replacement for the outside Eula helper the app calls: shows the licence agreement once
 * and remembers the user's acceptance in the app's preferences.
 */
package com.google.android.divideandconquer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import dk.quamevan.recordbeater.common.R;

public class Eula {
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/** Implemented by the activity that shows the agreement; called once the user accepts. */
	public interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/**
	 * Shows the agreement unless it was accepted before. Accept stores the acceptance and calls
	 * the activity's onEulaAgreedTo; refuse, or leaving the dialog, closes the activity.
	 *
	 * @return true when the user had already accepted the agreement
	 */
	public static boolean show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return true;
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.eula_title)
			.setCancelable(true)
			.setMessage(activity.getString(R.string.app_name_full) + " is licensed to you, not sold. It tracks your runs with GPS "
					+ "and plays music from your phone. Use it at your own risk: the distances, paces and heart rates it shows "
					+ "are estimates and are given without warranty of any kind.")
			.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
					if (activity instanceof OnEulaAgreedTo) {
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				}
			})
			.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			})
			.show();
		return false;
	}
}

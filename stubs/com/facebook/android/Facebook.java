// Stand-in for the Facebook SDK's Facebook client. There is no sign-in service behind it: authorize
// opens a local session and dialog records what it was asked to post and answers with a local
// post id. Nothing is sent anywhere. Listeners are called on the caller's thread.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private int postCount;

	/** The permissions of the last authorize call, of any client (the app keeps its own private). */
	public static String[] lastPermissions;
	/** The action and parameters of the last dialog call of any client, for tests to read. */
	public static String lastDialogAction;
	public static Bundle lastDialogParameters;

	public Facebook(String appId) {
		if (appId == null)
			throw new IllegalArgumentException("You must specify your application ID");
		this.appId = appId;
	}

	/**
	 * Opens a local session and answers listener with its "access_token".
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		lastPermissions = permissions == null ? new String[0] : permissions.clone();
		accessToken = appId + "|local-" + Long.toHexString(System.nanoTime());
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/**
	 * Records action and parameters and answers listener with a local "post_id", or with a
	 * FacebookError when authorize has not opened a session.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		lastDialogAction = action;
		lastDialogParameters = parameters == null ? new Bundle() : new Bundle(parameters);
		if (accessToken == null) {
			listener.onFacebookError(new FacebookError("No session: call authorize first"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", appId + "_" + (++postCount));
		listener.onComplete(values);
	}
}

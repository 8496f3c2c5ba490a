/*
 * Turns each of the six buttons into an outgoing intent: a market details link for this package,
 * two mail drafts to FEEDBACK_ADDRESS that differ only in subject, a plain-text share offered
 * through a chooser, and a web page named after app_name. Back only closes the screen. onCreate
 * routes every button to the one onClick, which dispatches on the view id.
 */
package dk.quamevan.recordbeater.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Feedback screen: rate the app in the market, suggest a feature, contact the developer, tell
 * friends, visit the Facebook page, or go back.
 */
public class Rate extends Activity implements View.OnClickListener {

	/**
	 * Both mail intents address this, and the mailto URI is built by plain concatenation, without
	 * encoding.
	 */
	static final String FEEDBACK_ADDRESS = "feedback@help.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate);

		// Each id must exist in R.layout.rate, because findViewById's result is used without a
		// null check.
		int[] buttons = { R.id.rate_market, R.id.rate_suggest, R.id.rate_contact, R.id.rate_friends, R.id.rate_facebook, R.id.rate_back };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rate_market) {
			// getPackageName() makes the link follow the package that runs this screen.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} else if (id == R.id.rate_suggest) {
			startActivity(mail("Suggestion for " + getString(R.string.app_name_full)));
		} else if (id == R.id.rate_contact) {
			startActivity(mail(getString(R.string.app_name_full)));
		} else if (id == R.id.rate_friends) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.rate_twitter));
			// The chooser wraps the share, so the started intent carries it as EXTRA_INTENT.
			startActivity(Intent.createChooser(share, "Tell your friends"));
		} else if (id == R.id.rate_facebook) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + getString(R.string.app_name))));
		} else if (id == R.id.rate_back) {
			finish();
		}
	}

	private Intent mail(String subject) {
		// ACTION_SENDTO with a mailto: URI leaves only mail apps to handle it.
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
		mail.putExtra(Intent.EXTRA_SUBJECT, subject);
		return mail;
	}
}

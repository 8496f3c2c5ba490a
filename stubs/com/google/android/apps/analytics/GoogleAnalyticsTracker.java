// Stand-in for the analytics SDK's GoogleAnalyticsTracker: it sends nothing, but keeps every page
// view and event in lists a test can read.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public final List<String> pageViews = Collections.synchronizedList(new ArrayList<String>());
	/** Events as "category/action/label/value". */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public volatile String accountId;
	public volatile int dispatchCount;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public void trackPageView(String page) {
		pageViews.add(page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		events.add(category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Counts the call; there is nowhere to send to.
	 * @return true, as nothing is left waiting
	 */
	public synchronized boolean dispatch() {
		dispatchCount++;
		return true;
	}

	public void stop() {
		accountId = null;
	}
}

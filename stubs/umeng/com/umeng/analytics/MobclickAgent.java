/*
 * Stand-in for the Umeng analytics SDK, whose versions that a registry here serves (6.x) lack
 * updateOnlineConfig and AnalyticsConfig.setChannel: only the members the app calls, each writing
 * what it was told to the log under the tag "MobclickAgent" instead of sending it to Umeng's
 * servers.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	static final String TAG = "MobclickAgent";

	public static void setDebugMode(boolean debug) {
		Log.d(TAG, "setDebugMode " + debug);
	}

	public static void openActivityDurationTrack(boolean track) {
		Log.d(TAG, "openActivityDurationTrack " + track);
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig");
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getName());
	}

	public static void onPageStart(String page) {
		Log.d(TAG, "onPageStart " + page);
	}

	public static void onPageEnd(String page) {
		Log.d(TAG, "onPageEnd " + page);
	}

	public static void reportError(Context context, Throwable error) {
		Log.d(TAG, "reportError " + error);
	}
}

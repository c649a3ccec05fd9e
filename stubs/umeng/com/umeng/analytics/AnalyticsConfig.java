/*
 * Stand-in for the Umeng analytics SDK's settings: writes the channel the app sets to the log
 * under the tag "MobclickAgent".
 */
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
	public static void setChannel(String channel) {
		Log.d(MobclickAgent.TAG, "setChannel " + channel);
	}
}

package kl.toolkit.activity;

import android.app.Activity;

/**
 * Base of the app's activities.
 */
public class ActivityBase extends Activity {

}

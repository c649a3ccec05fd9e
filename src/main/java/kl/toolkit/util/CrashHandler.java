package kl.toolkit.util;

import android.content.Context;

import java.util.List;

/**
 * On an uncaught exception runs the exit callbacks, reports the error, then hands on to the
 * handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	List<Runnable> ls_runnable_whenCrash;

	Context mContext;

	Thread.UncaughtExceptionHandler mDefaultHandler;

	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// The handler is a singleton, so a second init must not chain it to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (ls_runnable_whenCrash != null)
			for (Runnable runnable : ls_runnable_whenCrash) {
				try {
					runnable.run();
				} catch (Exception e) {
				}
			}
		Out.report(mContext, ex);
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}

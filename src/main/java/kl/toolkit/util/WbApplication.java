/*
 * Application base class that, on start, sets the Umeng channel read from the installed APK,
 * configures analytics and installs a crash handler. It registers one network-change receiver
 * lazily and expects a subclass to fill appConfiguration through setAppConfiguration. It keeps a
 * list of runnables that run on termination. When that list is first created it is given to the
 * crash handler as the same object, so both see every later addition.
 */
package kl.toolkit.util;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.util.Log;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kl.toolkit.net.NetWorkChange;

public class WbApplication extends Application {

	protected AppConfiguration appConfiguration;

	NetWorkChange change;

	List<Runnable> ls_runnable_WhenExit;

	@Override
	public void onCreate() {
		super.onCreate();
		
        
        // The channel lookup opens and scans the APK as a zip file during onCreate.
        AnalyticsConfig.setChannel(getChannel(this));
        
        
        MobclickAgent.setDebugMode(true);//会显示日志
        // 关闭Activity自带的页面统计
        MobclickAgent.openActivityDurationTrack(false);
		// addRunnableWhenExit writes into this handler, so it must not be called before onCreate
		// has run.
		mCrashHandler = CrashHandler.getInstance();
		mCrashHandler.init(this);

		String app_name = getPackageName();
		Log.e("kkkkkkkkkkkkl", app_name);
	}

	public NetWorkChange getNetWorkChangeReceiver() {
		// The receiver is created and registered on the first call only; every later call returns
		// the same instance.
		if (change == null) {
			change = new NetWorkChange();
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(change, filter);
		}
		return change;
	}

	protected void setAppConfiguration() {
		// Subclasses must override this to assign appConfiguration; getAppConfiguration calls it
		// the first time the field is null.
		throw new RuntimeException(
				"please overried function: setAppConfiguration and class AppConfiguration");
	}

	public AppConfiguration getAppConfiguration() {
		if (appConfiguration == null)
			setAppConfiguration();
		return appConfiguration;
	}

	public void addRunnableWhenExit(Runnable runnable) {
		if (ls_runnable_WhenExit == null) {
			ls_runnable_WhenExit = new LinkedList<Runnable>();
            // The crash handler gets this list object itself, not a copy, so later add and remove
            // calls change what it sees too.
            mCrashHandler.ls_runnable_whenCrash = ls_runnable_WhenExit;
		}
		ls_runnable_WhenExit.add(runnable);
	}

	public void removeRunnableWhenExit(Runnable runnable) {
		if (ls_runnable_WhenExit != null)
			ls_runnable_WhenExit.remove(runnable);
	}

	CrashHandler mCrashHandler;

	@Override
	public void onTerminate() {
		if(ls_runnable_WhenExit!=null)
			for (Runnable runnable : ls_runnable_WhenExit) {
				try {
					runnable.run();
				} catch (Exception e) {
				}
			}
		super.onTerminate();
	}

	 /**
     * 得到渠道名称, 取自 apk 中 META-INF/CHANNEL 开头的条目名
     * */
    public static String getChannel(Context context) {
    	long start = System.currentTimeMillis();
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        String ret = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                // The first entry that matches in zip order wins; later matches are ignored.
                if (entryName.startsWith("META-INF/CHANNEL")) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
                e.printStackTrace();
        }finally{
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
            Log.i("time:", String.valueOf(System.currentTimeMillis() - start));
            // For example, the entry "META-INF/CHANNEL_abc_x" splits into three parts and returns
            // "abc_x", the text after the first underscore. If no entry matched, or the name has
            // no underscore, the method returns "".
            String[] split = ret.split("_");
            if (split != null && split.length >= 2) {
            	return ret.substring(split[0].length()+1);
            } else {
            	return "";
            }
    }
}

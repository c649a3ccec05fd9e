/*
 * Application class that turns on analytics tracking at startup, supplies the app's base URLs
 * through an AppConfiguration, and routes URLs to tabs of MainFrame. shouldGoTab matches a URL
 * against each tab's main URL and its alternate list, while shouldGoTab2 asks each tab's
 * ShouldJump matcher. Either way the first matching tab wins: MainFrame is started with that tab
 * index, and a calling WebViewActivity is finished.
 */
package cn.calvera.zhenzhen.component;

import android.content.Context;
import android.content.Intent;

import cn.calvera.zhenzhen.other.Cherry;
import cn.calvera.zhenzhen.ui.MainFrame;
import cn.calvera.zhenzhen.ui.WebViewActivity;

import com.umeng.analytics.MobclickAgent;

import kl.toolkit.util.AppConfiguration;
import kl.toolkit.util.WbApplication;

public class WBApplication extends WbApplication
{
	public static class Configurate
	{
		public static final String URL_HOMEPAGE="http://m.watchstore.example/";
		public static final String URL_NEWS="http://m.watchstore.example/longines-watches/knowledge/";
		public static final String URL_SHOP="http://m.watchstore.example/longines-watches/";
		public static final String URL_ME="http://m.watchstore.example/user/";
		public static final String urlPrefix="http://m.watchstore.example/";
		public static final String URL_NT="http://download.ntalker.com/";
		public static final String URL_CONFIG_REQUEST="http://brandapp.watchstore.example/api/appconfig?app_name=";
	}
	
	public MainFrame mainFrame;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(true);
	}

	@Override
	protected void setAppConfiguration() {
		appConfiguration=new AppConfiguration()
		{
			@Override
			public String getROOT_URL() {
				return Configurate.URL_HOMEPAGE;
			}

			@Override
			public String getCLIENT_API() {
				return Configurate.urlPrefix;
			}

			@Override
			public String getCLIENT_API_HTTPS() {
				return Configurate.urlPrefix.replaceFirst("http:", "https:");
			}
		};
	}



	public boolean shouldGoTab(Context ctx,String url)
	{
		boolean u;
		// MainFrame.urls and url_lsArray are read with the same index i, so both must have an
		// entry for every tab.
		for(int i=0;i!=MainFrame.urls.length;i++)
		{
			u=false;
			if(Cherry.UrlEquals(url, MainFrame.urls[i]))
			{
				u=true;
			}
			if(!u)
				for(String su:MainFrame.url_lsArray[i])
				{
					if(Cherry.UrlEquals(url, su))
					{
						u=true;
						break;
					}
				}
			if(u)
			{
				Intent it=new Intent(ctx,MainFrame.class);
				it.putExtra(MainFrame.AP_SELECTEDINDEX, i);
				// This flag is needed because startActivity runs on the Application context rather
				// than on an Activity.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
				if(ctx instanceof WebViewActivity)
				{
					((WebViewActivity)ctx).finish();
				}
				return true;
			}
		}
		return false;
	}
	
	public boolean shouldGoTab2(Context ctx,String url)
	{
		// Each matcher's array position is sent as the tab index, so shouldJumps must follow the
		// tab order.
		for(int i=0;i!=MainFrame.shouldJumps.length;i++)
		{
			if(MainFrame.shouldJumps[i].shouldJumpMyTab(url))
			{
				Intent it=new Intent(ctx,MainFrame.class);
				it.putExtra(MainFrame.AP_SELECTEDINDEX, i);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
				if(ctx instanceof WebViewActivity)
				{
					((WebViewActivity)ctx).finish();
				}
				return true;
			}
		}
		return false;
	}
	
}

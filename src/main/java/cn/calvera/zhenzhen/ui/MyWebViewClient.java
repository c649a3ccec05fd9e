package cn.calvera.zhenzhen.ui;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.calvera.zhenzhen.component.WBApplication;

/**
 * A link to a tab's page brings MainFrame to that tab; other links load in place.
 */
public class MyWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Context ctx = view.getContext();
		WBApplication app = (WBApplication) ctx.getApplicationContext();
		return app.shouldGoTab(ctx, url) || app.shouldGoTab2(ctx, url);
	}
}

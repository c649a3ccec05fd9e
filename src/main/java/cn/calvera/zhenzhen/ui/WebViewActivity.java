/*
 * The web page screen takes an optional title and the address from its intent. It loads the page
 * with a plain MyWebViewClient, so a link to a tab's page goes to MainFrame and any other link
 * loads in this screen.
 */
package cn.calvera.zhenzhen.ui;

import android.os.Bundle;
import android.webkit.WebView;

import kl.toolkit.activity.ActivityBase;

/**
 * The web page screen: shows the address given under WebViewActivity_AP_URL.
 */
public class WebViewActivity extends ActivityBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("WebViewActivity_AP_TITLE");
		if (title != null) {
			setTitle(title);
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("WebViewActivity_AP_URL"));
	}
}

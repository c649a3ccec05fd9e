/*
 * Builds the WebView once from the fragment arguments, which give the title and the address, and
 * keeps it as the root view. Each link goes through three steps in order. MyWebViewClient first
 * sends a tab's own page to MainFrame. A link with a whiteList prefix then loads in this web view.
 * Any other link starts WebViewActivity. Subclasses fill whiteList in their constructor and return
 * a client from getAMyWebViewClient.
 */
package cn.calvera.zhenzhen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.LinkedList;
import java.util.List;

import kl.toolkit.fragment.INeedBackPress;

/**
 * A tab showing the page MainFrame hands it. Links under the white list stay in the tab, others
 * open WebViewActivity.
 */
public abstract class WebTabFragment extends TabFragment implements INeedBackPress {
	protected List<String> whiteList = new LinkedList<String>();
	protected WebView webView;
	String title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// root outlives a later request for the view, so the loaded page and its history are kept
		// rather than reloaded.
		if (root == null) {
			title = getArguments().getString("WebViewActivity_AP_TITLE");
			webView = new WebView(getActivity());
			SetWebSettings(webView.getSettings());
			webView.setWebViewClient(getAMyWebViewClient());
			webView.loadUrl(getArguments().getString("WebViewActivity_AP_URL"));
			root = webView;
		}
		return root;
	}

	protected abstract MyWebViewClient getAMyWebViewClient();

	public void SetWebSettings(WebSettings webSettings) {
		webSettings.setJavaScriptEnabled(true);
	}

	protected void notifyTitleChanged(String title) {
		this.title = title;
		// The title is stored even while the tab is hidden, and onReShow puts it on the action bar
		// later.
		if (isSelected) {
			getActivity().getActionBar().setTitle(title);
		}
	}

	@Override
	public void onReShow() {
		getActivity().getActionBar().setTitle(title);
	}

	@Override
	public void onHidden() {
	}

	@Override
	public boolean onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	class WebTabFragmentWebViewClient extends MyWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (super.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			for (String white : whiteList) {
				// The test is a plain prefix match; returning false lets this web view load the
				// link itself.
				if (url.startsWith(white)) {
					return false;
				}
			}
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("WebViewActivity_AP_URL", url);
			startActivity(intent);
			return true;
		}
	}
}

/*
 * Shop tab web page: adds the shop address to the inherited whiteList, reads pages from the cache
 * before the network, and resets the title to the tab3 string after each page load.
 */
package cn.calvera.zhenzhen.ui;

import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.calvera.zhenzhen.R;

public class FragmentShop extends WebTabFragment {
	public FragmentShop() {
		super();
		whiteList.add("http://m.watchshop.example/longines-watches/");
	}

	@Override
	protected MyWebViewClient getAMyWebViewClient() {
		return new ShopWebViewClient();
	}

	@Override
	public void SetWebSettings(WebSettings webSettings) {
		super.SetWebSettings(webSettings);
		// Cached copies are used even when expired; the network is used only on a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

	class ShopWebViewClient extends WebTabFragmentWebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			notifyTitleChanged(getActivity().getResources().getString(
					R.string.tab3));
		}
	}

}

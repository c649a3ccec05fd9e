/*
 * News tab web page: adds the news address to the inherited whiteList and, through its own
 * WebViewClient, sets the title to the tab2 string each time a page finishes loading.
 */
package cn.calvera.zhenzhen.ui;

import android.webkit.WebView;

import cn.calvera.zhenzhen.R;

public class FragmentNews extends WebTabFragment {
	public FragmentNews() {
		super();
		whiteList.add("http://m.watchshop.example/longines-watches/knowledge/");
	}

	@Override
	protected MyWebViewClient getAMyWebViewClient() {
		return new NewsWebViewClient();
	}

	class NewsWebViewClient extends WebTabFragmentWebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			notifyTitleChanged(getActivity().getResources().getString(
					R.string.tab2));
		}

	}

}

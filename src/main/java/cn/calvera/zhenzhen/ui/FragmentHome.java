/*
 * The home tab: links starting with the index path stay in its web view, and after the base
 * handling each finished page sets the tab's title from the tab1 string resource.
 */
package cn.calvera.zhenzhen.ui;

import android.webkit.WebView;

import cn.calvera.zhenzhen.R;

public class FragmentHome extends WebTabFragment {
	public FragmentHome() {
		super();
		whiteList.add("http://m.watchshop.example/index/");
	}

	@Override
	protected MyWebViewClient getAMyWebViewClient() {
		return new HomeWebViewClient();
	}

	class HomeWebViewClient extends WebTabFragmentWebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			notifyTitleChanged(getActivity().getResources().getString(
					R.string.tab1));
		}
	}

}

/*
 * Reports a tab match when the URL, after Cherry.removeSPAN, equals a listed entry per
 * Cherry.easyEquals.
 */
package cn.calvera.zhenzhen.other;

import java.util.List;

public class SJ_HomePage extends ShouldJump{

	public SJ_HomePage(List<String> ls_url)
	{
		super(ls_url);
	}

	@Override
	public boolean shouldJumpMyTab(String url) {
		url=Cherry.removeSPAN(url);
		return Cherry.easyEquals(ls_url, url);
	}

}

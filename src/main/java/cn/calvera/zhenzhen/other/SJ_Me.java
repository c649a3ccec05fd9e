/*
 * Reports a tab match when the URL, after Cherry.addSlash, equals a listed entry per
 * Cherry.easyEquals.
 */
package cn.calvera.zhenzhen.other;

import java.util.List;

public class SJ_Me extends ShouldJump{

	public SJ_Me(List<String> ls_url) {
		super(ls_url);
	}

	@Override
	public boolean shouldJumpMyTab(String url) {
		url=Cherry.addSlash(url);
		return Cherry.easyEquals(ls_url, url);
	}

}

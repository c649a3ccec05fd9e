/*
 * Tries the URL as given first, then retries after Cherry.removeParam, comparing against the list
 * with Cherry.easyEquals each time.
 */
package cn.calvera.zhenzhen.other;

import java.util.List;

public class SJ_ShopCart extends ShouldJump{

	public SJ_ShopCart(List<String> ls_url) {
		super(ls_url);
	}

	@Override
	public boolean shouldJumpMyTab(String url) {
		if(Cherry.easyEquals(ls_url, url))return true;
		url=Cherry.removeParam(url);
		return Cherry.easyEquals(ls_url, url);
	}

}

/*
 * shouldJumpMyTab always returns false, so URLs are never routed to this matcher's tab.
 */
package cn.calvera.zhenzhen.other;

import java.util.List;

public class SJ_WatchSelect extends ShouldJump{

	public SJ_WatchSelect(List<String> ls_url) {
		super(ls_url);
	}

	@Override
	public boolean shouldJumpMyTab(String url) {
		return false;
	}

}

/*
 * Base tab matcher holding the URL list that subclasses compare against; by default it matches
 * nothing.
 */
package cn.calvera.zhenzhen.other;

import java.util.List;

public class ShouldJump
{
	public ShouldJump(List<String> ls_url)
	{
		super();
		this.ls_url = ls_url;
	}

	List<String> ls_url;

	public boolean shouldJumpMyTab(String url)
	{
		return false;
	}
}

/*
 * Base for MainFrame's tabs; MainFrame sets isSelected and id and calls onReShow and onHidden.
 */
package cn.calvera.zhenzhen.ui;

import kl.toolkit.fragment.BaseFragment;

public abstract class TabFragment extends BaseFragment {

	public boolean isSelected = false;
	public int id = -1;


	int count = 0;
	public abstract void onReShow();

	public abstract void onHidden();

}

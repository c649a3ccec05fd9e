package kl.toolkit.fragment;

/**
 * 如果在Activity中和fragment绑定，则activity中的FragmentManager 捕获到onKeyDown后
 * 会接着通知类载该manager的Fragment
 */
public interface INeedBackPress {
	/**
	 * fragment backPressed
	 * 
	 * @return whether deal with
	 */
	boolean onBackPressed();
}

package kl.toolkit.activity;

/**
 * Told by the bottom tab bar when a tab is clicked or selected.
 */
public interface MainFrameBottomTabListener {
	void onSelectedTabChange(int oldIndex, int newIndex);
}

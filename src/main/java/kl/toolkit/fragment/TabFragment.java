/*
 * Tab page that turns show and hide requests into onReShow and onHiden calls, which log page start
 * and end and refresh the action bar title. performOnShow and performOnHiden post runnables to the
 * handler. A runnable skips its callback when onResume or onPause ran since the previous one, then
 * clears that flag.
 */
package kl.toolkit.fragment;

import android.app.ActionBar;

import com.umeng.analytics.MobclickAgent;

public class TabFragment extends BaseFragment {
	public boolean isSelected = false;	
	boolean onResumeHasRun = false, onPauseHasRun = false;

	public int id;

	Runnable performOnHidenRunnable = new Runnable() {

		@Override
		public void run() {
			if (!onPauseHasRun)
				onHiden();
			onPauseHasRun = false;
		}
	};
	Runnable performOnShowRunnable = new Runnable() {

		@Override
		public void run() {
			if (!onResumeHasRun)
				onReShow();
			onResumeHasRun = false;
		}
	};

	@Override
	public void onResume() {
		onResumeHasRun = true;
		super.onResume();
		// 可能要其他方法来触发onResume
		if (isSelected) {
			setTitle(getTitle());
		}
	}

	@Override
	public void onPause() {
		onPauseHasRun = true;
		super.onPause();
	}

	public void performOnHiden() {
		getHandler().post(performOnHidenRunnable);
	}

	public void performOnShow() {
		getHandler().post(performOnShowRunnable);
	}

	public void onHiden() {
		MobclickAgent.onPageEnd(getClass().getName());
	}

	public void onReShow() {
		MobclickAgent.onPageStart(getClass().getName());
		// getTitle dereferences getActivity() without a check, so an exception raised while
		// detached is swallowed here.
		try {
			setTitle(getTitle());
		} catch (Exception e) {
		}
	}

	protected ActionBar getActionBar() {
		return getActivity() != null ? getActivity().getActionBar() : null;
	}

	protected void setTitle(CharSequence title) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setTitle(title);
	}

	public CharSequence getTitle() {
		return getActivity().getTitle();
	}
}

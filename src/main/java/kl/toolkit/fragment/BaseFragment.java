/*
 * Base fragment that ties a list of network tasks to its lifecycle and offers helpers for swapping
 * fragments inside android.R.id.content. Tasks registered with addToCancelNetWorkTasks are handled
 * in onStop: finished ones are dropped, and pending or running ones are cancelled. In onStart each
 * cancelled task is swapped for its wiseClone and rerun, so a stop/start pair resumes interrupted
 * requests. The navigation methods build transactions on the activity's FragmentManager: replace
 * or add without a back stack, or detach-and-add with a back stack entry that finish later pops.
 * The instance methods go through getActivity(), so the fragment must be attached when they are
 * called.
 */
package kl.toolkit.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import kl.toolkit.net.WbHttpHelper.NetWorkTask;
import kl.toolkit.util.Out;

/**
 * Fragment的基类
 * 
 */
@SuppressWarnings("deprecation")
public class BaseFragment extends Fragment {
	/**
	 * Created by the first addToCancelNetWorkTasks call, so it stays null when nothing was added
	 * and both lifecycle loops are skipped.
	 */
	protected List<NetWorkTask> netWorkTasks;
	private Handler mHandler;
	protected View root;
	public boolean couldBack = false;
	/**
	 * Set by jumpCouldBack on the target fragment, pointing back at the fragment that launched it.
	 */
	public Fragment fromFragment;
	public Class comeFrom;

	public Handler getHandler() {
		if (mHandler == null) {
			synchronized (this) {
				mHandler = new Handler();
			}
		}
		return mHandler;
	}

	public void addToCancelNetWorkTasks(NetWorkTask task) {
		if (netWorkTasks == null)
			netWorkTasks = new LinkedList<NetWorkTask>();
		netWorkTasks.add(task);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Walks backwards so that removing index i leaves the lower, unvisited indices in place,
		// and tasks appended at the end are not revisited in this pass.
		if (netWorkTasks != null)
			for (int i = netWorkTasks.size() - 1; i >= 0; i--) {
				NetWorkTask task = netWorkTasks.get(i);
				// cancelled tasks are replaced by a fresh clone and rerun
				if (task.isCancelled()) {
					Out.print(this, "run 7890");
					netWorkTasks.remove(i);
					task = task.wiseClone();
					// The value returned by run() is what is kept, and it takes the old task's
					// place at the end of the list.
					netWorkTasks.add(task.run());
				}
			}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (netWorkTasks != null)
			for (int i = netWorkTasks.size() - 1; i >= 0; i--) {
				NetWorkTask task = netWorkTasks.get(i);
				// Finished tasks are dropped. Pending or running ones are cancelled but stay
				// listed, so the next onStart reruns their clone. Any other status leaves the task
				// untouched.
				switch (task.getStatus()) {
				case FINISHED:
					netWorkTasks.remove(i);
					break;
				case PENDING:
				case RUNNING:
					if (!task.isCancelled()) {
						Out.print(this, "cancel 123456");
						task.cancelImmediately();
					}
					break;
				}
			}
	}

	public View getRootView() {
		return root;
	}

	/**
	 * Looks up views only within root, which a subclass must assign before calling this.
	 */
	protected View findViewById(int id) {
		return root.findViewById(id);
	}

	/**
	 * 在同一个Activity里替换Fragment
	 * 
	 * @param clz
	 * @param bundle
	 */
	public void replaceFragment(Class clz, Bundle bundle) {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();
		Fragment f = Fragment
				.instantiate(getActivity(), clz.getName(), bundle);
		// Tagged with the full class name. No back stack entry is added, so back does not restore
		// the fragment that was replaced.
		ft.replace(android.R.id.content, f, clz.getName());
		ft.commit();
	}

	/**
	 * 在同一个Activity里添加Fragment
	 * 
	 * @param clz
	 * @param bundle
	 */
	public void addFragment(Class clz, Bundle bundle) {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();
		Fragment f = Fragment
				.instantiate(getActivity(), clz.getName(), bundle);
		// Adds on top of whatever fills the content view without removing it, tagged by class
		// name.
		ft.add(android.R.id.content, f, clz.getName());
		ft.commit();
	}

	/**
	 * 在指定Activity里替换Fragment
	 * 
	 * @param activity
	 * @param clz
	 * @param bundle
	 */
	public static Fragment attach(Activity activity, Class clz, Bundle bundle) {
		FragmentTransaction ft = activity.getFragmentManager()
				.beginTransaction();
		Fragment f = Fragment.instantiate(activity, clz.getName(), bundle);
		// Unlike replaceFragment this sets no tag, and it returns the new fragment so the caller
		// can keep it.
		ft.replace(android.R.id.content, f);
		ft.commit();
		return f;
	}

	public void replaceFragment(Class clz) {
		replaceFragment(clz, null);
	}

	/**
	 * 隐藏# 跳转Fragmetn至# 可以返回
	 * 
	 * @param f
	 * @param allowLose
	 */
	public void jumpCouldBack(Fragment f, boolean allowLose) {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();
		// Detaching keeps this fragment in the manager but drops its view. Popping the back stack
		// entry added below reattaches it and removes f.
		ft.detach(this);
		// Tag and back stack name include hashCode values, so two instances of one class get
		// distinct tags; for example, a DetailFragment with hash 42 gets the tag DetailFragment42.
		ft.add(android.R.id.content, f, f.getClass().getSimpleName()
				+ f.hashCode());
		ft.addToBackStack(hashCode() + " to " + f.getClass().getSimpleName()
				+ f.hashCode());
		if (f instanceof BaseFragment)
			((BaseFragment) f).fromFragment = this;
		// commitAllowingStateLoss lets the jump proceed after the activity has saved its state, at
		// the cost of losing the transaction if that state is later restored.
		if (allowLose)
			ft.commitAllowingStateLoss();
		else
			ft.commit();
	}

	/**
	 * 隐藏# 跳转Fragmetn至# 不可以返回
	 * 
	 * @param clz
	 * @param bundle
	 */
	public void jump(Class clz, Bundle bundle) {
		jump(clz, bundle, false);
	}

	public void jump(Class clz, Bundle bundle, boolean allowLose) {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();
		Fragment f = Fragment
				.instantiate(getActivity(), clz.getName(), bundle);
		ft.replace(android.R.id.content, f,
				clz.getSimpleName() + f.hashCode());
		f.setArguments(bundle);
		// commit throws IllegalStateException once the activity has saved its state. Here any
		// exception is printed and the jump is skipped.
		try {
			if (allowLose)
				ft.commitAllowingStateLoss();
			else
				ft.commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void jump(String className, Bundle bundle, boolean couldBack) {
		Class clz;
		try {
			// Resolves the name by reflection. An unknown name is printed and nothing happens.
			// couldBack chooses between a back-stack jump and a plain replace.
			clz = Class.forName(className);
			if (couldBack)
				jumpCouldBack(Fragment.instantiate(getActivity(), clz.getName(), bundle), false);
			else
				jump(clz, bundle);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	public void finish() {
		final FragmentManager manager = getActivity().getFragmentManager();
		// Pops the latest back stack entry asynchronously, for example undoing a jumpCouldBack. A
		// jump made with replace added no entry, so it cannot be undone here.
		manager.popBackStack();
	}

	void remove() {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();
		// Detaches without a back stack entry, so back does not bring this fragment back.
		ft.detach(this);
		ft.commit();
	}

	protected View createView(int id) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and not attached, so the caller decides where the view goes.
		return inflater.inflate(id, null, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}

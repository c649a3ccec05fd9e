/*
 * Drives the fragment, tab, search, slider, index-bar and zoomable-pager views inside an activity
 * that Robolectric builds fresh for each test. The tests feed the views synthetic key and touch
 * events and assert on the resulting state. Callbacks append to the got list, so their order can
 * be checked. idle drains the main looper so that posted work runs before assertions. The one
 * network task is answered by the server that StandIn starts.
 */
package kl.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.klutil.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kl.toolkit.fragment.BaseFragment;
import kl.toolkit.fragment.TabFragment;
import kl.toolkit.net.WbHttpHelper.NetWorkTask;
import kl.toolkit.view.IndexsView;
import kl.toolkit.view.IndexsView2;
import kl.toolkit.view.ScalableViewPager;
import kl.toolkit.view.SearchView;
import kl.toolkit.view.ViewSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViewTest extends StandIn {
	/**
	 * setup runs the activity through its creation lifecycle, so it can host fragments and views
	 * straight away.
	 */
	ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
	Activity activity = controller.get();
	List<Object> got = new ArrayList<Object>();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a MotionEvent with one pointer per x,y pair, with ids 0, 1 and so on; for example,
	 * touch(ACTION_MOVE, 10, 200, 310, 200) has two pointers 300 px apart. An unpaired last value
	 * is dropped.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i != n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Exposes BaseFragment's netWorkTasks, so a test can see the task replaced on restart.
	 */
	public static class Page extends BaseFragment {
		List<NetWorkTask> tasks() {
			return netWorkTasks;
		}
	}

	@Test
	public void baseFragmentReplacesAddsAttachesAndJumps() {
		FragmentManager fm = activity.getFragmentManager();
		// attach only queues the transaction, so each step below is followed by
		// executePendingTransactions.
		Fragment first = BaseFragment.attach(activity, BaseFragment.class, null);
		fm.executePendingTransactions();
		assertTrue(first.isAdded());
		((BaseFragment) first).replaceFragment(Page.class);
		fm.executePendingTransactions();
		// Fragments are tagged with their class name.
		Page page = (Page) fm.findFragmentByTag(Page.class.getName());
		assertFalse(first.isAdded());
		// Unlike replaceFragment, addFragment leaves page added beside the new fragment.
		page.addFragment(BaseFragment.class, null);
		fm.executePendingTransactions();
		assertTrue(fm.findFragmentByTag(BaseFragment.class.getName()).isAdded());
		assertTrue(page.isAdded());

		BaseFragment next = new BaseFragment();
		// jumpCouldBack detaches page and records it as next.fromFragment, and finish later
		// reattaches it.
		page.jumpCouldBack(next, false);
		fm.executePendingTransactions();
		assertTrue(page.isDetached());
		assertSame(page, next.fromFragment);
		next.finish();
		fm.executePendingTransactions();
		assertFalse(page.isDetached());
		assertFalse(next.isAdded());
		// Jumping by name with true also detaches the page; the back-stack entry is popped next.
		page.jump(Page.class.getName(), null, true);
		fm.executePendingTransactions();
		assertTrue(page.isDetached());
		fm.popBackStackImmediate();

		Bundle args = new Bundle();
		args.putString("k", "v");
		// Jumping by class with arguments removes the page and leaves the back stack empty; the
		// new fragment at android.R.id.content carries the arguments.
		page.jump(BaseFragment.class, args);
		fm.executePendingTransactions();
		assertFalse(page.isAdded());
		assertEquals(0, fm.getBackStackEntryCount());
		assertEquals("v", fm.findFragmentById(android.R.id.content).getArguments().getString("k"));
	}

	@Test
	public void baseFragmentCancelsItsTasksOnStopAndRunsThemAgainOnStart() throws Exception {
		Page page = (Page) BaseFragment.attach(activity, Page.class, null);
		activity.getFragmentManager().executePendingTransactions();
		NetTest.Answers answers = new NetTest.Answers();
		NetWorkTask task = new NetWorkTask(activity, "api/news.json", null, answers, true, true, false, null);
		// Puts the task under the page's lifecycle.
		page.addToCancelNetWorkTasks(task);
		// Stopping the activity must cancel the task.
		controller.pause().stop();
		idle();
		assertTrue(task.isCancelled());
		// On start, the page holds a new task in the old one's place, and that new task runs and
		// delivers the answer.
		controller.start();
		NetWorkTask again = page.tasks().get(0);
		assertNotSame(task, again);
		assertTrue(((String) answers.waitFor(2)).contains("新品上市"));
	}

	@Test
	public void tabFragmentTracksItsPageAndSetsTheTitle() {
		TabFragment tab = (TabFragment) BaseFragment.attach(activity, TabFragment.class, null);
		idle();
		// The activity title and the action-bar title differ, so the test can tell which one a
		// show restores.
		activity.setTitle("标题");
		activity.getActionBar().setTitle("other");
		// After the hide, the first show logs nothing and leaves the action-bar title as it is, as
		// asserted next.
		tab.performOnHiden();
		tab.performOnShow();
		idle();
		assertEquals(Arrays.asList("onPageEnd " + TabFragment.class.getName()), pages());
		assertEquals("other", activity.getActionBar().getTitle());
		// A second show logs the page start and sets the action-bar title from the activity title.
		tab.performOnShow();
		idle();
		assertEquals("onPageStart " + TabFragment.class.getName(), pages().get(1));
		assertEquals("标题", activity.getActionBar().getTitle());
	}

	/**
	 * Collects, in log order, the page-tracking messages that start with onPage.
	 */
	static List<String> pages() {
		List<String> pages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			if (item.msg.startsWith("onPage")) {
				pages.add(item.msg);
			}
		}
		return pages;
	}

	@Test
	public void searchViewShowsItsHintClearsAndSearchesOnEnterOrSearch() {
		SearchView search = new SearchView(activity);
		LinearLayout screen = new LinearLayout(activity);
		// other gives focus somewhere to go, so the test can check that the background switches
		// back.
		Button other = new Button(activity);
		screen.addView(other);
		screen.addView(search);
		activity.setContentView(screen);
		search.setHint("搜索手表");
		search.setSearchListener(() -> got.add("search"));
		TextView hint = search.findViewById(R.id.tv_hint);
		View clean = search.findViewById(R.id.btn_clean);
		assertEquals("搜索手表", hint.getHint());
		// Text hides the hint and shows the clean button; clearing reverses this, but the button
		// becomes INVISIBLE rather than GONE.
		search.setText("浪琴");
		assertEquals(View.GONE, hint.getVisibility());
		assertEquals(View.VISIBLE, clean.getVisibility());
		clean.performClick();
		assertEquals("", search.getText());
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(View.INVISIBLE, clean.getVisibility());
		// Enter and Search each fire the listener once per down-up pair, and A fires nothing,
		// hence two entries.
		for (int key : new int[] { KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_A }) {
			search.getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			search.getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals(Arrays.asList("search", "search"), got);
		View field = search.findViewById(R.id.ly);
		// Focus swaps the field's background to the activated drawable, and losing focus restores
		// the default one.
		search.getFoucs();
		assertTrue(search.getEditText().isFocused());
		assertEquals(R.drawable.textfield_activated_holo_light,
				shadowOf(field.getBackground()).getCreatedFromResId());
		other.requestFocus();
		assertEquals(R.drawable.textfield_multiline_default_holo_light,
				shadowOf(field.getBackground()).getCreatedFromResId());
	}

	@Test
	public void viewSliderSlidesBySwipeAndTimerWithADotEach() {
		ViewSlider slider = new ViewSlider(activity);
		activity.setContentView(slider);
		for (int i = 0; i != 3; i++) {
			// Each added view gets a radio dot.
			slider.addViewInSlider(new TextView(activity));
		}
		assertEquals(3, slider.mRadioGroup.getChildCount());
		slider.setOnClickListener(v -> got.add("click"));
		// A leftward swipe of 150 px shows the next child and checks its dot, and the rightward
		// swipe after it goes back.
		slider.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 10));
		slider.onTouchEvent(touch(MotionEvent.ACTION_UP, 50, 10));
		assertEquals(1, slider.mViewFlipper.getDisplayedChild());
		assertTrue(((RadioButton) slider.mRadioGroup.getChildAt(1)).isChecked());
		slider.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 10));
		slider.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 10));
		assertEquals(0, slider.mViewFlipper.getDisplayedChild());
		// A 10 px move counts as a tap and reaches the click listener.
		slider.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 10));
		slider.onTouchEvent(touch(MotionEvent.ACTION_UP, 110, 10));
		assertEquals(Arrays.asList("click"), got);
		// With touch turned off, the same swipe leaves the shown child unchanged.
		slider.setEnableOnTouch(false);
		slider.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 10));
		slider.onTouchEvent(touch(MotionEvent.ACTION_UP, 50, 10));
		assertEquals(0, slider.mViewFlipper.getDisplayedChild());
		// With a duration of 1000, each second of looper time advances one child and its dot.
		slider.setDuration(1000);
		slider.autoSlide();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, slider.mViewFlipper.getDisplayedChild());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, slider.mViewFlipper.getDisplayedChild());
		assertTrue(((RadioButton) slider.mRadioGroup.getChildAt(2)).isChecked());
	}

	@Test
	public void indexBarsReportTheTouchedLetter() {
		IndexsView.onItemSelectListener listener = new IndexsView.onItemSelectListener() {
			public void onItemSelect(int index, int key, char c) {
				got.add(index + " " + key + " " + c);
			}

			public void in() {
				got.add("in");
			}

			public void out() {
				got.add("out");
			}
		};
		SparseArray<Character> map = new SparseArray<Character>();
		// Only positions 0 and 2 hold letters.
		map.put(0, 'A');
		map.put(2, 'C');
		IndexsView bar = new IndexsView(activity);
		// Sized once the activity has laid it out.
		activity.setContentView(bar, new ViewGroup.LayoutParams(20, 470));
		// Lets the activity lay out the bar before touches are measured against its height.
		idle();
		bar.setMap(map);
		bar.setOnItemSelectListener(listener);
		// 470 px give letters 10 px high, 6.7 px apart, from 13.3 px down.
		bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 45));
		// y 46 lies in the same slot as y 45, so the move adds nothing. y 28 lies in slot 1, which
		// the map lacks, and expects key -1 with a dot; C's key is expected as 1, its position in
		// the SparseArray.
		bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 46));
		bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 28));
		bar.onTouchEvent(touch(MotionEvent.ACTION_UP, 5, 28));
		bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 28));
		assertEquals(Arrays.asList("in", "2 1 C", "1 -1 ·", "out", "in", "1 -1 ·"), got);
		// The bar is expected to set its own width to 16.
		assertEquals(16, bar.getLayoutParams().width);

		got.clear();
		IndexsView2 bar2 = new IndexsView2(activity);
		bar2.setLayoutParams(new ViewGroup.LayoutParams(20, 470));
		bar2.init(10, 20, 10);
		bar2.setMap(map);
		bar2.setOnItemSelectListener(listener);
		// In IndexsView2, both y 35 and y 65 map to C, so the move adds nothing, and the expected
		// order is index 1, key 2.
		bar2.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 35));
		bar2.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 65));
		bar2.onTouchEvent(touch(MotionEvent.ACTION_UP, 5, 65));
		bar2.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 35));
		assertEquals(Arrays.asList("in", "1 2 C", "out", "in", "1 2 C"), got);
	}

	@Test
	public void scalableViewPagerZoomsByPinchPansAndResetsOnPaging() {
		ScalableViewPager pager = new ScalableViewPager(activity);
		activity.setContentView(pager);
		View first = new View(activity);
		pager.addViewToPager(Arrays.asList(first, new View(activity)));
		idle();
		assertEquals(2, pager.getAdapter().getCount());
		// Shifting by this amount puts pointer index 1 into the action.
		int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 200));
		// The second finger lands 200 px from the first.
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << second), 60, 200, 260, 200));
		// The pinch starts at the second span, and each later one scales by its ratio to the last.
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 200, 310, 200));
		// The spans are 300, 450 and 675, so the scale grows by 450/300 = 1.5 and then by 675/450
		// = 1.5, ending at 2.25.
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -65, 200, 385, 200));
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -177.5f, 200, 497.5f, 200));
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << second), -177.5f, 200, 497.5f, 200));
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -177.5f, 200));
		assertEquals(2.25f, first.getScaleX(), 0.01f);
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 200));
		// One finger moving 20 px left pans the page by -20.
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 200));
		assertEquals(-20f, first.getTranslationX(), 0.01f);
		// The page pans until its right edge, 320 px wide and zoomed about its middle, comes in.
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 200));
		// The move from 140 to 10 adds -130, reaching -150, and the further 70 px move left is
		// expected to leave -150.
		assertEquals(-150f, first.getTranslationX(), 0.01f);
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -60, 200));
		assertEquals(-150f, first.getTranslationX(), 0.01f);
		assertEquals(0, pager.getCurrentItem());
		// Paging away resets the first page's scale and translation.
		pager.setCurrentItem(1);
		assertEquals(1f, first.getScaleX(), 0);
		assertEquals(0f, first.getTranslationX(), 0);
	}
}

/*
 * Shows a list of views as pages and lets the user pinch-zoom and pan the current page. The
 * internal adapter serves pages straight from mViewList. Every touch goes to a scale detector, and
 * also to a pan detector while mIsScrollReady is set. The listener then returns mTouchReturn: true
 * keeps the event from the pager's own paging, and false lets the pager swipe. Zoom and pan state
 * is held once for all pages, so it is cleared whenever the page changes.
 */
package kl.toolkit.view;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

import kl.toolkit.annotation.WaitForImporovement;
import kl.toolkit.util.Out;

@WaitForImporovement(description="\ufffd\u0174\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdbug")
public class ScalableViewPager extends ViewPager{
	
	/**
	 * Backs the adapter, so a view's index here is its page position; instantiateItem adds the
	 * view itself to the pager, so it must not already have a parent.
	 */
	List<View>mViewList=new LinkedList<View>();
	ScaleGestureDetector mScaleGestureDetector;
	GestureDetector mDetector;
	/**
	 * Zoom of the current page, kept at 1 or above by onScale; one value serves every page, which
	 * is why page changes call reset.
	 */
	float mFactor=1.0f;
	/**
	 * Tracks the current page's horizontal scale and pan so onScroll can find where its left and
	 * right edges now sit.
	 */
	Matrix mMatrix=new Matrix();
	/**
	 * Running sums of scroll distances; the view is translated by their negatives.
	 */
	float offsetX=0f;
    float offsetY=0f;
    final int mThreshold=1;
	public ScalableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScalableViewPager(Context context) {
		super(context);
		init();
	}
	
	int mLastIndex=0;
	/**
	 * Returned by the touch listener: true consumes the event, so the pager's own paging never
	 * sees it.
	 */
	boolean mTouchReturn=false;
	void init() {
		setPageMargin(4);
		// mAdapter is set by a field initializer, which runs before the constructor body calls
		// init, so it is not null here.
		setAdapter(mAdapter);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(),
				new HereScaleListener());

		mDetector = new GestureDetector(getContext(), new HereGestureListener());
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The scale detector is fed every event, even while panning is paused, so a pinch
				// is not missed.
				mScaleGestureDetector.onTouchEvent(event);
				
				if(mIsScrollReady)
				mDetector.onTouchEvent(event);

				return  mTouchReturn;
			}
		});

		setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// mLastIndex still names the page being left, so its zoom is cleared before the
				// index moves on; it starts at 0 to match the first page.
				reset(mViewList.get(mLastIndex));
				Out.print("onPageSelected:"+position+",mLastIndex:"+mLastIndex);
				mLastIndex=position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// If the pager starts settling while the page is zoomed, later touches are
				// consumed again instead of paging.
				if(ViewPager.SCROLL_STATE_SETTLING==state){
					if(mFactor>1.0f)
					mTouchReturn=true;
				}
			}
		});
	}

	PagerAdapter mAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity is the match
			// test.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return mViewList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mViewList.get(position);
			container.addView(view);
			return view;

		}

	};

	public void addViewToPager(View view) {

		mViewList.add(view);
		// getCount reads the list size, so the pager sees new pages only after this notify.
		mAdapter.notifyDataSetChanged();
	}

	public void addViewToPager(List<View> ls) {
		mViewList.addAll(ls);
		mAdapter.notifyDataSetChanged();
	}

	
	
	
	void showPrev() {
		if(mViewList!=null&&mViewList.size()>0){
			if(getCurrentItem() - 1 >= 0){
				reset(mViewList.get(getCurrentItem()));
				setCurrentItem(getCurrentItem() - 1, true);
			}
		}
	}

	void showNext() {
		if(mViewList!=null)
			if(getCurrentItem() + 1 < mViewList.size()){
				// After setCurrentItem, getCurrentItem reports the new index, so this reset
				// applies to the page being moved to.
				setCurrentItem(getCurrentItem() + 1, true);
				reset(mViewList.get(getCurrentItem()));
			}
	}


	
	void reset(View view){
		// Clears the shared matrix, offsets and factor, then puts the view back at scale 1 with no
		// translation.
		mMatrix.reset();
		offsetX=0f;
		offsetY=0f;
		mFactor=1.0f;
		view.setScaleX(mFactor);
		view.setScaleY(mFactor);
		view.setTranslationX(0f);
    	view.setTranslationY(0f);
	}
	
	class HereGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if(mViewList.size()==0)
				return true;
			
			View view = mViewList.get(getCurrentItem());
			
			// distanceX is previous x minus current x, so it is positive when the finger moves
			// left.
			offsetX+=distanceX;
			offsetY+=distanceY;
			// Only horizontal pan goes into the matrix, because only the left and right edges are
			// tested. It follows the scale, as the view's translation does.
			mMatrix.postTranslate(-distanceX, 0);
			if(mFactor>=1){
				// hand the gesture back to the pager once the page edge is reached
				float []p={view.getWidth(),0,0,0};
				mMatrix.mapPoints(p);
				// p[0] is the mapped right edge and p[2] the mapped left edge; once either moves
				// more than 1 px inside the view, the pager gets the swipe and the translation is
				// left as it was.
				if(p[0]+1<view.getWidth()){
					mTouchReturn=false;
				}else if(p[2]-1>0){
					mTouchReturn=false;
				}else{
					view.setTranslationX(-offsetX);
					view.setTranslationY(-offsetY);
				}
			}
			return true;
		}

	}
	

	class HereScaleListener implements ScaleGestureDetector.OnScaleGestureListener{

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if(mViewList.size()!=0){
				View view = mViewList.get(getCurrentItem());
				// Each event's factor is relative, so the product is the total zoom; 1.2 then 0.8
				// gives 0.96, which is clamped back to 1.
				mFactor *= detector.getScaleFactor();
				if (mFactor <= 1.0f) {
					mMatrix.reset();
					mFactor = 1.0f;
					mTouchReturn = false;
				} else {
					// the matrix already holds the earlier steps, so it takes this step alone
					mMatrix.preScale(detector.getScaleFactor(), 1, view.getPivotX(), view.getPivotY());
					mTouchReturn=true;
				}
				view.setScaleX(mFactor);
				view.setScaleY(mFactor);
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the detector go on to deliver onScale calls for this gesture.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}
		
	}
	
	
	/**
	 * Gates the pan detector; setAniming clears it, and the runnable sets it again 500 ms later on
	 * this view's message queue.
	 */
	boolean mIsScrollReady=true;
	Runnable mScrollReadyRunnable=new Runnable() {
		@Override
		public void run() {
			mIsScrollReady=true;
		}
	};
	
	void setAniming(){
		mIsScrollReady=false;
		postDelayed(mScrollReadyRunnable,500);
	}

}

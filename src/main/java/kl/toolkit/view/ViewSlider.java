/*
 * Shows pages in a ViewFlipper, with a row of radio-button dots under it that marks the current
 * page. Each page added through addViewInSlider also adds one dot, so dot and page indexes match.
 * A horizontal swipe longer than mThreshold shows the previous or next page with a slide animation
 * and checks the matching dot. A shorter touch counts as a click. autoSlide posts a runnable that
 * advances one page and posts itself again every mStayDuration ms.
 */
package kl.toolkit.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.example.klutil.R;

import kl.toolkit.util.Out;

public class ViewSlider extends RelativeLayout {
	public ViewFlipper mViewFlipper;
	/**
	 * Minimum horizontal travel in pixels, from down to up, for a touch to count as a swipe.
	 */
	public float mThreshold;
	public RadioGroup mRadioGroup;
	/**
	 * Delay in ms between automatic advances; a negative value stops autoSlide from posting.
	 */
	protected int mStayDuration=2000; 
	protected int mDotWH;

	protected int mViewFlipperHeight=LayoutParams.MATCH_PARENT;
	protected int mViewFlipperWidth=LayoutParams.MATCH_PARENT;
	
	protected int mRadioMarginTop=0;
	
	public ViewSlider(Context context) {
		super(context);
		init();
	}
	
	public ViewSlider(Context context,AttributeSet attrs){
		super(context,attrs);
		init();
	}
	
	public ViewSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	
	protected void init(){
		mThreshold=getResources().getDimension(R.dimen.threshold);
		mDotWH=getResources().getDimensionPixelSize(R.dimen.dotWH);
		
		mRadioGroup=new RadioGroup(getContext());
		mRadioGroup.setBackgroundDrawable(null);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// 1024 is the id given to the flipper below; RelativeLayout resolves these rules at layout
		// time, so the id can be set afterwards.
		params.addRule(RelativeLayout.BELOW, 1024);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mRadioGroup.setLayoutParams(params);
		mRadioGroup.setOrientation(RadioGroup.HORIZONTAL);
		// params is already attached, so this margin still applies; it is 0 here until
		// setRadioMarginTop changes it.
		params.topMargin=mRadioMarginTop;
		
		
		mViewFlipper = new ViewFlipper(this.getContext());
		mViewFlipper.setId(1024);
		
		LayoutParams params1 = new LayoutParams(mViewFlipperWidth,mViewFlipperHeight);
		mViewFlipper.setLayoutParams(params1);
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The flipper is added first, so the dots are drawn over it.
		addView(mViewFlipper);
		addView(mRadioGroup);
	}
	
	
	
	
	
	
	
	public void setViewFlipperWH(int width,int height){
		// Changes the flipper's params in place without requesting layout, so the new size shows
		// on the next layout pass.
		ViewGroup.LayoutParams lp=mViewFlipper.getLayoutParams();
		lp.height=height;
		lp.width=width;
	}
	
	public void setRadioMarginTop(int mt){
		LayoutParams lp=(LayoutParams) mRadioGroup.getLayoutParams();
		lp.topMargin=mt;
	}

	protected float mDx;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		Out.printInfo("ViewSlider onTouchEvent");
		if (!mEnableOnTouchEvent)
			return super.onTouchEvent(event);
		// Offset from the down point; it is only read on release.
		float x = event.getX() - mDx;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDx=event.getX();
			// Returning true on down is what makes the rest of the gesture come to this view.
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			Out.printInfo("ViewSlider ACTION_UP");
			mDx = 0f;
			// Example: threshold 50, down at 300 and up at 220 give x = -80, and since 80 > 50 the
			// next page shows; moving right past the threshold shows the previous one.
			if (x > 0 && x > mThreshold) {
				showPrev();
			} else if (-x > mThreshold) {
				showNext();
			}else if (isClickable()) {
				performClick();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			return true;
		}
		return super.onTouchEvent(event);
	}
	

	
	boolean mEnableOnTouchEvent=true;
	public void setEnableOnTouch(boolean enable){
		mEnableOnTouchEvent=enable;
	}
	
	public void addViewInSlider(View view){
		mViewFlipper.addView(view);
		// One dot per page, added in the same order, keeps dot index equal to page index.
		mRadioGroup.addView(newRadioButton());
	}
	
	protected RadioButton newRadioButton(){
		RadioButton dot=new RadioButton(getContext());
		dot.setButtonDrawable(R.drawable.res_radio_home_page);
		dot.setGravity(Gravity.CENTER);
		dot.setLayoutParams(new LayoutParams(mDotWH, mDotWH));
		dot.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		int distance =getResources().getDimensionPixelSize(R.dimen.radio_button_between_distance);
		// Equal side padding spaces the dots apart.
		dot.setPadding(distance, 0, distance, 0);
		return dot;
	}
	
	

	public void showNext() {
		// Nothing happens with one page or none; ViewFlipper wraps from the last page back to the
		// first.
		if(mViewFlipper.getChildCount()>1){
			int inId=R.anim.push_left_in;
			int outId =R.anim.push_left_out;
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), inId));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), outId));
			mViewFlipper.showNext();
			changeshowNextBanner(mViewFlipper.getDisplayedChild());
		}
	}

	public void showPrev() {
		if(mViewFlipper.getChildCount()>1){
			int inId=R.anim.push_right_in;
			int outId =R.anim.push_right_out;
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), inId));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), outId));
			mViewFlipper.showPrevious();
			changeshowNextBanner(mViewFlipper.getDisplayedChild());
		}
	}

	private void changeshowNextBanner(int position) {

		RadioButton page = (RadioButton)mRadioGroup.getChildAt(position);

		// There is no dot at the index when a page was added through the public mViewFlipper
		// directly.
		if (page != null) {
			page.setChecked(true);
		}

	}
	
	
	
	Runnable mSlideRunnable=new Runnable() {
		@Override
		public void run() {
			// Advances, then reposts itself, so it repeats every mStayDuration ms.
			showNext();
			autoSlide();
		}
	};

	
	public void autoSlide() {
		// Every call posts one more runnable, and each one starts its own repeating chain; a
		// duration of 0 advances on the next message loop turn.
		if(mStayDuration>=0)
			postDelayed(mSlideRunnable,mStayDuration);
	}

	public void setDuration(int mills){
		// Read at each repost, so a new value applies from the following step.
		mStayDuration=mills;
	}
	
	public int getDuration(){
		return mStayDuration;
	}
	

}

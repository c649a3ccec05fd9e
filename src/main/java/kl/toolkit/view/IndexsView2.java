/*
 * A variant of the sidebar whose rows are the map's entries, in ascending key order, with sizes
 * set explicitly instead of taken from the height. Its no-argument init does nothing, so the
 * parent constructors schedule no sizing. Callers must call init(paddingTop, charSize, gapSize)
 * once the view has layout params, and before it draws, or the rows have zero size.
 */
package kl.toolkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class IndexsView2 extends IndexsView {

	public IndexsView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IndexsView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexsView2(Context context) {
		super(context);
	}
	
	@Override
	void init(){
		
	}
	
	public void init(final int paddingTop, final  int charSize, final int gapSize) {
		this.mTopPadding = paddingTop;
		this.mCharSize = charSize;
		this.mCharGap = gapSize;
		ViewGroup.LayoutParams lp = getLayoutParams();
		// getLayoutParams is non-null only after the view has layout params, for example after it
		// is added to a parent.
		lp.width = (int) (mCharGap + mCharSize);
		setLayoutParams(lp);
		mPaint.setTextSize(mCharSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
        float x = (mCharGap + mCharSize) / 2;
        float y = mTopPadding + (mCharSize / 2);
        // SparseArray keeps its keys sorted, so rows appear in ascending key order with no gaps
        // for missing keys.
        for (int i = 0; i != mIndex_Key_CharMap.size(); i++) {
            canvas.drawText(String.valueOf(this.mIndex_Key_CharMap.valueAt(i)), x, y + mCharSize / 2, mPaint);
            y += mCharSize + mCharGap;
        }
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// a new touch reports its letter even when it is the last one touched
			mTouchingIndex = -1;
			if (mListener != null) {
				mListener.in();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mListener != null) {
				mListener.out();
			}
			break;
		default:
			break;
		}

		int curTouchIndex = (int) ((y - (mTopPadding - mCharGap)) / (mCharGap + mCharSize));
		// The row is a position in the map: the listener gets that entry's key and character, and
		// rows past the last entry are ignored.
		if (mTouchingIndex != curTouchIndex && curTouchIndex < mIndex_Key_CharMap.size() && curTouchIndex > -1) {
			mTouchingIndex = curTouchIndex;
			if (mListener != null) {
				mListener.onItemSelect(mTouchingIndex, mIndex_Key_CharMap.keyAt(mTouchingIndex), mIndex_Key_CharMap.valueAt(mTouchingIndex));
			}
		}

		return true;
	}
}

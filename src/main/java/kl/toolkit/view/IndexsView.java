/*
 * A vertical alphabet sidebar that draws 26 rows from a sparse map of row index to character and
 * turns touches into row selections for a listener. Sizes come from the view's height once layout
 * is done, and the same pitch (gap plus character size) places rows in onDraw and maps a touch's y
 * back to a row in onTouchEvent. The listener gets in on press, out on release or cancel, and
 * onItemSelect each time the touched row changes. setMap must be called before the view draws or
 * is touched, since both read the map.
 */
package kl.toolkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class IndexsView extends View {
	Paint mPaint = new Paint();

	float mCharSize;
	float mCharGap;

	float mTopPadding;

	Adapter mAdapter;

	SparseArray<Character> mIndex_Key_CharMap;

	onItemSelectListener mListener;

	public IndexsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setColor(Color.rgb(178, 136, 80));
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTouchingIndex = -1;
		init();
	}

	public IndexsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.rgb(178, 136, 80));
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTouchingIndex = -1;
		init();
	}

	public IndexsView(Context context) {
		super(context);
		mPaint.setColor(Color.rgb(178, 136, 80));
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTouchingIndex = -1;
		init();
	}

	void init() {
		this.setPadding(0, 0, 0, 0);
		// Posted through the view, so it runs once the view is attached and laid out and getHeight
		// is nonzero. Drawing before it runs uses zero sizes.
		post(new Runnable() {

			@Override
			public void run() {
				// getHeight() / 47 is integer division. For example, a height of 1000 gives a size
				// of 21, a gap of 14, a top padding of 28 and a width of 35.
				mCharSize = getHeight() / 47;
				mCharGap = mCharSize * 2 / 3;
				mTopPadding = mCharGap * 2;
				ViewGroup.LayoutParams lp = getLayoutParams();
				lp.width = (int) (mCharGap + mCharSize);
				setLayoutParams(lp);
				mPaint.setTextSize(mCharSize);
			}
		});
	}

	public void setMap(SparseArray<Character> map) {
		mIndex_Key_CharMap = map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		 // 26个字母
        float x = (mCharGap + mCharSize) / 2;
        float y = mTopPadding + (mCharSize / 2);
        for (int i = 0; i != 26; i++) {
        	// search and draw
        	if(mIndex_Key_CharMap.indexOfKey(i) >= 0)
        	{
	            // The baseline sits half a character below the row's centre.
	            canvas.drawText(String.valueOf(this.mIndex_Key_CharMap.get(i)), x, y + mCharSize / 2, mPaint);
        	}else
        	{
	            // A row with no key in the map draws a fixed placeholder text.
	            canvas.drawText("\ufffd\ufffd", x, y + mCharSize / 2, mPaint);
        	}
            y += mCharSize + mCharGap;
        }
	}

	int mTouchingIndex;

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

		// Row bands start one gap above the top padding. With a size of 21, a gap of 14 and a top
		// padding of 28, y = 100 gives (100 - 14) / 35 = 2.46, which is row 2. The int cast
		// truncates toward zero, so a touch slightly above the first band also maps to row 0.
		int curTouchIndex = (int)((y - (mTopPadding - mCharGap)) / (mCharGap + mCharSize));
		// Only a change of row fires onItemSelect, so a move within one row reports nothing.
		if (mTouchingIndex != curTouchIndex && curTouchIndex < 27 && curTouchIndex > -1) {
			mTouchingIndex = curTouchIndex;
			if (mListener != null) {
				// The key argument is the entry's position inside the map. A row with no entry
				// reports -1 and a dot.
				if(mIndex_Key_CharMap.indexOfKey(mTouchingIndex) >= 0)
					mListener.onItemSelect(mTouchingIndex,mIndex_Key_CharMap.indexOfKey(mTouchingIndex),mIndex_Key_CharMap.get(mTouchingIndex));
				else
					mListener.onItemSelect(mTouchingIndex,-1, '·');
			}
		}

		return true;
	}

	public void setOnItemSelectListener(onItemSelectListener _onItemSelectListener) {
		mListener = _onItemSelectListener;
	}

	/**
	 * Callbacks for touch start (in), touch end (out) and each newly touched row.
	 */
	public static interface onItemSelectListener {
		void onItemSelect(int index, int key, char c);
        void in();
		void out();
	}

	public static interface Adapter {
		int getCount(); // 总数
		char getItemChar(int index); // value
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
	}
}

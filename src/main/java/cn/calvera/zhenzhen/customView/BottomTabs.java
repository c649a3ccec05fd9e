/*
 * Horizontal bar of equally wide tabs, each a RelativeLayout with an icon above a label. addTab
 * numbers tabs in the order they are added and keeps their views and icons in a MyTab tag. Taps
 * and select both run through onClick, which restores the old tab's unselected look, notifies the
 * listener, then highlights the new tab. Call initTextColor before adding tabs, because addTab
 * colors each label with the unselected color when it is created.
 */
package cn.calvera.zhenzhen.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.calvera.zhenzhen.R;

import kl.toolkit.activity.MainFrameBottomTabListener;

public class BottomTabs extends LinearLayout implements View.OnClickListener
{
	MainFrameBottomTabListener listener;
	int selectedColor;
	int unselectedColor;
	int selectedIndex;
	
	
	LayoutParams paramsTab;
	RelativeLayout.LayoutParams paramsImg;
	RelativeLayout.LayoutParams paramsText;

	public BottomTabs(Context context,AttributeSet attrs, int defStyle)
	{
		super(context,attrs, defStyle);
		init();
	}

	public BottomTabs(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		init();
	}

	public BottomTabs(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		paramsImg=new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		paramsImg.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		paramsImg.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		paramsImg.width=getResources().getDimensionPixelSize(R.dimen.bottom_tab_img_size);
		paramsImg.height=getResources().getDimensionPixelSize(R.dimen.bottom_tab_img_size);
		paramsImg.topMargin=getResources().getDimensionPixelSize(R.dimen.bottom_tab_img_margin_top);
		paramsImg.bottomMargin=getResources().getDimensionPixelSize(R.dimen.bottom_tab_img_margin_bottom);
	
		paramsText=new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Every tab's icon gets the same ANCHOR_ID; this works because each RelativeLayout
		// resolves BELOW only among its own children.
		paramsText.addRule(RelativeLayout.BELOW, ANCHOR_ID);
		paramsText.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
		paramsTab=new LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// The same params object is shared by all tabs, and weight 1 gives each tab an equal share
		// of the bar's width.
		paramsTab.weight=1;
		
		// This runs after any pending addTab and select calls, and marks the tab selected by
		// then. At least one tab must exist by then, or getChildAt yields null.
		post(new Runnable(){
			@Override
			public void run()
			{
				select(selectedIndex);
			}
		});
	}
	/**
	 * Only stores the colors: labels already added keep their current color until a selection
	 * change recolors them.
	 */
	public void initTextColor(int selectedColor,int unselectedColor)
	{
		this.selectedColor=selectedColor;
		this.unselectedColor=unselectedColor;
	
		invalidate();
	}
	
	public void setTabClickListener(MainFrameBottomTabListener listener)
	{
		this.listener=listener;
	}

	/**
	 * The index must name an existing tab; going through onClick means a programmatic select also
	 * notifies the listener.
	 */
	public void select(int index)
	{
		this.onClick(this.getChildAt(index));
	}

	public int getSelected()
	{
		return selectedIndex;
	}
	int tabCount=0;

	public void addTab(String strTitle, int resImgSelected,
			int resImgUnselected)
	{
		
		RelativeLayout tab=new RelativeLayout(getContext());
		MyTab holder=new MyTab();
		// A tab's index equals its child position only while addTab is the sole way children are
		// added, and onClick relies on this through getChildAt(selectedIndex).
		holder.index=tabCount++;
		holder.iv=new ImageView(getContext());
		holder.resSelected=resImgSelected;
		holder.resUnselected=resImgUnselected;
		holder.iv.setImageResource(resImgUnselected);
		
		holder.iv.setId(ANCHOR_ID);
		holder.iv.setLayoutParams(paramsImg);
		tab.addView(holder.iv);
		
		
		holder.tv=new TextView(getContext());
		holder.tv.setText(strTitle);
		holder.tv.setTextSize(10f);
		holder.tv.setLayoutParams(paramsText);
		holder.tv.setGravity(Gravity.CENTER);
		holder.tv.setTextColor(unselectedColor);
		tab.addView(holder.tv);
		
		tab.setOnClickListener(this);
		tab.setTag(holder);
		tab.setLayoutParams(paramsTab);
		addView(tab);
	}


	@Override
	public void onClick(View v)
	{
		MyTab holder=(MyTab) v.getTag();
		// For example, with tab 0 selected, tapping tab 2 gives tab 0 its unselected icon and
		// color, the listener gets (0, 2), and tab 2 is highlighted.
		if(selectedIndex!=holder.index)
		{
			View v2=this.getChildAt(selectedIndex);
			MyTab holder2=(MyTab) v2.getTag();
			holder2.iv.setImageResource(holder2.resUnselected);
			holder2.tv.setTextColor(unselectedColor);
		}
		// The listener fires before selectedIndex changes, with the old and new index. Reselecting
		// the current tab, including the initial posted select, reports equal indices.
		if(listener!=null)
			listener.onSelectedTabChange(this.selectedIndex, holder.index);
		selectedIndex=holder.index;
		holder.iv.setImageResource(holder.resSelected);
		holder.tv.setTextColor(selectedColor);
	}
static private final int ANCHOR_ID=123456;
	static private class MyTab
	{
		ImageView iv;
		TextView tv;
		int index;
		int resSelected;
		int resUnselected;
	}

}

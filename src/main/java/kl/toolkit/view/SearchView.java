/*
 * Builds a search box from a layout: an edit field, an icon and hint shown over it while it is
 * empty, and a clear button shown while it has text. The text watcher switches those views, and
 * the focus listeners on the field and the clear button pick the outline background. A key release
 * of Enter or Search calls the registered listener, as does a direct call to triggerSearch.
 */
package kl.toolkit.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.klutil.R;

import kl.toolkit.util.Out;
import kl.toolkit.util.Tiffany;

public class SearchView extends FrameLayout{
	public SearchView(Context context) {
		super(context);
		init(context,null);
	}
	
	public SearchView(Context context,AttributeSet attrs){
		super(context,attrs);
		init(context,attrs);
	}
	
	public SearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}
	
	
	void init(Context context,AttributeSet attrs){
		LayoutInflater mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true places the layout's views inside this FrameLayout, so the id lookups
		// below search this view's own children.
		mInflater.inflate(R.layout.searchview, this, true);
		final View img=findViewById(R.id.img);
		final View hint=findViewById(R.id.tv_hint);
		final ImageButton btn_clean=findViewById(R.id.btn_clean);
		mEditText=findViewById(R.id.et);
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// INVISIBLE keeps the clear button's space so the field does not shift as text
				// comes and goes, while GONE removes the icon and hint from layout.
				if(s.toString().length()==0){
					img.setVisibility(View.VISIBLE);
					hint.setVisibility(View.VISIBLE);
					btn_clean.setVisibility(View.INVISIBLE);
				}
				else{
					img.setVisibility(View.GONE);
					hint.setVisibility(View.GONE);
					btn_clean.setVisibility(View.VISIBLE);
				}
			}
		});
		btn_clean.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text runs afterTextChanged above, which brings the icon and hint
				// back.
				mEditText.setText("");
			}
		});
		
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus is tracked per child because it moves between the field and the clear
				// button; setbg keeps the active background while either one holds it.
				focus_et=hasFocus;
				setbg();
			}
		});
		
		btn_clean.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				focus_clean=hasFocus;
				setbg();
			}
		});
		
		mEditText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Out.print("onKey:"+event.getAction());
				
				// Only the key release triggers a search, so one press fires once; returning false
				// leaves the key to the field's own handling.
				if(event.getAction()==KeyEvent.ACTION_UP&&(keyCode==KeyEvent.KEYCODE_SEARCH||keyCode==KeyEvent.KEYCODE_ENTER)){
					triggerSearch();
				}
				
				
				return false;
			}
		});
	}
	
	
	public String getText(){
		return mEditText.getText().toString();
	}
	public void setText(CharSequence str){
		mEditText.setText(str);
	}
	
	public void setHint(String hint){
		// The hint lives on the overlay TextView, not on the EditText.
		TextView tv=findViewById(R.id.tv_hint);
		tv.setHint(hint);
	}
	
	public void addTextChangeWatcher(TextWatcher tw){
		EditText et=findViewById(R.id.et);
		// Runs alongside the internal watcher; both are called on every change.
		et.addTextChangedListener(tw);
	}
	
	public void getFoucs(){
		EditText view =findViewById(R.id.et);
		Tiffany.editTextGetFoucs(view);	
	}
	
	@Override
	public void clearFocus () {
		EditText mEt = findViewById(R.id.et);
		mEt.clearFocus();
		findViewById(R.id.btn_clean).clearFocus();
		InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEt.getWindowToken(),0);
	}
	
	public EditText getEditText(){
		return findViewById(R.id.et);
	}
	
	boolean focus_et=false;
	boolean focus_clean=false;
	boolean focus_ly=false;
	EditText mEditText;
	
	void setbg(){
		View view=findViewById(R.id.ly);
		Out.print("et focus:"+focus_et+",  btn focus:"+focus_clean);
		if(focus_et||focus_clean)
			view.setBackgroundResource(R.drawable.textfield_activated_holo_light);
		else
			view.setBackgroundResource(R.drawable.textfield_multiline_default_holo_light);
	}
	
	
	public void triggerSearch(){
		// With no listener set, a search does nothing.
		if(mListener!=null)
			mListener.search();	
	}
	searchListener mListener;
	public void setSearchListener(searchListener listener){
		mListener=listener;
	}
	
	public interface searchListener{
		public void search();
	}
}

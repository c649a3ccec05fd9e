/*
 * Hosts the app's four bottom tabs, each a TabFragment created on demand and kept in tabFragments
 * under its tabStrings tag. onCreate picks the starting tab, then readConfig either shows the tabs
 * at once from cached tab URLs and names and refreshes them in the background with reConfig, or
 * shows a loading screen and calls init only after getConfigFromNet succeeds. Tab switches come
 * back from BottomTabs through onSelectedTabChange, which hides the old fragment and shows or
 * creates the new one. The static urls and titles arrays are shared by these steps and passed to
 * each new fragment in its arguments.
 */
package cn.calvera.zhenzhen.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import cn.calvera.zhenzhen.R;
import cn.calvera.zhenzhen.customView.BottomTabs;
import cn.calvera.zhenzhen.other.Cherry;
import cn.calvera.zhenzhen.other.SJ_HomePage;
import cn.calvera.zhenzhen.other.SJ_Me;
import cn.calvera.zhenzhen.other.SJ_ShopCart;
import cn.calvera.zhenzhen.other.SJ_WatchSelect;
import cn.calvera.zhenzhen.other.ShouldJump;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import kl.toolkit.activity.ActivityBase;
import kl.toolkit.activity.MainFrameBottomTabListener;
import kl.toolkit.fragment.INeedBackPress;
import kl.toolkit.util.Tiffany;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFrame extends ActivityBase implements
		MainFrameBottomTabListener {
	private static final String SI_selectedIndex = "SI_selectedIndex";
	public static final String AP_SELECTEDINDEX = "AP_SELECTEDINDEX";
	/**
	 * fClass, titles, icons_selected, icons_unselected and tabStrings are parallel by tab index 0
	 * to 3; the tab count comes from fClass.length.
	 */
	private static final Class[] fClass = { FragmentHome.class,
			FragmentNews.class, FragmentShop.class, FragmentRec.class };
	/**
	 * The contents are overwritten by readConfig and the config loads; since the array is static,
	 * new names stay for later activity instances in the same process.
	 */
	private static final String[] titles = { "首页", "资讯", "购买", "推荐" };
	private static final int[] icons_selected = { R.drawable.icon_home,
			R.drawable.icon_news, R.drawable.icon_shop, R.drawable.icon_rec };
	private int[] icons_unselected = { R.drawable.icon_home_u,
			R.drawable.icon_news_u, R.drawable.icon_shop_u, R.drawable.icon_rec_u };
	private TabFragment[] tabFragments = new TabFragment[fClass.length];
	private String[] tabStrings = { "homepage", "news", "shop", "rec" };

	/**
	 * Indexes 0 to 2 hold the server-configured tab URLs; index 3 gets a fixed placeholder in
	 * readConfig.
	 */
	public static String[] urls = new String[4];
	
	
	//跳转规则
	public static List<String> ls_homepage=new LinkedList<String>();
	public static List<String> ls_watchSelect=new LinkedList<String>();
	//首页白名单
	static {
    	ls_homepage.add("http://m.watchshop.example/");
    	ls_homepage.add("http://m.watchshop.example/index/index/");
    }
	public static List<String> ls_shopcart=new LinkedList<String>();
	static {
    	ls_shopcart.add("http://m.watchshop.example/longines-watches/empty/");
    }
	public static List<String> ls_me=new LinkedList<String>();
	//我白名单
	static {
    	ls_me.add("http://m.watchshop.example/user/index/index/");
    	ls_me.add("http://m.watchshop.example/user/index/login/");
    	ls_me.add("http://m.watchshop.example/user/index/logout/");
    }
    /**
     * url_lsArray and shouldJumps hold the same four lists in the same order, each ShouldJump
     * built from its list; ls_watchSelect gets no entries here.
     */
    public static List<String>[] url_lsArray=new List[]{ls_homepage,ls_watchSelect,ls_shopcart,ls_me};
    public static ShouldJump[] shouldJumps={new SJ_HomePage(ls_homepage),new SJ_WatchSelect(ls_watchSelect),new SJ_ShopCart(ls_shopcart),new SJ_Me(ls_me)};

	// UI stuff
	private BottomTabs bottomTabsView;

	int selectedColor;
	int unselectedColor;

	/**
	 * Tab to show when init runs; set from saved state, the launch intent, or onNewIntent while
	 * the tabs are not built yet.
	 */
	int selectedIndex = 0;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("debug", "MainFrame onNewIntent");
		setIntent(intent);

		// A missing extra means tab 0.
		int index = intent.getIntExtra(AP_SELECTEDINDEX, 0);
		// before init the tab is opened by init
		if (bottomTabsView == null)
			selectedIndex = index;
		else
			bottomTabsView.select(index);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("debug", "MainFrame onCreate");

		MobclickAgent.updateOnlineConfig(this);

		// Saved state wins: the intent extra is read only on a fresh start, so a recreated
		// activity keeps the tab the user was on rather than the one it was launched with.
		if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt(SI_selectedIndex, 0);
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			selectedIndex = intent.getIntExtra(AP_SELECTEDINDEX, 0);
		}

		// disabled home button
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// Ends in either init or a network load; no content view is set before that.
		readConfig();
	}

	public void init() {
		// Replaces the loading or manual refresh layout when called after getConfigFromNet.
		setContentView(R.layout.activity_mainframe);

		bottomTabsView = findViewById(R.id.bottomtab);
		bottomTabsView.initTextColor(selectedColor, unselectedColor);
		Bundle bundle;
		FragmentManager fragmentManager = getFragmentManager();
		for (int i = 0; i != fClass.length; ++i) {
			bottomTabsView.addTab(titles[i], icons_selected[i],
					icons_unselected[i]);
			// After recreation the FragmentManager has already restored added fragments, so they
			// are found by tag instead of created again; tabs never opened stay null and are
			// created in onSelectedTabChange.
			tabFragments[i] = (TabFragment) fragmentManager
					.findFragmentByTag(tabStrings[i]);
		}
		// Only the starting tab is created here, with its URL and title passed under the
		// WebViewActivity_AP_URL and WebViewActivity_AP_TITLE keys.
		if (tabFragments[selectedIndex] == null) {
			bundle = new Bundle();
			bundle.putString("WebViewActivity_AP_URL", urls[selectedIndex]);
			bundle.putString("WebViewActivity_AP_TITLE", titles[selectedIndex]);
			tabFragments[selectedIndex] = (TabFragment) Fragment.instantiate(
					this, fClass[selectedIndex].getName(), bundle);
			tabFragments[selectedIndex].isSelected = true;
			tabFragments[selectedIndex].id = selectedIndex;
			fragmentManager
					.beginTransaction()
					.add(R.id.container, tabFragments[selectedIndex],
							tabStrings[selectedIndex]).commit();
		}
		// The click listener is attached only after this first select.
		bottomTabsView.select(selectedIndex);
		bottomTabsView.setTabClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Log.i("debug_actionbar", "MainFrame onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before init there is no tab bar, so the pending selectedIndex is stored instead.
		outState.putInt(SI_selectedIndex, bottomTabsView != null ? bottomTabsView.getSelected()
				: selectedIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when no config load was ever started.
		if (mRequestQueue != null)
			mRequestQueue.stop();
	}

	@Override
	public void onSelectedTabChange(final int oldIndex, final int selectedIndex) {
		// Reselecting the current tab does nothing.
		if (oldIndex != selectedIndex) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// The bounds check skips an old index outside 0 to 3.
			if (oldIndex < fClass.length && oldIndex >= 0) {
				tabFragments[oldIndex].isSelected = false;
				ft.hide(tabFragments[oldIndex]);
				tabFragments[oldIndex].onHidden();
			}
			// hasInit stays true only when the fragment already existed. Example: a first switch
			// from 0 to 2 hides the homepage fragment, calls its onHidden, creates FragmentShop
			// with urls[2] and titles[2] under tag shop and skips onReShow; a later switch back to
			// 2 only shows it and calls onReShow.
			boolean hasInit = true;
			if (selectedIndex < fClass.length && selectedIndex >= 0) {
				if (tabFragments[selectedIndex] == null) {
					hasInit = false;
					Bundle bundle = new Bundle();
					bundle.putString("WebViewActivity_AP_URL", urls[selectedIndex]);
					bundle.putString("WebViewActivity_AP_TITLE",
							titles[selectedIndex]);
					tabFragments[selectedIndex] = (TabFragment) Fragment
							.instantiate(this,
									fClass[selectedIndex].getName(), bundle);
					tabFragments[selectedIndex].id = selectedIndex;
					ft.add(R.id.container, tabFragments[selectedIndex],
							tabStrings[selectedIndex]);
				}
				tabFragments[selectedIndex].isSelected = true;
				tabFragments[selectedIndex].id = selectedIndex;
				ft.show(tabFragments[selectedIndex]);
			}
			setTitle(titles[selectedIndex]);
			// commit only schedules the transaction, so onReShow below can run before the show is
			// applied.
			ft.commit();
			if (selectedIndex < fClass.length && selectedIndex >= 0 && hasInit) {
				tabFragments[selectedIndex].onReShow();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes first to the selected tab when it implements INeedBackPress; only when its
		// onBackPressed returns false does the activity handle back as usual.
		if (bottomTabsView != null && tabFragments != null) {
			Fragment fragment = tabFragments[bottomTabsView.getSelected()];
			if (fragment != null && fragment instanceof INeedBackPress) {
				if (!((INeedBackPress) fragment).onBackPressed()) {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	SharedPreferences pref;
	// one queue for the activity's config loads, stopped with the activity
	RequestQueue mRequestQueue;

	// Without cached tab urls the config is loaded from the server first;
	// otherwise the tabs are shown at once and the config is refreshed.
	private void readConfig() {
		// Read here because init passes both colors to the tab bar, on either path below.
		selectedColor = getResources().getColor(R.color.selectedColor);
		unselectedColor = getResources().getColor(R.color.unselectedColor);
		// Kept in the field because getConfigFromNet's response handler writes through it.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		urls[0] = pref.getString("tab1_url", null);
		urls[1] = pref.getString("tab2_url", null);
		urls[2] = pref.getString("tab3_url", null);
		//保持4个tab
		urls[3] = "fakeUrl";
		titles[0] = pref.getString("tab1_name", titles[0]);
		titles[1] = pref.getString("tab2_name", titles[1]);
		titles[2] = pref.getString("tab3_name", titles[2]);
		// Any missing URL among the first three forces a blocking load; urls[3] is never null, so
		// only the server-set tabs decide. With all three cached, the tabs appear at once and the
		// config is refreshed for later.
		for (String url : urls) {
			if (url == null) {
				getConfigFromNet(Cherry.getNameFromPackage(this));
				return;
			}
		}
		init();
		reConfig(Cherry.getNameFromPackage(this));
	}

	/**
	 * Background refresh: updates urls, titles and the stored prefs, but tabs already created keep
	 * their original arguments; fragments created later and the next launch use the new values.
	 * Errors are ignored.
	 */
	void reConfig(String app_name) {
		String url = "http://brandapp.watchshop.example/api/appconfig?app_name="
				+ app_name;
		Log.d("haha", "volley " + url);
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(this);
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response)
									.getJSONObject("data");
							// status is stored first, so it is saved even if a later field is
							// missing and getString throws.
							int status = obj.getInt("status");
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(MainFrame.this);
							pref.edit().putInt("status", status).commit();
							// status 0 shows the blocking dialog, but parsing and saving still
							// continue below it.
							if (status == 0) {
								forceQuit();
							}
							urls[0] = obj.getString("tab1_url");
							urls[1] = obj.getString("tab2_url");
							urls[2] = obj.getString("tab3_url");
							String tmp = obj.getString("tab1_name");
							// An empty name keeps the current title; URLs are taken as received.
							if (!Tiffany.isStringEmpty(tmp)) {
								titles[0] = tmp;
							}
							tmp = obj.getString("tab2_name");
							if (!Tiffany.isStringEmpty(tmp)) {
								titles[1] = tmp;
							}
							tmp = obj.getString("tab3_name");
							if (!Tiffany.isStringEmpty(tmp)) {
								titles[2] = tmp;
							}
							pref.edit()
									.putString("tab1_url", urls[0])
									.putString("tab2_url", urls[1])
									.putString("tab3_url", urls[2])
									.putString("tab1_name", titles[0])
									.putString("tab2_name", titles[1])
									.putString("tab3_name", titles[2])
									.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Blocking load used when tab URLs are not cached: shows the loading layout, and on success
	 * saves the config and calls init. On a network error or unparsable reply it shows the manual
	 * refresh layout, whose button runs this method again.
	 */
	public void getConfigFromNet(String app_name) {
		setContentView(R.layout.loading);
		String url = "http://brandapp.watchshop.example/api/appconfig?app_name="
				+ app_name;
		Log.d("haha", "volley " + url);
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(this);
		final Response.ErrorListener retry = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setContentView(R.layout.manual_refresh);
				findViewById(R.id.btn).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getConfigFromNet(Cherry.getNameFromPackage(MainFrame.this));
							}
						});
			}
		};
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response)
									.getJSONObject("data");
							int status = obj.getInt("status");
							// pref is the field set by readConfig, which always runs before this
							// request is made.
							pref.edit().putInt("status", status).commit();
							if (status == 0) {
								forceQuit();
							}
							urls[0] = obj.getString("tab1_url");
							urls[1] = obj.getString("tab2_url");
							urls[2] = obj.getString("tab3_url");
							String tmp = obj.getString("tab1_name");
							if (!Tiffany.isStringEmpty(tmp)) {
								titles[0] = tmp;
							}
							tmp = obj.getString("tab2_name");
							if (!Tiffany.isStringEmpty(tmp)) {
								titles[1] = tmp;
							}
							tmp = obj.getString("tab3_name");
							if (!Tiffany.isStringEmpty(tmp)) {
								titles[2] = tmp;
							}
							pref.edit()
									.putString("tab1_url", urls[0])
									.putString("tab2_url", urls[1])
									.putString("tab3_url", urls[2])
									.putString("tab1_name", titles[0])
									.putString("tab2_name", titles[1])
									.putString("tab3_name", titles[2])
									.commit();
							// init runs even after forceQuit has shown its dialog for status 0.
							init();
						} catch (JSONException e) {
							e.printStackTrace();
							// an incomplete config is retried like an unreachable one
							retry.onErrorResponse(new VolleyError(e));
						}
					}
				}, retry);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Modal notice that this app version is disabled; confirming finishes the activity.
	 */
	void forceQuit() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("此版本app已经停用")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					// Returning true for every key keeps all keys from the dialog's default
					// handling; back dismisses the dialog and finishes the activity.
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							finish();
						}
						return true;
					}
				}).show();
	}
}

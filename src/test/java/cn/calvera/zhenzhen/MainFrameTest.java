/*
 * Robolectric tests of MainFrame, its tabs and the web screens, run against the server and data
 * file inherited from StandIn. Each test starts MainFrame and waits until the config answer has
 * built the bottom tabs, a retry button or a dialog. It then checks tab titles, the selected tab,
 * the fragments found by tag, the action bar title, the stored preferences and the activities
 * started. Helpers edit the served config or seed the preferences before a start.
 */
package cn.calvera.zhenzhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.calvera.zhenzhen.component.WBApplication;
import cn.calvera.zhenzhen.customView.BottomTabs;
import cn.calvera.zhenzhen.other.Cherry;
import cn.calvera.zhenzhen.ui.FragmentHome;
import cn.calvera.zhenzhen.ui.FragmentNews;
import cn.calvera.zhenzhen.ui.FragmentRec;
import cn.calvera.zhenzhen.ui.MainFrame;
import cn.calvera.zhenzhen.ui.WebViewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import kl.toolkit.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainFrameTest extends StandIn {
	/**
	 * The tests read and seed the tab addresses and names that MainFrame stores in these default
	 * preferences.
	 */
	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void defaultTitles() throws Exception {
		// MainFrame keeps its tab titles in a static array, which outlives one test's app.
		Field titles = MainFrame.class.getDeclaredField("titles");
		titles.setAccessible(true);
		// The defaults are copied into the existing array in tab order 0 to 3, so each test starts
		// from them whatever an earlier test set.
		System.arraycopy(new String[] { "首页", "资讯", "购买", "推荐" }, 0, titles.get(null), 0, 4);
	}

	void config(String name, Object value) throws Exception {
		// Rewrites one entry of the "zhenzhen" object in the served data file, read and written as
		// UTF-8, so the next config request answers with it. JSONObject.put with a null value
		// removes the entry.
		JSONObject all = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		all.getJSONObject("zhenzhen").put(name, value);
		Files.write(data.toPath(), all.toString().getBytes("UTF-8"));
	}

	void storeConfig() {
		// Seeds the preferences as if a previous start had stored a config. Its tab1_name "旧"
		// differs from the served name, so a test can tell stored values from fresh ones.
		pref.edit().putString("tab1_url", "http://m.watchshop.example/")
				.putString("tab2_url", "http://m.watchshop.example/longines-watches/knowledge/")
				.putString("tab3_url", "http://m.watchshop.example/longines-watches/")
				.putString("tab1_name", "旧").commit();
	}

	static MainFrame tabsShown(final ActivityController<MainFrame> controller) throws Exception {
		// The bottom tab bar exists only after a config has been applied, so this waits for it
		// instead of for a fixed time.
		waitFor(() -> controller.get().findViewById(R.id.bottomtab) != null);
		return controller.get();
	}

	static BottomTabs tabs(MainFrame frame) {
		return frame.findViewById(R.id.bottomtab);
	}

	static String tabTitle(MainFrame frame, int index) {
		// Child 1 of each tab item holds its title text.
		return ((TextView) ((ViewGroup) tabs(frame).getChildAt(index)).getChildAt(1)).getText()
				.toString();
	}

	static void click(MainFrame frame, int index) {
		tabs(frame).getChildAt(index).performClick();
		// Idling the main looper lets queued work, such as fragment transactions, run before the
		// test looks.
		shadowOf(frame.getMainLooper()).idle();
	}

	static Fragment tab(MainFrame frame, String tag) {
		return frame.getFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void firstStartLoadsThenShowsConfiguredTabs() throws Exception {
		final View[] loading = new View[1];
		// What onCreate shows, seen before the config's answer can arrive.
		((Application) app).registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy
				.newProxyInstance(getClass().getClassLoader(),
						new Class[] { ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
							// onActivityPostCreated runs right after onCreate, before the main
							// looper can deliver the config answer. The proxy returns null because
							// every callback returns void.
							if (method.getName().equals("onActivityPostCreated")) {
								loading[0] = ((ViewGroup) ((Activity) args[0])
										.findViewById(android.R.id.content)).getChildAt(0);
							}
							return null;
						}));
		MainFrame frame = tabsShown(Robolectric.buildActivity(MainFrame.class).setup());
		// The first start shows a loading layout whose first child is a progress bar.
		assertTrue(((ViewGroup) loading[0]).getChildAt(0) instanceof ProgressBar);
		// app_name matches the last part of the package name cn.calvera.zhenzhen.
		assertEquals("GET /api/appconfig?app_name=zhenzhen ", StandInServer.lastRequest);
		assertEquals("精选 知识 商城 推荐", tabTitle(frame, 0) + " " + tabTitle(frame, 1) + " "
				+ tabTitle(frame, 2) + " " + tabTitle(frame, 3));
		assertEquals(0, tabs(frame).getSelected());
		assertTrue(tab(frame, "homepage") instanceof FragmentHome);
		// The answer is also stored, so a later start can build the tabs without waiting.
		assertEquals("http://m.watchshop.example/longines-watches/", pref.getString("tab3_url", null));
		assertEquals("商城", pref.getString("tab3_name", null));
	}

	@Test
	public void laterStartShowsStoredTabsAtOnceAndStoresTheFreshConfig() throws Exception {
		storeConfig();
		// There is no wait here: the stored config builds the tabs during setup, and the fresh
		// answer replaces the stored name afterwards.
		MainFrame frame = Robolectric.buildActivity(MainFrame.class).setup().get();
		assertEquals("旧", tabTitle(frame, 0));
		waitFor(() -> "精选".equals(pref.getString("tab1_name", null)));
	}

	@Test
	public void emptyConfigNameKeepsTheDefaultTitle() throws Exception {
		// An empty name for tab 2 keeps its default title, while tab 1 still takes the served
		// name.
		config("tab2_name", "");
		MainFrame frame = tabsShown(Robolectric.buildActivity(MainFrame.class).setup());
		assertEquals("资讯", tabTitle(frame, 1));
		assertEquals("精选", tabTitle(frame, 0));
	}

	@Test
	public void unreachableConfigShowsRetryWhichFetchesAgain() throws Exception {
		// With the server stopped the fetch fails, and MainFrame shows a retry button instead of
		// tabs.
		server.stop(0);
		ActivityController<MainFrame> controller = Robolectric.buildActivity(MainFrame.class).setup();
		waitFor(() -> controller.get().findViewById(R.id.btn) != null);
		assertNull(controller.get().findViewById(R.id.bottomtab));
		// A new server on the same data file answers the fetch that the retry click starts.
		server = StandInServer.start(data, new java.io.File("stubs/www"));
		controller.get().findViewById(R.id.btn).performClick();
		assertEquals("精选", tabTitle(tabsShown(controller), 0));
	}

	@Test
	public void incompleteConfigShowsRetryToo() throws Exception {
		// Putting null drops tab3_url, and a config missing an address ends on the retry screen
		// like a failed fetch.
		config("tab3_url", null);
		ActivityController<MainFrame> controller = Robolectric.buildActivity(MainFrame.class).setup();
		waitFor(() -> controller.get().findViewById(R.id.btn) != null);
	}

	@Test
	public void stoppedVersionDialogClosesTheAppByButtonOrBack() throws Exception {
		// status 0 brings up the stopped-version dialog; the activity finishes only once its
		// positive button is clicked.
		config("status", 0);
		MainFrame frame = Robolectric.buildActivity(MainFrame.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("此版本app已经停用", shadowOf(dialog).getMessage());
		assertFalse(frame.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(app.getMainLooper()).idle();
		assertTrue(frame.isFinishing());

		MainFrame again = Robolectric.buildActivity(MainFrame.class).setup().get();
		// Comparing by identity with the first dialog makes the wait see the second start's own
		// dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog()
				.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
	}

	@Test
	public void switchingTabsMakesEachPageOnceAndTheTitleFollows() throws Exception {
		MainFrame frame = tabsShown(Robolectric.buildActivity(MainFrame.class).setup());
		Fragment home = tab(frame, "homepage");
		// Tab fragments are made on first selection, so news is absent until its tab is clicked.
		assertNull(tab(frame, "news"));
		click(frame, 1);
		Fragment news = tab(frame, "news");
		assertTrue(news instanceof FragmentNews);
		// Switching tabs hides the old fragment rather than removing it.
		assertTrue(home.isHidden());
		assertEquals("知识", frame.getActionBar().getTitle());
		click(frame, 0);
		assertFalse(home.isHidden());
		assertTrue(news.isHidden());
		assertEquals("精选", frame.getActionBar().getTitle());
		click(frame, 1);
		// Returning to a tab reuses its fragment, so only home and news exist after three clicks.
		assertSame(news, tab(frame, "news"));
		assertEquals(2, frame.getFragmentManager().getFragments().size());
	}

	@Test
	public void selectedIndexInTheIntentOpensThatTab() throws Exception {
		// The stored config builds the tabs during setup, so the intent's index applies without
		// waiting for the server.
		storeConfig();
		ActivityController<MainFrame> controller = Robolectric.buildActivity(MainFrame.class,
				new Intent(app, MainFrame.class).putExtra(MainFrame.AP_SELECTEDINDEX, 2)).setup();
		shadowOf(app.getMainLooper()).idle();
		MainFrame frame = controller.get();
		assertEquals(2, tabs(frame).getSelected());
		// Opening straight at index 2 never makes the home fragment.
		assertNull(tab(frame, "homepage"));
		assertFalse(tab(frame, "shop").isHidden());
		// A new intent delivered to the running activity switches it to index 1 and hides shop.
		controller.newIntent(new Intent(app, MainFrame.class).putExtra(MainFrame.AP_SELECTEDINDEX, 1));
		shadowOf(app.getMainLooper()).idle();
		assertEquals(1, tabs(frame).getSelected());
		assertTrue(tab(frame, "shop").isHidden());
		click(frame, 3);
		// The selection made by the click survives recreate.
		controller.recreate();
		shadowOf(app.getMainLooper()).idle();
		assertEquals(3, tabs(controller.get()).getSelected());
	}

	@Test
	public void recTabQueuesEachDownloadOnceAndOpensTheInstaller() throws Exception {
		MainFrame frame = tabsShown(Robolectric.buildActivity(MainFrame.class).setup());
		click(frame, 3);
		assertTrue(tab(frame, "rec") instanceof FragmentRec);
		assertEquals("推荐", frame.getActionBar().getTitle());
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager downloads = shadowOf(dm);
		frame.findViewById(R.id.download_wbapp).performClick();
		// The first click on a button queues one download; a second click while that download runs
		// only shows a toast.
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		assertEquals(1, downloads.getRequestCount());
		frame.findViewById(R.id.download_wbapp).performClick();
		assertEquals("下载中", ShadowToast.getTextOfLatestToast());
		assertEquals(1, downloads.getRequestCount());
		frame.findViewById(R.id.download_dabiaoge).performClick();
		assertEquals(2, downloads.getRequestCount());
		assertEquals(Uri.parse(FragmentRec.dabiaogeUri), shadowOf(downloads.getRequest(1)).getUri());
		// The first request uses https, and the second uses FragmentRec.dabiaogeUri as given.
		assertEquals("https", shadowOf(downloads.getRequest(0)).getUri().getScheme());
		shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// A completion broadcast for download id 0, sent after that request is marked successful,
		// opens the package installer view.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(app.getMainLooper()).idle();
		Intent installer = shadowOf((Application) app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void webTabLoadsItsAddressKeepsWhiteListedLinksAndOpensOthers() throws Exception {
		ActivityController<MainFrame> controller = Robolectric.buildActivity(MainFrame.class).setup();
		MainFrame frame = tabsShown(controller);
		click(frame, 1);
		WebView web = (WebView) tab(frame, "news").getView();
		assertEquals("http://m.watchshop.example/longines-watches/knowledge/",
				shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link under the news tab's white list loads in the tab: the client returns false and no
		// activity starts.
		assertFalse(client.shouldOverrideUrlLoading(web,
				"http://m.watchshop.example/longines-watches/knowledge/7.html"));
		assertNull(shadowOf((Application) app).getNextStartedActivity());
		// A link outside the white list opens WebViewActivity, with the address in its intent.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://m.watchshop.example/goods/2.html"));
		Intent page = shadowOf((Application) app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://m.watchshop.example/goods/2.html",
				page.getStringExtra("WebViewActivity_AP_URL"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://m.watchshop.example#top"));
		Intent toTab = shadowOf((Application) app).getNextStartedActivity();
		assertEquals(0, toTab.getIntExtra(MainFrame.AP_SELECTEDINDEX, -1));
		// Delivering that intent to the running MainFrame selects tab 0.
		controller.newIntent(toTab);
		assertEquals(0, tabs(frame).getSelected());
	}

	@Test
	public void finishedPageSetsTheTitleAndBackStepsThroughTheHistory() throws Exception {
		MainFrame frame = tabsShown(Robolectric.buildActivity(MainFrame.class).setup());
		click(frame, 2);
		WebView web = (WebView) tab(frame, "shop").getView();
		// onPageFinished is called by hand, and the shop tab's client then sets the action bar
		// title.
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		assertEquals("购买", frame.getActionBar().getTitle());
		// Robolectric's WebView keeps a history only of the pages it is told were visited.
		shadowOf(web).pushEntryToHistory(web.getUrl());
		shadowOf(web).pushEntryToHistory("http://m.watchshop.example/longines-watches/9.html");
		// With two history entries the web view can go back, so the first back press steps back
		// once and the activity stays. With nothing left to go back to, the second press finishes
		// it.
		frame.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(frame.isFinishing());
		frame.onBackPressed();
		assertTrue(frame.isFinishing());
	}

	@Test
	public void webPageScreenShowsItsAddressAndALinkToATabReturnsThere() throws Exception {
		storeConfig();
		Robolectric.buildActivity(MainFrame.class).setup();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class)
						.putExtra("WebViewActivity_AP_URL", "http://m.watchshop.example/goods/2.html")
						.putExtra("WebViewActivity_AP_TITLE", "商品")).setup().get();
		assertEquals("商品", page.getActionBar().getTitle());
		// The page screen's content view is the web view itself.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://m.watchshop.example/goods/2.html", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link that is no tab's page loads in place.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://m.watchshop.example/goods/3.html"));
		assertFalse(page.isFinishing());
		// The tab 2 rule ignores a query, so this link leaves the screen: MainFrame starts at
		// index 2 and the page finishes.
		assertTrue(client.shouldOverrideUrlLoading(web,
				"http://m.watchshop.example/longines-watches/empty/?from=cart"));
		Intent toTab = shadowOf((Application) app).getNextStartedActivity();
		assertEquals(MainFrame.class.getName(), toTab.getComponent().getClassName());
		assertEquals(2, toTab.getIntExtra(MainFrame.AP_SELECTEDINDEX, -1));
		assertTrue(page.isFinishing());
	}

	@Test
	public void addressRulesOfTheTabs() {
		// UrlEquals drops the anchor and adds a closing slash but keeps the query, so ?c=1 makes
		// the two urls differ; a null url never matches.
		assertTrue(Cherry.UrlEquals("http://a.example/b#top", "http://a.example/b/"));
		assertFalse(Cherry.UrlEquals("http://a.example/b?c=1", "http://a.example/b/"));
		assertFalse(Cherry.UrlEquals(null, "http://a.example/"));
		// Rule 0 accepts an anchor after index/index/ but not the path without its closing slash.
		// Rule 2 ignores a query but not an anchor. Rule 3 matches the login path only without a
		// slash and query.
		assertTrue(MainFrame.shouldJumps[0].shouldJumpMyTab("http://m.watchshop.example/index/index/#a"));
		assertFalse(MainFrame.shouldJumps[0].shouldJumpMyTab("http://m.watchshop.example/index/index"));
		assertFalse(MainFrame.shouldJumps[1].shouldJumpMyTab("http://m.watchshop.example/"));
		assertTrue(MainFrame.shouldJumps[2].shouldJumpMyTab("http://m.watchshop.example/longines-watches/empty/?a=1"));
		assertFalse(MainFrame.shouldJumps[2].shouldJumpMyTab("http://m.watchshop.example/longines-watches/empty/#a"));
		assertTrue(MainFrame.shouldJumps[3].shouldJumpMyTab("http://m.watchshop.example/user/index/login"));
		assertFalse(MainFrame.shouldJumps[3].shouldJumpMyTab("http://m.watchshop.example/user/index/login/?a=1"));
		WBApplication wb = (WBApplication) app;
		// shouldGoTab2 sends the logout path to tab 3 by starting MainFrame, while shouldGoTab
		// refuses that path when it has a query.
		assertTrue(wb.shouldGoTab2(app, "http://m.watchshop.example/user/index/logout"));
		assertEquals(3, shadowOf(wb).getNextStartedActivity().getIntExtra(MainFrame.AP_SELECTEDINDEX, -1));
		assertFalse(wb.shouldGoTab(app, "http://m.watchshop.example/user/index/logout?a=1"));
	}
}

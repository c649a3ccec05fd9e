/*
 * Robolectric tests of the kl.toolkit helpers. They cover filling BaseJsonBean subclasses from
 * JSON through their @FieldAttri fields, reading the channel from the apk, and the crash handler's
 * order of exit callbacks, report and hand-on. They also cover the single network-change receiver
 * and Out's log lines. Log output is checked through ShadowLog by tag and exact message.
 */
package kl.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kl.toolkit.bean.BaseJsonBean;
import kl.toolkit.bean.FieldAttri;
import kl.toolkit.net.NetWorkChange;
import kl.toolkit.util.CrashHandler;
import kl.toolkit.util.Out;
import kl.toolkit.util.WbApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppToolsTest {
	WbApplication app = (WbApplication) RuntimeEnvironment.getApplication();

	/**
	 * name starts as "keep", so the test can see that a JSON null leaves it unchanged.
	 */
	public static class Named extends BaseJsonBean {
		@FieldAttri
		String name = "keep";
	}

	public static class Item extends Named {
		@FieldAttri
		int id;
	}

	public static class Page extends Named {
		@FieldAttri
		long count;
		@FieldAttri
		double score;
		/**
		 * The test expects the JSON key "2x" to fill this field.
		 */
		@FieldAttri
		String _010_2x;
		@FieldAttri
		Item top;
		@FieldAttri
		int[] ids;
		@FieldAttri
		String[] tags;
		@FieldAttri(arrayBase = Item.class)
		Item[] items;
		String plain = "plain";
	}

	@Test
	public void beansAreFilledFromJson() throws Exception {
		// 12345678901 is too large for an int, so count checks that a long is read in full.
		Page page = (Page) BaseJsonBean.createAnobject("{'name': null, 'count': 12345678901,"
				+ " 'score': 4.5, '2x': 'big', 'top': {'id': 7, 'name': 't'},"
				+ " 'ids': [1, 2], 'tags': ['a'], 'items': [{'id': 3}, {'id': 4}],"
				+ " 'plain': 'json'}", Page.class);
		assertEquals("keep", page.name);
		assertEquals(12345678901L, page.count);
		assertEquals(4.5, page.score, 0);
		assertEquals("big", page._010_2x);
		assertEquals(7, page.top.id);
		assertEquals("t", page.top.name);
		assertArrayEquals(new int[] { 1, 2 }, page.ids);
		assertArrayEquals(new String[] { "a" }, page.tags);
		assertEquals(4, page.items[1].id);
		assertEquals("plain", page.plain);
		BaseJsonBean[] items = BaseJsonBean.getBaseJsonBeans("[{'id': 1}, {'id': 2}]", Item.class);
		assertEquals(2, ((Item) items[1]).id);
		// A JSON object where an array is expected gives null, not a one-element array.
		assertNull(BaseJsonBean.getBaseJsonBeans("{'id': 1}", Item.class));
	}

	public static class Stock extends BaseJsonBean {
		@FieldAttri
		Integer stock;
		@FieldAttri
		Long sold;
		@FieldAttri
		Double price;
	}

	@Test
	public void boxedNumbersAreFilledFromJson() throws Exception {
		Stock stock = (Stock) BaseJsonBean.createAnobject("{'stock': 12, 'sold': 3, 'price': 9.5}", Stock.class);
		assertEquals(Integer.valueOf(12), stock.stock);
		assertEquals(Long.valueOf(3), stock.sold);
		assertEquals(Double.valueOf(9.5), stock.price);
	}

	@Test
	public void channelIsReadFromTheApk() throws Exception {
		File apk = File.createTempFile("app", ".apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		// The channel comes from a META-INF/CHANNEL_ entry name: CHANNEL_shop_a gives shop_a, and
		// an apk that can't be read gives the empty string.
		zip.putNextEntry(new ZipEntry("META-INF/CHANNEL_shop_a"));
		zip.close();
		app.getApplicationInfo().sourceDir = apk.getPath();
		assertEquals("shop_a", WbApplication.getChannel(app));
		apk.delete();
		assertEquals("", WbApplication.getChannel(app));
	}

	@Test
	public void crashRunsTheExitCallbacksReportsAndHandsOn() {
		List<Object> got = new ArrayList<Object>();
		// Setting this before init makes CrashHandler take the lambda as the handler to hand on
		// to, even if the singleton was set up by an earlier test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> got.add(e));
		CrashHandler.getInstance().init(app);
		app.addRunnableWhenExit(() -> got.add("exit"));
		RuntimeException boom = new RuntimeException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		// The order is exit callbacks first, then the report in the log, then the earlier handler.
		assertEquals("exit", got.get(0));
		assertSame(boom, got.get(1));
		assertTrue(logged("MobclickAgent", "reportError java.lang.RuntimeException: boom"));
		// onTerminate runs the exit callbacks too.
		app.onTerminate();
		assertEquals("exit", got.get(2));
	}

	@Test
	public void oneNetworkChangeReceiverIsRegistered() {
		NetWorkChange change = app.getNetWorkChangeReceiver();
		// A second call returns the same receiver, and that receiver is registered only once.
		assertSame(change, app.getNetWorkChangeReceiver());
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
				.filter(r -> r.getBroadcastReceiver() == change).count());
	}

	@Test
	public void outWritesLogLinesAndReportsErrors() {
		Out.print((String) null);
		Out.print(this, "tested");
		Out.reportNotCrash(app, new IllegalStateException("handled"));
		assertTrue(logged("debug_KL", "msg is null"));
		assertTrue(logged("debug_KL", AppToolsTest.class.getName() + "-->tested"));
		// reportNotCrash reports a new Exception whose message puts "kl:this has catched," before
		// the original text.
		assertTrue(logged("MobclickAgent", "reportError java.lang.Exception: kl:this has catched,handled"));
		Out.printError("bad");
		// printError logs at ERROR level, as the third debug_KL line.
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("debug_KL").get(2).type);
	}

	/**
	 * True when any line logged under the tag has exactly this message.
	 */
	static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
	}
}

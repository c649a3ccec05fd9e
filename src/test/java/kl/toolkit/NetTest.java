/*
 * Exercises the request, cache and image classes against the HTTP server that StandIn starts
 * before each test. That server serves files under stubs/www and stores the last request in
 * StandInServer.lastRequest. Listeners such as Answers and Parsed append every callback to a list.
 * Because requests run in the background, each test first polls with waitFor until that list
 * reaches a given size. The polling also drains the main looper, so callbacks posted to the UI
 * thread arrive, and most assertions check the order of the list's entries.
 */
package kl.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import kl.toolkit.cache.DataBaseHelper;
import kl.toolkit.cache.HttpResponseCache;
import kl.toolkit.cache.HttpResponseCache.CacheBean;
import kl.toolkit.cache.ImgCache;
import kl.toolkit.fragment.IProgress;
import kl.toolkit.net.CacheableNetWorkTask;
import kl.toolkit.net.HttpRequestGet;
import kl.toolkit.net.HttpResponseKL;
import kl.toolkit.net.HttpResponseKL.ParseResult;
import kl.toolkit.net.KLException;
import kl.toolkit.net.NetWorkChange;
import kl.toolkit.net.NetWorkTask2;
import kl.toolkit.net.ResponseJsonMessage;
import kl.toolkit.net.WbHttpHelper;
import kl.toolkit.view.ImageViewLoader;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetTest extends StandIn {
	/**
	 * JUnit builds a new NetTest for each test method, so context and helper are fresh in every
	 * test.
	 */
	Context context = RuntimeEnvironment.getApplication();
	WbHttpHelper helper = new WbHttpHelper();

	/**
	 * Records each WbHttpHelper and IProgress callback in arrival order, so a test can check both
	 * the values and their sequence.
	 */
	static class Answers implements WbHttpHelper.WBHttpApi, IProgress {
		List<Object> got = new ArrayList<Object>();

		public void onResponse(ResponseJsonMessage data) {
			got.add(data);
		}

		public void onResponseInString(String data) {
			got.add(data);
		}

		public void onExceptionThrow(Throwable e) {
			got.add(e);
		}

		public void beforeRequest() {
			got.add("before");
		}

		public void progressing() {
			got.add("progressing");
		}

		public void progressed() {
			got.add("progressed");
		}

		/**
		 * Polls, within StandIn.waitFor's ten-second limit, until at least size entries exist and
		 * returns the size-th one; for example, waitFor(4) returns the entry at index 3.
		 */
		Object waitFor(int size) throws InterruptedException {
			StandIn.waitFor(() -> got.size() >= size);
			return got.get(size - 1);
		}
	}

	@Test
	public void requestCallAnswersTextOrJsonWithProgress() throws Exception {
		Answers answers = new Answers();
		// The last argument is the IProgress, and the next assertion expects beforeRequest and
		// progressing to be recorded before requestCall returns.
		helper.requestCall(context, "api/news.json", answers, true, answers);
		assertEquals(Arrays.asList("before", "progressing"), answers.got);
		// The answer is the fourth entry, and the third must be progressed, so progress ends
		// before the answer arrives.
		assertTrue(((String) answers.waitFor(4)).contains("新品上市"));
		assertEquals("progressed", answers.got.get(2));
		// The trailing space is the empty body of a GET.
		assertEquals("GET /api/news.json ", StandInServer.lastRequest);
		// Without the boolean flag, two more entries are expected, and the second is the parsed
		// ResponseJsonMessage rather than text.
		helper.requestCall(context, "api/news.json", answers);
		assertEquals(2, ((ResponseJsonMessage) answers.waitFor(6)).data.getInt("count"));
	}

	@Test
	public void requestCallPostsFormsAndTakesFullAddresses() throws Exception {
		Answers answers = new Answers();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("id", "1"));
		// A form list turns the call into a POST with the pairs encoded in the body, as
		// lastRequest shows.
		helper.requestCall(context, "api/news.json", form, answers, true);
		answers.waitFor(2);
		assertEquals("POST /api/news.json id=1", StandInServer.lastRequest);
		// An address that already starts with http is requested as given instead of as a relative
		// path.
		helper.requestCall(context, "http://mapi.watchshop.example/api/news.json", true, answers);
		assertTrue(((String) answers.waitFor(4)).contains("保养知识"));
	}

	@Test
	public void httpErrorReachesTheListenerAsException() throws Exception {
		Answers answers = new Answers();
		// No file exists at api/none.json, so the server answers 404.
		helper.requestCall(context, "api/none.json", answers, true);
		HttpException e = (HttpException) answers.waitFor(2);
		// The HTTP status code reaches the listener as the exception message.
		assertEquals("404", e.getMessage());
		// Draining the looper and counting again shows that nothing follows the error.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, answers.got.size());
	}

	@Test
	public void taskWithoutNetworkRunsAgainWhenTheNetworkIsBack() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so that the network can be restored later in the test.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, requestCall is expected to report NoNetworkException instead of
		// an answer.
		shadowOf(cm).setActiveNetworkInfo(null);
		Answers answers = new Answers();
		helper.requestCall(context, "api/news.json", answers, true);
		assertTrue(answers.waitFor(2) instanceof KLException.NoNetworkException);
		Answers full = new Answers();
		WbHttpHelper.NetWorkTask task = new WbHttpHelper.NetWorkTask(context,
				"http://mapi.watchshop.example/api/news.json", true, full);
		// Marks the second task to run again when connectivity returns; the first task's later
		// answer shows it reruns as well.
		task.setAutoReRun(true);
		task.run();
		full.waitFor(2);
		// A broadcast while still offline must rerun nothing, so the count stays at two.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, answers.got.size());
		shadowOf(cm).setActiveNetworkInfo(network);
		// After the network is restored, one broadcast reruns both tasks, and each adds its answer
		// as its fourth entry.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(((String) answers.waitFor(4)).contains("新品上市"));
		assertTrue(((String) full.waitFor(4)).contains("新品上市"));
	}

	@Test
	public void tasksQueuedFromSeveralThreadsAtOnceAllRunAgain() throws Exception {
		AtomicInteger ran = new AtomicInteger();
		// run only counts, so no request is sent.
		WbHttpHelper.NetWorkTask task = new WbHttpHelper.NetWorkTask(context, "api/news.json", true, null) {
			public WbHttpHelper.NetWorkTask run() {
				ran.incrementAndGet();
				return this;
			}
		};
		NetWorkChange change = new NetWorkChange();
		CyclicBarrier barrier = new CyclicBarrier(4);
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < 4; i++) {
			threads.add(new Thread(() -> {
				try {
					barrier.await();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				for (int j = 0; j < 5000; j++) {
					change.addNetWorkTask(task);
				}
			}));
			threads.get(i).start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// Called directly on the test thread, after every adding thread has been joined.
		change.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(20000, ran.get());
	}

	/**
	 * Records the thread that runs parse and the thread that runs onParserFinished, the parsed
	 * content, and any exception or cached text.
	 */
	static class Parsed implements HttpResponseKL.IResponseParser, CacheableNetWorkTask.ICacheable {
		List<Object> got = new ArrayList<Object>();

		public ParseResult parse(String response) {
			got.add(Thread.currentThread());
			// Keeps the first 11 characters; for the served news file this is {"count": 2, which
			// the tests compare against.
			return new ParseResult(null, response.substring(0, 11));
		}

		public void onParserFinished(ParseResult msg) {
			got.add(Thread.currentThread());
			got.add(msg.content);
		}

		public void onParserException(Exception exception) {
			got.add(exception);
		}

		/**
		 * Returning true makes every fresh answer eligible for saving.
		 */
		public boolean shouldSaveCache() {
			return true;
		}

		public void onCacheBack(String cache) {
			got.add("cache " + cache);
		}
	}

	@Test
	public void netWorkTask2ParsesInTheBackgroundAndHandsOverOnTheUiThread() throws Exception {
		Parsed parsed = new Parsed();
		HttpResponseKL response = new HttpResponseKL();
		response.setParser(parsed);
		// The Builder combines the request and the response into a task, and run starts it.
		new NetWorkTask2.Builder(context)
				.HttpRequestKL(new HttpRequestGet("http", "m.watchstore.example/api/news.json"))
				.HttpResponseKL(response).build().run();
		// Three entries are expected: the parse thread, the finishing thread and the content.
		waitFor(() -> parsed.got.size() == 3);
		// parse must run off the main thread, and onParserFinished must run on it.
		assertNotSame(Looper.getMainLooper().getThread(), parsed.got.get(0));
		assertSame(Looper.getMainLooper().getThread(), parsed.got.get(1));
		assertEquals("{\"count\": 2", parsed.got.get(2));
	}

	@Test
	public void connectTimeoutShowsItsToastAndTheTaskEnds() throws Exception {
		// A full backlog keeps the next connection waiting.
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Opens connections until one times out after 300 ms. The sockets stay open, so the
		// backlog stays full and the request below cannot connect.
		List<Socket> waiting = new ArrayList<Socket>();
		try {
			while (true) {
				waiting.add(new Socket());
				waiting.get(waiting.size() - 1).connect(full.getLocalSocketAddress(), 300);
			}
		} catch (SocketTimeoutException e) {
		}
		// The initializer block sets a 300 ms connection timeout, so the request fails quickly
		// against the full backlog.
		HttpRequestGet request = new HttpRequestGet("http", "localhost:" + full.getLocalPort()) {
			{
				HttpConnectionParams.setConnectionTimeout(request.getParams(), 300);
			}
		};
		// autoRerun is off, so the test expects the task to finish with a toast instead of waiting
		// to run again.
		WbHttpHelper.NetWorkTask task = new NetWorkTask2.Builder(context).HttpRequestKL(request)
				.autoRerun(false).build().run();
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertNotNull(ShadowToast.getLatestToast());
		full.close();
	}

	@Test
	public void cacheableTaskHandsOverTheCachedAnswerFirstThenStoresTheFreshOne() throws Exception {
		// A query string of p=1 is part of the request.
		HttpRequestGet request = new HttpRequestGet("http", "m.watchstore.example/api/news.json", "p=1");
		HttpResponseCache cache = new HttpResponseCache(context);
		// The stored entry uses the key of an equal request and expiry 0; a later test shows that
		// expiry 0 never expires.
		cache.updateCache(new CacheBean(
				new HttpRequestGet("http", "m.watchstore.example/api/news.json", "p=1").getKey(), 0, "old"));
		Parsed parsed = new Parsed();
		HttpResponseKL response = new HttpResponseKL();
		response.setParser(parsed);
		// Parsed acts both as the cache listener and as the parser.
		new CacheableNetWorkTask.Builder(context).Cacheable(parsed).HttpRequestKL(request)
				.HttpResponseKL(response).build().run();
		// Four entries are expected: the cached text first, then the parse thread, the finishing
		// thread and the fresh content.
		waitFor(() -> parsed.got.size() == 4);
		assertEquals("cache old", parsed.got.get(0));
		assertEquals("{\"count\": 2", parsed.got.get(3));
		// The fresh answer is saved separately from the hand-over, so the test polls until it
		// replaces old.
		waitFor(() -> "{\"count\": 2".equals(cache.getIfExist(request.getKey())));
		assertEquals("GET /api/news.json?p=1 ", StandInServer.lastRequest);
		// The same address without the query has a different key, so the query is part of the key.
		assertTrue(request.getKey() != new HttpRequestGet("http", "m.watchstore.example/api/news.json").getKey());
	}

	@Test
	public void expiredCacheEntriesAreNotServedAndAreCleaned() throws Exception {
		HttpResponseCache cache = new HttpResponseCache(context);
		// This entry expired one second ago; the numbers 1 and 2 are the keys.
		cache.updateCache(new CacheBean(1, System.currentTimeMillis() - 1000, "gone"));
		cache.updateCache(new CacheBean(2, System.currentTimeMillis() + 60000, "kept"));
		// An expired entry already reads as null before any clean.
		assertNull(cache.getIfExist(1));
		assertEquals("kept", cache.getIfExist(2));
		cache.cleanExpired();
		// Only the entry that is still valid is left in the table.
		assertEquals(1, DataBaseHelper.getHelper(context).getDao(CacheBean.class).countOf());
	}

	@Test
	public void entriesThatNeverExpireOutliveTheClean() {
		HttpResponseCache cache = new HttpResponseCache(context);
		// An expiry of 0 survives cleanExpired and is still returned.
		cache.updateCache(new CacheBean(3, 0, "forever"));
		cache.cleanExpired();
		assertEquals("forever", cache.getIfExist(3));
	}

	@Test
	public void imagesComeFromTheNetworkSampledThenFromDiskAndMemory() throws Exception {
		String uri = "http://m.watchstore.example/img/watch.png";
		ImgCache.BitmapInMemoryCache cache = new ImgCache.BitmapInMemoryCache(context, 1 << 22);
		List<Object> got = new ArrayList<Object>();
		// A miss returns null and loads in the background; the callback receives an Object[] whose
		// second element is the bitmap.
		assertNull(cache.getBitmap(50, 30, uri, data -> got.add(data)));
		waitFor(() -> got.size() == 1);
		Bitmap bitmap = (Bitmap) ((Object[]) got.get(0))[1];
		// The bitmap is decoded to the requested 50 by 30.
		assertEquals(50, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		// The file-name arguments come in the order 30, 50, against getBitmap's 50, 30.
		assertTrue(context.getFileStreamPath(ImgCache.ImgDiskCache.getFileName(uri, 30, 50)).exists());
		// A new memory cache starts empty, so this call finds the disk file and returns the bitmap
		// directly.
		ImgCache.BitmapInMemoryCache fresh = new ImgCache.BitmapInMemoryCache(context, 1 << 22);
		Bitmap fromDisk = fresh.getBitmap(50, 30, uri, data -> got.add(data));
		assertEquals(30, fromDisk.getHeight());
		// The repeat call comes from memory as the same object, and neither call fires the
		// callback, so got keeps one entry.
		assertSame(fromDisk, fresh.getBitmap(50, 30, uri, data -> got.add(data)));
		assertEquals(1, got.size());
	}

	@Test
	public void imageViewLoaderIgnoresALateAnswerForItsOldAddress() throws Exception {
		String old = "http://m.watchshop.example/img/watch.png";
		String latest = "http://m.watchstore.example/img/watch.png";
		List<Object> got = new ArrayList<Object>();
		// Loads latest at -1, -1 in advance, which later keeps its full width of 200.
		new ImgCache.BitmapInMemoryCache(context, 1 << 22).getBitmap(-1, -1, latest, data -> got.add(data));
		waitFor(() -> got.size() == 1);
		ImageViewLoader loader = new ImageViewLoader(context);
		ImgCache.BitmapInMemoryCache cache = new ImgCache.BitmapInMemoryCache(context, 1 << 22);
		// old is not cached, so its load is still running when latest is set right after.
		loader.setSource(cache, new ImgCache.ImgKey(old, 50, 30));
		loader.setSource(cache, new ImgCache.ImgKey(latest, -1, -1));
		assertEquals(200, loader.getBitmap().getWidth());
		// Waits for the log line saying the old load returned, then checks that it did not replace
		// the bitmap.
		waitFor(() -> ShadowLog.getLogsForTag("debug_KL").stream().anyMatch(l -> l.msg.equals(old + " return")));
		assertEquals(200, loader.getBitmap().getWidth());
	}

	@Test
	public void imageViewLoaderShowsAnAddressWithASpace() throws Exception {
		ImageViewLoader loader = new ImageViewLoader(context);
		loader.setSource(new ImgCache.BitmapInMemoryCache(context, 1 << 22),
				new ImgCache.ImgKey("http://m.watchstore.example/img/my watch.png", -1, -1));
		// The address contains a space, and the test passes once any bitmap is shown.
		waitFor(() -> loader.getBitmap() != null);
	}

	@Test
	public void imageWithoutExtensionIsSavedAsCache() throws Exception {
		String uri = "http://m.watchstore.example/img/strap";
		ImageViewLoader loader = new ImageViewLoader(context);
		loader.setSource(new ImgCache.BitmapInMemoryCache(context, 1 << 22), new ImgCache.ImgKey(uri, -1, -1));
		waitFor(() -> loader.getBitmap() != null);
		// An address with no extension is saved as c, then its hashCode, then .cache.
		assertTrue(context.getFileStreamPath("c" + uri.hashCode() + ".cache").exists());
	}
}

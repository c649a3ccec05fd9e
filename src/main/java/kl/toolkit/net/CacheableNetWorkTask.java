/*
 * Network task that delivers a cached response first and stores fresh responses for later. The
 * constructor wraps the response's parser so that, when cacheable.shouldSaveCache() agrees, each
 * parse result's content is written to HttpResponseCache under the request key in the background.
 * On an early run, doInBackground reads that cache and posts onCacheBack to the UI thread before
 * the network request in super proceeds. A caller can therefore see cached data and then the live
 * result.
 */
package kl.toolkit.net;

import android.content.Context;
import android.util.Log;

import bolts.Task;

import java.util.concurrent.Callable;

import kl.toolkit.annotation.WaitForImporovement;
import kl.toolkit.cache.HttpResponseCache;
import kl.toolkit.cache.HttpResponseCache.CacheBean;
import kl.toolkit.fragment.IProgress;
import kl.toolkit.net.HttpResponseKL.IResponseParser;
import kl.toolkit.net.HttpResponseKL.ParseResult;
import kl.toolkit.net.WbHttpHelper.NetWorkTask;
import kl.toolkit.util.Tiffany;

/**
 * 可缓存的NetWorkTask
 */
@WaitForImporovement(description = "\ufffd\ufffd\ufffd\u063b\u0635\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\u04e6\ufffd\u00f7\ufffd\ufffd\ufffdresponse")
public class CacheableNetWorkTask extends NetWorkTask2 {
	ICacheable cacheable;
	// the parser before the wrapper, which a clone wraps anew
	IResponseParser oriParser;

	protected CacheableNetWorkTask() {
		super();
	}

	protected CacheableNetWorkTask(Context context, HttpRequestKL requestKL,
			final HttpResponseKL responseKL, boolean isRaw, IProgress progress,
			boolean autoReRun, final ICacheable cacheable) {
		super(context, requestKL, responseKL, isRaw, progress, autoReRun);
		this.cacheable = cacheable;
		// Read before setParser below, because the wrapper replaces the parser on the same
		// responseKL object the caller passed in.
		oriParser = responseKL.getParser();
		IResponseParser parser = new IResponseParser() {

			@Override
			public ParseResult parse(String response) {
				ParseResult pr = oriParser.parse(response);
				// Consulted on every parse. The stored bean holds pr.content, not the raw response
				// string.
				if (CacheableNetWorkTask.this.cacheable.shouldSaveCache())
					{
						final CacheBean bean = new CacheBean(requestKL.getKey(), -1,
								pr.content);
						// Saving runs as a background task, so parse returns without waiting for
						// the write.
						Task.callInBackground(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								new HttpResponseCache(context)
										.updateCache(bean);
								return null;
							}
						});
					}
				return pr;
			}

			@Override
			public void onParserFinished(ParseResult msg) {
				oriParser.onParserFinished(msg);
			}

			@Override
			public void onParserException(Exception e) {
				oriParser.onParserException(e);
			}

		};
		responseKL.setParser(parser);
	}

	@Override
	protected String doInBackground(String... param) {
		Log.i("klnetwork", "run time:" + runtime);
		// The cache is checked only when getRuntime() is at most 1. wiseClone copies runtime into
		// the clone, so the count carries across reruns.
		if (getRuntime() <= 1) {
			HttpResponseCache responseCache = new HttpResponseCache(context);
			String content = responseCache.getIfExist(requestKL.getKey());
			if (!Tiffany.isStringEmpty(content)) {
				// 先执行onCacheBack
				if (cacheable != null) {
					final long key = requestKL.getKey();
					// A key of 0 skips the callback, but the network request still runs.
					if (key != 0) {
						final String s = new HttpResponseCache(context)
								.getIfExist(key);
						if (!Tiffany.isStringEmpty(s)) {
							// put in ui thread
							Task.call(new Callable<Void>() {

								@Override
								public Void call() throws Exception {
									cacheable.onCacheBack(s);
									return null;
								}
							}, Task.UI_THREAD_EXECUTOR);
						}
					}
				}
			}
		}
		// Reached with or without a cache hit, so cached data never replaces the network call.
		return super.doInBackground(param);
	}

	@Override
	@WaitForImporovement(description = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\u04aa\ufffd\u0436\ufffd\ufffd\u01f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01f5\u0137\ufffd\ufffd\ufffd\ufffd\ufffd")
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	@Override
	public NetWorkTask wiseClone() {
		// Resets responseKL to the original parser so the new constructor wraps it only once.
		// Without this, each clone would stack another wrapper and save the cache repeatedly.
		responseKL.setParser(oriParser);
		CacheableNetWorkTask c = new CacheableNetWorkTask(context, requestKL, responseKL,
				raw, viewProgress, autoReRun, cacheable);
		c.runtime=runtime;
		return c;
	}

	@SuppressWarnings("unchecked")
	public static class Builder extends NetWorkTask2.Builder {
		protected ICacheable cacheable;

		public Builder(Context context) {
			super(context);
		}

		public Builder Cacheable(ICacheable cacheable) {
			this.cacheable = cacheable;
			return this;
		}

		@Override
		public NetWorkTask2 build() {
			return new CacheableNetWorkTask(context, requestKL, responseKL, isRaw,
					viewProgress, autoRerun, cacheable);
		}
	}

	public interface ICacheable {
		public boolean shouldSaveCache();

		public void onCacheBack(String cache);
	}

	public interface RequestCacheable {
		Object getIfExist(long key);
	}

	public interface ResponseCacheable {
		void save(Object data);
	}
}

package kl.toolkit.net;

import kl.toolkit.cache.ICacheKey;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * A request for NetWorkTask2. Its key, made from the address and the parameters, names its
 * answer in HttpResponseCache.
 */
public abstract class HttpRequestKL implements ICacheKey {
	protected HttpUriRequest request;
	protected String scheme;
	protected String serverPath;
	protected String paramsKey;
	protected String urlParams;

	/**
	 * A 64-bit string hash, so that different requests rarely share a key.
	 */
	@Override
	public long getKey() {
		String s = scheme + "://" + serverPath + paramsKey;
		long h = 1125899906842597L;
		for (int i = 0; i != s.length(); i++) {
			h = 31 * h + s.charAt(i);
		}
		return h;
	}

	/**
	 * Runs on the caller's thread before the request is queued.
	 */
	public void beforeRequest() {
	}
}

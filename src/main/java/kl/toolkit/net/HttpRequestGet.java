package kl.toolkit.net;

import kl.toolkit.util.Tiffany;

import org.apache.http.client.methods.HttpGet;

public class HttpRequestGet extends HttpRequestKL {
	public HttpRequestGet(String scheme, String serverPath, String urlParams) {
		this.request = new HttpGet(scheme
				+ "://"
				+ serverPath
				+ (Tiffany.isStringEmpty(urlParams) ? "" : ("?" + urlParams)));
		this.scheme = scheme;
		this.serverPath = serverPath;
		// Null params give the key "@get@null".
		this.paramsKey = "@get@"+urlParams;
		this.urlParams = urlParams;
	}

	public HttpRequestGet(String scheme, String serverPath) {
		this(scheme, serverPath, null);
	}
}

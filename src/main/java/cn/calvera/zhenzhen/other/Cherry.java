package cn.calvera.zhenzhen.other;

import android.content.Context;

import java.util.List;

/**
 * The app's name for the config server, and the address rules that decide which tab a link
 * belongs to.
 */
public class Cherry
{
	/**
	 * The last part of the package name, e.g. "zhenzhen" for cn.calvera.zhenzhen.
	 */
	public static String getNameFromPackage(Context ctx)
	{
		String name=ctx.getPackageName();
		return name.substring(name.lastIndexOf('.')+1);
	}

	/**
	 * Two urls name the same page when they are equal without their #anchor and with a closing
	 * slash.
	 */
	public static boolean UrlEquals(String url1,String url2)
	{
		if(url1==null||url2==null)
			return false;
		return addSlash(removeSPAN(url1)).equals(addSlash(removeSPAN(url2)));
	}

	public static boolean easyEquals(List<String> ls_url,String url)
	{
		return url!=null&&ls_url.contains(url);
	}

	/**
	 * Drops the #anchor, e.g. "http://a/b/#top" gives "http://a/b/".
	 */
	public static String removeSPAN(String url)
	{
		int i=url.indexOf('#');
		return i<0?url:url.substring(0,i);
	}

	/**
	 * Drops the query, e.g. "http://a/b/?c=1" gives "http://a/b/".
	 */
	public static String removeParam(String url)
	{
		int i=url.indexOf('?');
		return i<0?url:url.substring(0,i);
	}

	/**
	 * Ends the url with a slash, e.g. "http://a/b" gives "http://a/b/".
	 */
	public static String addSlash(String url)
	{
		return url.endsWith("/")?url:url+"/";
	}
}

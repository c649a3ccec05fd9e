/*
 * Parsed reply carrying a data object and a success flag from the body.
 */
package kl.toolkit.net;

/**
 * 
 * @Description 作用:有些服务器，对http的支持做的比较差，不能很标准。比如做了‘200’的请求，然后返回了内容，然后内容中有
 *              因此，还是要自己解析返回了东西
 */
public interface IResponseMsg {
	Object getData();

	boolean isSuccess();
}

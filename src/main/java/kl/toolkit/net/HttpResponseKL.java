/*
 * Response handler that hands the body string to an IResponseParser. Parsing runs as a background
 * task, and the outcome goes to onParserFinished or onParserException on the UI thread. With no
 * parser set, the response is ignored. The older callbacks onResponse and beforeRequest throw.
 */
package kl.toolkit.net;

import bolts.Continuation;
import bolts.Task;

import java.util.concurrent.Callable;

public class HttpResponseKL implements WbHttpHelper.WBHttpApi {

	IResponseParser parser;

	public IResponseParser getParser() {
		return parser;
	}

	public void setParser(IResponseParser parser) {
		this.parser = parser;
	}

	@Deprecated
	@Override
	public void onResponse(ResponseJsonMessage msg) {
		throw new RuntimeException("KL:this method is deprecated");
	}

	public void onResponseInString(String s, int requestType) {
	}

	@Override
	public void onResponseInString(final String s) {
		// The parser field is read when each step runs, so a setParser call between parsing and
		// delivery sends the result to the new parser.
		if (parser != null) {
			// parse in background, deliver the result on the ui thread
			Task.callInBackground(new Callable<ParseResult>() {

				@Override
				public ParseResult call() throws Exception {
					return parser.parse(s);
				}
			}).continueWith(new Continuation<HttpResponseKL.ParseResult, Void>() {

				@Override
				public Void then(Task<ParseResult> task) throws Exception {
					if (task.isFaulted()) {
						// A faulted task with no recorded error still reports a failure, using a
						// generic exception.
						if (task.getError() == null)
							parser.onParserException(new Exception(
									"KL:an unknow error occurred"));
						else
							parser.onParserException(task.getError());
					} else {
						parser.onParserFinished(task.getResult());
					}
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		}
	}

	@Deprecated
	@Override
	public void beforeRequest() {
		throw new RuntimeException("KL:this method is deprecated");
	}

	@Override
	public void onExceptionThrow(Throwable throwable) {
	}

	public static class ParseResult {
		public IResponseMsg msg;
		public String content;

		public ParseResult(IResponseMsg msg, String data) {
			super();
			this.msg = msg;
			this.content = data;
		}
	}

	public interface IResponseParser {
		ParseResult parse(String response);

		void onParserFinished(ParseResult msg);

		void onParserException(Exception exception);
	}
}

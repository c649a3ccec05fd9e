/*
 * Checked exception types: KLException with the four usual constructors, plus two nested
 * exceptions. The nested ones extend Exception directly rather than KLException, so catching
 * KLException does not catch them.
 */
package kl.toolkit.net;

public class KLException extends Exception {

	private static final long serialVersionUID = 1L;

	public KLException() {
		super();
	}

	public KLException(String detailMessage) {
		super(detailMessage);
	}

	public KLException(Throwable throwable) {
		super(throwable);
	}

	public KLException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public static class ServerException extends Exception {

		private static final long serialVersionUID = 1L;

		public ServerException(String detailMessage) {
			super(detailMessage);
		}

	}

	public static class NoNetworkException extends Exception {

		private static final long serialVersionUID = 1L;

		public NoNetworkException(String detailMessage) {
			super(detailMessage);
		}
	}
}

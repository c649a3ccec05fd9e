package kl.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kl.toolkit.net.ResponseJsonMessage;
import kl.toolkit.net.WbHttpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetTest extends StandIn {
	Context context = RuntimeEnvironment.getApplication();

	static class Answers implements WbHttpHelper.WBHttpApi {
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
		}
	}

	@Test
	public void requestCallGetsTextAndJson() throws Exception {
		final Answers answers = new Answers();
		new WbHttpHelper().requestCall(context, "api/news.json", answers, true);
		waitFor(() -> answers.got.size() == 1);
		assertTrue(((String) answers.got.get(0)).contains("新品上市"));
		new WbHttpHelper().requestCall(context, "api/news.json", answers);
		waitFor(() -> answers.got.size() == 2);
		assertEquals(2, ((ResponseJsonMessage) answers.got.get(1)).data.getInt("count"));
	}
}

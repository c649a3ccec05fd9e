package kl.toolkit.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON answer of the server.
 */
public class ResponseJsonMessage {
	public JSONObject data;

	public ResponseJsonMessage(String json) throws JSONException {
		data = new JSONObject(json);
	}
}

package sfs2x.client.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SmartFox 2X client library: a request, as the message the stand-in client
 * sends to the stand-in server.
 */
public interface IRequest {
	JSONObject toMessage(String defaultZone) throws JSONException;
}

package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SmartFox 2X client library: a command to the zone's extension.
 */
public class ExtensionRequest implements IRequest {
	private final String extCmd;
	private final ISFSObject params;

	public ExtensionRequest(String extCmd, ISFSObject params) {
		this.extCmd = extCmd;
		this.params = params;
	}

	public JSONObject toMessage(String defaultZone) throws JSONException {
		return new JSONObject().put("t", "extension").put("cmd", extCmd)
				.put("params", (params == null ? new SFSObject() : params).toJson());
	}
}

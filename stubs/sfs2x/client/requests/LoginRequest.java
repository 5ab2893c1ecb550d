package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SmartFox 2X client library: log in to a zone.
 */
public class LoginRequest implements IRequest {
	private final String userName;
	private final String password;
	private final String zoneName;
	private final ISFSObject params;

	public LoginRequest(String userName, String password, String zoneName, ISFSObject params) {
		this.userName = userName;
		this.password = password;
		this.zoneName = zoneName;
		this.params = params;
	}

	public JSONObject toMessage(String defaultZone) throws JSONException {
		return new JSONObject().put("t", "login").put("user", userName == null ? "" : userName)
				.put("pass", password == null ? "" : password)
				.put("zone", zoneName == null || zoneName.isEmpty() ? defaultZone : zoneName)
				.put("params", (params == null ? new SFSObject() : params).toJson());
	}
}

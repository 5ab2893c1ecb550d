package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SmartFox 2X client library: a typed map. toJson/newFromJsonData carry it,
 * types included, between the client and server stand-ins: each value is [type, value].
 */
public class SFSObject implements ISFSObject {
	private final Map<String, SFSDataWrapper> data = new LinkedHashMap<String, SFSDataWrapper>();

	public static SFSObject newInstance() {
		return new SFSObject();
	}

	public void putBool(String key, boolean value) {
		data.put(key, new SFSDataWrapper(SFSDataType.BOOL, value));
	}

	public void putByte(String key, byte value) {
		data.put(key, new SFSDataWrapper(SFSDataType.BYTE, value));
	}

	public void putInt(String key, int value) {
		data.put(key, new SFSDataWrapper(SFSDataType.INT, value));
	}

	public void putLong(String key, long value) {
		data.put(key, new SFSDataWrapper(SFSDataType.LONG, value));
	}

	public void putDouble(String key, double value) {
		data.put(key, new SFSDataWrapper(SFSDataType.DOUBLE, value));
	}

	public void putUtfString(String key, String value) {
		data.put(key, new SFSDataWrapper(SFSDataType.UTF_STRING, value));
	}

	public void putIntArray(String key, Collection<Integer> value) {
		data.put(key, new SFSDataWrapper(SFSDataType.INT_ARRAY, new ArrayList<Integer>(value)));
	}

	public void putSFSArray(String key, ISFSArray value) {
		data.put(key, new SFSDataWrapper(SFSDataType.SFS_ARRAY, value));
	}

	public void putSFSObject(String key, ISFSObject value) {
		data.put(key, new SFSDataWrapper(SFSDataType.SFS_OBJECT, value));
	}

	public Set<String> getKeys() {
		return data.keySet();
	}

	public SFSDataWrapper get(String key) {
		return data.get(key);
	}

	/**
	 * SmartFox's own toJson gives plain JSON values with no type tags; this one wraps every value,
	 * nested objects and arrays included, as a [type name, value] array, so only newFromJsonData
	 * here reads it back with its types.
	 */
	public String toJson() {
		try {
			return encodeObject(this).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static SFSObject newFromJsonData(String json) {
		try {
			return decodeObject(new JSONObject(json));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JSONObject encodeObject(ISFSObject o) throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : o.getKeys()) {
			json.put(key, encode(o.get(key)));
		}
		return json;
	}

	private static JSONArray encode(SFSDataWrapper w) throws JSONException {
		Object v = w.getObject();
		if (w.getTypeId() == SFSDataType.SFS_OBJECT) {
			v = encodeObject((ISFSObject) v);
		} else if (w.getTypeId() == SFSDataType.SFS_ARRAY) {
			ISFSArray a = (ISFSArray) v;
			JSONArray items = new JSONArray();
			for (int i = 0; i < a.size(); i++) {
				items.put(encode(a.get(i)));
			}
			v = items;
		} else if (w.getTypeId() == SFSDataType.INT_ARRAY) {
			v = new JSONArray((Collection<?>) v);
		}
		return new JSONArray().put(w.getTypeId().name()).put(v == null ? JSONObject.NULL : v);
	}

	private static SFSObject decodeObject(JSONObject json) throws JSONException {
		SFSObject o = new SFSObject();
		JSONArray names = json.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			o.data.put(names.getString(i), decode(json.getJSONArray(names.getString(i))));
		}
		return o;
	}

	private static SFSDataWrapper decode(JSONArray tv) throws JSONException {
		SFSDataType type = SFSDataType.valueOf(tv.getString(0));
		Object v;
		switch (type) {
		case BOOL:
			v = tv.getBoolean(1);
			break;
		case BYTE:
			v = (byte) tv.getInt(1);
			break;
		case SHORT:
			v = (short) tv.getInt(1);
			break;
		case INT:
			v = tv.getInt(1);
			break;
		case LONG:
			v = tv.getLong(1);
			break;
		case FLOAT:
			v = (float) tv.getDouble(1);
			break;
		case DOUBLE:
			v = tv.getDouble(1);
			break;
		case UTF_STRING:
			v = tv.getString(1);
			break;
		case INT_ARRAY:
			List<Integer> ints = new ArrayList<Integer>();
			JSONArray a = tv.getJSONArray(1);
			for (int i = 0; i < a.length(); i++) {
				ints.add(a.getInt(i));
			}
			v = ints;
			break;
		case SFS_ARRAY:
			SFSArray arr = new SFSArray();
			JSONArray items = tv.getJSONArray(1);
			for (int i = 0; i < items.length(); i++) {
				arr.add(decode(items.getJSONArray(i)));
			}
			v = arr;
			break;
		case SFS_OBJECT:
			v = decodeObject(tv.getJSONObject(1));
			break;
		default:
			v = null;
		}
		return new SFSDataWrapper(type, v);
	}
}

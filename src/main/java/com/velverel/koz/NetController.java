/*
 * Bridges native game code and the SmartFoxServer client through up to ten numbered connection
 * slots held in a static array. Static entry points create or look up the slot's NetController,
 * then connect, log in or send extension requests. Their parameters arrive as JSON arrays of [key,
 * type, value] triples and are decoded into ISFSObject. Events from SmartFox come back through
 * dispatch, which packs each one into an ISFSObject with a "type" field. That object is turned
 * into a JSON string and handed to the native onSFSResponse on the GL thread. Login and send do
 * nothing until the slot's client is connected.
 */
package com.velverel.koz;

import com.velverel.plugin.PluginUtils;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;

/**
 * Implements IEventListener so that this same object receives, through dispatch, the five event
 * types that doConnect registers.
 */
public class NetController implements IEventListener {
	
	/** 原生方法 */
	private static native void onSFSResponse(int idx, String t, String params);
	
	/** 本类实例 */
	private static NetController[] sInstances = {null, null, null, null, null, null, null, null, null, null};
	
	/** 索引 */
	private int m_idx;
	
	/** 客户端实例 */
	private SmartFox m_sfsClient;
	
	/** 构造 */
	private NetController(int idx) {
		// The slot index is kept so that dispatch can tag every native callback with the
		// connection it came from.
		m_idx = idx;
		// The client is created lazily by the first doConnect and cleared by doDisconnect.
		m_sfsClient = null;
	}
	
	/** 连接 */
	public static void doConnect(int idx, String host, int port, int httpport, String zone) {
		// Only doConnect creates a slot's instance, and the other static methods do nothing for an
		// empty slot. An index outside 0 to 9 throws ArrayIndexOutOfBoundsException.
		if (sInstances[idx] == null) {
			sInstances[idx] = new NetController(idx);
		}
		sInstances[idx].doConnect(host, port, httpport, zone);
	}
	
	/** 断开连接 */
	public static void doDisconnect(int idx) {
		if (sInstances[idx] != null) {
			sInstances[idx].doDisconnect();
		}
	}
	
	/** 登录 */
	public static void doLogin(int idx, String uname, String pswd, String zone, String params) {
		if (sInstances[idx] != null) {
			// A null params string becomes an empty object in getSFSObject, so a login still goes
			// out without parameters.
			sInstances[idx].doLogin(uname, pswd, zone, getSFSObject(params));
		}
	}
	
	/** 发送 */
	public static void doSend(int idx, String cmd, String params) {
		if (sInstances[idx] != null) {
			sInstances[idx].doSend(cmd, getSFSObject(params));
		}
	}
	
	/** 是否连接 */
	public static boolean isConnected(int idx) {
		boolean ret = false;
		if (sInstances[idx] != null) {
			ret = sInstances[idx].isConnected();
		}
		return ret;
	}
	
	/** 销毁 */
	public static void destroyInstance(int idx) {
		if (sInstances[idx] != null) {
			// The slot is disconnected before it is cleared, and the next doConnect on this index
			// builds a fresh NetController.
			sInstances[idx].doDisconnect();
			sInstances[idx] = null;
		}
	}
	
	/** 连接 */
	public void doConnect(String host, int port, int httpport, String zone) {
		ConfigData cd = new ConfigData();
		// An httpport of 0 leaves the HTTP port and setUseBBox unset. Any other value sets that
		// port and turns setUseBBox on.
		if (httpport != 0) {
			cd.setHttpPort(httpport);
			cd.setUseBBox(true);
		}
		cd.setHost(host);
		cd.setZone(zone);
		cd.setPort(port);
		
		// Reusing the existing client avoids adding the listeners a second time. A new client gets
		// all five listeners before connect, so the connection event reaches dispatch.
		if (m_sfsClient != null) {
			m_sfsClient.connect(cd);
		}else {
			m_sfsClient = new SmartFox();
			m_sfsClient.addEventListener("connection", this);
			m_sfsClient.addEventListener("connectionLost", this);
			m_sfsClient.addEventListener("login", this);
			m_sfsClient.addEventListener("loginError", this);
			m_sfsClient.addEventListener("extensionResponse", this);
			m_sfsClient.connect(cd);
		}
	}
	
	/** 断开连接 */
	public synchronized void doDisconnect() {
		// Dropping the reference means the next doConnect builds a new SmartFox and registers its
		// listeners again.
		if (m_sfsClient == null) {
			return;
		}
		
		m_sfsClient.disconnect();
		m_sfsClient = null;
	}
	
	/** 是否连接 */
	public synchronized boolean isConnected() {
		// A missing client counts as disconnected, so this is safe to call before any connect.
		return m_sfsClient == null ? false : m_sfsClient.isConnected();
	}
	
	/** 登录 */
	public synchronized void doLogin(String uname, String pswd, String zone, ISFSObject params) {
		// A login made while disconnected is dropped silently, with no callback to native code.
		if (isConnected()) {
			LoginRequest rq = new LoginRequest(uname, pswd, zone, params);
			m_sfsClient.send(rq);
		}
	}
	
	/** 发送 */
	public synchronized void doSend(String cmd, ISFSObject params) {
		// As with login, an extension request made while disconnected is discarded without any
		// report.
		if (isConnected()) {
			ExtensionRequest rq = new ExtensionRequest(cmd, params);
			m_sfsClient.send(rq);
		}
	}
	
	/** array */
	private static ISFSArray json2array(JSONArray arr) throws JSONException {
		// Maps each element by its runtime type as produced by org.json parsing. Elements of any
		// other type, such as JSONObject.NULL, are skipped and shift the later indices down.
		ISFSArray ret = new SFSArray();
		for(int i = 0; i < arr.length(); i++) {
			Object o = arr.get(i);
			if (o instanceof Integer) {
				ret.addInt((Integer)o);
			}else if (o instanceof Byte) {
				ret.addByte((Byte)o);
			}else if (o instanceof Long) {
				ret.addLong((Long)o);
			}else if (o instanceof Boolean) {
				ret.addBool((Boolean)o);
			}else if (o instanceof Double) {
				ret.addDouble((Double)o);
			}else if (o instanceof String) {
				ret.addUtfString((String)o);
			}else if (o instanceof JSONObject) {
				ret.addSFSObject(json2object((JSONObject)o));
			}else if (o instanceof JSONArray) {
				JSONArray nested = (JSONArray)o;
				// An array whose first element is an Integer becomes an int array, and optInt
				// coerces the rest: for example [1, 2.7, "x"] gives [1, 2, 0]. An empty array
				// falls through to an SFSArray.
				if (nested.length() > 0 && nested.get(0) instanceof Integer) {
					List<Integer> l = new ArrayList<Integer>();
					for (int j = 0; j < nested.length(); j++) {
						l.add(nested.optInt(j));
					}
					
					ret.addIntArray(l);
				}else {
					ret.addSFSArray(json2array(nested));
				}
			}
		}
		
		return ret;
	}
	
	/** object */
	private static ISFSObject json2object(JSONObject json) throws JSONException {
		ISFSObject ret = new SFSObject();
		Iterator<String> keys = json .keys();
		while(keys.hasNext())
		{
			String key = keys.next();
			Object o = json.get(key);
			if (o instanceof Integer) {
				ret.putInt(key, (Integer)o);
			}else if (o instanceof Byte) {
				ret.putByte(key, (Byte)o);
			}else if (o instanceof Long) {
				ret.putLong(key, (Long)o);
			}else if (o instanceof Boolean) {
				ret.putBool(key, (Boolean)o);
			}else if (o instanceof Double) {
				ret.putDouble(key, (Double)o);
			}else if (o instanceof String) {
				ret.putUtfString(key, (String)o);
			}else if (o instanceof JSONObject) {
				ret.putSFSObject(key, json2object((JSONObject)o));
			}else if (o instanceof JSONArray) {
				// Unlike json2array and json2object2, arrays nested in a plain object always
				// become SFSArray and never an int array.
				ret.putSFSArray(key, json2array((JSONArray)o));
			}
		}
		
		return ret;
	}
	
	/** [key, type, value, ...] 形式的数组转为 ISFSObject */
	private static ISFSObject json2object2(JSONArray arr) throws JSONException {
		// Reads the array three entries at a time as key, type code and value. For example ["lv",
		// 1, 5, "tag", 3, "x"] gives putInt("lv", 5) then putUtfString("tag", "x"). Type codes
		// other than 1 to 6 are skipped. If the length is not a multiple of 3, the last read
		// throws JSONException, and getSFSObject then returns an empty object.
		ISFSObject ret = new SFSObject();
		int sz = arr.length();
		for(int i = 0; i < sz; i+=3) {
			String key = arr.getString(i);
			int type = arr.getInt(i + 1);
			if (type == 1) {//int
				ret.putInt(key, arr.getInt(i + 2));
			}else if (type == 2) {//long
				ret.putLong(key, arr.getLong(i + 2));
			}else if (type == 3) {//str
				ret.putUtfString(key, arr.getString(i + 2));
			}else if (type == 4) {//boolean
				ret.putBool(key, arr.getBoolean(i + 2));
			}else if (type == 5) {//object
				// An object value may be a plain JSON object or another triple-form array, and
				// each is decoded by the matching method.
				Object obj = arr.get(i + 2);
				if (obj instanceof JSONObject) {
					ret.putSFSObject(key, json2object((JSONObject)obj));
				}else {
					ret.putSFSObject(key, json2object2((JSONArray)obj));
				}
			}else if (type == 6) {//array
				JSONArray arr2 = arr.getJSONArray(i + 2);
				// Applies the same int-array rule as json2array, judged by the first element only.
				if (arr2.length() > 0 && arr2.get(0) instanceof Integer) {
					List<Integer> l = new ArrayList<Integer>();
					for (int j = 0; j < arr2.length(); j++) {
						l.add(arr2.optInt(j));
					}
					
					ret.putIntArray(key, l);
				}else {
					ret.putSFSArray(key, json2array(arr2));
				}
			}
		}
		
		return ret;
	}
	
	/** 转为 ISFSObject */
	public static ISFSObject getSFSObject(String params) {
		// A null string and a parse failure both give an empty object, so callers always get a
		// non-null object to send.
		if (params == null) {
			return SFSObject.newInstance();
		}
		
		try {
			return json2object2(new JSONArray(params));
		} catch (JSONException e) {
			e.printStackTrace();
			return SFSObject.newInstance();
		}
	}
	
	/** object to json */
	private static JSONObject object2json(ISFSObject obj) throws JSONException {
		// Copies each value by its SFSDataType. Types not listed here, such as other array kinds,
		// are left out of the JSON. INT_ARRAY values are read as a Collection to build a
		// JSONArray.
		JSONObject ret = new JSONObject();
		for (String key : obj.getKeys()) {
			SFSDataWrapper sfsdw = obj.get(key);
			if (sfsdw.getTypeId().equals(SFSDataType.BOOL)) {
				ret.put(key, (boolean)(Boolean)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.INT)) {
				ret.put(key, (int)(Integer)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.BYTE)) {
				ret.put(key, (byte)(Byte)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.SHORT)) {
				ret.put(key, (short)(Short)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.INT_ARRAY)) {
				ret.put(key, new JSONArray((Collection<?>)sfsdw.getObject()));
			}else if (sfsdw.getTypeId().equals(SFSDataType.LONG)) {
				ret.put(key, (long)(Long)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.DOUBLE)) {
				ret.put(key, (double)(Double)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.FLOAT)) {
				ret.put(key, (float)(Float)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.UTF_STRING)) {
				ret.put(key, (String)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.SFS_OBJECT)) {
				ret.put(key, object2json((ISFSObject)sfsdw.getObject()));
			}else if (sfsdw.getTypeId().equals(SFSDataType.SFS_ARRAY)) {
				ret.put(key, array2json((ISFSArray)sfsdw.getObject()));
			}
		}
		
		return ret;
	}
	
	/** array 2 json */
	private static JSONArray array2json(ISFSArray obj) throws JSONException {
		// Uses the same type mapping as object2json, but by position, so unlisted types are
		// omitted and later elements move up.
		JSONArray ret = new JSONArray();
		for (int i = 0; i < obj.size(); i++) {
			SFSDataWrapper sfsdw = obj.get(i);
			if (sfsdw.getTypeId().equals(SFSDataType.BOOL)) {
				ret.put((boolean)(Boolean)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.INT)) {
				ret.put((int)(Integer)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.BYTE)) {
				ret.put((byte)(Byte)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.SHORT)) {
				ret.put((short)(Short)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.INT_ARRAY)) {
				ret.put(new JSONArray((Collection<?>)sfsdw.getObject()));
			}else if (sfsdw.getTypeId().equals(SFSDataType.LONG)) {
				ret.put((long)(Long)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.DOUBLE)) {
				ret.put((double)(Double)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.FLOAT)) {
				ret.put((float)(Float)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.UTF_STRING)) {
				ret.put((String)sfsdw.getObject());
			}else if (sfsdw.getTypeId().equals(SFSDataType.SFS_OBJECT)) {
				ret.put(object2json((ISFSObject)sfsdw.getObject()));
			}else if (sfsdw.getTypeId().equals(SFSDataType.SFS_ARRAY)) {
				ret.put(array2json((ISFSArray)sfsdw.getObject()));
			}
		}
		
		return ret;
	}
	
	/** 转为 json */
	public static String getJsonFromSFS(ISFSObject obj) {
		// Returns an empty string, not null, when conversion fails, so the native side always
		// receives a string.
		try {
			return object2json(obj).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/** 异步回调 */
	private static void onSFSResponseAsync(final int idx, final String t, final ISFSObject params) {
		// The conversion runs on the calling event thread, so only the finished string is captured
		// and passed to the GL thread.
		final String retData = getJsonFromSFS(params);
		PluginUtils.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onSFSResponse(idx, t, retData);
			}
		});
	}
	
	/** 事件 */
	public void dispatch(BaseEvent e) throws SFSException {
		// The event type passed to native code is the raw SmartFox name, while the "type" field
		// inside params may be renamed, for example "connectionLost" becomes "connection_lost".
		ISFSObject params = SFSObject.newInstance();
		
		if (e.getType().equals("connection")) {
			params.putUtfString("type", "connection");
			// A connection event without a success argument is reported as a failure.
			params.putBool("success", e.getArguments().containsKey("success") ? (Boolean)e.getArguments().get("success") : false);
		}else if (e.getType().equals("connectionLost")) {
			params.putUtfString("type", "connection_lost");
			
			String reason = (String)e.getArguments().get("reason");
			// Only a lost connection with reason "manual" on a still-connected client drops the
			// client here.
			if (isConnected()) {
				if (reason != null && reason.equals("manual")) {
					doDisconnect();
				}
			}
			
			/** 传递 reason */
			params.putUtfString("reason", reason);
		}else if (e.getType().equals("login")) {
			// A login event without data is reported as a login_error with errorMessage
			// "loginFail". It returns early so that only this one callback is sent.
			if (!e.getArguments().containsKey("data")) {
				params.putUtfString("type", "login_error");
				params.putUtfString("cmd", "login");
				
				
				ISFSObject errParams = SFSObject.newInstance();
				errParams.putUtfString("errorMessage", "loginFail");
				params.putSFSObject("params", errParams);
				
				onSFSResponseAsync(m_idx, "login_error", params);
				return;
			}else {
				params.putUtfString("type", "login");
				params.putUtfString("cmd", "login");
				
				ISFSObject o = (ISFSObject)e.getArguments().get("data");
				// Null login data is replaced by an empty object so that params always holds an
				// object.
				params.putSFSObject("params", o == null ? SFSObject.newInstance() : o);
			}
		}else if (e.getType().equals("loginError")) {
			params.putUtfString("type", "login_error");
			params.putUtfString("cmd", "login");
			/** 无错误信息时退出 */
			String errorMessage = (String)e.getArguments().get("errorMessage");
			// A loginError without a message sends no callback at all.
			if (errorMessage == null) {
				return;
			}
			// The connection is kept for error codes "4", "5" and "6", and any other code drops
			// the client first.
			if (!(errorMessage.equals("5") || errorMessage.equals("6") || errorMessage.equals("4"))) {
				doDisconnect();
			}
			
			/** 传递错误信息 */
			ISFSObject errParams = SFSObject.newInstance();
			errParams.putUtfString("errorMessage", errorMessage);
			
			params.putSFSObject("params", errParams);
		}else if (e.getType().equals("extensionResponse")) {
			params.putUtfString("type", "extension");
			params.putUtfString("cmd", (String)e.getArguments().get("cmd"));
			// Extension responses are forwarded with the command name and the server's params
			// exactly as received.
			params.putSFSObject("params", (ISFSObject)e.getArguments().get("params"));
		}else {
			Map<String, Object> info = e.getArguments();
			// Every argument of any other event is stored as its toString text.
			for (String key : info.keySet()) {
            	params.putUtfString(key, info.get(key).toString());
            }
			// The "type" field is written after the arguments, so it replaces any argument also
			// named "type".
			params.putUtfString("type", e.getType());
		}
		
		// All branches except the two early returns end here, which makes this the single delivery
		// point to native code.
		onSFSResponseAsync(m_idx, e.getType(), params);
	}
}

/*
 * Runs NetController's slot 0 against a local SmartFoxServer created in beforeStart and checks
 * what reaches the game through the recorded onSFSResponse calls, whose args[1] is the event type
 * and args[2] its JSON. The tests cover connecting, login and extension answers, a refused
 * connect, manual disconnect, login errors, and turning triple arrays into SFS objects and back;
 * stopServer tears slot 0 down after each test.
 */
package com.velverel.koz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.velverel.testing.GameTest;

import gameserver.SmartFoxServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;

import org.cocos2dx.natives.NativeCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import sfs2x.client.core.BaseEvent;

public class NetControllerTest extends GameTest {
	private SmartFoxServer server;

	@Override
	protected void beforeStart() throws Exception {
		server = SmartFoxServer.start(0);
	}

	@After
	public void stopServer() throws Exception {
		// If the test left slot 0 connected, destroying it makes the client report connectionLost;
		// waiting for that keeps the late callback out of the next test's record.
		if (NetController.isConnected(0)) {
			NetController.destroyInstance(0);
			waitFor(() -> calls("onSFSResponse").toString().contains("connectionLost"));
		}
		NetController.destroyInstance(0);
		server.stop();
	}

	/** Waits for the count-th answer (from 1) on slot 0 and gives its type and JSON. */
	private NativeCalls.Call answer(final int count) throws Exception {
		waitFor(() -> calls("onSFSResponse").size() >= count);
		return calls("onSFSResponse").get(count - 1);
	}

	private void connect() throws Exception {
		NetController.doConnect(0, "127.0.0.1", server.getPort(), 0, "Empire");
		assertEquals("connection", answer(1).args[1]);
		assertTrue(json((String) answer(1).args[2]).getBoolean("success"));
		assertTrue(NetController.isConnected(0));
	}

	@Test
	public void connectLoginAndSendReachTheGame() throws Exception {
		connect();
		NetController.doLogin(0, "arthur", "secret", "Empire", null);
		JSONObject login = json((String) answer(2).args[2]);
		assertEquals("login", login.getString("type"));
		assertEquals("arthur", login.getJSONObject("params").getString("user"));
		assertEquals("Empire", login.getJSONObject("params").getString("zone"));
		// doSend takes a flat list of triples, key then type code then value: x with code 1 and 5,
		// who with code 3 and a, path with code 6 and [2,3]. The extension answer carries them
		// back as plain JSON keyed by name.
		NetController.doSend(0, "move", "[\"x\",1,5,\"who\",3,\"a\",\"path\",6,[2,3]]");
		NativeCalls.Call ext = answer(3);
		assertEquals("extensionResponse", ext.args[1]);
		assertEquals("{\"type\":\"extension\",\"cmd\":\"move\",\"params\":{\"x\":5,\"who\":\"a\",\"path\":[2,3]}}", ext.args[2]);
	}

	@Test
	public void connectWhereNothingListensFails() throws Exception {
		// Binding port 0 and closing it at once yields a local port that nothing listens on, so
		// the connect must fail.
		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		NetController.doConnect(0, "127.0.0.1", closed, 0, "Empire");
		assertFalse(json((String) answer(1).args[2]).getBoolean("success"));
		assertFalse(NetController.isConnected(0));
	}

	@Test
	public void disconnectIsReportedAsManual() throws Exception {
		connect();
		NetController.doDisconnect(0);
		assertEquals("{\"type\":\"connection_lost\",\"reason\":\"manual\"}", answer(2).args[2]);
		assertFalse(NetController.isConnected(0));
	}

	@Test
	public void loginErrorsFourToSixKeepTheConnection() throws Exception {
		connect();
		// sInstances is private, so reflection reaches the slot 0 instance to feed it loginError
		// events directly, without a server round trip.
		Field f = NetController.class.getDeclaredField("sInstances");
		f.setAccessible(true);
		NetController net = ((NetController[]) f.get(null))[0];
		for (String code : new String[] { "4", "5", "6" }) {
			net.dispatch(new BaseEvent("loginError", Collections.<String, Object>singletonMap("errorMessage", code)));
			assertTrue(code, NetController.isConnected(0));
		}
		// An empty user name draws a real login error from the server, and unlike codes 4 to 6
		// that one drops the connection.
		NetController.doLogin(0, "", "", "Empire", null);
		waitFor(() -> calls("onSFSResponse").toString().contains(
				"loginError, {\"type\":\"login_error\",\"cmd\":\"login\",\"params\":{\"errorMessage\":\"Empty user name\"}}"));
		assertFalse(NetController.isConnected(0));
		// The dropped client reports its loss on its own thread: let it land in this test.
		waitFor(() -> calls("onSFSResponse").toString().contains("connectionLost"));
	}

	@Test
	public void tripleArraysBecomeTypedObjectsAndBack() throws Exception {
		// Each triple is key, type code, value. Code 2 with a value past int range stays LONG;
		// code 5 builds a nested object from either a JSON object or a triple array; code 6 gives
		// INT_ARRAY for all-int arrays, even one nested inside a mixed array.
		ISFSObject o = NetController.getSFSObject("[\"i\",1,7, \"l\",2,9999999999, \"s\",3,\"t\", \"b\",4,true,"
				+ " \"o\",5,{\"n\":{\"d\":1.5},\"a\":[\"x\",2]}, \"t\",5,[\"k\",3,\"v\"],"
				+ " \"ia\",6,[1,2], \"ma\",6,[\"a\",1,false,[3,4]]]");
		assertEquals(SFSDataType.LONG, o.get("l").getTypeId());
		assertEquals(SFSDataType.INT_ARRAY, o.get("ia").getTypeId());
		assertEquals(SFSDataType.INT_ARRAY, ((com.smartfoxserver.v2.entities.data.ISFSArray) o.get("ma").getObject()).get(3).getTypeId());
		JSONObject back = json(NetController.getJsonFromSFS(o));
		assertEquals(7, back.getInt("i"));
		assertEquals(9999999999L, back.getLong("l"));
		assertEquals("t", back.getString("s"));
		assertTrue(back.getBoolean("b"));
		assertEquals(1.5, back.getJSONObject("o").getJSONObject("n").getDouble("d"), 0);
		assertEquals("[\"x\",2]", back.getJSONObject("o").getJSONArray("a").toString());
		assertEquals("v", back.getJSONObject("t").getString("k"));
		assertEquals("[1,2]", back.getJSONArray("ia").toString());
		assertEquals("[\"a\",1,false,[3,4]]", back.getJSONArray("ma").toString());
		// Null and unparsable input give an empty object, not an exception.
		assertTrue(NetController.getSFSObject(null).getKeys().isEmpty());
		assertTrue(NetController.getSFSObject("not json").getKeys().isEmpty());
	}
}

package sfs2x.client;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.ConfigData;

/**
 * Stand-in for the SmartFox 2X client: connects over TCP to ConfigData's host and port and fires
 * connection, connectionLost, login, loginError and extensionResponse to the listeners added per
 * event name, on its own thread. Messages are JSON lines (see stubs/gameserver).
 */
public class SmartFox {
	private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
	private volatile Socket socket;
	private volatile boolean manualDisconnect;
	private String zone;

	public synchronized void addEventListener(String eventType, IEventListener listener) {
		if (!listeners.containsKey(eventType)) {
			listeners.put(eventType, new ArrayList<IEventListener>());
		}
		listeners.get(eventType).add(listener);
	}

	public boolean isConnected() {
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	public void connect(final ConfigData cd) {
		zone = cd.getZone();
		manualDisconnect = false;
		new Thread(new Runnable() {
			public void run() {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(cd.getHost(), cd.getPort()), 5000);
				} catch (Exception e) {
					fire("connection", "success", false);
					return;
				}
				socket = s;
				fire("connection", "success", true);
				read(s);
			}
		}, "SmartFox").start();
	}

	private void read(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				JSONObject msg = new JSONObject(line);
				String t = msg.getString("t");
				if (t.equals("login")) {
					// Only data is passed here, while the real client's login event also carries
					// the logged-in user.
					fire("login", "data", SFSObject.newFromJsonData(msg.getString("data")));
				} else if (t.equals("loginError")) {
					fire("loginError", "errorMessage", msg.getString("errorMessage"));
				} else if (t.equals("extension")) {
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("cmd", msg.getString("cmd"));
					args.put("params", SFSObject.newFromJsonData(msg.getString("params")));
					fire("extensionResponse", args);
				}
			}
		} catch (Exception e) {
			// the connection ended
		}
		closeQuietly(s);
		if (socket == s) {
			socket = null;
			if (!manualDisconnect) {
				fire("connectionLost", "reason", "unknown");
			}
		}
	}

	public void send(IRequest request) {
		Socket s = socket;
		if (s == null) {
			return;
		}
		try {
			// The real SmartFox 2X client sends requests in its binary protocol; this stub writes
			// one JSON text line per request.
			byte[] line = (request.toMessage(zone).toString() + "\n").getBytes("UTF-8");
			synchronized (this) {
				OutputStream out = s.getOutputStream();
				out.write(line);
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disconnect() {
		Socket s = socket;
		if (s == null) {
			return;
		}
		manualDisconnect = true;
		socket = null;
		closeQuietly(s);
		new Thread(new Runnable() {
			public void run() {
				fire("connectionLost", "reason", "manual");
			}
		}, "SmartFox").start();
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (Exception e) {
			// already closed
		}
	}

	private void fire(String type, String key, Object value) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put(key, value);
		fire(type, args);
	}

	private void fire(String type, Map<String, Object> args) {
		List<IEventListener> targets;
		synchronized (this) {
			targets = listeners.containsKey(type) ? new ArrayList<IEventListener>(listeners.get(type))
					: new ArrayList<IEventListener>();
		}
		BaseEvent event = new BaseEvent(type, args);
		for (IEventListener l : targets) {
			try {
				l.dispatch(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

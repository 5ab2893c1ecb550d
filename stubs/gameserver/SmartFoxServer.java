package gameserver;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Plain stand-in for the game's SmartFox server (a game's server is not rebuilt), on 127.0.0.1 at
 * the port it is given (the setting sfs.port; 0 picks a free one). It speaks JSON lines with the
 * client stand-in: a login is answered with the user and zone it was sent (loginError for an
 * empty user name), and each extension request with the same cmd and params.
 */
public class SmartFoxServer {
	private final ServerSocket server;

	private SmartFoxServer(int port) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket client = server.accept();
						Thread t = new Thread(new Runnable() {
							public void run() {
								serve(client);
							}
						}, "SmartFoxServer-client");
						t.setDaemon(true);
						t.start();
					} catch (Exception e) {
						// closed
					}
				}
			}
		}, "SmartFoxServer");
		accept.setDaemon(true);
		accept.start();
	}

	public static SmartFoxServer start(int port) throws Exception {
		return new SmartFoxServer(port);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws Exception {
		server.close();
	}

	private void serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			OutputStream out = client.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				JSONObject msg = new JSONObject(line);
				JSONObject answer;
				if ("login".equals(msg.getString("t"))) {
					String user = msg.optString("user");
					if (user.isEmpty()) {
						answer = new JSONObject().put("t", "loginError").put("errorMessage", "Empty user name");
					} else {
						SFSObject data = new SFSObject();
						data.putUtfString("user", user);
						data.putUtfString("zone", msg.optString("zone"));
						answer = new JSONObject().put("t", "login").put("data", data.toJson());
					}
				} else {
					answer = new JSONObject().put("t", "extension").put("cmd", msg.getString("cmd"))
							.put("params", msg.getString("params"));
				}
				out.write((answer.toString() + "\n").getBytes("UTF-8"));
				out.flush();
			}
			client.close();
		} catch (Exception e) {
			// the client went away
		}
	}
}

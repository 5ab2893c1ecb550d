package sfs2x.client.util;

/**
 * Stand-in for the SmartFox 2X client library: where and how to connect.
 */
public class ConfigData {
	private String host = "127.0.0.1";
	private int port = 9933;
	private String zone;
	private int httpPort = 8080;
	private boolean useBBox;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	/**
	 * Unread in this stub, unlike the real client's BlueBox HTTP fallback.
	 */
	public void setUseBBox(boolean useBBox) {
		this.useBBox = useBBox;
	}
}

package org.sytavik.wbpalmstar.plugin.uexim.im;

import android.util.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;

/**
 * The one XMPP connection of the process, opened on first use with the server set in IMConfig.
 */
public class IMTool {

	private static XMPPConnection connection;
	private static ConnectionListener connectionListener;

	/**
	 * Returns the open connection, or opens a new one; a failed connect is only logged, so the
	 * caller's next step (login) fails.
	 */
	public static synchronized XMPPConnection getConnection() {
		if (connection == null || !connection.isConnected()) {
			ConnectionConfiguration config = new ConnectionConfiguration(IMConfig.SERVER_IP, IMConfig.SERVER_PORT,
					IMConfig.SERVER_NAME);
			config.setSecurityMode(IMConfig.START_TLS ? ConnectionConfiguration.SecurityMode.enabled
					: ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(false);
			config.setSendPresence(false);
			connection = new XMPPConnection(config);
			try {
				connection.connect();
			} catch (XMPPException e) {
				Log.i("uexIM_IMTool", "connect failed: " + e.getMessage());
			}
		}
		return connection;
	}

	public static synchronized boolean isContected() {
		return connection != null && connection.isConnected();
	}

	public static String getServiceName() {
		return connection != null && connection.getServiceName() != null ? connection.getServiceName()
				: IMConfig.SERVER_NAME;
	}

	public static synchronized void setConnectionListener(ConnectionListener listener) {
		if (connection != null) {
			if (connectionListener != null) {
				connection.removeConnectionListener(connectionListener);
			}
			connection.addConnectionListener(listener);
		}
		connectionListener = listener;
	}

	/**
	 * Disconnects outside the class lock: Smack calls the connection listeners during the
	 * disconnect, and they take locks (the rooms' map) that a room lookup holds while it asks
	 * for the connection.
	 */
	public static void closeConnection() {
		XMPPConnection closing;
		synchronized (IMTool.class) {
			closing = connection;
			connection = null;
		}
		if (closing != null) {
			closing.disconnect();
		}
	}
}

package org.sytavik.wbpalmstar.plugin.uexim;

/**
 * The IM settings of the process: the XMPP server (setServerConfig) and the IM HTTP server
 * (initimParam). The XMPP defaults point at a server on this machine.
 */
public class IMConfig {

	public static String SERVER_IP = "127.0.0.1";
	public static int SERVER_PORT = 5222;
	public static String SERVER_NAME = "localhost";
	/** The resource that the XMPP library logs in with (Jabber.login gives none). */
	public static String SERVER_RESOURCE = "Smack";
	public static boolean START_TLS = false;

	/** "http://host:port" of the IM HTTP server, set by initimParam. */
	public static String HTTP_IP = "http://";
	/** The IM HTTP server's full base URL; when set it replaces HTTP_IP + "/wowImAgent". */
	public static String IM_URL = "";
	public static String IM_TENANT_ID = "";

	/** An empty custom sound means the system's default notification sound. */
	public static final String NOTIFY_DEFAULTSOUND = "";
}

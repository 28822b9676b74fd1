/*
 * Manages one binary socket connection and the transactions sent over it, through two independent
 * lazily created clients from getInstance and getInstanceNew, each owning at most one BinSocket.
 * connect builds a new socket only when the current one is neither connecting nor connected, first
 * timing out transactions held by the old socket's manager. createTransaction attaches to the
 * connected socket's manager or falls back to BinTransaction.create, and disconnect closes and
 * drops the socket. Both clients share static state: the handler thread-pool size, which must be
 * set before initialize, the running flag that stopProcess clears, the tracer, and the details
 * used in crash reports.
 */
package com.belraren.blink.engine.binstack.binclient;

import com.belraren.blink.engine.binstack.binclient.socket.BinSocket;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocketCertificate;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocketHandlerThreadPool;
import com.belraren.blink.engine.binstack.binclient.socket.IBinSocketCallback;
import com.belraren.blink.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.BinTransactionEvent;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessageParser;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BinClient {
	private static BinTracer _tracer;
	private static boolean mainProcessRunning;
	private static BinClient instance;
	private static BinClient instanceNew;

	private static int _threadPoolSize = 6;
	public static String crashPath;
	public static String versionId;
	public static String versionCode;
	public static String msg;
	public static String phone;
	private static int CONNECT_TIMEOUT = 10000;

	/**
	 * Installs the handler on the calling thread only. On an uncaught exception it prints the
	 * trace and, when crashPath is set, writes a report file there. The process then exits with
	 * status 0 in every case, including when the file cannot be opened.
	 */
	public static void attachCurrentThreadUncatchExceptionHandler() {
		Thread thread = Thread.currentThread();

		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				if (crashPath != null) {
					File file = new File(crashPath);
					if (file.exists() == false) {
						file.mkdirs();
					}

					// Hyphens also separate the time parts, so the timestamp that goes into the
					// file name holds no colons.
					String extraInfo = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System
							.currentTimeMillis()));
					// Example: crashPath "/c", versionId "1", versionCode "2" and phone "p" give
					// /c/android_1_2_p_<timestamp>.crash; a null field appears as "null".
					String path = crashPath + "/android_" + versionId + "_" + versionCode + "_" + phone + "_"
							+ extraInfo + ".crash";
					File logfile = new File(path);
					if (!logfile.exists()) {
						try {
							logfile.createNewFile();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					PrintWriter pw = null;
					try {
						pw = new PrintWriter(path);
					} catch (FileNotFoundException e1) {
						System.exit(0);
						return;
					}

					// The text is joined before String.format runs, so the only placeholder filled
					// is %s, with the crashing thread's name.
					String info = String.format("crashed by uncaught exception at CMCoreService" + extraInfo
							+ ", version is " + versionId
							+ ", thread: %s" + "\r\n", t.getName());

					// msg is written ahead of the info line, and the stack trace follows.
					pw.write(msg + info);
					e.printStackTrace(pw);
					pw.flush();
					pw.close();
				}

				System.exit(0);
			}
		});
	}

	private BinSocket _socket;
	private X509Certificate cert;

	private void connect(String host, int port, int intervalTime, IBinSocketCallback callback,
			IBinSocketReceiveHandler handler, BinSocketCertificate certificate) {
		// A socket that is still connecting or connected is kept, so repeated connect calls do not
		// open a second connection.
		if (_socket != null && (_socket.isConnecting() || _socket.isConnected()))
			return;

		// Before the old socket is replaced, transactions still pending in its manager are timed
		// out.
		if (_socket != null && _socket.getManager() != null) {
			_socket.getManager().timeoutAll();
		}
		this._socket = new BinSocket(callback, handler, certificate);

		this._socket.connect(host, port, intervalTime);
	}

	/**
	 * Locks the class and creates the client on first use. The client from getInstanceNew is a
	 * separate object with its own socket, though both share the static fields.
	 */
	public static synchronized BinClient getInstance() {
		if (instance == null) {
			BinClient.initialize();
		}
		
		return instance;
	}

	public static synchronized BinClient getInstanceNew() {
		if (instanceNew == null) {
			BinClient.initializeNew();
		}

		return instanceNew;
	}


	public static BinTracer getTracer() {
		return _tracer;
	}

	public static synchronized BinClient initialize() {
		mainProcessRunning = true;
		// _threadPoolSize is read at this point, so setThreadPoolSize must be called first.
		// Calling initialize again replaces instance and initializes the pool again.
		BinSocketHandlerThreadPool.initialize(_threadPoolSize);

		instance = new BinClient();
		return instance;
	}
	public static synchronized BinClient initializeNew() {
		mainProcessRunning = true;
		BinSocketHandlerThreadPool.initialize(_threadPoolSize);
		instanceNew = new BinClient();
		return instanceNew;
	}

	public static boolean isMainProcessRunning() {
		return mainProcessRunning;
	}

	public static void setThreadPoolSize(int threadPoolSize) {
		_threadPoolSize = threadPoolSize;
	}

	public static void setTracer(BinTracer tracer) {
		_tracer = tracer;
	}

	public static synchronized void stopProcess() {
		mainProcessRunning = false;

		/** Stop thread pool **/
		BinSocketHandlerThreadPool.stop();
	}

	private BinClient() {
		// Runs on every construction, so both initialize and initializeNew trigger it.
		BinMessageParser.initialize();
	}

	public void connect(String host, int port, IBinSocketCallback callback, IBinSocketReceiveHandler handler,
			BinSocketCertificate certificate) {
		// CONNECT_TIMEOUT, 10000, is passed as intervalTime.
		this.connect(host, port, CONNECT_TIMEOUT, callback, handler, certificate);
	}

	public BinTransaction createTransaction(BinRequest request, BinTransactionEvent event) {
		// Only a connected socket's manager creates the transaction; while connecting or
		// disconnected, BinTransaction.create is used instead.
		if (this._socket != null && this._socket.isConnected()) {
			return this._socket.getManager().create(request, event);
		}

		return BinTransaction.create(request, event);
	}

	/**
	 * With keepCallback false, the callback is removed before close. _socket becomes null in every
	 * case, even when it was neither connected nor connecting.
	 */
	public synchronized void disconnect(boolean keepCallback) {
		if (this._socket != null && (this._socket.isConnected() || this._socket.isConnecting())) {
			if (!keepCallback) {
				this._socket.removeCallback();
			}
			this._socket.close();
		}

		this._socket = null;
	}

	public BinSocket getSocket() {
		return this._socket;
	}

	public boolean isConnected() {
		return this._socket != null && this._socket.isConnected();
	}

	public boolean isConnecting() {
		return this._socket != null && this._socket.isConnecting();
	}

	/**
	 * True when there is no socket, or when the socket is neither connecting nor connected.
	 */
	public boolean needReconnect() {
		return (!isConnecting() && !isConnected());
	}
}

/*
 * Runs one client connection to a host and port on its own thread. It uses TLS over a blocking
 * SSLSocket when a BinSocketCertificate is given, and plain TCP over a non-blocking SocketChannel
 * driven by a Selector otherwise. connect starts the thread, and run then connects, starts the
 * BinSocketSendThread and reports onconnected. Incoming bytes are turned into BinMessages by one
 * BinMessageParser and passed to the receive handler. Outgoing messages go from send to the send
 * thread and then through sendTo, which writes the bytes and reports the count. The synchronized
 * close stops the manager and send thread and reports disconnected if the link was up, or
 * connectFailed if it was still connecting.
 */
package com.belraren.blink.engine.binstack.binclient.socket;

import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.BinTransactionManager;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessage;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessageParser;
import com.belraren.blink.engine.binstack.util.FinLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class BinSocket extends Thread {

	private IBinSocketCallback _callback;
	private IBinSocketReceiveHandler _receiveHandler;
	private BinMessageParser parser;
	private BinTransactionManager _manager;

	private String _host;
	private int _port;
	private int _timeout = 0;

	private BinSocketSendThread _sendThread;

	/**
	 * Read by brokers before sending; close uses _isConnected and _isConnecting to choose between
	 * the disconnected and the connectFailed callback.
	 */
	private boolean _isConnecting;
	private boolean _isConnected;
	private boolean _isAuthorized;

	/**
	 * Set once in the constructor: true exactly when a certificate was given.
	 */
	private Boolean isSSL;  //当前链接是否是SSL链接
	private  BinSocketCertificate certificate;  //证书
	/**
	 * Filled on the first server check from certificate.getCertificate() and reused after that.
	 */
	private X509Certificate cert;

	private Selector selector;
	private SocketChannel Channel;
	private SSLSocket socketSSL;

	public BinSocket(IBinSocketCallback callback, IBinSocketReceiveHandler receiveHandler, BinSocketCertificate cert) {
		setName("CinSocketThread");
		parser = new BinMessageParser();
		_callback = callback;
		_sendThread = new BinSocketSendThread(this);
		// The transaction manager starts in the constructor, before any connection exists, and
		// close stops it.
		_manager = new BinTransactionManager(this);
		_manager.start();
		_receiveHandler = receiveHandler;
		_isConnecting = false;
		_isAuthorized = false;
		if (cert != null) {
			certificate = cert;
			isSSL = true;
		} else {
			isSSL = false;
		}
	}

	/**
	 * 连接
	 * @param timeout
	 * @throws IOException
     */
    private void connect(int timeout) throws IOException {
        // Sets the selector's wait for the plain-TCP connect phase to 10000 ms, whatever timeout
        // is passed. A Thread can be started only once, so a second connect on the same object
        // throws IllegalThreadStateException, which the public connect catches and prints.
        _timeout = 10000;
        this.start();
    }

	//建立SSL链接
	private void connetToServer() {
		try {
		    // The socket is created unconnected, so the next call does the TCP connect with no
		    // timeout set; the TLS handshake then runs on the first read or write.
		    socketSSL = (SSLSocket) getSslContext().getSocketFactory().createSocket();
			socketSSL.setKeepAlive(true);
			socketSSL.connect(new InetSocketAddress(_host, _port));
			// The flags change before the callbacks, so a close triggered from here on reports
			// disconnected and not connectFailed.
			_isConnecting=false;
			_isConnected = true;
			onconnected();
			startReceive();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure here reaches close while _isConnecting is still true, so listeners get
			// connectFailed.
			this.close();
		}
	}

	//配置证书
	private SSLContext getSslContext()  throws NoSuchAlgorithmException, KeyStoreException, IOException,
			CertificateException, UnrecoverableKeyException, KeyManagementException {
		// Only the leaf certificate is checked: it must be inside its validity dates and equal the
		// cached certificate. Any exception, including a null certificate, becomes a
		// CertificateException, which fails the handshake.
		final X509TrustManager xtm = new X509TrustManager() {

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				try {
					chain[0].checkValidity();
					if (cert == null) {
						cert = certificate.getCertificate();
					}
					if (!chain[0].equals(cert)) {
						throw new CertificateException("Certificate not valid or trusted.");
					}
				} catch (Exception e) {
					throw new CertificateException("Certificate not valid or trusted.");
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

		};

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { xtm }
				, new SecureRandom());

		return sslContext;
	}
	//从SocketServer获取数据
	Thread receiveThread;
	private void startReceive() {
		// A new reader is created only when none is alive, so the reconnects done by sendTo do not
		// stack reader threads.
		if (receiveThread == null || !receiveThread.isAlive()) {
			receiveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
                        byte[] buffer = new byte[16384];
                        int len = 0;
						while ((len = socketSSL.getInputStream().read(buffer)) != -1) {
							// The 16384-byte buffer is reused for every read, so only the first
							// len bytes are valid and that count is passed to the parser.
							if (len > 0) {
								LinkedList<BinMessage> messages = parser.parse(buffer, len);
								if (messages != null) {
									for (BinMessage recMessage : messages) {
										_receiveHandler.received(recMessage);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached both at end of stream and after a read error, so either one closes
					// the socket.
					close();
				}
			});
			receiveThread.start();
		}
	}
	//发送请求至SocketSever
	private boolean write(ByteBuffer buffer) {
		boolean bSucess = false;
		try {
			// Returns false without writing when there is no connected channel; a non-blocking
			// write may send only part of the buffer, which sendTo handles by calling again.
			if (Channel != null && Channel.isConnected()) {
				Channel.write(buffer);
				bSucess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any write error closes the whole socket, not just this send.
			close();
		}
		return bSucess;
	}

	private boolean write(byte[] tmpbuffer) {
		boolean bSucess = false;
		try {
			if (socketSSL != null && isConnected()) {
				socketSSL.getOutputStream().write(tmpbuffer);
				socketSSL.getOutputStream().flush();
				bSucess = true;
			}
		}catch (Exception e){
			e.printStackTrace();
			close();
		}
		return bSucess;
	}

	/**
	 * 关闭Channel
	 */
	public synchronized void close() {
		if (isSSL) {
			try {
				socketSSL.close();
				// Each flag is cleared before its callback, so a repeated close skips the
				// callbacks and listeners hear about the loss only once.
				if (_isConnected) {
					_isConnected = false;
					_manager.close();
					_sendThread.stopRunning();
					disconnected();
				}
				if (_isConnecting) {
					_isConnecting = false;
					if (_manager != null) {
						_manager.close();
					}
					if (_sendThread != null){
						_sendThread.stopRunning();
					}

					if (_callback != null)
						_callback.connectFailed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (_isConnected) {
					_isConnected = false;
					if (Channel.isOpen()) {
						Channel.close();
                   }
                    if (selector.isOpen()) {
                        selector.close();
                   }
					_manager.close();
					_sendThread.stopRunning();
					disconnected();
				}
				if (_isConnecting) {
					_isConnecting = false;
					if (Channel != null && Channel.isOpen()) {
						Channel.close();
					}
					if (selector != null && selector.isOpen()) {
						selector.close();
					}
					if (_manager != null) {
						_manager.close();
					}
					if (_sendThread != null)
						_sendThread.stopRunning();

					if (_callback != null)
						_callback.connectFailed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 连接SocketServer
	 * @param host
	 * @param port
	 * @param timeout
     */
	public synchronized void connect(String host, int port, int timeout) {
		FinLog.d("-x-x------ Socket connect : SSL : " + isSSL);
		// A TLS connect starts whatever the current state; a plain-TCP connect starts only when
		// there is no channel, or the channel is neither connected nor pending.
		if (isSSL != null && isSSL) {
			_host = host;
			_port = port;
			_isConnecting = true;
			try {
				connect(timeout);
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else {
			if (Channel == null || (!Channel.isConnected() && !Channel.isConnectionPending())) {
				_host = host;
				_port = port;
				_isConnecting = true;
				try {
					connect(timeout);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 回调接口函数
	 */
	void connectFailed() {
		if (_callback != null)
			_callback.connectFailed();
	}

	void disconnected() {
		if (_callback != null)
			_callback.disconnected();
	}

	public BinTransactionManager getManager() {
		return _manager;
	}

	public boolean isAuthorized() {
		return _isAuthorized;
	}

	public boolean isConnected() {
		return _isConnected;
	}

	public boolean isConnecting() {
		return _isConnecting;
	}

	void onRecvBack(int recvSize) {
		if (_callback != null) {
			_callback.onRecvBack(recvSize);
		}
	}

	void onconnected() {
		if (_callback != null) {
			_callback.onconnected();
		}
	}

	/**
	 * After this, close and the connect path still run but report to no listener.
	 */
	public void removeCallback() {
		_callback = null;
	}
	//模拟线程轮询
	@Override
	public void run() {
		// On the TLS path the send thread starts after connetToServer returns, whether or not it
		// connected.
		if (isSSL) {
			connetToServer();
			_sendThread.start();
		} else {
			try {
                selector = Selector.open();
                Channel = SocketChannel.open();
                Channel.configureBlocking(false);
                Channel.socket().setKeepAlive(false);
                Channel.socket().setTcpNoDelay(true);
                // The channel registers for OP_CONNECT before connect is called, so the selector
                // signals when the non-blocking connect can be finished.
                Channel.register(selector, SelectionKey.OP_CONNECT);
                Channel.connect(new InetSocketAddress(_host, _port));
                ByteBuffer readBuffer = ByteBuffer.allocate(8192);
                // select returns 0 when _timeout passes with no event. During connect that is
                // 10000 ms, which ends the loop and closes the socket. After connecting, _timeout
                // is 0, meaning wait with no limit.
                selectLoop:
                while (selector.select(_timeout) > 0) {
                    // Get keys
                    Set<SelectionKey> keys = selector.selectedKeys();
                    Iterator<SelectionKey> i = keys.iterator();
                    // Process each key
                    while (i.hasNext()) {
                        SelectionKey key = i.next();
                        // Remove the current key, i.e. the key already obtained.
                        i.remove();
                        // Obtain the corresponding channel from the key
                        SocketChannel channel = (SocketChannel) key.channel();
                        if (key.isConnectable()) {
                            // Connection monitor
                            if (Channel.isConnectionPending()) {
                                // finishConnect completes the connection, and throws to the catch
                                // below on failure. Registering again with OP_READ replaces the
                                // connect interest, so later keys are read events.
                                Channel.finishConnect();
                                Channel.register(selector, SelectionKey.OP_READ);
                                // 发送连接成功的消息
                                _timeout = 0;
                                _isConnecting = false;
                                _isConnected = true;

                                _sendThread.start();
                                onconnected();
                            }
                        } else if (key.isReadable()) {
                            // Nothing read means the peer disconnected
                            int numread = channel.read(readBuffer);
                            // read gives -1 at end of stream and 0 when nothing was read; either
                            // one leaves the loop and closes the socket.
                            if (numread > 0) {
                                readBuffer.flip();
                                // Reading from index 0 of the backing array with numread bytes
                                // works because the buffer is cleared after every read, so new
                                // data always starts at the front.
                                LinkedList<BinMessage> messages = parser.parse(readBuffer.array(), numread);
                                if (messages != null && messages.size() > 0) {
                                    for (BinMessage recMessage : messages) {
                                        _receiveHandler.received(recMessage);
                                    }
                                }
                                readBuffer.clear();
                            } else {
                                break selectLoop;
                            }
                        }
                    }
                }

                //Server disconnect
                this.close();
            }catch(Exception e){
                e.printStackTrace();
                close();
            }
		  }
        }


	/**
	 * 发送数据
	 * @param transaction
     */
	public void send(BinTransaction transaction) {
		_sendThread.send(transaction);
	}

	public synchronized boolean sendTo(BinMessage message) {
		if (isSSL) {
			if (message.containsHeader((byte) 13)) {
				message.getHeader((byte) 13).getInt64();
			}
			byte[] stuff = message.toBytes();
			// The full array length is reported as sent, because the stream write either writes
			// all bytes or throws.
			int bytesSent = stuff.length;
			// On TLS, a missing or disconnected socket is reconnected within this call, on the
			// calling thread, before the write.
			if (socketSSL == null || !isConnected()) {
				connetToServer();
			}

			if (!write(stuff))
				return false;
			if (_callback != null)
				_callback.onSendBack(bytesSent);
		} else {
			if (message.containsHeader((byte) 13)) {
				message.getHeader((byte) 13).getInt64();
			}
			ByteBuffer stuff = message.toByteBuffer();
			int bytesSent = 0;
			// Calls write until the buffer has no bytes left. The position then equals the bytes
			// sent, which are reported through onSendBack, while a false write returns false.
			do {
				if (!stuff.hasRemaining()) {
					bytesSent += stuff.position();
					if (_callback != null)_callback.onSendBack(bytesSent);
					return true;
				}
			} while (write(stuff));
			return false;
		}
		return true;
	}

	public void setAuthorized() {
		_isAuthorized = true;
	}

}

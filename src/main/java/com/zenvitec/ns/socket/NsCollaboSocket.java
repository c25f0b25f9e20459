/*
 * Keeps one TCP or TLS connection to a collaboration server, optionally tunneled through an HTTP
 * proxy with a CONNECT request, and exchanges newline-delimited text packets over it. connect
 * chooses the target (the user's proxy settings first, otherwise the platform ProxySelector),
 * opens the socket, starts a receive thread running ReceiveDataAsync, and then sends CONNECT when
 * a proxy is used. Incoming lines have the form boothId, tab, packetNo, tab, space-separated
 * key:value pairs, and a PostData line with a binary size switches the reader into raw byte
 * collection until that many bytes arrive. Outgoing commands all go through postCommand, which
 * numbers packets and serializes writes. A timer and close share the connection state, and close
 * resets all parsing state.
 */
package com.zenvitec.ns.socket;

import android.util.Base64;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.nt.NtProxyAuthDriver;
import com.zenvitec.nt.NtUserDefaults;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class NsCollaboSocket {
    /**
     * Splits command parameters into key:value tokens, and also splits the proxy status line so
     * that the second token is the status code.
     */
    private static Pattern s_regexKey = Pattern.compile(" "); //コマンド区切り用
    private static Pattern s_regexValue = Pattern.compile(":"); //コマンドのパラメータ区切り用
    /**
     * A limit of 3 yields boothId, packetNo and the rest, so tabs inside the parameter text stay
     * in the third field.
     */
    private static Pattern s_regexPacket = Pattern.compile("\t");
    /**
     * Static, so packet numbers are unique across every instance in the process rather than per
     * connection.
     */
    private static final Object m_lockObject = new Object(); //パケットＩＤ用
    static long s_sendPacketNo = 0; //パケットＩＤカウンタ

    INsCollaboSocketHandler m_handler = null; //コールバック
    Socket m_socket = null; //ソケット
    BufferedOutputStream m_oWriter = null; //出力ストリーム
    BufferedInputStream m_iReader = null; //入力ストリーム
    /**
     * Held for the whole write of one packet, so a text header and the binary bytes that follow it
     * cannot interleave with another sender's packet.
     */
    final Object m_sendLock = new Object(); //送信同期
    /**
     * Set by the logout command. After that, postCommand refuses everything except a call made
     * with isLogoutCmd true.
     */
    boolean m_sendStopFlag = false; //送信禁止
    /**
     * True from connect until the proxy answers with a 2xx status. postCommand busy-waits while it
     * is set, and the receive loop treats the buffered bytes as the proxy reply instead of
     * packets.
     */
    boolean m_proxyConnecting = false; // プロキシ接続中フラグ
    boolean m_withSSL = false; //SSLを有効にするかどうか
    /**
     * Set by close when a socket existed. The receive thread's finally block checks it so that a
     * connection already closed elsewhere is not closed again with a close event.
     */
    boolean m_shutdown = false; //切断通知済みか

    /**
     * Holds received bytes that do not yet form a complete line. close sets it to null, and the
     * receive thread recreates it only when it starts.
     */
    ByteData m_bufData = new ByteData(); //受信データ格納領域
    /**
     * Counts down as raw bytes arrive after a PostData header. While it is above zero, incoming
     * bytes go to m_binaryModeData before any line parsing.
     */
    int m_binaryModeRequiredSize = 0; //バイナリデータの必要バイト数
    ByteData m_binaryModeData = null; //バイナリデータの格納領域
    Map<String, Object> m_binaryModeParamDic = null; //バイナリデータ受信パラメータ
    String m_binaryModeBoothId = null; //バイナリデータ受信時 boothID 保持
    String m_binaryModePacketNo = null; //バイナリデータ受信時 packetNo 保持

    /**
     * Created once per connection and cancelled by close. If no data arrives, close(true) fires at
     * the first 30-second tick where more than 3 minutes have passed: ticks at 30 s through 180 s
     * give a diff of at most 180000 ms, which is not greater, so the close comes at about 210 s.
     */
    Timer m_connectingCheckTimer; //コネクティング監視用タイマー
    private long mConnectingCheckTick; //コネクティング中の時間調査用
    final static int CONNECTING_TIMEOUT_SECOND = 30;
	final static int CONNECTING_TIMEOUT_MINUTE = 3;

	String m_connectingProxyHost;
	int m_connectingProxyPort;
	String m_connectingHost; // 接続先ホスト

	public NsCollaboSocket() {
		m_proxyConnecting = false;
		m_withSSL = false;
	}

	public void setHandler(INsCollaboSocketHandler handler) {
		m_handler = handler;
	}

	/**
	 * Stamps the current time as the last activity. The timer is created only on the first call
	 * after a close, so later calls (one per successful read) just move the timestamp forward.
	 */
	private void resetConnectingCheckTimer() {
		mConnectingCheckTick = System.currentTimeMillis();
	    if (m_connectingCheckTimer == null) {
	        m_connectingCheckTimer = new Timer();
	        TimerTask task = new TimerTask() {
	        	@Override
	        	public void run() {
	        		long currentTick = System.currentTimeMillis();
	        		long diff = currentTick - mConnectingCheckTick;
	        		// 1000 * 60 * 3 = 180000 ms of silence is needed before the connection is
	        		// closed.
	        		if (diff > 1000 * 60 * NsCollaboSocket.CONNECTING_TIMEOUT_MINUTE) {
	        			NsCollaboSocket.this.onConnectingCheckTimer();
	        			// The stamp is moved forward after close so that the same tick does not
	        			// fire again on the next run, even if the timer survives.
	        			mConnectingCheckTick = currentTick;
	        		}
	        	}
	        };
	        // First run 30 s after scheduling, then every 30 s, on the Timer's own thread rather
	        // than the receive thread.
	        m_connectingCheckTimer.scheduleAtFixedRate(task, CONNECTING_TIMEOUT_SECOND * 1000, CONNECTING_TIMEOUT_SECOND * 1000);
	    }
	}

	/**
	  * Socket通信開始
	  */
	public void connect(String host, int port, boolean withSSL) {
		// connectHost and connectPort become the proxy's address when a proxy is chosen. host and
		// port stay the final destination used in the CONNECT line and for TLS verification.
		boolean proxyEnable = false;
		// 実際の接続先（プロキシ使用時はプロキシ）
		String connectHost = host;
		int connectPort = port;

		// Per-connection state is reset here, so the same instance can be reconnected after a
		// close.
		m_proxyConnecting = false;
		m_withSSL = withSSL;
		m_connectingProxyHost = null;
		m_connectingProxyPort = 0;
		m_connectingHost = host;

		// ユーザが設定したプロキシ設定があるか判断
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		// A proxy the user configured takes precedence, and the platform selector is consulted
		// only when it is off. A configured port that is missing becomes 0.
		boolean collaboProxySettingUseProxy = userDefaults.getBoolValue("CollaboProxySettingUseProxy", false);
		if (collaboProxySettingUseProxy) {
			String collaboProxyHost = userDefaults.getStringValue("CollaboProxySettingHost");
			int collaboProxyPort = userDefaults.getIntValue("CollaboProxySettingPort", 0);

			proxyEnable = true;
			m_proxyConnecting = true;
			connectHost = collaboProxyHost;
			connectPort = collaboProxyPort;
		} else {
			//Android側から設定されたプロキシ設定の取得
			try {
				CmLog.info("[NsCollaboSocket] ProxySelector =================== Start!");
				CmLog.info("■Target : http://" + connectHost);
				// An http URI is built for the host so the selector applies its HTTP proxy rules,
				// and only the first returned entry is used. A DIRECT entry has a null address,
				// which leaves the connection direct.
				final List<Proxy> proxyList = ProxySelector.getDefault().select(new URI("http://" + connectHost));
				if (proxyList != null && proxyList.size() > 0) {
					CmLog.info("■proxyList size : " + proxyList.size());

					if (CmLog.isFileLogEnabled()) {
			            for (Proxy proxy : proxyList) {
			                try {
			                    //相手先のアドレス表示
			                    final InetSocketAddress proxyAddr = (InetSocketAddress) proxy.address();
			                    if (proxyAddr != null) {
			                    	CmLog.info("-----------");
			                    	CmLog.info(String.format("Host : %s", proxyAddr.getHostName()));
			                    	CmLog.info(String.format("Port : %d", proxyAddr.getPort()));
			                    }

			                } catch (Exception e) {};
			            }
					}

					final Proxy proxy = proxyList.get(0);
		            //相手先のアドレス表示
		            final InetSocketAddress proxyAddr = (InetSocketAddress) proxy.address();
		            if (proxyAddr != null) {
		            	proxyEnable = true;
		            	m_proxyConnecting = true;
		            	connectHost = proxyAddr.getHostName();
		            	connectPort = proxyAddr.getPort();
		            }
				}
				CmLog.info("[NsCollaboSocket] ProxySelector ===================== End.");
			} catch (Exception e) {
				CmLog.error(e, "[NsCollaboSocket] ProxySelector select Failed!");
			}
		}
	CmLog.info("[NsCollaboSocket] connect" +
	                                 "\nproxyEnable : " + proxyEnable +
	                                 "\nconnectHost : " + ((connectHost != null) ? connectHost : "(null)") +
	                                 "\nconnectPort : " + connectPort +
	                                 "\nwithSSL : " + withSSL +
	                                 "\nuseProxySetting : " + collaboProxySettingUseProxy);

        // Kept so the failure messages below and in the receive loop can name the proxy that was
        // used.
        if (proxyEnable) {
			// プロキシ接続中
			m_connectingProxyHost = connectHost;
			m_connectingProxyPort = connectPort;
		}

		//接続処理
		try {
			resetConnectingCheckTimer();
			m_shutdown = false;
			// TLS is negotiated here only for direct connections. Through a proxy the plain socket
			// is opened first and upgraded in ReceiveDataAsync after the proxy accepts CONNECT.
			if (withSSL && !(proxyEnable)) {
				//SSL通信を行う場合
				SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				m_socket = (SSLSocket) factory.createSocket(connectHost, connectPort);
				((SSLSocket)m_socket).startHandshake();
				// The handshake alone does not check the host name, so the default HTTPS verifier
				// is applied. A mismatch throws into the catch below like any other connect
				// failure.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(connectHost, ((SSLSocket)m_socket).getSession())) {
					throw new SSLPeerUnverifiedException("host name mismatch: " + connectHost);
				}
			} else {
				//非SSL通信の場合
				m_socket = new Socket();
				SocketAddress addr = new InetSocketAddress(connectHost, connectPort);
				m_socket.connect(addr);
			}

			//ソケットタイムアウトの設定
			m_socket.setSoTimeout(0);
			m_oWriter = new BufferedOutputStream(m_socket.getOutputStream());
			m_iReader = new BufferedInputStream(m_socket.getInputStream());

			//データを受信し続けるスレッドの起動
			Thread thread = new Thread("CollaboSocket-RecvThread")
			{
			    public void run()
			    {
			    	NsCollaboSocket.this.ReceiveDataAsync();
			    }
			};
			thread.start();
		} catch (Throwable e) {
            CmLog.error(e, "NsCollaboSocket.connect error");
			// close(false) sends no close event. The failure is instead reported once through
			// collaboSocketConnectServerFailed with true, then rethrown to the caller.
			close(false);

			String hostBuildString = null;
			if (proxyEnable) {
				String proxyHost = (m_connectingProxyHost != null) ? m_connectingProxyHost : "";
				hostBuildString = String.format("\n\n[Proxy] %s:%d", proxyHost, m_connectingProxyPort);
			}
			if (m_handler != null) {
				m_handler.collaboSocketConnectServerFailed(true, hostBuildString);
			}
			throw new NsCollaboServiceException(
					0,
					"NsCollaboSocket",
					"cannot connect.",
					e);
		}

		// CONNECT names the original host and port, not the proxy, so the proxy opens the tunnel
		// to the real server.
		if (proxyEnable) {
			// プロキシ接続時のプロキシ接続コマンド送信
			// CONNECT host:port HTTP/1.1
			// Host: host
			//（プロキシ認証時）Proxy-Authorization: Basic <credentials>

			String proxyAuthString = null;
			// Credentials come from the same source that chose the proxy: the user settings, or
			// the stored per-proxy map when the platform selector was used.
			if (collaboProxySettingUseProxy) {

				// ユーザ名/パスワード取得
				boolean collaboProxySettingRequireAuth = userDefaults.getBoolValue("CollaboProxySettingRequireAuth", false);
				if (collaboProxySettingRequireAuth) {

					// ユーザ名/パスワードは暗号されて保持されているので復号する
					final String collaboProxySettingUserName = NtProxyAuthDriver.decryptString(userDefaults.getStringValue("CollaboProxySettingUserName"));
					final String collaboProxySettingPassword = NtProxyAuthDriver.decryptString(userDefaults.getStringValue("CollaboProxySettingPassword"));

					// プロキシ接続文字列を作る
					final String auth = String.format("%s:%s", (collaboProxySettingUserName != null) ? collaboProxySettingUserName : "", (collaboProxySettingPassword != null) ? collaboProxySettingPassword : "");

					// 認証文字列の作成(Base64)
					try {
						proxyAuthString = String.format("Proxy-Authorization: %s %s\r\n",
								"Basic",
								Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));

					} catch (Exception e) {
						proxyAuthString = null;
					}
				}

			} else {

				// 保存されたプロキシ認証情報の取得
				Map proxyAuth = NtUserDefaults.getInstance().getMapValue("MMJProxyAuthenticationInfomation");
				if (proxyAuth != null) {
					// The map key is "host:port", or the bare host when the port is -1.
					Map proxyInfo = (Map) proxyAuth.get(connectHost + ((connectPort != -1) ? ":" + connectPort : ""));
					if (proxyInfo != null) {
						// ユーザ名/パスワードは暗号されているので復号する
						final String collaboProxySettingUserName = NtProxyAuthDriver.decryptString((String) proxyInfo.get("username"));
						final String collaboProxySettingPassword = NtProxyAuthDriver.decryptString((String) proxyInfo.get("userpassword"));

						// プロキシ接続文字列を作る
						final String auth = String.format("%s:%s", (collaboProxySettingUserName != null) ? collaboProxySettingUserName : "", (collaboProxySettingPassword != null) ? collaboProxySettingPassword : "");

						// 認証文字列の作成(Base64)
						try {
							proxyAuthString = String.format("Proxy-Authorization: %s %s\r\n",
									"Basic",
									Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));

						} catch (Exception e) {
							proxyAuthString = null;
						}
					}
				}
			}

			// The request ends with an empty line. For host h and port 443 without credentials the
			// text is "CONNECT h:443 HTTP/1.1\r\nHost: h\r\n\r\n", and with credentials the
			// Proxy-Authorization line sits before the final CRLF.
			final String proxyConnectCommand = String.format("CONNECT %s:%d HTTP/1.1\r\nHost: %s\r\n%s\r\n",
					host,
					port,
					host,
					(proxyAuthString != null) ? proxyAuthString : "");

			// 認証情報はログに出力しない
		    CmLog.info("[MMJNsCollaboSocket] ProxyConnectCommand : %s",
		    		(proxyAuthString != null) ? proxyConnectCommand.replace(proxyAuthString, "") : proxyConnectCommand);
			try {
				m_oWriter.write(proxyConnectCommand.getBytes("UTF-8"));
				m_oWriter.flush();
			} catch (Throwable e) {
	            CmLog.error(e, "[NsCollaboSocket] ProxyConnectCommand Failed");
				// Same reporting path as a socket failure: close with no event, notify the
				// handler, then throw.
				close(false);

				String hostBuildString = null;
				if (proxyEnable) {
					String proxyHost = (m_connectingProxyHost != null) ? m_connectingProxyHost : "";
					hostBuildString = String.format("\n\n[Proxy] %s:%d", proxyHost, m_connectingProxyPort);
				}
				if (m_handler != null) {
					m_handler.collaboSocketConnectServerFailed(true, hostBuildString);
				}
				throw new NsCollaboServiceException(
						0,
						"NsCollaboSocket",
						"ProxyConnectCommand Failed.",
						e);
			} finally {
			    CmLog.info("[MMJNsCollaboSocket] ProxyConnectCommand : ========================== End.");
			}
		}
	}

	/**
	  * Socket通信終了
	  */
	public void disconnect() {
		close(false);
	}

	/**
	  * 終了処理
	  */
	void close(boolean isFireEvent) {
		synchronized(this) {
			synchronized(this) {
				if (m_connectingCheckTimer != null) {
					m_connectingCheckTimer.cancel();
				    m_connectingCheckTimer = null;
				}
				if(m_socket != null) {
					// Marks the close as done before anything can fail, so the receive thread's
					// finally skips its own close(true).
					m_shutdown = true;
					try {
						// SSLソケットはshutdownせず直接クローズを行う
						if (!(m_socket instanceof SSLSocket)) {
							m_socket.shutdownInput();
							m_socket.shutdownOutput();
						}
					} catch (Exception e) {
			            CmLog.error(e, "[NsCollaboSocket] failed to shutdown socket.");
					}
				}
				if(m_oWriter != null) {
					try {
						m_oWriter.close();
					} catch (Exception e) {
			            CmLog.error(e, "[NsCollaboSocket] failed to close stream writer.");
					}
					m_oWriter = null;
				}
				if(m_iReader != null) {
					// The receive thread holds this same lock while inside read. Locking here
					// waits until that read has returned, so the reader is not set to null
					// mid-read.
					synchronized (m_iReader) {
						try {
							m_iReader.close();
						} catch (Exception e) {
			                CmLog.error(e, "[NsCollaboSocket] failed to close stream reader.");
						}
						m_iReader = null;
					}
				}
				if(m_socket != null) {
					try {
						m_socket.close();
					} catch (Exception e) {
			            CmLog.error(e, "[NsCollaboSocket] failed to close socket.");
					}
					m_socket = null;
				}
				// All partial-packet and binary state is discarded, so a later connect starts
				// parsing from a clean line boundary.
				m_bufData = null;
				m_binaryModeRequiredSize = 0;
				m_binaryModeData = null;
				m_binaryModeParamDic = null;
				m_binaryModeBoothId = null;
				m_binaryModePacketNo = null;
				m_proxyConnecting = false;
				m_withSSL = false;

				// Only the receive thread's exit, the timer and a failed send pass true.
				// disconnect and connect failures pass false.
				if (isFireEvent) {
					if (m_handler != null) {
						m_handler.collaboSocketClose();
					}
				}
			}
		}
	}

	/**
	  * データ受信
	  */
	private void ReceiveDataAsync() {
		try {
			if (m_bufData == null) {
				m_bufData = new ByteData();
			}
			final int receiveBufferSize = 1024 * 100;
			byte[] receiveBuffer = new byte[receiveBufferSize];
			while(true) {
				int readLength = 0;

				// ソケット受信
				synchronized(m_iReader) {
					if(m_iReader == null) {
						break;
					}

					readLength = m_iReader.read(receiveBuffer, 0, receiveBufferSize);
				}

				// 受信サイズが0 or -1の場合はコネクションが閉じられたとみなす
				if(readLength <= 0) {
					// 0以下の場合は接続切断
	        	    CmLog.debug("[Received Socket Data] stream read %d bytes...", readLength);
					break;
				}
				// Every non-empty read counts as server activity for the inactivity timer.
				resetConnectingCheckTimer();

				/////////////////////////////////////////
				// バッファにデータが到着した場合
				// try finally構文
				// finally部分で受信終了を通知
				/////////////////////////////////////////
				if(m_handler == null) { break; }
				// Paired with the false notification in the finally block, so the handler sees the
				// receiving flag cleared even when parsing throws.
				m_handler.collaboSocketReceivingData(true);
				try {
					int bytesLength = 0;
					if (m_binaryModeRequiredSize > 0) {
						// Only the bytes still owed go to the binary payload. If 10 are owed and
						// 25 arrive, 10 complete the payload and the remaining 15 are appended to
						// the line buffer.
						bytesLength = Math.min(m_binaryModeRequiredSize, readLength);
						m_binaryModeData.appendBytes(receiveBuffer, 0, bytesLength);
						m_binaryModeRequiredSize -= bytesLength;
						binaryDataComplatedCheck();

						// When the whole chunk was payload, there is no text to parse.
						if (readLength == bytesLength) {
						    continue;
						}
					}

					// バイナリデータ以外の残りを受信バッファへ追加
					m_bufData.appendBytes(receiveBuffer, bytesLength, readLength - bytesLength);
					// From here readLength is the total buffered length, old leftovers included,
					// not the size of this read.
					readLength = m_bufData.getLength();

					if (m_proxyConnecting) {
						try {
							// Parsing waits for the blank line that ends the reply headers. A
							// status line such as "HTTP/1.1 200 Connection established" splits
							// into three parts, with "200" second.
							if (isProxyConnectStream()) {
								String recvProxyStreamData = new String(m_bufData.getByteArray(), 0, readLength, "UTF-8");
								String[] strList = s_regexKey.split(recvProxyStreamData, 3); // 3つに区切るだけ
								if (strList != null && strList.length >= 3) {
									int retCode = Integer.parseInt(strList[1]);
									if (200 <= retCode && 299 >= retCode) {
										// 成功
										// SSLの場合はここでハンドシェイクもおこなう
										if (m_withSSL) {
											SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
											// The tunneled plain socket is wrapped with the
											// destination host for TLS, and true closes the
											// underlying socket with it. Fresh streams replace the
											// plain ones, so later reads and writes go through
											// TLS.
											m_socket = (SSLSocket) factory.createSocket(m_socket, m_connectingHost, m_socket.getPort(), true);
											((SSLSocket)m_socket).startHandshake();
											if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(m_connectingHost, ((SSLSocket)m_socket).getSession())) {
												throw new SSLPeerUnverifiedException("host name mismatch: " + m_connectingHost);
											}
											m_oWriter = new BufferedOutputStream(m_socket.getOutputStream());
											m_iReader = new BufferedInputStream(m_socket.getInputStream());
										}
										// Clearing the flag releases any postCommand waiting on
										// the tunnel. The proxy's reply lines are then parsed as
										// packets below and skipped for having fewer than three
										// tab fields.
										m_proxyConnecting = false;
									} else if (407 == retCode) {
										CmLog.error("=== Proxy-Authenticate 407 ===\r\n%s", recvProxyStreamData);

										// The close sets m_shutdown, so the break below ends the
										// thread without a second close event. The handler gets
										// false plus the proxy address and the reply's first line.
										close(false);

										String host = (m_connectingProxyHost != null) ? m_connectingProxyHost : "";
										String hostBuildString = String.format("\n\n[Proxy] %s:%d", host, m_connectingProxyPort);

										// 1行目を取得して加える
										String[] commandLine = Pattern.compile("\n").split(recvProxyStreamData, 3);
										if (commandLine.length > 0) {
										    hostBuildString += String.format("\n%s", commandLine[0]);
										}

										m_handler.collaboSocketConnectServerFailed(false, hostBuildString);
										break;
									} else if (retCode >= 400 && retCode <= 599) {
										CmLog.error("=== Proxy Connect Error ===\r\n%s", recvProxyStreamData);

										close(false);

										String host = (m_connectingProxyHost != null) ? m_connectingProxyHost : "";
										String hostBuildString = String.format("\n\n[Proxy] %s:%d", host, m_connectingProxyPort);

										// 1行目を取得して加える
										String[] commandLine = Pattern.compile("\n").split(recvProxyStreamData, 3);
										if (commandLine.length > 0) {
										    hostBuildString += String.format("\n%s", commandLine[0]);
										}

										m_handler.collaboSocketConnectServerFailed(false, hostBuildString);
										break;
									}
								}
							}
						} catch(Exception e) {
							CmLog.error(e, "Exception check proxy");
						}
						// プロキシ接続が完了していない場合は受信を終了する
						if (m_proxyConnecting) {
							break;
						}
					}

					// pos is the start of the first unconsumed line in msgBuff, and it advances
					// past each newline handled.
					int pos = 0;
					byte[] msgBuff = m_bufData.getByteArray();

					for(int i = 0; i < readLength; i++) {
						// ハンドラ未設定をチェックします
						if(m_handler == null) {
		            	    CmLog.debug("[Received Socket Data] m_handle = nil ....");
							break;
						}

						// 改行コードを見つけるとパースします
						if(msgBuff[i] == '\n') {
							// CR/LFの場合はバッファから除外します
							int count = 0;
							if(i > 0 && msgBuff[i - 1] == '\r') {
								count = 1;
							}
							
							final String message = new String(msgBuff, pos, i - pos -count, "UTF-8");
							pos = i + 1;

							String[] strList = s_regexPacket.split(message, 3);
							// Empty lines, including the separator newline at the start of each
							// packet, fall here and are skipped.
							if(strList.length < 3) {
		            	        CmLog.info("\n[Packet Data] =================\n%s\nsize : %d\n-------------------------------",
		            	        		message.substring(0, Math.min(message.length(), 300)),
		            	        		message.length());
		            	        CmLog.info("SKIP : unknown format...");
								continue;
							}
							Map<String, Object> paramDic = parseParameter(strList[2]);

							// A missing or unparsable "binary" value yields -1, so only a PostData
							// with a positive size switches into binary mode.
							int binarySize = CmUtils.toInt(paramDic.get("binary"), -1);
							Object cmdType = paramDic.get("cmd");
							if (binarySize > 0 && cmdType != null && cmdType.equals("PostData")) {
								m_binaryModeRequiredSize = binarySize;
								m_binaryModeData = new ByteData();
								m_binaryModeParamDic = paramDic;
								m_binaryModeBoothId = strList[0];
								m_binaryModePacketNo = strList[1];
								// Payload bytes already in this buffer are taken at once. With
								// readLength 50, pos 20 and binary 100, 30 bytes are taken and 70
								// stay owed. i moves to 49 and pos to 50, so the loop ends and
								// nothing is kept as text.
								int bytesLength2 = Math.min(m_binaryModeRequiredSize, readLength - pos);
								if (bytesLength2 > 0) {
									m_binaryModeData.appendBytes(m_bufData.getByteArray(), pos, bytesLength2);
									m_binaryModeRequiredSize -= bytesLength2;
									binaryDataComplatedCheck();

									i += bytesLength2;
									pos = i + 1;
								}
							} else {
								receivedData(paramDic, strList[0], strList[1]);
							}
						}
					}
					// 処理したデータバイト数だけbufDataを更新する
					ByteData newBuff = new ByteData();
					if (pos < readLength) {
						newBuff.appendBytes(m_bufData.getByteArray(), pos, readLength - pos);
					}
					m_bufData = newBuff;
				} finally {
					if(m_handler != null) {
						m_handler.collaboSocketReceivingData(false);
					}
				}
			}
		} catch(Throwable e) {
			//ソケット接続時の例外処理
            CmLog.error(e, "[ReceiveDataAsync] Exception");
		} finally {
		    CmLog.debug("[ReceiveDataAsync] Exit");
			// 接続切れ時の処理
			m_bufData = null;
			if (!m_shutdown) {
			    close(true);
			}
		}
	}

	/**
	  * バイナリデータの受信完了を確認
	  */
	void binaryDataComplatedCheck() {
		if (m_binaryModeRequiredSize > 0) {
			return;
		}

		m_binaryModeParamDic.put("binaryData", m_binaryModeData);
		receivedData(m_binaryModeParamDic, m_binaryModeBoothId, m_binaryModePacketNo);

		m_binaryModeRequiredSize = 0;
		m_binaryModeData = null;
		m_binaryModeParamDic = null;
		m_binaryModeBoothId = null;
		m_binaryModePacketNo = null;
	}

	/**
	  * データ受信
	 * @param paramDic Map 受信パラメータ
	 * @param boothId String ブース名
	 * @param packetNo String パケット番号
	  */
	void receivedData(Map<String, Object> paramDic, String boothId, String packetNo) {
		if (m_handler == null) {
		    return;
		}

		m_handler.collaboSocketReceivedData(paramDic, boothId, packetNo);
	}

	/**
	 * paramをパースする
	 * @param param String パラメータ
	 */
	private Map<String, Object> parseParameter(String param) {
		Map<String, Object> paramDic = new HashMap<String, Object>();
		String[] strList = s_regexKey.split(param, 0);
		for (String item : strList) {
			String[] valueItem = s_regexValue.split(item, 2); // 2つに区切るだけ
			if (valueItem.length < 2) {
			    CmLog.info("SKIP : no value...");
				continue;
			}
			String key = valueItem[0];
			String value = valueItem[1];
			paramDic.put(key, value);
		}

		return paramDic;
	}

	/**
	 * 接続監視タイマー動作
	 */
	void onConnectingCheckTimer() {
		// 一定時間サーバーから応答がない場合は切断する
    	CmLog.debug("[NsCollaboSocket] no response from a server during %d. ", CONNECTING_TIMEOUT_SECOND);
		close(true);
	}

	/**
	  * 送信パケット番号取得
	  */
	String sendPacketNo() {
		synchronized (NsCollaboSocket.m_lockObject) {
			NsCollaboSocket.s_sendPacketNo++;
			return String.format("C%d", NsCollaboSocket.s_sendPacketNo);
		}
	}

	/**
	 * コマンド送信
	 * @param boothId String ブース名
	 * @return String パケット番号
	 */
	String postCommand(String boothId, String message) {
		return postCommand(boothId, message, null, false);
	}

	String postCommand(String boothId, String message, byte[] binary) {
		return postCommand(boothId, message, binary, false);
	}

	/**
	 * An empty message returns null without waiting. Otherwise the call waits in 100 ms steps for
	 * as long as the proxy handshake is pending, ignoring interrupts, and then returns null if
	 * sending is stopped (logout excepted) or no stream exists.
	 */
	String postCommand(String boothId, String message, byte[] binary, boolean isLogoutCmd) {
		if (message.length() == 0 ) {
			return null;
		}

		while(m_proxyConnecting) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		if((m_sendStopFlag && !isLogoutCmd) || m_oWriter == null) {
            CmLog.info("[MMJNsCollaboSocket] write canceld...");
			return null;
		}
		//送信データの作成
		String packetNo = sendPacketNo();
		// The packet starts with a newline, then boothId, tab, packet number, tab and the message.
		// The callers' messages end in "\n", so any binary payload follows directly after the
		// header line, as the receive side expects.
		String sendValue = String.format("\n%s\t%s\t%s", boothId, packetNo, message);
		//送信
		synchronized(m_sendLock) {
			//書き込み中の通知
			if (m_handler != null) {
				m_handler.collaboSocketSendingData(true);
			}
			try {
				CmLog.info("[MMJNsCollaboSocket] PostCommand : %s\nend : %s\nsize : %d",
						sendValue.substring(0, Math.min(sendValue.length(), 300)),
						sendValue.substring(Math.max(sendValue.length() - 10, 0)),
						sendValue.length());
				m_oWriter.write(sendValue.getBytes("UTF-8"));
				if (binary != null) {
					m_oWriter.write(binary);
				}
				m_oWriter.flush();
			} catch (Throwable e) {
	            CmLog.error(e, "[NsCollaboSocket] postCommand Failed");
				// A failed write closes with an event, but the packet number is still returned.
				close(true);
			} finally {
				//書き込み終了の通知
				if (m_handler != null) {
					m_handler.collaboSocketSendingData(false);
				}
			}
		}
		return packetNo;
	}

	/**
	 * 主にプロキシ接続時の OK 受信チェック用
	 */
	boolean isProxyConnectStream() {
		boolean bRet = false;

		int len = m_bufData.getLength();
		byte[] recvBuff = m_bufData.getByteArray();
		try {
			// 0x0d0a / 0x0d0a の到着でプロキシコネクトストリームの受信完了とみなす
			for (int i = 0; i < len; i++) {
				if (checkChar(recvBuff[i], '\r') && ((i + 1) < len) && checkChar(recvBuff[i + 1], '\n') && ((i + 2) < len) && checkChar(recvBuff[i + 2], '\r') && ((i + 3) < len) && checkChar(recvBuff[i + 3], '\n')) {
					bRet = true;
					break;

				}
			}

		} catch(Exception e) {
		}

		return bRet;
	}

	boolean checkChar(byte b1, int b2) {
		return (b1 == b2);
	}

	/*
	 * commandName : LoginRoom
	 */
	public String postCommandLoginWithRoomId(String roomId, String deviceId, String sessionId, String nickName) {
		// Room-level commands are addressed to booth "*".
		String cmd = String.format("cmd:LoginRoom rid:%s did:%s sid:%s name:%s\n", roomId, deviceId, sessionId, nickName);
		return postCommand("*", cmd);
	}

	/*
	 * commandName : LogoutRoom
	 */
	public String postCommandLogoutWithRoomId(String roomId) {
		// The flag is set before the send, so only this logout can still go out. Nothing in this
		// class clears it afterwards.
		m_sendStopFlag = true;
		String cmd = String.format("cmd:LogoutRoom rid:%s\n", roomId);
		return postCommand("*", cmd, null, true);
	}

	/*
	 * commandName : PostData
	 */
	public String postCommandDirection(String data, String boothId, boolean loop, boolean save, String ripOffSize) {
		// The text payload sits between the "a:" and "z:" markers. The format flag %d needs the
		// booleans as 1 or 0.
		String cmd = String.format("cmd:PostData loop:%d save:%d rsize:%s a: data:%s z:\n",
		             (loop ? 1 : 0),
		             (save ? 1 : 0),
		             ripOffSize,
		             data);
		return postCommand(boothId, cmd);
	}

	/*
	 * commandName : PostData
	 * description : バイナリー送信時
	 */
	public String postCommandDirectionBinary(byte[] data, String boothId, boolean loop, boolean save, String ripOffSize) {
		// The declared size equals data.length, which is how many raw bytes the receiving parser
		// will take after the header line.
		String cmd = String.format("cmd:PostData loop:%d save:%d rsize:%s binary:%d\n",
		             (loop ? 1 : 0),
		             (save ? 1 : 0),
		             ripOffSize,
		             data.length);
		return postCommand(boothId, cmd, data);
	}

	/*
	 * commandName : AttachBooth
	 */
	public String postCommandAttachBooth(String boothId, long lastSequence) {
		String cmd = String.format("cmd:AttachBooth bid:%s last:%d\n", boothId, lastSequence);
		return postCommand("*", cmd);
	}

	/*
	 * commandName : DetachBooth
	 */
	public String postCommandDetachBooth(String boothId) {
		String cmd = String.format("cmd:DetachBooth bid:%s\n", boothId);
		return postCommand("*", cmd);
	}

	/*
	 * commandName : AddNotifyBoothUpdated
	 */
	public String postCommandAddNotifyBoothUpdated(Map<String, Long> notifyBoothIdDic) {
		String bidseqList = "";
		// Builds a comma-separated list such as "a=1,b=3", in the map's iteration order.
		for (String boothId : notifyBoothIdDic.keySet()) {
			// 文字列連結 bid1=1,bid2=3,bid3=1 の順番
			if (bidseqList.length() > 0) {
				bidseqList += ",";
			}
			long seqId = notifyBoothIdDic.get(boothId);
			String concat = String.format("%s=%d", boothId, seqId);
			bidseqList += concat;
		}

		// An empty map sends nothing and returns null.
		if (bidseqList.length() == 0) {
			return null;
		}

		String cmd = String.format("cmd:AddNotifyBoothUpdated bidseq:%s\n", bidseqList);
		return postCommand("*", cmd);
	}

	/*
	 * commandName : ChangeMode
	 */
	public String postCommandChangeMode(String key, String value) {
		String cmd = String.format("cmd:ChangeMode key:%s value:%s\n", key, value);
		return postCommand("*", cmd);
	}

	/*
	 * commandName : ChangeProperty
	 */
	public String postCommandChangeProperty(String key, String value) {
		String cmd = String.format("cmd:ChangeProperty key:%s value:%s\n", key, value);
		return postCommand("*", cmd);
	}

	/*
	 * commandName : ChangeMembersMode
	 */
	public String postCommandChangeMembersMode(String userId, String key, String value) {
		String cmd = String.format("cmd:ChangeMembersMode userID:%s key:%s value:%s\n", userId, key, value);
		return postCommand("*", cmd);
	}

	/*
	 * commandName : ChangeMembersProperty
	 */
	public String postCommandChangeMembersProperty(String userId, String key, String value) {
		String cmd;
		// The userID field is left out entirely when no user is given, instead of being sent
		// empty.
		if (userId == null || userId.length() == 0) {
			cmd = String.format("cmd:ChangeMembersProperty key:%s value:%s\n", key, value);
		} else {
			cmd = String.format("cmd:ChangeMembersProperty userID:%s key:%s value:%s\n", userId, key, value);
		}
		return postCommand("*", cmd);
	}

	/*
	 * commandName : PingResult
	 */
	public String postCommandPingResult() {
		String cmd;
		cmd = String.format("cmd:PingResult\n");
		return postCommand("*", cmd);
	}

	/*
	 * commandName : ChangeMode2
	 */
	public String postCommandChangeMode2(String param) {
		// param is inserted verbatim, so the caller must supply well-formed space-separated
		// key:value tokens.
		String cmd = String.format("cmd:ChangeMode2 %s\n", param);
		return postCommand("*", cmd);
	}
}

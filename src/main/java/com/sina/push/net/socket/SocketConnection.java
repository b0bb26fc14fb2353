package com.sina.push.net.socket;

import android.content.Context;
import android.text.TextUtils;

import com.sina.push.exception.PushException;
import com.sina.push.gdid.NetworkType;
import com.sina.push.message.VersionMessage;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushStatsReport;
import com.sina.push.utils.PushUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A socket to a gateway. Opening it exchanges versions (type 0): the client sends its protocol
 * flag and the gateway answers 1 if it speaks that protocol; the flag of the answer is the
 * session id. Type 1 is a connect session, type 2 the login (and data) session.
 */
public class SocketConnection {

	/**
	 * Static and shared: every message encoder reads it. Each version exchange overwrites it.
	 */
	public static int sessionId = 0;

	/**
	 * Static and shared; each message encode takes it and increments it.
	 */
	public static int sequence = 0;

	private static final int CONNECT_TIMEOUT = 20 * 1000;

	private static final int REPLY_TIMEOUT = 20 * 1000;

	private Socket socket;

	private InputStream in;

	private OutputStream out;

	public SocketConnection(String host, int port, Context context, boolean useProxy, int type)
			throws IOException, PushException {
		// This check also refreshes NetworkType.current. No socket is created when the device is
		// offline.
		if (NetworkType.getNetStatus(context) == 0) {
			throw new IOException("NoSignalException");
		}
		PushStatsReport mpsLog = PreferenceUtil.getInstance(context).getMPSLog();
		mpsLog.setProxyFlag(useProxy ? 1 : 0);
		// The stats markers frame the socket and version phases for this session type.
		mpsLog.markSocketStart(type);
		socket = new Socket();
		try {
			socket.setKeepAlive(true);
			// The proxy is used only when asked for and when a default proxy host exists.
			String proxyHost = useProxy ? android.net.Proxy.getDefaultHost() : null;
			if (!TextUtils.isEmpty(proxyHost)) {
				int proxyPort = android.net.Proxy.getDefaultPort();
				// A proxy port of 0 or below falls back to 80.
				socket.connect(new InetSocketAddress(proxyHost, proxyPort > 0 ? proxyPort : 80), CONNECT_TIMEOUT);
				// Streams must be open before tunnel, which talks through them.
				openStreams();
				tunnel(host, port);
			} else {
				socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				openStreams();
			}
			mpsLog.markVersionStart(type);
			EncodedPacket reply = request(new VersionMessage().toPacket(context));
			// The reply must be type 0 with a 4-byte body that holds the value 1.
			if (reply.getType() != 0 || reply.getBody().length != 4 || PushUtil.bytesToInt(reply.getBody()) != 1) {
				throw new PushException("ProtocolVersion unmatch: " + reply);
			}
			// Masked to 0..255 before it is stored as an int.
			sessionId = reply.getFlag() & 0xff;
		} catch (IOException e) {
			// Any failure closes the socket before rethrowing, so a half-open connection is not
			// left behind.
			close();
			throw e;
		} catch (PushException e) {
			close();
			throw e;
		}
	}

	private void openStreams() throws IOException {
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	/**
	 * Asks an HTTP proxy for a tunnel to host:port.
	 */
	private void tunnel(String host, int port) throws IOException {
		String target = host + ":" + port;
		// A plain HTTP CONNECT request. The Host header repeats the target.
		out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes("US-ASCII"));
		out.flush();
		// For "HTTP/1.1 200 Connection established", parts[1] is "200".
		String status = readLine();
		// The proxy's headers end at a blank line. readLine throws if the stream ends first, so
		// this loop stops.
		while (readLine().length() > 0) {
			// skip the proxy's headers
		}
		String[] parts = status.split(" ");
		if (parts.length < 2 || !"200".equals(parts[1])) {
			throw new IOException("proxy refused tunnel: " + status);
		}
	}

	private String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Reads up to '\n' and drops every '\r'. Each byte becomes one char, so this holds only
		// for ASCII lines.
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		// End of stream with nothing read is an error. A partial last line is still returned.
		if (c == -1 && sb.length() == 0) {
			throw new IOException("proxy closed the connection");
		}
		return sb.toString();
	}

	/**
	 * Sends a packet and waits for one reply.
	 */
	public EncodedPacket request(EncodedPacket packet) throws IOException {
		// The reply wait is bounded to 20 seconds. If nothing arrives, read throws
		// SocketTimeoutException.
		socket.setSoTimeout(REPLY_TIMEOUT);
		try {
			send(packet);
			return EncodedPacket.read(in);
		} finally {
			try {
				// The timeout goes back to 0, so receive waits for as long as it takes.
				socket.setSoTimeout(0);
			} catch (IOException e) {
				// the socket is closed already
			}
		}
	}

	public void send(EncodedPacket packet) throws IOException {
		// One frame is written and flushed at a time, so frames from different threads never
		// interleave.
		synchronized (this) {
			out.write(packet.toBytes());
			out.flush();
		}
	}

	/**
	 * Blocks until the gateway sends a packet.
	 */
	public EncodedPacket receive() throws IOException {
		// No timeout applies here except one set by a request still in progress.
		return EncodedPacket.read(in);
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public Socket getSocket() {
		return socket;
	}
}

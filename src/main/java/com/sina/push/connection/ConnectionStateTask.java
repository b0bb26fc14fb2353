/*
 * Opens a socket to the first reachable push gateway, sends a connect message on it and hands the
 * parsed reply to the owning SocketPushTask, returning a numeric result code. The host list starts
 * from fixed entries and gets its third entry chosen from the network operator. An app-id range
 * rule and then the configured server may each replace the whole list, in that order, so the last
 * matching rule wins. Timing, addresses and errors go into the shared PushStatsReport taken from
 * preferences, and failures are passed to the task's ConnectionReporter.
 */
package com.sina.push.connection;

import android.content.Context;

import com.sina.push.datacenter.PushConfig;
import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ConnectMessage;
import com.sina.push.gdid.NetworkType;
import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthResponse;
import com.sina.push.response.Packet;
import com.sina.push.scheduler.SocketPushTask;
import com.sina.push.utils.ConnectionReporter;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushStatsReport;
import com.sina.push.utils.PushUtil;
import com.sina.push.utils.ServerConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

public class ConnectionStateTask implements PushState {

	/**
	 * Stats record shared through preferences; each step of execute writes into it, and the
	 * reporter either records or resets it.
	 */
	private PushStatsReport mpsLog;

	private PreferenceUtil preference;

	private SocketPushTask pushTask;

	private ConnectionReporter reporter;

	/**
	 * Replaced by hosts.length in the constructor; it bounds the retry loop, and every array later
	 * assigned to hosts also has three entries, so the bound still matches.
	 */
	private int hostCount = 3;

	/**
	 * Instance state: the backup slot and any wholesale replacement made in execute stay in place
	 * for later calls on this object.
	 */
	private String hosts[] = { "gateway.example",
			"gateway.example", "gateway.example" };

	private int port = 4828;

	private Context context;

	/**
	 * Reads preferences, reporter and context from the task once, so the task must already provide
	 * them when this state is built.
	 */
	public ConnectionStateTask(SocketPushTask task) {
		pushTask = task;
		preference = pushTask.getPreferences();
		reporter = pushTask.getLogReporter();
		mpsLog = preference.getMPSLog();
		hostCount = hosts.length;
		context = pushTask.getContext();
	}

	@Override
	public int execute() {
		LogUtil.info("PushTask.ConnectionState");
		SocketConnection connection = null;
		boolean isConnected = true;
		System.nanoTime();
		long mDsStartTime = System.currentTimeMillis();
		// The start time is stored before any host is tried, so it covers every retry.
		preference.setMPSConnectStartTime(mDsStartTime);
		mpsLog.updateConnectFlags();
		// Only slot 2 changes here; operator codes 1, 2 and 3 each pin a different backup address.
		if (NetworkType.getOperator(context) == 1) {
			LogUtil.info("ConnectionState: set backup ip to CMCC");
			hosts[2] = "203.0.113.1";
		} else if (NetworkType.getOperator(context) == 2) {
			LogUtil.info("ConnectionState: set backup ip to CUCC");
			hosts[2] = "203.0.113.2";
		} else if (NetworkType.getOperator(context) == 3) {
			LogUtil.info("ConnectionState: set backup ip to CT");
			hosts[2] = "203.0.113.3";

		} else {
			// Any other operator gets a clock-seeded random pick; Math.abs of the remainder by 2
			// is 0 or 1, e.g. nextInt() = -7 gives -7 % 2 = -1, abs 1, so the second address.
			Random ran = new Random(System.currentTimeMillis());
			int tmp = ran.nextInt();
			tmp = Math.abs(tmp % 2);
			switch (tmp) {
			case 0:
				hosts[2] = "203.0.113.1";
				break;
			case 1:
				hosts[2] = "203.0.113.2";
				break;
			case 2:
				hosts[2] = "203.0.113.3";
			}
		}
		// Runs after the operator choice, so it overwrites that backup with three copies of one
		// address.
		if (PushUtil.isAppIdInRange(context)) {
			hosts = new String[] { "203.0.113.4", "203.0.113.4",
					"203.0.113.4" };
			port = 4828;
		}

		// Checked last, so the configured server host and port override both earlier choices.
		if (PushConfig.connected) {
			hosts = new String[] { ServerConfig.serverHost,
					ServerConfig.serverHost, ServerConfig.serverHost };
			port = ServerConfig.serverPort;
		}
		LogUtil.info("mConnDNS:" + Arrays.toString(hosts));
		LogUtil.info("mConnPort:" + port);
		// Try each host in turn; only the failure of the last one is reported
		for (int i = 0; isConnected && i < hostCount; i++) {
			String dns;
			try {

				dns = hosts[i];
				// Index i is zero-based for the retry count but one-based for the per-attempt dns
				// and ip slots.
				mpsLog.setConnectRetryTime(i);
				mpsLog.putConnectDns(i + 1, dns + ":" + port);
				LogUtil.info("ConnectionState: isProxy = "
						+ SocketPushTask.isProxy() + ", isProxyEnabled = "
						+ preference.isProxyEnabled());
				// A proxy is used only when the task reports one and preferences allow it; if
				// opening fails, the exception moves the loop on to the next host.
				connection = new SocketConnection(dns, port, context,
						SocketPushTask.isProxy()
								&& preference.isProxyEnabled(), 1);

				mpsLog.putConnectIp(i + 1, connection.getSocket().getInetAddress()
						.getHostAddress()
						+ ":" + port);
				mpsLog.setLocalIp(connection.getSocket().getLocalAddress()
						.getHostAddress());
				// isConnected starts true and is cleared here, so the loop ends on the first host
				// whose socket opens.
				isConnected = false;
				// The gateway that answered is also the one to log in to.
				pushTask.setHost(dns);
				pushTask.setPort(port);
			} catch (IOException e) {
				LogUtil.error("Conn IOException:" + e.getMessage());
				// Failures on earlier hosts are only logged; the failure on the last host ends
				// execute with 48 without changing the task's state.
				if (i >= hostCount - 1) {
					LogUtil.error("ConnectionState: io Error", e);
					// A "NoSignalException" message resets the stats record instead of recording
					// it as an error.
					if (!"NoSignalException".equals(e.getMessage())) {
						mpsLog.setErrType(PushStatsReport.LEVEL_1);
						mpsLog.setErrorMsg("IOException when establish Socket : "
								+ e.getMessage());
						reporter.recordLog(mpsLog);
					} else {
						reporter.reset(mpsLog);
					}
					return 48;
				}
			} catch (PushException e) {
				LogUtil.error("Conn IOException:" + e.getMessage());
				if (i >= hostCount - 1) {
					LogUtil.error("ConnectionState: Data Error", e);
					mpsLog.setErrType(PushStatsReport.LEVEL_1);
					mpsLog.setErrorMsg("PushException when establish Socket : "
							+ e.getMessage());
					reporter.recordLog(mpsLog);
					return 48;
				}
			}
		}
		try{		
			String gateWay_ID = preference.getGateWay_ID();
			String appid = preference.getAppid();
			// Reaching here means the loop opened a socket, so connection is non-null.
			mpsLog.markConnectMsgStart();
			// Integer.parseInt needs the stored appid to be a decimal number.
			ConnectMessage connectMsg = new ConnectMessage(
					preference.getAid(), gateWay_ID, preference.getClient_ua(), Integer.parseInt(appid),
					preference.getGsid(), preference.getUid(), "",
					0);
			EncodedPacket data = connectMsg.encode();
			LogUtil.info("发送连接信息::" + connectMsg);

			// request sends the encoded connect message and returns the reply bytes; the socket is
			// closed before parsing, so it serves only this one exchange.
			data = connection.request(data);
			mpsLog.markConnectMsgEnd();
			connection.close();
			Packet response = BinMessageParser.parse(data);
			LogUtil.info("接收到连接信息::" + response);
			// An AuthResponse lets the task decide the result; any other packet moves the task to
			// idle and returns 49.
			if (response instanceof AuthResponse) {
				return pushTask.handleAuthResponse((AuthResponse) response);
			}
			closeConnection(connection);
			pushTask.setState(pushTask.getIdleState());
			return 49;
		}catch (PushParseException e) {
			closeConnection(connection);
			LogUtil.error("CoonnetionState: msg purse Error", e);
			mpsLog.setErrType(PushStatsReport.LEVEL_1);
			mpsLog.setErrorMsg("PushParseException when connect : "
					+ e.getMessage());

			reporter.recordLog(mpsLog);
			pushTask.setState(pushTask.getIdleState());
			return 48;
		} catch (IOException e) {
			closeConnection(connection);
			LogUtil.error("CoonnetionState: io Error:", e);
			mpsLog.setErrType(PushStatsReport.LEVEL_1);
			mpsLog.setErrorMsg("IOException when connect : "
					+ e.getMessage());
			reporter.recordLog(mpsLog);
			pushTask.setState(pushTask.getIdleState());
			return 48;
		} catch (PushException e) {
			closeConnection(connection);
			mpsLog.setErrType(PushStatsReport.LEVEL_1);
			mpsLog.setErrorMsg("PushException when connect : "
					+ e.getMessage());
			reporter.recordLog(mpsLog);
			LogUtil.error("ConnetionState: Data Error:", e);
			pushTask.setState(pushTask.getIdleState());
			return 48;
		}

	}

	/**
	 * The null check covers calls where no socket was ever assigned.
	 */
	private void closeConnection(SocketConnection connection) {
		if (connection != null) {
			connection.close();
		}
	}

	/**
	 * State id 1; isAfter compares only this number.
	 */
	@Override
	public int getStateId() {
		return 1;
	}

	/**
	 * Any state whose id is 1 counts, including another instance of this class.
	 */
	@Override
	public boolean isAfter(PushState aState) {
		return 1 == aState.getStateId();
	}

	@Override
	public String toString() {
		return "ConnectionState";
	}

}

/*
 * Logs in to the push server. It opens a SocketConnection to the task's host and port, stores it
 * on the task, sends a basic or extended login message and parses the single reply. A result of 0
 * moves the task to its data state with the socket left open. Any other result, or a caught
 * exception, closes the socket, moves the task to idle and returns a code, recording a stats entry
 * on every path but one.
 */
package com.sina.push.connection;

import android.content.Context;

import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ExtendedLoginMessage;
import com.sina.push.message.LoginMessage;
import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;
import com.sina.push.gdid.NetworkType;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.LoginResponsePacket;
import com.sina.push.response.Packet;
import com.sina.push.scheduler.SocketPushTask;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushStatsReport;
import com.sina.push.utils.PushUtil;

import java.io.IOException;
import java.net.UnknownHostException;

public class LoginState implements PushState {

	private SocketPushTask pushTask;

	private PreferenceUtil preference;

	private Context context;
	private PushStatsReport mpsLog;

	public LoginState(final SocketPushTask task) {
		this.pushTask = task;
		this.context = this.pushTask.getContext();
		this.preference = this.pushTask.getPreferences();
		mpsLog = preference.getMPSLog();
	}

	@Override
	public int execute() {
		LogUtil.info("PushTask.LoginState");
		final long startConnectTime = System.nanoTime();
		mpsLog.markConnectEnd();
		try {
			mpsLog.setLoginIp(pushTask.getHost() + ":" + pushTask.getPort());
			boolean use_proxy;
			// A proxy is used only when both the task-wide proxy flag and the proxy preference are
			// set.
			if (SocketPushTask.isProxy() && preference
					.isProxyEnabled()) {
				use_proxy = true;
			} else {
				use_proxy = false;
			}
			SocketConnection connection = new SocketConnection(
					pushTask.getHost(), pushTask.getPort(),
					this.context, use_proxy, 2);
			// The connection is stored on the task before login, so closeSocket here and the data
			// state both use this same connection.
			pushTask.setConnection(connection);
			String gateWay_ID = preference.getGateWay_ID();
			String version = preference.getVersion();
			int net_status = NetworkType.getNetStatus(context);
			LogUtil.info("net_status:" + net_status);
			LoginMessage loginMessage;
			// The extended message also carries the version and network status. A non-numeric app
			// id makes parseInt throw NumberFormatException, which none of the catches below
			// handle.
			if (PushUtil.useBasicLogin(context)) {
				loginMessage = new LoginMessage(gateWay_ID,
						Integer.parseInt(preference.getAppid()),
						preference.getAid(),
						0);
			} else
				loginMessage = new ExtendedLoginMessage(gateWay_ID,
						Integer.parseInt(preference.getAppid()),
						preference.getAid(),
						0, version,
						net_status);
			LogUtil.info("發出登錄消息::" + loginMessage.toString());
			mpsLog.markLoginMsgStart();
			EncodedPacket request = loginMessage.toPacket();
			// 1.write the auth request
			EncodedPacket response = pushTask.getConnection().request(request);
			Packet responsePacket = BinMessageParser.parse(response);
			LogUtil.debug("接收登錄消息::" + response);

			mpsLog.markLoginMsgEnd();

			// 2.analyze the auth response result
			int result = ((LoginResponsePacket) responsePacket).getResult();
			if (result == 0) {
				this.pushTask.setState(pushTask
						.getDataState());
				return 0;
			} else {
				mpsLog.setErrType(PushStatsReport.LEVEL_2);
				mpsLog.setErrorMsg("Login Failed");
				pushTask.getLogReporter().recordLog(mpsLog);
				closeSocket();
				this.pushTask.setState(pushTask
						.getIdleState());
				return 33;
			}

		} catch (UnknownHostException e) {
			closeSocket();
			mpsLog.setErrType(PushStatsReport.LEVEL_2);
			mpsLog.setErrorMsg("UnknownHostException: " + e.getMessage());
			pushTask.getLogReporter().recordLog(mpsLog);
			this.pushTask.setState(pushTask.getIdleState());
			return 49;

		} catch (PushParseException e) {
			closeSocket();
			LogUtil.error("LoginState: msg purse Error", e);
			mpsLog.setErrType(PushStatsReport.LEVEL_2);
			mpsLog.setErrorMsg("PushParseException: " + e.getMessage());
			pushTask.getLogReporter().recordLog(mpsLog);
			this.pushTask.setState(pushTask
					.getIdleState());
			return 48;

		} catch (IOException e) {
			closeSocket();
			LogUtil.error("LoginState: io Error", e);
			// An IOException whose message is exactly "NoSignalException" still closes the socket
			// and goes idle, but no stats entry is recorded.
			if (!"NoSignalException".equals(e.getMessage())) {
				mpsLog.setErrType(PushStatsReport.LEVEL_2);
				mpsLog.setErrorMsg("IOException: " + e.getMessage());
				pushTask.getLogReporter().recordLog(mpsLog);
			}

			this.pushTask.setState(pushTask
					.getIdleState());
			return 48;

		} catch (PushException e) {
			closeSocket();
			mpsLog.setErrType(PushStatsReport.LEVEL_2);
			mpsLog.setErrorMsg("PushException: " + e.getMessage());
			pushTask.getLogReporter().recordLog(mpsLog);
			LogUtil.error("LoginState: Data Error", e);
			this.pushTask.setState(pushTask
					.getIdleState());
			return 48;
		}
	}

	/**
	 * If the SocketConnection constructor threw, setConnection has not run, so this closes
	 * whatever connection the task held before, if any.
	 */
	private void closeSocket() {
		if (this.pushTask.getConnection() != null) {
			this.pushTask.getConnection().close();
		}
	}

	/**
	 * Returns true only when the given state's id is 2, which is this state's own id.
	 */
	@Override
	public boolean isAfter(final PushState state) {
		return 2 == state.getStateId();
	}

	@Override
	public int getStateId() {
		return 2;
	}

	@Override
	public String toString() {
		return "LoginState";
	}
}

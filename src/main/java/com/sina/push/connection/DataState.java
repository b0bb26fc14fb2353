/*
 * Runs the data phase of a push connection after login: it arms a heartbeat alarm, records timing
 * figures in the preferences, then loops reading packets from the task's connection, parsing each
 * one and dispatching it by type to handlers that mostly delegate to the shared SocketPushTask.
 * The loop ends only when a disconnect packet is handled or an exception escapes. On those paths
 * it records the stats log, moves the task to its idle state and returns a code. The finally block
 * runs on every exit: it cancels the heartbeat alarms, closes the socket, arms alarm 5 and stores
 * the measured duration.
 */
package com.sina.push.connection;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.CommandFeedBackMessage;
import com.sina.push.message.PushFeedBackMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.model.ControlInfo;
import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.ClickFeedBackPacket;
import com.sina.push.response.CommandPacket;
import com.sina.push.response.ConfigResponse;
import com.sina.push.response.ControlPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatAckResponse;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushAckResponse;
import com.sina.push.scheduler.PushServiceBridge;
import com.sina.push.scheduler.SocketPushTask;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.utils.ConnectionReporter;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushStatsReport;

import java.io.IOException;

public class DataState implements PushState {

	/**
	 * All collaborators are taken from the task in the constructor, so this state reads and writes
	 * the same connection, preferences and alarm manager as the task's other states.
	 */
	private SocketPushTask pushTask;
	private ConnectionReporter statistics;
	private PreferenceUtil preference;
	private Context context;
	private PushServiceBridge connection;
	private PushAlarmManager alarmManager;
	private PushStatsReport mpsLog;

	public DataState(final SocketPushTask task) {
		this.pushTask = task;
		this.context = this.pushTask.getContext();
		this.connection = task.getServiceHolder();
		this.preference = task.getPreferences();
		this.statistics = task.getLogReporter();
		this.alarmManager = task.getAlarmManager();
		mpsLog = preference.getMPSLog();
	}

	/**
	 * The broadcast is limited to this app's package by setPackage, and its action string ends
	 * with the app id.
	 */
	private void broadcastSwitchChannel() {
		ActionResult action = new ActionResult();
		// The switch-user flag is cleared once it is reported, so only the next broadcast says
		// SwitchUser and later ones say openChannel.
		if (pushTask.getSwitchUser()) {
			action.setAction("SwitchUser");
			pushTask.setSwitchUser(false);
		} else {
			action.setAction("openChannel");
		}
		action.setResultCode(1);

		final Intent i = new Intent();
		i.setPackage(context.getPackageName());
		i.putExtra("action", 10008);
		i.putExtra("KEY_MSG_ACTION_SWITCH_CHANNEL", action);
		i.setAction("com.sina.push.msg.broadcast." + preference.getAppid());
		context.sendBroadcast(i);
	}

	@Override
	public int execute() {
		LogUtil.info("PushTask.DataState");

		mpsLog.markDataStart();

		// The channel broadcast and the PushAckResponse branch below run only when the stored app
		// id is "1004".
		if ("1004".equals(preference.getAppid())) {
			broadcastSwitchChannel();
		}

		try {
			// Only one of the two heartbeat alarms is armed, and its first trigger is one interval
			// from now; the finally block cancels both.
			if (preference.isSmartHeartbeatEnable()) {
				LogUtil.info("smartHb enabled, send smart HB");
				pushTask.sendSmartHeartBeat();
				long now = SystemClock.elapsedRealtime();
				long smartHeartBeatInterval = pushTask
						.getSmartHeartBeatInterval();
				alarmManager.setAlarm(3,
						smartHeartBeatInterval, now + smartHeartBeatInterval);
			} else {
				LogUtil.info("smartHb disabled, send normal HB");
				pushTask.insertHeartBeat();
				long now = SystemClock.elapsedRealtime();
				long heartBeatInterval = pushTask.getHeartBeatInterval();
				alarmManager.setAlarm(2,
						heartBeatInterval, now + heartBeatInterval);
			}
			// Alarm 5 is cancelled while data flows and armed again for 600000 ms in the finally
			// block unless trigger-inactive is set.
			alarmManager.cancelAlarm(5);

			// The break makes this body run at most once, so it acts as an if. Example: stored
			// active time 50000 and task time 40000 give a gap of 10000 > 3000, which is recorded
			// together with the last connect time.
			while ((preference.getMPSLastActiveTime() - pushTask
					.getLastActiveMillis()) > 3000) {
				statistics.recordMPSDurationLog(context, preference
						.getMPSLastActiveTime()
						- pushTask.getLastActiveMillis(), pushTask
						.getLastActiveMillis(), preference
						.getMPSLastConnectTime());
				break;
			}
			// A connect start time of -1 means none is pending. Example: start 1000 and now 1450
			// store a connect time of 450 ms. The reset to -1 makes each start be measured only
			// once.
			if (preference.getMPSConnectStartTime() != -1) {
				long mpsConnectTime = (System.currentTimeMillis() - preference
						.getMPSConnectStartTime());
				LogUtil.info("connectDuration = " + mpsConnectTime
						+ ", ConnectStartTime ="
						+ preference.getMPSConnectStartTime());
				preference.setMPSConnectStartTime(-1);
				preference.setMPSLastConnectTime(mpsConnectTime);
			}

			// Both active stamps are set before reading, and the duration is cleared to 0, so the
			// finally block can measure this data phase from here.
			this.pushTask.setLastActiveMillis(System.currentTimeMillis());
			preference.setMPSLastActiveTime(System.currentTimeMillis());
			preference.setMPSDuration(0);
			while (true) {
				LogUtil.info("循环读取长连接数据并进行解析");
				final EncodedPacket receive = this.pushTask.getConnection()
						.receive();
				final Packet packet = BinMessageParser.parse(receive);
				LogUtil.info("接收到數據包::" + packet);
				// Every parsed packet refreshes both active stamps before dispatch, whatever its
				// type.
				preference.setMPSLastActiveTime(System.currentTimeMillis());
				preference.setPushLastActiveTime(System.currentTimeMillis());
				if (packet instanceof HeartBeatPacket) {
					LogUtil.verbose("PushTask.DataState.receiveHeartBeat");
					dealHeartBeatPacket(packet);
				} else if (packet instanceof ConfigResponse) {
					dealPushMsgPacket(packet);
				} else if (packet instanceof DisconnectPacket) {
					LogUtil.info("接收离线包！");
					return dealDisconnectPacket(packet);
				} else if (packet instanceof ClickFeedBackPacket) {
					dealClickFeedBackPacket(packet);
				} else if (packet instanceof ControlPacket) {
					dealControlPacket(packet);
				} else if (packet instanceof PushAckResponse
						&& "1004".equals(preference.getAppid())) {
					dealPushPacket(packet);
				} else if (packet instanceof HeartBeatAckResponse) {
					dealServerPacket(packet);
				} else if (packet instanceof CommandPacket) {
					dealCommandPacket(packet);
				}
			}
		} catch (InterruptedException e) {
			closeSocket();
			mpsLog.setErrType(PushStatsReport.LEVEL_3);
			mpsLog.setErrorMsg("InterruptedException: " + e.getMessage());
			mpsLog.markDataEnd();
			statistics.recordLog(mpsLog);
			pushTask.setState(pushTask.getIdleState());
			return 1;
		} catch (PushParseException e) {
			LogUtil.error("DataState: msg purse Error", e);
			mpsLog.setErrType(PushStatsReport.LEVEL_3);
			mpsLog.setErrorMsg("PushParseException: " + e.getMessage());
			mpsLog.markDataEnd();
			statistics.recordLog(mpsLog);
			pushTask.setState(pushTask.getIdleState());
			return 80;
		} catch (IOException e) {
			closeSocket();
			LogUtil.error("DataState IOExcption : ", e);
			mpsLog.setErrType(PushStatsReport.LEVEL_3);
			mpsLog.setErrorMsg("DataState IOException: " + e.getMessage());
			mpsLog.markDataEnd();
			statistics.recordLog(mpsLog);
			pushTask.setState(pushTask.getIdleState());
			return 48;
		} catch (PushException e) {
			closeSocket();
			mpsLog.setErrType(PushStatsReport.LEVEL_3);
			mpsLog.setErrorMsg("PushException: " + e.getMessage());
			mpsLog.markDataEnd();
			statistics.recordLog(mpsLog);
			LogUtil.error("DataState PushExcption : ", e);
			pushTask.setState(pushTask.getIdleState());
			return 48;
		} finally {
			alarmManager.cancelAlarm(2);
			alarmManager.cancelAlarm(3);
			pushTask.decreaseSmartHeartBeatLevel();
			pushTask.cancelHeartBeatTimeout();
			preference.setMPSLastActiveTime(System.currentTimeMillis());
			closeSocket();
			if (!preference.isTriggerInActive()) {
				long now = SystemClock.elapsedRealtime();
				alarmManager.setAlarm(5,
						600000L, now + 600000L);
			}
			// The active time was just set to now, so diff is the length of this data phase.
			// Example: 120000 ms lies between 3000 and 3600000 and is stored, while 2000 ms keeps
			// the 0 set at entry.
			long diff = preference.getMPSLastActiveTime()
					- pushTask.getLastActiveMillis();
			if (diff > 3000 && diff < 3600000) {
				LogUtil.info("socket offline, duration= " + diff + "ms");
				preference.setMPSDuration(diff);
			}
		}
	}

	private void closeSocket() {
		if (this.pushTask.getConnection() != null) {
			this.pushTask.getConnection().close();
		}
	}

	/**
	 * Types up to 100 are handled here, but only type 1 acts. It stores the value as the loggable
	 * flag, reads it back, and sends errno 0 if the two match, otherwise 1. Types above 100 are
	 * broadcast to the app as a ControlInfo. A send failure is rethrown to execute, which returns
	 * 48.
	 */
	private void dealControlPacket(Packet packet) throws IOException {
		ControlPacket controlPacket = ((ControlPacket) packet);
		if (controlPacket.getType() <= 100) {
			if (controlPacket.getType() == 1) {
				int flag = controlPacket.getValue();
				preference.setCommandLoggableFlag(flag);
				int newFlag = preference.getCommandLoggableFlag();
				LogUtil.verbose("setCommandLoggableFlag Result = " + newFlag);
				int errno = 1;
				if (flag == newFlag) {
					errno = 0;
				}

				CommandFeedBackMessage message = new CommandFeedBackMessage(
						controlPacket.getType(), flag, errno);
				try {
					EncodedPacket ReturnPro = message.encode();
					this.pushTask.getConnection().send(ReturnPro);
					LogUtil.debug("socket->send: " + message);
				} catch (IOException e) {
					throw e;
				}
			}
		} else {
			LogUtil.debug("控制指令大于100，透传给客户端处理");
			ControlInfo controlInfo = new ControlInfo();
			controlInfo.setType(controlPacket.getType());
			controlInfo.setValue(controlPacket.getValue());
			final Intent i = new Intent();
			i.setPackage(context.getPackageName());
			i.putExtra("action", 10004);
			i.putExtra("KEY_MSG_COMMAND_INFO", controlInfo);
			i.setAction("com.sina.push.msg.broadcast." + preference.getAppid());
			context.sendBroadcast(i);
		}

	}

	private void dealHeartBeatPacket(final Packet packet) {
		if (this.pushTask != null) {
			this.pushTask.dealHeartBeat((HeartBeatPacket) packet);
		}
	}

	/**
	 * The response is handed to the task first. A feedback message carrying the message id as a
	 * string and the aid is sent only when the feedback flag is 1.
	 */
	private void dealPushMsgPacket(Packet packet) throws IOException {
		ConfigResponse configResponse = ((ConfigResponse) packet);
		this.pushTask.dispatchResponse(configResponse);
		LogUtil.info("dealPushMsgPacket, isFeedBack = "
				+ configResponse.getFeedBackFlag());

		if (1 == configResponse.getFeedBackFlag()) {
			PushFeedBackMessage feedMessage = new PushFeedBackMessage(
					String.valueOf(configResponse.getMsgId()),
					preference.getAid());
			try {
				EncodedPacket ReturnPro = feedMessage.encode();
				this.pushTask.getConnection().send(ReturnPro);
				LogUtil.debug("socket->send: " + feedMessage);
			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * Example: first wait 5 and second wait 30 give a 5 s sleep, a close, stats recording, a 30 s
	 * sleep and a return of 0. A second wait of -1 skips the second sleep and returns 64. An
	 * interrupt in either sleep reaches execute's InterruptedException catch, which returns 1.
	 */
	private int dealDisconnectPacket(Packet packet)
			throws InterruptedException {
		try {
			DisconnectPacket dp = (DisconnectPacket) packet;
			int fristWaitTime = dp.getFirstWaitTime();
			int secondWaitTime = dp.getSecondWaitTime();
			Thread.sleep(fristWaitTime * 1000);
			this.pushTask.getConnection().close();

			mpsLog.setErrType(PushStatsReport.LEVEL_3);
			mpsLog.setErrorMsg("Receive Disconnect Packet");
			mpsLog.markDataEnd();
			statistics.recordLog(mpsLog);

			alarmManager.cancelAlarm(2);
			alarmManager.cancelAlarm(3);

			if (-1 == secondWaitTime) {
				pushTask.setState(pushTask.getIdleState());
				return 64;

			} else {

				Thread.sleep(secondWaitTime * 1000);
				pushTask.setState(pushTask.getIdleState());
				return 0;
			}

		} catch (InterruptedException e) {
			throw e;
		}
	}

	/**
	 * Result 0 drops the pending message from the task's map. Result 1 takes the pending message
	 * out and passes it back to the task through insertClickFeedBack. Any other result, or an id
	 * that is not in the map, leaves the map unchanged.
	 */
	private void dealClickFeedBackPacket(final Packet packet) {

		ClickFeedBackPacket clickfeedbackpacket = (ClickFeedBackPacket) packet;
		LogUtil.debug("ClickFeedBack received result : "
				+ clickfeedbackpacket.getResult());
		if (clickfeedbackpacket.getResult() == 0) {
			if (pushTask.getClickFeedBackMessages().containsKey(
					clickfeedbackpacket.getMsgId())) {
				pushTask.getClickFeedBackMessages().remove(
						clickfeedbackpacket.getMsgId());
				LogUtil.debug("ClickFeedBack received result = 0 and remove msgid from hashMap. ");
			}
		} else if (clickfeedbackpacket.getResult() == 1
				&& pushTask.getClickFeedBackMessages().containsKey(
						clickfeedbackpacket.getMsgId())) {
			ClickFeedBackMessage cfbm = (ClickFeedBackMessage) pushTask
					.getClickFeedBackMessages()
					.get(clickfeedbackpacket.getMsgId());
			pushTask.getClickFeedBackMessages().remove(
					clickfeedbackpacket.getMsgId());
			pushTask.insertClickFeedBack(cfbm);

		}
	}

	private void dealPushPacket(Packet packet) {
		PushAckResponse pushAckResponse = (PushAckResponse) packet;
		pushTask.dispatchPushAck(pushAckResponse);
	}

	private void dealServerPacket(Packet packet) {
		if (this.pushTask != null) {
			this.pushTask.dealSmartHeartBeatAck((HeartBeatAckResponse) packet);
		}
	}

	private void dealCommandPacket(Packet packet) {
		if (this.pushTask != null) {
			this.pushTask.dealSmartHeartBeat((CommandPacket) packet);
		}
	}

	/**
	 * Returns true only when the given state's id is 3, which is this state's own id.
	 */
	@Override
	public boolean isAfter(final PushState state) {
		return 3 == state.getStateId();
	}

	@Override
	public int getStateId() {
		return 3;
	}

	@Override
	public String toString() {
		return "DataState";
	}
}

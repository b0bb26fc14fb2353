/*
 * Gives a push service, in either its old or new form, one entry point to the SocketPushTask it
 * owns. Each constructor stores only its own service kind, so the other getter returns null, and
 * builds the task with this bridge. Nearly every call forwards to that task; message-sending calls
 * encode the message first and drop a null message.
 */
package com.sina.push.scheduler;

import android.content.Context;
import android.content.Intent;

import com.sina.push.message.BusinessMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.ReverseHeartBeatMessage;
import com.sina.push.message.SmartHeartBeatMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

public class PushServiceBridge {
	/**
	 * Exactly one of these two is set, by whichever constructor ran.
	 */
	private SinaPushService pushService;
	private SinaPushNewService pushNewService;
	private SocketPushTask dispatcher;
	private Context context;

	public PushServiceBridge(SinaPushService pushService) {
		this.pushService = pushService;
		context = this.pushService.getApplicationContext();
		dispatcher = new SocketPushTask(this);
	}

	public PushServiceBridge(SinaPushNewService pushNewService) {
		this.pushNewService = pushNewService;
		context = this.pushNewService.getApplicationContext();
		dispatcher = new SocketPushTask(this);
	}

	public void startPushRunner() {
		if (dispatcher != null) {
			dispatcher.startPushRunner();
		}
	}

	/**
	 * Forwards the three triggers unchanged to the task's socket check.
	 */
	public void updateState(boolean resetFlag, boolean networkChanged,
			boolean alarmTriggered) {
		if (dispatcher != null) {
			dispatcher
					.checkSocketPush(resetFlag, networkChanged, alarmTriggered);
		}
	}

	public void pause() {
		if (dispatcher != null) {
			dispatcher.stopPushRunner();
		}
	}

	public void resume() {
		if (dispatcher != null) {
			dispatcher.restartPushRunner();
		}
	}

	public void setSwitchUser(boolean switchUser) {
		if (dispatcher != null) {
			dispatcher.setSwitchUser(switchUser);
		}
	}

	/**
	 * reconnTimes and the connection state are only logged; the broadcast carries just the action
	 * code 10009, is limited to this app's package, and uses an action ending in the app id.
	 */
	public void sendReconnectBroadcast(long reconnTimes) {
		LogUtil.info("长连接中死循環状态:" + isLongConnected());
		// 0 and 1 are the two known states; any other value logs as unknown.
		switch (getConnectionState()) {
		case 0:
			LogUtil.info("線程长连接連接狀態:不可用");
			break;
		case 1:
			LogUtil.info("線程长连接連接狀態:可用");
			break;
		default:
			LogUtil.info("線程长连接連接狀態:未知");
			break;
		}
		LogUtil.info("长连接重试次数:" + reconnTimes);
		Intent intent = new Intent();
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10009);
		intent.setAction("com.sina.push.msg.broadcast."
				+ PreferenceUtil.getInstance(context).getAppid());
		context.sendBroadcast(intent);
	}

	private boolean isLongConnected() {
		boolean isLong = false;
		if (dispatcher != null) {
			isLong = dispatcher.isPushRunning();
		}
		return isLong;
	}

	/**
	 * Returns 0 when there is no task, the same value that is logged as unavailable.
	 */
	public int getConnectionState() {
		int state = 0;
		if (dispatcher != null) {
			state = dispatcher.getConnectionState();
		}
		return state;
	}

	/**
	 * Returns the task field as it is, null only if no task was built.
	 */
	public SocketPushTask getDispatcher() {
		if (dispatcher != null) {
			return dispatcher;
		}
		return null;
	}

	public SinaPushService getPushService() {
		return pushService;
	}

	public SinaPushNewService getPushNewService() {
		return pushNewService;
	}

	public void sendDeleteFeedback(DeleteFeedBackMessage message) {
		if (dispatcher != null) {
			dispatcher.insertDeleteFeedBack(message);
		}
	}

	public void insertHeartBeat() {
		if (dispatcher != null) {
			dispatcher.insertHeartBeat();
		}
	}

	public void sendClickFeedback(ClickFeedBackMessage message) {
		if (dispatcher != null) {
			dispatcher.insertClickFeedBack(message);
		}
	}

	/**
	 * Changing either flag restarts the socket push on the task.
	 */
	public void setConnectionFlags(boolean isProxy, boolean isBTAddr) {
		if (dispatcher != null) {
			dispatcher.restartSocketPushByProxy(isProxy, isBTAddr);
		}
	}

	public void sendUpload(UploadMessage uploadMessage) {
		if (uploadMessage != null) {
			if (dispatcher != null) {
				dispatcher.sendUploadMessage(uploadMessage.encode());
			}
		}
	}

	public void setEnabled(boolean enabled) {
		if (dispatcher != null) {
			dispatcher.setReconnectEnabled(enabled);
		}
	}

	/**
	 * This group guards only against a null message before sending its encoded bytes.
	 */
	public void sendBusinessMessage(BusinessMessage businessMessage) {
		if (businessMessage != null) {
			dispatcher.sendUploadBusinessMessage(businessMessage.encode());
		}
	}

	public void sendHeartBeat(HeartBeatMessage heartBeatMessage) {
		if (heartBeatMessage != null) {
			dispatcher.sendHeartBeat(heartBeatMessage.encode());
		}
	}

	public void sendFeedBackAck(ClickFeedBackMessage clickFeedBackMessage) {
		if (clickFeedBackMessage != null) {
			dispatcher.sendClickFeedBack(clickFeedBackMessage.encode());
		}

	}

	public void sendDeleteFeedbackAck(
			DeleteFeedBackMessage deleteFeedBackMessage) {
		if (deleteFeedBackMessage != null) {
			dispatcher.sendDeleteFeedBack(deleteFeedBackMessage.encode());
		}

	}

	public void sendSmartHeartBeat() {
		if (dispatcher != null) {
			dispatcher.sendSmartHeartBeat();
		}
	}

	/**
	 * A reverse heartbeat is sent through the task's feedback channel, not its heartbeat one.
	 */
	public void sendReverseHeartBeat(ReverseHeartBeatMessage message) {
		if (message != null) {
			dispatcher.sendFeedBack(message.encode());
		}
	}

	/**
	 * Both heartbeat kinds share the task's sendHeartBeat path once encoded.
	 */
	public void sendSmartHeartBeat(SmartHeartBeatMessage message) {
		if (message != null) {
			dispatcher.sendHeartBeat(message.encode());
		}
	}

	/**
	 * True when the task reports being in its data state.
	 */
	public boolean isReady() {
		return dispatcher.isDataState();
	}

	public void resetSmartHeartBeatLevel() {
		if (dispatcher != null) {
			dispatcher.resetSmartHeartBeatLevel();
		}
	}

}

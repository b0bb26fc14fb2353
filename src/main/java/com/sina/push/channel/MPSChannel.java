/*
 * Maps the command codes the push service hands to a channel onto the PushServiceBridge built for
 * that service. Lifecycle codes start, pause or resume the bridge's push runner, and state codes
 * ask the bridge to update its state. Codes that carry a message object in their extra send that
 * message through the bridge. open and close take the same paths as the start and pause codes. The
 * bridge is the only state; either constructor creates it, so every call on one channel goes to
 * the same bridge.
 */
package com.sina.push.channel;

import com.sina.push.message.BusinessMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.ReverseHeartBeatMessage;
import com.sina.push.message.SmartHeartBeatMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.scheduler.PushServiceBridge;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

/**
 * The channel over the gateway's long connection: it turns service commands into calls on the
 * PushServiceBridge.
 */
public class MPSChannel implements Channel {

	/**
	 * Made once per channel; the two constructors differ only in which kind of service the bridge
	 * is built for.
	 */
	private final PushServiceBridge bridge;

	public MPSChannel(SinaPushService service) {
		bridge = new PushServiceBridge(service);
	}

	public MPSChannel(SinaPushNewService service) {
		bridge = new PushServiceBridge(service);
	}

	/**
	 * Dispatches on getCmdCode, and unknown codes are only logged. For the sending codes, the
	 * command's extra must be the message class cast on that branch, or the cast throws
	 * ClassCastException out of this method.
	 */
	@Override
	public void handleCommand(Command command) {
		int cmd = command.getCmdCode();
		switch (cmd) {
		case 500:
		case 610:
			// start the runner if it is not running
			bridge.startPushRunner();
			break;
		case 501:
			bridge.pause();
			break;
		case 603:
			// the gdid registration gave up: connect anew
			bridge.resume();
			break;
		case 505:
		case 605:
			// network changed
			bridge.updateState(true, true, false);
			break;
		case 506:
		case 618:
		case 620:
			// service restarted, screen or foreground changed
			bridge.updateState(true, false, false);
			break;
		case PushAlarmManager.CMD_ALARM:
			onAlarm(command);
			break;
		// A readiness query whose answer is written back into the command, so the caller reads it
		// after this returns; when the bridge is not ready, the param is left as it was.
		case 611:
			if (bridge.isReady()) {
				command.setParam("1");
			}
			break;
		case 608:
			bridge.sendUpload((UploadMessage) command.getExtra());
			break;
		case 613:
			bridge.sendBusinessMessage((BusinessMessage) command.getExtra());
			break;
		case 615:
			bridge.sendHeartBeat((HeartBeatMessage) command.getExtra());
			break;
		case 616:
			bridge.sendFeedBackAck((ClickFeedBackMessage) command.getExtra());
			break;
		case 617:
			bridge.sendDeleteFeedbackAck((DeleteFeedBackMessage) command.getExtra());
			break;
		case 622:
			bridge.sendReverseHeartBeat((ReverseHeartBeatMessage) command.getExtra());
			break;
		case 623:
			bridge.sendSmartHeartBeat((SmartHeartBeatMessage) command.getExtra());
			break;
		default:
			LogUtil.info("MPSChannel: command " + cmd + " not handled");
			break;
		}
	}

	/**
	 * Alarm 2 sends a heartbeat, 3 a smart heartbeat, any other checks the connection.
	 */
	private void onAlarm(Command command) {
		String[] params = command.getParams();
		// Missing or empty params give the empty type, which falls to the last branch: an alarm
		// with no params only calls updateState(false, false, true).
		String type = params != null && params.length > 0 ? params[0] : "";
		LogUtil.info("MPSChannel: alarm " + type);
		if ("2".equals(type)) {
			bridge.insertHeartBeat();
		} else if ("3".equals(type)) {
			bridge.sendSmartHeartBeat();
		} else {
			bridge.updateState(false, false, true);
		}
	}

	@Override
	public void open() {
		bridge.startPushRunner();
	}

	@Override
	public void close() {
		bridge.pause();
	}

	@Override
	public String toString() {
		return "MPSChannel";
	}
}

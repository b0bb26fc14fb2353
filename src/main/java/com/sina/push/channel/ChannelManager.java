/*
 * Keeps at most one live channel for a push service and routes each command to it, creating,
 * replacing or closing that channel as the command requires. handleCommand switches on the command
 * code: 500 stores the app's settings from the command's parameters and opens a channel unless a
 * matching one exists, and 501 closes the channel and stops the service. 505 either builds a
 * channel or forwards the connectivity change, and every other code makes sure a channel exists
 * before forwarding. State lives in the channel field and the PreferenceUtil instance; initChannel
 * opens a channel only after pushInit has been set to 1, which onChannelOperation does first.
 */
package com.sina.push.channel;

import android.content.Context;
import android.content.Intent;

import com.sina.push.model.Command;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushGreySwitch;
import com.sina.push.utils.PushUtil;

public class ChannelManager {
	private Context context;

	/**
	 * Null means no channel exists; getChannelState turns this into -1 or 0.
	 */
	private Channel channel;
	private SinaPushService service;

	/**
	 * Copied from preferences on each initChannel and passed to the factory.
	 */
	private int channelType = 0;
	private PreferenceUtil preferences;
	private SinaPushNewService newService;

	/**
	 * Each constructor fills only one of service and newService; initChannel and closeChannel
	 * check service first, then newService.
	 */
	public ChannelManager(SinaPushNewService newService) {
		this.newService = newService;
		this.context = this.newService.getApplicationContext();
		this.preferences = PreferenceUtil.getInstance(this.context);
	}

	public ChannelManager(SinaPushService service) {
		this.service = service;
		this.context = this.service.getApplicationContext();
		this.preferences = PreferenceUtil.getInstance(this.context);
	}

	/**
	 * Synchronized so that opening, replacing and closing the channel from different threads
	 * cannot interleave. A null command is ignored.
	 */
	public synchronized void handleCommand(Command command) {
		if (command == null) {
			return;
		}
		LogUtil.initTag(this.preferences.getAppid());
		int cmd = command.getCmdCode();
		switch (cmd) {
		case 500:
			onChannelOperation(command);
			break;
		case 501:
			closeChannel();
			break;
		case 505:
			
			LogUtil.info("CMD_CONNECTIVITY_CHANGED: " + this.channel);

			// A missing channel is rebuilt, still subject to the pushInit check in initChannel; an
			// existing one handles the connectivity change itself.
			if (this.channel == null) {
				initChannel();
			} else {
				this.channel.handleCommand(command);
			}
			break;
		case 506:
			// Records orgType 1, then handles the command like any other code.
			this.preferences.setOrgType(1);
			defaultAction(command);
			break;
		default:
			defaultAction(command);
			break;
		}
	}

	private void defaultAction(Command command) {
		LogUtil.info("defaultAction command:" + command.getCmdCode());
		int state = getChannelState();
		if (state == -1) {
			// 没有任何渠道哦，需要重新ChannelFactory.createChannel出一个
			LogUtil.info("没有任何通道，需要重新初始化");
			initChannel();
		} else {
			LogUtil.info("通道存在，不需要重新初始化");
		}
		// If initChannel could not build a channel because push was not initialized, the command
		// is dropped here.
		if (this.channel != null) {
			this.channel.handleCommand(command);
		}
	}

	private void onChannelOperation(Command command) {
		// Set first so that initChannel, reached in the else branch below, passes its pushInit
		// check.
		this.preferences.setPushInit(1);
		int type = command.getChannelCode();
		int state = getChannelState();
		LogUtil.info("current running Channel=" + state);

		this.preferences.setPushChannelType(type);

		String[] params = command.getParams();

		LogUtil.debug("ChannelManager.onChannelOperation:[cmdCode=" + command.getCmdCode() + ",params=" + PushUtil.joinArray(params) + "]");
		// Only 4 or 6 parameters are stored; with any other count the saved settings stay as they
		// were, but the channel is still opened below. For appid "1004", params 1 to 3 are wm,
		// from and version. For any other appid, params 2 and 3 are wm and from, and params 1 is
		// not read.
		if (params != null && (params.length == 4 || params.length == 6)) {
			LogUtil.initTag(params[0]);
			this.preferences.setAppid(params[0]);

			// The action is a prefix chosen by the grey switch plus the appid, e.g. "1104" with
			// the switch off gives "sina.push.action.service.1104".
			if (PushGreySwitch.isNewServiceEnabled(context)) {
				this.preferences.setServiceAction("sina.push.action.new.service." + params[0]);
			} else {
				this.preferences.setServiceAction("sina.push.action.service." + params[0]);
			}

			if ("1004".equals(params[0])) {
				this.preferences.setChannelId(params[0]);
				this.preferences.setWM(params[1]);
				this.preferences.setFrom(params[2]);
				this.preferences.setVersion(params[3]);
			} else {
				this.preferences.setChannelId(params[0]);
				this.preferences.setWM(params[2]);
				this.preferences.setFrom(params[3]);
			}
			if (params.length == 6) {
				this.preferences.setUid(params[4]);
				this.preferences.setGsid(params[5]);
			}
		}
		// getChannelState returns 0 for any live channel, so a live channel is reused only when
		// the requested type is 0; a request for type 1 takes the else branch and replaces it.
		if (state != -1 && this.channel != null && type == state) {
				LogUtil.info("Channel[type=" + type + "] already exists!");
			LogUtil.info("Channel[type=" + type + "] already exists! currentChannel:" + this.channel);
			if (this.channel != null) {
				// Code 610 with the channel code lets the existing channel react as if it had just
				// connected.
				Command opneCmd = new Command();
				opneCmd.setChannelCode(type);
				opneCmd.setCmdCode(610);
				
				LogUtil.info("trigger CMD_CHANNEL_CONNECTED!");
				this.channel.handleCommand(opneCmd);
			}

			// 通道已存在时，单独广播当前保存的gdid
			GdidServiceMsg msg = new GdidServiceMsg();
			msg.setAppId(this.preferences.getAppid());
			msg.setGdid(this.preferences.getGdid());
			Intent intent = new Intent("com.sina.push.msg.broadcast." + this.preferences.getAppid());
			intent.putExtra("action", 10003);
			intent.putExtra("KEY_MSG_GDID", msg.getParams());
			// setPackage limits delivery of the broadcast to this app's own package.
			intent.setPackage(context.getPackageName());
			this.context.sendBroadcast(intent);
			
			LogUtil.debug("gdid has not changed in channel already exists!" + this.preferences.getGdid());
		
			LogUtil.warning("Channel[type=" + type + "] already exists!");
		} else {
			initChannel();
			LogUtil.info("init Channel successed!" + PushUtil.joinArray(params));
		}
	}

	private void initChannel() {
		// Without pushInit 1 no channel is built; a KeepAliveTask holding this manager runs on a
		// new thread instead.
		if (this.preferences.getPushInit() != 1) {
			LogUtil.initTag(this.preferences.getAppid());
			LogUtil.error("未先初始化而进行保活,结束此次保活");
			
			// 未初始化时改为启动保活任务
			KeepAliveTask task = new KeepAliveTask(this);
			new Thread(task).start();
			return;
		}
		this.channelType = this.preferences.getPushChannelType();
		LogUtil.info("ChannelManager.initChannel=" + this.channelType);

		LogUtil.info("initChannel channel previous:" + this.channel);
		// The old channel is closed before a new one is made, so this manager never holds two open
		// channels.
		if (this.channel != null) {
			this.channel.close();
			this.channel = null;
		}
		if (this.service != null)
			this.channel = ChannelFactory.createChannel(this.service, this.channelType);
		else if (this.newService != null)
			this.channel = ChannelFactory.createChannel(this.newService, this.channelType);
		LogUtil.info("initChannel channel post:" + this.channel);

		if (this.channel != null)
			this.channel.open();
	}

	private void closeChannel() {
		LogUtil.info("ChannelManager.closeChannel=" + this.channelType);
		if (this.channel != null) {
			this.channel.close();
			this.channel = null;
		}
		// After closing, the owning service is asked to stop itself with a delay.
		if (this.service != null)
			this.service.stopSelfDelayed();
		else if (this.newService != null) {
			this.newService.stopSelfDelayed();
		}
	}

	/**
	 * Returns -1 without a channel and 0 otherwise; the result does not carry the channel's type.
	 */
	int getChannelState() {
		if (channel == null) {
			return -1;
		} else {
			return 0;
		}
	}
}

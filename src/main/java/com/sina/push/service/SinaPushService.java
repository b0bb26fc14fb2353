/*
 * Started-Service form of the push service, entered through onStart and run in the foreground. It
 * has the same setup, routing and teardown as SinaPushNewService, but without the adapter receiver
 * or the 624 keep-alive. onCreate registers receivers and builds the channel, the alarm manager, a
 * PushMessageDispatcher for incoming data and a MessageSendHandler for outgoing messages, then
 * calls startForeground. Each start intent becomes a Command: 608 and 613 are queued for sending,
 * and other codes go to the ChannelManager. Packets given to handlePushPacket are filtered by the
 * dispatcher's duplicate ids and queued for dispatch.
 */
package com.sina.push.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.sina.push.channel.ChannelManager;
import com.sina.push.gdid.NetworkType;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.model.WesyncData;
import com.sina.push.packetprocess.PacketProcessor;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.parser.PacketParser;
import com.sina.push.receiver.LangChangeReceiver;
import com.sina.push.response.ConfigResponse;
import com.sina.push.response.PushAckResponse;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.BusinessServiceMessage;
import com.sina.push.service.message.PushDataServiceMessage;
import com.sina.push.service.message.ServiceMessage;
import com.sina.push.service.message.UploadServiceMessage;
import com.sina.push.utils.ConnectionReporter;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.NotificationChannelHelper;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushStatsReport;
import com.sina.push.utils.PushUtil;

import java.util.Random;
import java.util.UUID;

public class SinaPushService extends Service {

	private Context appContext;

	/**
	 * 包名等配置从SharePreference或者Context中得到
	 */
	private PreferenceUtil preferenceUtil = null;

	private PushMessageDispatcher messageDispatcher = null;

	private MessageSendHandler dispatcher = null;

	/* 主通道获得 */
	private ChannelManager channel = null;

	private PacketProcessor packetProcessor;

	PushAlarmManager alarmManager;

	private ConnectionReporter configManager;

	/**
	 * Set by stopSelfDelayed and read by PushMessageDispatcher, which discards messages while it
	 * is true.
	 */
	private boolean stopping = false;

	/**
	 * Bound to the looper of the thread that constructs the service, which is where the delayed
	 * ServiceShutdownTask runs.
	 */
	private Handler handler = new Handler();

	private BroadcastReceiver langChangeReceiver;
	private BroadcastReceiver showDialogReceiver;

	@Override
	public void onCreate() {
		appContext = getApplicationContext();
		preferenceUtil = PreferenceUtil.getInstance(appContext);
		configManager = ConnectionReporter.getInstance(appContext);
		LogUtil.initTag("1004");
		LogUtil.info("SinaPushService.onCreate: [push="+preferenceUtil.isPushServiceEnabled()
				+",gdid="+preferenceUtil.getGdid()
				+",appid="+preferenceUtil.getAppid()
				+",aid="+preferenceUtil.getAid()
				+",uid="+preferenceUtil.getUid()+"]");
		initialize();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Command command = new Command(intent);
		LogUtil.info("SinaPushService onStart: "+command.toString()+",time:"+System.currentTimeMillis());
		if (command != null
				&& (command.getCmdCode() == 608
					|| command.getCmdCode() == 613)) {

			// Appid "1004" turns 608 into an UploadMessage with a generated id; 613, and 608 under
			// other appids, become a BusinessMessage. Both are dropped if the send handler is
			// null.
			if("1004".equals(preferenceUtil.getAppid())
					&& command.getCmdCode() == 608){

				byte[] businessMsg = command.getData();
				UploadMessage msg = new UploadMessage(businessMsg, generateMessageId());

				UploadServiceMessage serviceMessage = new UploadServiceMessage();
				serviceMessage.setAppId(preferenceUtil.getAppid());
				serviceMessage.setUploadMessage(msg);
				if (dispatcher != null) {
					dispatcher.insertMessage(serviceMessage);
				}
			}else {
				byte[] businessMsg = command.getData();
				BusinessMessage msg = new BusinessMessage(businessMsg);

				BusinessServiceMessage serviceMessage = new BusinessServiceMessage();
				serviceMessage.setAppId(preferenceUtil.getAppid());
				serviceMessage.setBusinessMessage(msg);
				if (dispatcher != null) {
					dispatcher.insertMessage(serviceMessage);
				}
			}
		} else {
			// Any other code goes to the channel and is ignored after onDestroy has set channel to
			// null.
			if (command != null && channel != null) {
				channel.handleCommand(command);
			}
		}
		super.onStart(intent, startId);
	}

	private static String generateMessageId() {
		// The random part is always seven digits (1000000 to 9999998) after the epoch seconds;
		// seconds 12345 with 1234567 give "mpc123451234567".
		int random = new Random().nextInt(8999999) + 1000000;
		return "mpc" + (int) (System.currentTimeMillis() / 1000) + random;
	}

	public void stopSelfDelayed(){
		// The flag is raised before the one-second delay, so the dispatcher drops messages until
		// ServiceShutdownTask runs.
		stopping = true;
		LogUtil.info("SinaPushService::delay 1S,  stopSelf()");
		handler.postDelayed(new ServiceShutdownTask(this), 1000);
	}

	@Override
	public void onDestroy() {
		LogUtil.info("onDestroy! appid="+preferenceUtil.getAppid());
		preferenceUtil.getMPSLog().markLastConnect();
		preferenceUtil.getMPSLog().setErrType(PushStatsReport.LEVEL_6);
		preferenceUtil.getMPSLog().setErrorMsg("Service onDestroy");
		configManager.recordLog(preferenceUtil.getMPSLog());
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());

		if(langChangeReceiver != null){
			unregisterReceiver(langChangeReceiver);
		}

		if(showDialogReceiver != null){
			unregisterReceiver(showDialogReceiver);
		}

		// The channel receives command 501 before the reference is cleared, so later start
		// commands no longer reach it.
		if (channel != null) {
			Command command = new Command();
			command.setCmdCode(501);
			channel.handleCommand(command);
			channel = null;
		}
		// A failing alarm manager is logged so that teardown still reaches the dispatcher and send
		// handler.
		try {
			if (alarmManager != null) {
				alarmManager.cancel();
				alarmManager.release();
			}
		}catch (Exception e){
			LogUtil.error("SinaPushService PushAlarmManager error",e);
			e.printStackTrace();
		}

		if (messageDispatcher != null) {
			// This also saves the cached push ids to the pushdata table for the next start.
			messageDispatcher.shutdown();
		}

		if (dispatcher != null) {
			dispatcher.stop();
		}
		// Reverses the enabled and can-push flags that initialize set.
		preferenceUtil.setPushServiceEnabled(false);
		preferenceUtil.setCanPushFlag(0);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null lets clients start this service but not bind to it.
		return null;
	}

	private void initialize() {
		LogUtil.info("初始化SinaPushService....");

		configManager.flushLogs();
		preferenceUtil.getMPSLog().markServiceStart();

		/** 标记服务已经先启动*/
		preferenceUtil.setPushServiceEnabled(true);
		preferenceUtil.setCanPushFlag(1);
		/** 每次启动后都产生新的UUID	*/
		preferenceUtil.setUUID(UUID.randomUUID().toString());
		// This must be built before PushMessageDispatcher, whose constructor reads
		// getPacketProcessor(); otherwise the dispatcher would keep null.
		packetProcessor = new PacketProcessor(this);

		langChangeReceiver = new LangChangeReceiver();
		registerReceiver(langChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

		showDialogReceiver = new ShowDialogBroadcastReceiver();
		// the manifest's appid: the one command 500 stores comes after onCreate
		registerReceiver(showDialogReceiver, new IntentFilter("com.sina.showdialog.action." + PushUtil.MetaDataReader.getMetaInt(this, "sinapush_appid")));
		NetworkType.initGdid(getApplicationContext());

		/** 准备发送／接受消息的两条线程 */
		channel = new ChannelManager(this);
		alarmManager = new PushAlarmManager(this);

		// Starts the incoming dispatch thread and the outgoing send handler before entering the
		// foreground.
		messageDispatcher = new PushMessageDispatcher(this);
		messageDispatcher.startDispatching();
		dispatcher = new MessageSendHandler(this);
		dispatcher.start();

		try {
			// Any failure to enter the foreground is caught, so it never aborts initialization. The
			// notification needs an id other than 0 and, from Android 8, a channel: the SDK's quiet one.
			NotificationChannelHelper.getInstance(this);
			startForeground(2, new NotificationCompat.Builder(this, "weibo_push_channel_dnd").build());
		} catch (Throwable t) {
			t.printStackTrace();
		}

		/** 上报startService的时间 */
		if(preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor() > 3000){
			configManager.recordPushDurationLog(appContext, preferenceUtil.getOrgType(),
					preferenceUtil.getPushStartAnchor(),
					preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor());
		}

		preferenceUtil.setPushStartAnchor(System.currentTimeMillis());
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
		preferenceUtil.setOrgType(0);
	}

	/**
	 * 获得新Push的消息后的处理
	 * 
	 * @param pack
	 *            新消息
	 */
	public void handlePushPacket(ConfigResponse pack) {
		LogUtil.info("---RECV A　PUSH　MSG---");
		try {

			PushDataPacket packet= PacketParser.parse(pack.getData(), pack.getKey());
			LogUtil.verbose(packet.getSrcJson() + "===" + packet.toString());

			String uniqID = packet.getMPS().getUniqID();
			// A repeated id returns here, so the last-active time is not updated for it.
			if(messageDispatcher.isDuplicate(uniqID)){
				LogUtil.info("Message [id=" + uniqID + "] exists, No need to insert!");
				return ;
			}

			PushDataServiceMessage serviceMessage = new PushDataServiceMessage();
			// The app id is taken from the parsed packet, not from the preferences.
			serviceMessage.setAppId(String.valueOf(packet.getAppID()));
			serviceMessage.setPacket(packet);
			insertMessage(serviceMessage);
		}catch (Exception e){
			e.printStackTrace();
		}
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
	}

	private void insertMessage(ServiceMessage serviceMessage) {
		LogUtil.verbose("--SinaPushService-insertMessage---");
		try {
			if (messageDispatcher != null && serviceMessage != null) {
				// This also restarts the dispatch thread if shutdown had stopped it.
				messageDispatcher.enqueueMessage(serviceMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ChannelManager getChannel() {
		return channel;
	}

	public PacketProcessor getPacketProcessor() {
		return packetProcessor;
	}

	public PushAlarmManager getAlarmManager() {
		return alarmManager;
	}

	public PreferenceUtil getPreferenceUtil() {
		return preferenceUtil;
	}

	public ConnectionReporter getConfigManager() {
		return configManager;
	}

	public MessageSendHandler getDispatcher() {
		return dispatcher;
	}

	public boolean isStopping() {
		return stopping;
	}

	/**
	 * Sends the wesync packet to the host app on the push broadcast action, marked by the action
	 * extra 10005, and updates the last-active time.
	 */
	public void broadcastWesyncPacket(PushAckResponse pack) {
		LogUtil.debug("PUSH SERVICE---RECV A WESYNC PACKET---");
		WesyncData wesyncData = new WesyncData();
		wesyncData.setPacket(pack.getPacket());

		Intent intent = new Intent();
		intent.setPackage(getPackageName());
		intent.putExtra("action", 10005);
		intent.putExtra("KEY_MSG_WESYNC_DATA", wesyncData);
		intent.setAction("com.sina.push.msg.broadcast." + preferenceUtil.getAppid());
		sendBroadcast(intent);
		LogUtil.debug("Wesync packet: data=" + wesyncData.getPacket() + ", logid=" + pack.getLogId());
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
	}

}

package com.sina.push.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;
import com.sina.push.connection.ConnectionStateTask;
import com.sina.push.connection.DataState;
import com.sina.push.connection.LoginState;
import com.sina.push.connection.PushState;
import com.sina.push.gdid.GdidRegister;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.SmartHeartBeatMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.response.AuthResponse;
import com.sina.push.response.CommandPacket;
import com.sina.push.response.ConfigResponse;
import com.sina.push.response.HeartBeatAckResponse;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.PushAckResponse;
import com.sina.push.service.MessageSendHandler;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.service.message.ClickFeedBackServiceMessage;
import com.sina.push.service.message.DeleteFeedBackServiceMessage;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.service.message.HeartBeatServiceMessage;
import com.sina.push.service.message.SmartHeartBeatServiceMessage;
import com.sina.push.utils.ConnectionReporter;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushStatsReport;
import com.sina.push.utils.PushUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SocketPushTask {

	private PushServiceBridge serviceHolder;
	
	private Context context;

	private SocketConnection connection = null;

	private PushTaskRunner taskRunner;

	//Server info
	private String host;

	private int port;

	//Push service
	private static PreferenceUtil preferences;

	private PushAlarmManager alarmManager;

	private SinaPushService sinaPushService;

	private SinaPushNewService sinaPushNewService;

	private MessageSendHandler messageSender;

	//Log report
	private ConnectionReporter logReporter;

	private PushStatsReport mpsLog;

	//timeStamp
	private long startRealtime = SystemClock.elapsedRealtime();

	private long lastHeartBeatTime = SystemClock.elapsedRealtime();

	private long lastActiveMillis = System.currentTimeMillis();

	//heartbeat
	private long heartBeatInterval = 270 * 1000;//After receiving a new heartbeat from the server, set this interval to the server's value.

	private Timer heartBeatTimer;

	private HeartBeatMessage heartBeatMessage;

	private HeartBeatThread heartBeatThread;

	private HashMap<String, ClickFeedBackMessage> clickFeedBackMessages = new HashMap<String, ClickFeedBackMessage>();

	// Smart heartbeat
	private final long shortHeartBeatInterval = 120 * 1000;

	private final long mediumHeartBeatInterval = 180 * 1000;

	private final long longHeartBeatInterval = 240 * 1000;

	private int smartHeartBeatLevel = 0;
	//GDID
	private final long gdidValidDuration = 24 * 60 * 60 * 1000; // one day

	//State Machine
	PushState idleState;

	PushState connectedState;

	PushState dataState;

	volatile PushState state;

	private boolean reconnectEnabled = true;

	private boolean switchUser;

	// proxy mode.
	private static boolean proxy;

	//---------------------Method-------------------------

	public SocketPushTask(PushServiceBridge bridge) {
		if (bridge.getPushNewService() != null) {
			sinaPushNewService = bridge.getPushNewService();
			this.context = sinaPushNewService.getApplicationContext();

		} else {
			sinaPushService = bridge.getPushService();
			this.context = sinaPushService.getApplicationContext();
		}
		this.serviceHolder = bridge;
		this.initialize();
	}

	/**
	 * Initial SocketPush task stateMachine
	 */
	private void initialize() {
		if(sinaPushNewService != null){
			preferences = sinaPushNewService.getPreferenceUtil();
			mpsLog = preferences.getMPSLog();
			logReporter = sinaPushNewService.getConfigManager();
			alarmManager = sinaPushNewService.getAlarmManager();
			messageSender = sinaPushNewService.getDispatcher();
		} else {
			preferences = sinaPushService.getPreferenceUtil();
			mpsLog = preferences.getMPSLog();
			logReporter = sinaPushService.getConfigManager();
			alarmManager = sinaPushService.getAlarmManager();
			messageSender = sinaPushService.getDispatcher();
		}
		idleState = new ConnectionStateTask(this);
		connectedState = new LoginState(this);
		dataState = new DataState(this);

		state = idleState;
		taskRunner = new PushTaskRunner(this);
		heartBeatTimer = new Timer();
	}

	/**
	 * Execute status
	 */
	public int getStateCode() {
		return state.execute();
	}

	/**
	 * Update status
	 */
	public synchronized void setState(PushState state) {
		this.state = state;
	}

	/**
	 * The connection is broken (an exception occurs or the network fails).
	 * Updates the last active times, closes the connection and cancels the heartbeat alarm.
	 */
	public void handleSocketOffline() {
		preferences.setPushLastActiveTime(System.currentTimeMillis());
		preferences.setMPSLastActiveTime(System.currentTimeMillis());
		if (connection != null) {
			// Record the online duration when it lies between 3 seconds and one hour.
			long deltaTime = preferences.getMPSLastActiveTime() - this.getLastActiveMillis();
			if (deltaTime > 3000 && deltaTime < 60 * 60 * 1000) {
				LogUtil.info("socket offline, duration =" + String.valueOf(deltaTime));
				preferences.setMPSDuration(deltaTime);
			}
			connection.close();
			// Queued messages belong to the closed connection and are dropped rather than sent on
			// a later one.
			messageSender.clearQueue();
		}
		//After recording, reset the state to idle.
		state = idleState;
		// Only the alarm of the active heartbeat mode is cancelled: 3 for smart heartbeat, 2 for
		// plain.
		if(preferences.isSmartHeartbeatEnable()){
			if (alarmManager != null){
				// smart heartbeat alarm
				alarmManager.cancelAlarm(3);
			}
		} else {
			if (alarmManager != null){
				// heartbeat alarm
				alarmManager.cancelAlarm(2);
			}
		}
	}

	/**
	 * Start the push runner if it is not running.
	 */
	public void startPushRunner() {
		//Reset the number of attempts on each start.
		if(taskRunner != null){
			taskRunner.resetAttempts();
			if (!taskRunner.isRunning()) {
				LogUtil.info("PushTaskRunner isnot running: start");
				taskRunner.start();
			}}
	}

	/**
	 * Stop the push runner.
	 */
	public void stopPushRunner() {
		if (taskRunner != null && taskRunner.isRunning()) {
			taskRunner.resetAttempts();
			taskRunner.stop();
		}
	}

	/**
	 * Restart the push runner, or start it if it is not running.
	 */
	public void restartPushRunner() {
		//Reset the number of attempts on each restart.
		if (taskRunner != null) {
			taskRunner.resetAttempts();
			LogUtil.debug("restartSocketPush setSwitchUser xy");
			if (taskRunner.isRunning()) {
				LogUtil.debug("restartSocketPush. status: running. action: restart");
				taskRunner.restart();
			} else {
				LogUtil.debug("restartSocketPush. status: not running. action: start");
				taskRunner.start();
			}
		}
	}

	/**
	 * Check the push runner: start it if it stopped, wake it while it waits to reconnect,
	 * or send a heartbeat when one is overdue.
	 *
	 *@param resetFlag Reset the number of retries
	 *@param networkChanged Network switching status; broadcasts the channel state when set.
	 *@param alarmTriggered Check even when inactive triggering is set.
	 */
	public void checkSocketPush(boolean resetFlag, boolean networkChanged,
								boolean alarmTriggered) {
		LogUtil.info("start checkSocketPush");
		//BatteryOpt: skip the check while inactive triggering is set, unless called by the alarm.
		if(preferences.isTriggerInActive() && !alarmTriggered){
			return;
		}

		mpsLog.recordCheckTime();
		if (taskRunner != null) {
			if (resetFlag) {
				taskRunner.resetAttempts();
			}
			if (taskRunner.isRunning()) {
				// The runner is sleeping before a reconnect.
				if (taskRunner != null && taskRunner.isConnecting()) {
					LogUtil.info("Check PushTaskRunner. status: running. action: interrupt");
					if (networkChanged && state != null) {
						LogUtil.info("Check PushTaskRunner. status: running. state" + state);
						if (state.isAfter(dataState)) {
							broadcastSwitchChannel();
							LogUtil.info("Check PushTaskRunner. status: running. action: interrupt in datastate");
						}else {
							LogUtil.info("Check PushTaskRunner. status: running. action: interrupt in non-datastate");
						}
					}
					//Wake the runner from its sleep.
					taskRunner.interruptRunner();
				} else {
					// If the heartbeat interval has been exceeded and the connection is still up, send a heartbeat.
					if(state.isAfter(dataState)){
						LogUtil.info("checkSocketPush in DataState");
						long currentHeartBeatInterval = this.getHeartBeatInterval();
						long currentRealTime = SystemClock.elapsedRealtime();
						LogUtil.info("curTime = "+currentRealTime+", lastHBTime = "+this.getLastHeartBeatTime());
						// Uses elapsed realtime, the same clock as lastHeartBeatTime, so deep
						// sleep time counts toward the overdue check.
						if(( currentRealTime - this.getLastHeartBeatTime()) > currentHeartBeatInterval){
							LogUtil.info("Need to Send Heartbeat while checkSocketPush");

							if(preferences.isSmartHeartbeatEnable()){
								sendSmartHeartBeat();
							} else {
								insertHeartBeat();
							}
						}
					}

					if (networkChanged) {
						if(state.isAfter(dataState)){
							broadcastSwitchChannel();
							LogUtil.info("Check PushTaskRunner. status: running. action: nothing in datastate");
						} else {
							LogUtil.info("Check PushTaskRunner. status: running. action: nothing in non-datastate");
						}
					}
				}
			} else {
				/**
				 * If the task runner has stopped, then restart it.
				 */
				LogUtil.info("BatteryOpt: Check PushTaskRunner. status: not running. action: start");
				taskRunner.start();
			}
		}
	}

	/**
	 * Switch channel result sent out
	 */
	private void broadcastSwitchChannel(){
		ActionResult actionResult = new ActionResult();
		// A pending switch-user flag is reported once and then cleared; later broadcasts report
		// openChannel.
		if(getSwitchUser()){
			actionResult.setAction("SwitchUser");
			setSwitchUser(false);
		} else {
			actionResult.setAction("openChannel");
		}
		actionResult.setResultCode(1);
		Intent intent = new Intent();
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10008);
		intent.putExtra("KEY_MSG_ACTION_SWITCH_CHANNEL",
				actionResult);
		intent.setAction("com.sina.push.msg.broadcast."
				+ preferences.getAppid());
		context.sendBroadcast(intent);
	}

	/**
	 * According to the proxy switch operation, reconnect the socket.
	 *
	 *@param ustc new proxy flag
	 *@param openBox new proxy switch
	 */
	public void restartSocketPushByProxy(boolean ustc, boolean openBox) {
		LogUtil.info("SocketPushTask restartSocketPushByProxy old:" + isProxy());
		LogUtil.info("SocketPushTask restartSocketPushByProxy new:" + ustc);
		boolean oldProxy = isProxy();
		boolean oldUstc = isProxyEnabled();
		// The runner is only restarted when either the proxy flag or the proxy switch actually
		// changes.
		if (oldProxy != ustc || oldUstc != openBox) {
			setProxy(ustc);
			setProxyEnabled(openBox);
			restartPushRunner();
		}
	}

	/**
	 * Determine whether the SocketThread is running
	 * @Return: true if running, false otherwise
	 */
	public boolean isPushRunning() {
		if (taskRunner != null) {
			return taskRunner.isRunning();
		} else {
			return false;
		}
	}

	/**
	 * Get connection status.
	 * @Return Connection status; 0: runner not running; 1: running in data state; 2: running, not yet in data state
	 */
	public int getConnectionState() {
		if (taskRunner != null && taskRunner.isRunning()) {
			LogUtil.info("getConnectionState: TaskRunner != null");
			if(state.isAfter(dataState)){
				LogUtil.info("getConnectionState: DataState, return 1");
				return 1;
			} else {
				LogUtil.info("getConnectionState: not in DataState, return 2");
				return 2;
			}
		} else {
			LogUtil.info("getConnectionState: TaskRunner == null, return 0");
			return 0;
		}
	}

	/**
	 * Distribute messages
	 *
	 *@param response response handed to the push service
	 */
	public void dispatchResponse(ConfigResponse response) {
		if(sinaPushNewService != null){
			sinaPushNewService.handlePushPacket(response);
		} else if (sinaPushService != null) {
			sinaPushService.handlePushPacket(response);
		}
	}

	public void dispatchPushAck(PushAckResponse response) {
		if(sinaPushNewService != null){
			sinaPushNewService.broadcastWesyncPacket(response);
		} else if (sinaPushService != null) {
			sinaPushService.broadcastWesyncPacket(response);
		}
	}

	public void setReconnectEnabled(boolean enabled) {
		reconnectEnabled = enabled;
	}

	private void startHeartBeatThread() {
		if (reconnectEnabled && preferences.isAutoReconnect()) {
			if (heartBeatThread == null) {
				LogUtil.info("心跳线程为空 启动一个新线程");
				heartBeatThread = new HeartBeatThread();
				heartBeatThread.start();
			}else {
				LogUtil.info("心跳线程不为空 不需要启动一个新线程");
			}

		}
	}

	/**
	 * Send a message to the APP to indicate the sending result of the backup heartbeat.
	 *
	 *@param result 0: Indicates success, while negative numbers indicate specific error codes.
	 */
	protected void broadcastHeartBeatResult(int result) {
		Intent intentMessage = new Intent("com.sina.push.hb");
		intentMessage.setPackage(context.getPackageName());
		intentMessage.putExtra("sussess", result);
		context.sendBroadcast(intentMessage);
	}

	/**
	 * Process the connection sign-in results.
	 *
	 *@return Operation result codes: 0: Successful, 17: Gdid changed, 33: other errors.
	 */
	public int handleAuthResponse(AuthResponse response) {
		int result = response.getResult();
		if (result == 0) {
			String newAid = response.getAid();
			//----------------Determine GDID validity------------------------
			//In this mode only the Aid is processed.
			if (PushUtil.isAidOnlyMode(context)) {
				if (needsAidTransfer(newAid)) {
					// newAid set
					preferences.setAid(newAid);
					AidServiceMsg message = new AidServiceMsg(newAid);
					message.setAppId(preferences.getAppid());

					LogUtil.info("ServiceReceiver GET_AID: " + preferences.getAid());
					//Send the Aid to the app.
					Intent intentAid = new Intent();
					intentAid.setPackage(context.getPackageName());
					intentAid.putExtra("action", 10006);
					intentAid.putExtra("KEY_MSG_SAE_DATA", preferences.getAid());
					intentAid.setAction("com.sina.push.msg.broadcast."
							+ preferences.getAppid());
					context.sendBroadcast(intentAid);

				}
			} else {
				String oldAid = preferences.getAid();
				String oldGdid = preferences.getGdid();
				LogUtil.debug("oaid = "+oldAid+",ogdid = "+oldGdid);
				long curTime = System.currentTimeMillis();
				if (!needsGdidRegister(newAid)
						&& preferences.isGdidRegisterSuccess()
						&& (curTime - preferences.getLastGdidSuccessTime()) <= gdidValidDuration) {
					GdidServiceMsg message = new GdidServiceMsg();
					message.setAppId(preferences.getAppid());
					message.setGdid(preferences.getGdid());

					Intent intentGdid = new Intent("com.sina.push.msg.broadcast."
							+ preferences.getAppid());
					intentGdid.setPackage(context.getPackageName());
					intentGdid.putExtra("action", 10003);
					intentGdid.putExtra("KEY_MSG_GDID",message.getParams());
					context.sendBroadcast(intentGdid);
					LogUtil.debug("gdid has not changed~" + preferences.getGdid());
				}else{
					// The new aid is stored before registering so GdidRegister gets old and new
					// aid values that differ when the aid changed.
					preferences.setAid(newAid);
					LogUtil.debug("gdid has changed~" + preferences.getGdid());

					new GdidRegister(context,newAid,preferences.getChannelId(),oldAid,oldGdid).register();
				}
			}
			//------------Reconnect Setting-------------
			setReconnectEnabled(response.isReconnectEnabled());
			setSwitchUser(response.isSwitchUser());
			//-----------Status update---------------
			state = connectedState;
		} else {
			state = idleState;
			/**
			 * ERROR!=0; GDIDChanged=17; ProtocolVersionUnmatch=33; pushExit=49;
			 * AuthFailed=64;
			 */
			if (result == 17) {
				result = 17;
			} else {
				// Every failure code other than 17 is reported as 33, which the runner loop treats
				// as final.
				result = 33;
			}
		}

		return result;
	}

	/**
	 * Whether the aid has to be sent to the app.
	 */
	private boolean needsAidTransfer(String responeAid) {
		//Stored aid empty or different from the new one
		if (TextUtils.isEmpty(preferences.getAid())) {
			LogUtil.debug("Aid is empty, need Transfer");
			return true;
		} else if (!preferences.getAid().equals(responeAid)) {
			LogUtil.debug("aid is update, need Transfer");
			return true;
		} else {
			//The stored aid equals the new one.
			preferences.setAid(responeAid);
			return false;
		}
	}
	/**
	 * Whether the gdid has to be registered again.
	 */
	private boolean needsGdidRegister(String responeAid) {
		//Stored gdid empty or aid different from the new one
		if (TextUtils.isEmpty(preferences.getGdid())) {
			LogUtil.debug("Gdid is empty, need Register");
			return true;
		}else if(!responeAid.equals(preferences.getAid())) {
			LogUtil.debug("aid is update, need Register");
			return true;
		}else {
			//The stored aid equals the new one.
			preferences.setAid(responeAid);
			return false;
		}
	}

	/**
	 * Queue click feedback data for the mps server.
	 *
	 */
	public void insertClickFeedBack(ClickFeedBackMessage message) {
		if (state.isAfter(dataState)) {
			LogUtil.verbose("PushTask.DataState.insertClickFeedBack");
			// The first feedback stored for a message id is kept; later ones with the same id are
			// still sent but not stored.
			if (!clickFeedBackMessages.containsKey(message.getMessageId())) {
				clickFeedBackMessages.put(message.getMessageId(), message);
			}
			ClickFeedBackServiceMessage serviceMessage = new ClickFeedBackServiceMessage();
			serviceMessage.setMessage(message);
			//Messages can be sent only if the consumer is initialized.
			if (messageSender != null) {
				messageSender.insertMessage(serviceMessage);
			}
		}
	}

	/**
	 * Insert a heartbeat into the packet queue.
	 */
	public void insertHeartBeat() {
		if (state.isAfter(dataState)) {
			LogUtil.info("PushTask.DataState.insertHeartBeat");
			heartBeatMessage = new HeartBeatMessage(preferences.getAid(),
					Integer.parseInt(preferences.getAppid()));
			HeartBeatServiceMessage serviceMessage = new HeartBeatServiceMessage();
			serviceMessage.setMessage(heartBeatMessage);
			//Messages can be sent only if the consumer is initialized.
			if (messageSender != null) {
				messageSender.insertMessage(serviceMessage);
			}
		}
	}

	/**
	 * After receiving the new heartbeat response,
	 * reset the heartbeat push interval to the server-set value.
	 *@param response New heartbeat reply, carrying the server's set push time
	 */
	public void dealHeartBeat(HeartBeatPacket response) {
		//Cancel the current timer
		cancelHeartBeatTimeout();
		mpsLog.recordRevHbTime();
		// Update the latest timestamp
		setLastHeartBeatTime(SystemClock.elapsedRealtime());

		if(!preferences.isTriggerInActive()){
			//ServerSetting The interval for receiving new heartbeats
			long customHeartbeatInterval = preferences.getCustomHeartbeatInterval();
			long calculateHeartbeatInterval;
			//Use the server-set value unless a custom interval is set.
			if(customHeartbeatInterval==(-1)) {
				// The server interval is in seconds: 270 becomes 270000 ms. A custom interval of
				// -1 means none is set and is used as milliseconds otherwise.
				calculateHeartbeatInterval = response.getInterval() * 1000;
			} else {
				calculateHeartbeatInterval = customHeartbeatInterval;
			}
			LogUtil.info("BatteryOpt: dealHeartBeat: customInterval = " + customHeartbeatInterval + ", server interval = " + calculateHeartbeatInterval);

			// The alarm is only rescheduled when the interval changes, so steady replies leave the
			// existing repeating alarm running.
			if (heartBeatInterval != calculateHeartbeatInterval) {
				LogUtil.info("previous=" + heartBeatInterval + ",server set HB inteval= " + calculateHeartbeatInterval);
				//Update Interval
				heartBeatInterval = calculateHeartbeatInterval;
				//Cancel the previous heartbeat alarm
				alarmManager.cancelAlarm(2);
				// Elapsed realtime is used so the alarm time is not shifted by wall-clock changes.
				long triggerAtTime = SystemClock.elapsedRealtime() + heartBeatInterval;
	            //Schedule the heartbeat alarm with the new interval.
				alarmManager.setAlarm(2, heartBeatInterval, triggerAtTime);

			} // end if heartBeatInterval != newHeartBeatInterval
		} else {
			LogUtil.info("BatteryOpt: trigger inactive operation when dealHeatBeat");
			// With inactive triggering set no periodic alarm is kept; checks then come only from
			// alarm-triggered calls to checkSocketPush.
			if(alarmManager.hasAlarm(2)){
				alarmManager.cancelAlarm(2);
			}
		}
		//Update the last active times.
		preferences.setMPSLastActiveTime(System.currentTimeMillis());
		preferences.setPushLastActiveTime(System.currentTimeMillis());
		long lastActiveMillis = this.getLastActiveMillis();

		//Log the online duration when it lies between 269 seconds and one hour.
		long delta = (System.currentTimeMillis()-lastActiveMillis);
		if(delta>269*1000 && delta < 60*60*1000){
			LogUtil.debug("socket keep online, duration= " + delta+"ms");
		}
	}

	/**
	 * According to the smart heartbeat strategy, after receiving a reply, reset the alarm clock.
	 *
	 *@param response smart heartbeat reply
	 */
	public void dealSmartHeartBeatAck(HeartBeatAckResponse response){
		if(!preferences.isTriggerInActive()){
			// Each smart heartbeat ack sends the next smart heartbeat right away and then re-arms
			// alarm 3 with the current interval.
			sendSmartHeartBeat();
			//Cancel the previous smart heartbeat alarm
			alarmManager.cancelAlarm(3);
			long triggerAtTime = SystemClock.elapsedRealtime()
					+ heartBeatInterval;
            //Schedule the smart heartbeat alarm.
			alarmManager.setAlarm(3, heartBeatInterval, triggerAtTime);
		}else {
			LogUtil.info("BatteryOpt: trigger inactive operation when dealHeatBeat");
			if(alarmManager.hasAlarm(3)){
				alarmManager.cancelAlarm(3);
			}
		}
		//Update the last active times.
		preferences.setMPSLastActiveTime(System.currentTimeMillis());
		preferences.setPushLastActiveTime(System.currentTimeMillis());
	}

	/**
	 * After receiving the new heartbeat response,
	 * reset the heartbeat push interval to the server-set value.
	 *@param response New heartbeat reply, carrying the server's set push time
	 */
	public void dealSmartHeartBeat(CommandPacket response) {
		//Cancel the current timer
		cancelHeartBeatTimeout();
		mpsLog.recordRevHbTime();
		// Update the latest timestamp
		setLastHeartBeatTime(SystemClock.elapsedRealtime());

		if(!preferences.isTriggerInActive()){
			//ServerSetting The interval for receiving new heartbeats
			long customHeartbeatInterval = preferences.getCustomHeartbeatInterval();
			long serverSetInterval =  response.getInterval();
			long calculateHeartbeatInterval;
			//Use the server-set value unless a custom interval is set.
			if(customHeartbeatInterval==(-1)){
				calculateHeartbeatInterval = serverSetInterval * 1000;
			}else{
				calculateHeartbeatInterval = customHeartbeatInterval;
			}
			LogUtil.info("BatteryOpt: dealSmartHeartBeat: customInterval = " + customHeartbeatInterval + ", server interval = " + calculateHeartbeatInterval);

			if (heartBeatInterval != calculateHeartbeatInterval) {
				LogUtil.info("previous=" + heartBeatInterval + ",server set HB inteval= " + calculateHeartbeatInterval);
				//Update Interval
				heartBeatInterval = calculateHeartbeatInterval;
				//Cancel the previous smart heartbeat alarm
				alarmManager.cancelAlarm(3);
				long triggerAtTime = SystemClock.elapsedRealtime() + heartBeatInterval;
				//Schedule the smart heartbeat alarm with the new interval.
				alarmManager.setAlarm(3, heartBeatInterval, triggerAtTime);

			} // end if heartBeatInterval != newHeartBeatInterval
		}else {
			LogUtil.info("BatteryOpt: trigger inactive operation when dealHeatBeat");
			if(alarmManager.hasAlarm(3)){
				alarmManager.cancelAlarm(3);
			}
		}

		//Update the last active times.
		preferences.setMPSLastActiveTime(System.currentTimeMillis());
		preferences.setPushLastActiveTime(System.currentTimeMillis());
	}

	/**
	 *Heartbeat timeout reset.
	 */
	private void resetHeartBeatTimeout() {
		LogUtil.verbose("HeartBeat gettimeOutTimer");
		try {
			// A cancelled Timer cannot be reused, so a new one is created for every heartbeat;
			// this also drops any timeout still pending from the last heartbeat.
			heartBeatTimer.cancel();
			heartBeatTimer = new Timer();
			// If no heartbeat reply arrives within 15 seconds the timeout task closes the
			// connection captured at this moment.
			heartBeatTimer.schedule(
					new HeartBeatTimeoutTask(connection), 15 * 1000);
		} catch (Exception e) {
			LogUtil.error(e.getMessage());
		}
	}

	/**
	 * Send upload message
	 */
	public void sendUploadMessage(EncodedPacket message) {
		if (!state.isAfter(dataState)) {
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}
		if (message != null) {
			try {
				connection.send(message);
				LogUtil.info("SocketPushTask.DataState.sendUploadMessage");
			} catch (IOException e) {
				LogUtil.error("sendBusinessUploadMessage failed:"
						+ e.getMessage());
				// MPS error.
				mpsLog.setErrType(PushStatsReport.LEVEL_5);
				mpsLog.setErrorMsg("Upload IOException : " + e.getMessage());
				logReporter.recordLog(mpsLog);
				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.putExtra("action", 10007);
				intent.putExtra("KEY_MSG_WESYNC_ERROR", e);
				intent.setAction("com.sina.push.msg.broadcast."
						+ preferences.getAppid());
				context.sendBroadcast(intent);

				// Returning skips the last-active update, so a failed upload does not count as
				// activity; the business upload below does count it.
				return;
			}
		}
		//Update the last active times.
		preferences.setMPSLastActiveTime(System.currentTimeMillis());
		preferences.setPushLastActiveTime(System.currentTimeMillis());
	}

	/**
	 * Send business upload message
	 */
	public void sendUploadBusinessMessage(EncodedPacket message) {
		if (!state.isAfter(dataState)) {
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}
		if (message != null) {
			try {
				connection.send(message);
				LogUtil.info("SocketPushTask.DataState.sendUploadBusinessMessage");
			} catch (IOException e) {
				LogUtil.error("sendBusinessUploadMessage failed:"
						+ e.getMessage());
				// MPS error.
				mpsLog.setErrType(PushStatsReport.LEVEL_5);
				mpsLog.setErrorMsg("Business Upload IOException : " + e.getMessage());
				logReporter.recordLog(mpsLog);

				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.putExtra("action", 10010);
				intent.putExtra("KEY_MSG_UPLOAD_BUSINESS_ERROR", e);
				intent.setAction("com.sina.push.msg.broadcast."
						+ preferences.getAppid());
				context.sendBroadcast(intent);
			}
		}
		// Update the last active times.
		preferences.setMPSLastActiveTime(System.currentTimeMillis());
		preferences.setPushLastActiveTime(System.currentTimeMillis());
	}


	/**
	 * Sending a heartbeat
	 */
	public void sendHeartBeat(EncodedPacket message) {
		if (!state.isAfter(dataState)) {
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}
		mpsLog.recordSendHbTime();
		mpsLog.setServerKilled(true);
		logReporter.writeTempLog(mpsLog);
		if (message != null) {
			try {
				// The timeout is armed before sending so a reply that arrives quickly cannot be
				// missed by dealHeartBeat cancelling a timer not yet set.
				resetHeartBeatTimeout();
				connection.send(message);
				afterHeartBeatSent();
			} catch (IOException e) {
				LogUtil.error("PushTask.DataState.sendHeartBeat IOException",
                        e);
                cancelHeartBeatTimeout();

				mpsLog.setErrType(PushStatsReport.LEVEL_4);
				mpsLog.markDataEnd();
				mpsLog.setErrorMsg("IOException : " + e.getMessage());
				logReporter.recordLog(mpsLog);

				// close connection
				connection.close();
				/**
				 * Reconnect: Disconnects and sets the channel to the idle state.
				 */
				state = idleState;
			} catch (NumberFormatException e) {
				LogUtil.info("PushTask.DataState.sendHeartBeat NumberFormatException");
                cancelHeartBeatTimeout();

				mpsLog.setErrType(PushStatsReport.LEVEL_4);
				mpsLog.markDataEnd();
				mpsLog.setErrorMsg("NumberFormatException: " + e.getMessage());
				logReporter.recordLog(mpsLog);

				// Disconnect
				connection.close();
				/**
				 * Reconnect: Disconnects and sets the channel to the idle state.
				 */
				state = idleState;
			}
		}
	}

	/**
	 * @param message encoded click feedback
	 */
	public void sendClickFeedBack(EncodedPacket message) {
		if (!state.isAfter(dataState)) {
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}
		try {
			// Repeats the guard because another thread may change state between the check and the
			// send.
			if (state.isAfter(dataState)) {
				LogUtil.verbose("PushTask.DataState.sendClickFeedBack");
				connection.send(message);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param message encoded delete feedback
	 */
	public void sendDeleteFeedBack(EncodedPacket message) {
		if (!state.isAfter(dataState)) {
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}
		try {
			if (state.isAfter(dataState)) {
				LogUtil.verbose("PushTask.DataState.sendDeleteFeedBack");
				connection.send(message);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param message encoded feedback
	 */
	public void sendFeedBack(EncodedPacket message) {
		if (!state.isAfter(dataState)) {
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}
		try {
			if (state.isAfter(dataState)) {
				LogUtil.verbose("PushTask.DataState.sendFeedBack");
				connection.send(message);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void cancelHeartBeatTimeout() {
		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
		}
	}

	/**
	 * Hook after a heartbeat is sent; does nothing.
	 */
	private void afterHeartBeatSent() {
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public SocketConnection getConnection() {
		return connection;
	}

	public void setConnection(SocketConnection newConnection) {
		this.connection = newConnection;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public ConnectionReporter getLogReporter() {
		return logReporter;
	}

	public HashMap<String, ClickFeedBackMessage> getClickFeedBackMessages() {
		return clickFeedBackMessages;
	}

	public PushState getIdleState() {
		return idleState;
	}

	public PushState getDataState() {
		return dataState;
	}

	public boolean isDataState() {
		return state.isAfter(dataState);
	}

	public PreferenceUtil getPreferences() {
		return preferences;
	}

	public Context getContext() {
		return context;
	}

	public PushAlarmManager getAlarmManager() {
		return alarmManager;
	}

	public long getStartRealtime() {
		return startRealtime;
	}

	public long getHeartBeatInterval() {
		return heartBeatInterval;
	}

	public void setLastHeartBeatTime(long lastHeartBeatTime) {
		this.lastHeartBeatTime = lastHeartBeatTime;
	}

	public long getLastHeartBeatTime() {
		return lastHeartBeatTime;
	}

	public PushServiceBridge getServiceHolder() {
		return serviceHolder;
	}
	public long getLastActiveMillis() {
		return lastActiveMillis;
	}

	public void setLastActiveMillis(long millis) {
		this.lastActiveMillis = millis;
	}

	public boolean getSwitchUser() {
		return switchUser;
	}

	public void setSwitchUser(boolean switchUser) {
		this.switchUser = switchUser;
	}

	public void insertDeleteFeedBack(DeleteFeedBackMessage message) {
		if (state.isAfter(dataState)) {
			LogUtil.verbose("PushTask.DataState.insertDeleteFeedBack");
			DeleteFeedBackServiceMessage serviceMessage = new DeleteFeedBackServiceMessage();
			serviceMessage.setMessage(message);
			if (messageSender != null) {
				messageSender.insertMessage(serviceMessage);
			}
		}

	}

	public static boolean isProxy() {
		if (preferences != null) {
			// The static flag is refreshed from preferences on every read; if preferences are not
			// yet set, the last cached value is returned.
			proxy = preferences.getIsProxy();
			LogUtil.info("isProxy = " + proxy);
		} else {
			LogUtil.info("SocketPushTask没有被初始化");
		}
		return proxy;
	}

	public static void setProxy(boolean ustc) {
		if (preferences != null) {
			proxy = ustc;
			LogUtil.info("setProxy = " + proxy);
			preferences.setIsProxy(SocketPushTask.proxy);
		} else {
			LogUtil.info("SocketPushTask没有被初始化");
		}
	}

	private boolean isProxyEnabled() {
		if (preferences != null) {
			return preferences.isProxyEnabled();
		} else {
			return false;
		}
	}

	private void setProxyEnabled(boolean enabled) {
		if (preferences != null) {
			preferences.setProxyEnabled(enabled);
		} else {
			LogUtil.info("SocketPushTask未初始化，无法设置Proxy开关");
		}
	}

	/**
	 * Send Smart HeartBeat.
	 */
	public void sendSmartHeartBeat() {
		if (state.isAfter(dataState)) {
			LogUtil.info("PushTask.DataState.insertSmartHeartBeat");

			if(preferences.isBackground()){
				// Each background send raises the level by one, capped at 3, so intervals go 120
				// s, 180 s, then stay at 240 s.
				increaseSmartHeartBeatLevel();
			}
			long heartBeatInterval = getSmartHeartBeatInterval();

			LogUtil.info("smartHB interval = " + heartBeatInterval);
			SmartHeartBeatMessage message = new SmartHeartBeatMessage(
					preferences.getAid(), (int)(heartBeatInterval / 1000));
			SmartHeartBeatServiceMessage serviceMessage = new SmartHeartBeatServiceMessage();
			serviceMessage.setMessage(message);
			//Messages can be sent only if the consumer is initialized.
			if (messageSender != null) {
				messageSender.insertMessage(serviceMessage);
			}
		}

	}

	/**
	 *The smart heartbeat interval depends on the smart heartbeat level while the app is in the background.
	 *@return Heartbeat interval in milliseconds.
	 */
	public long getSmartHeartBeatInterval(){
		// In the foreground the interval is always 240 s; in the background level 1 gives 120 s,
		// level 2 gives 180 s, and levels 0 and 3 give 240 s.
		if(!preferences.isBackground()){
			return longHeartBeatInterval;
		} else{
			long interval = longHeartBeatInterval;
			if(this.smartHeartBeatLevel==1){
				interval = shortHeartBeatInterval;
			} else if(this.smartHeartBeatLevel==2){
				interval = mediumHeartBeatInterval;
			}
			LogUtil.info("smart heartbeat interval = " + interval + "ms");
			return interval;
		}
	}

	/**
	 *Increment the smart heartbeat level, at most to 3.
	 */
	public synchronized void increaseSmartHeartBeatLevel(){
		if(this.smartHeartBeatLevel<3){
			this.smartHeartBeatLevel = this.smartHeartBeatLevel+1;
		}
	}
	/**
	 * Decrement the smart heartbeat level, not below 1.
	 */
	public synchronized void decreaseSmartHeartBeatLevel(){
		// The level never drops below 1 by decrement; only resetSmartHeartBeatLevel returns it to
		// 0.
		if(this.smartHeartBeatLevel>1){
			this.smartHeartBeatLevel = this.smartHeartBeatLevel-1;
		}
	}
	/**
	 *Reset smart heartbeat levels.
	 */
	public void resetSmartHeartBeatLevel(){
		this.smartHeartBeatLevel = 0;
	}


	/**
	 * Socket push connection runner
	 */
	private class PushTaskRunner {
		private volatile boolean running = false;

		//True while sleeping before a reconnect

		private volatile boolean connecting = false;

		private volatile Thread runnerThread = null;

		private long attempts = 0;

		private SocketPushTask owner;

		public PushTaskRunner(SocketPushTask owner) {
			this.owner = owner;
		}

		public synchronized void start() {
			this.running = true;

			//Reset state machine
			owner.state = owner.idleState;
			// A new thread is created on each start; the previous one, if any, is not interrupted
			// here and exits when it sees running false, is no longer the current thread, or ends itself.
			this.runnerThread = new SocketPushThread("SocketPushTask-Runner");
			runnerThread.start();
		}

		public synchronized void stop() {
			this.running = false;
			if (runnerThread != null) {
				if (owner != null) {
					// Closes the socket before the interrupt so a thread blocked in socket I/O is
					// released as well.
					owner.handleSocketOffline();
				}
				runnerThread.interrupt();
			}
			this.runnerThread = null;
		}

		public synchronized void restart() {
			if (runnerThread != null) {
				// If the machine is past idle or the login state, waking the thread is enough for
				// it to reconnect; otherwise the socket is closed so the blocked step fails and
				// the loop retries.
				if(SocketPushTask.this.state.isAfter(SocketPushTask.this.idleState)
						|| SocketPushTask.this.state.isAfter(SocketPushTask.this.connectedState)){
					LogUtil.info("ConnectionState when restartPush，just interrupt");
	                try {
	                    runnerThread.interrupt();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    // Reached only if interrupt throws; a new runner thread is then started.
	                    this.start();
	                }
				} else {
					if (owner != null) {
						owner.handleSocketOffline();
					}
				}
            } else {
				this.start();
			}
		}

		public void interruptRunner() {
			if (runnerThread != null) {
				runnerThread.interrupt();
			}
		}

		boolean isRunning() {
			return this.running;
		}

		boolean isConnecting() {
			return this.connecting;
		}

		/**
		 * Reset the number of reconnect attempts.
		 */
		public void resetAttempts() {
			this.attempts = 0;
		}

		/**
		 *Reset connection status
		 */
		private void resetStatus() {
			LogUtil.info("BatteryOpt: resetSocketThreadStatus start!");
			this.running = false;
			this.connecting = false;
			this.attempts = 0;
		}

		/**
		 *  Retry interval: 0-2 seconds; 2-5 seconds; 2-2.5 minutes; 10-11 minutes
		 * @return Wait a moment.
		 */
		private long computeRetryDelay() {
			long sleepDuration = 0;
			if(this.attempts == 0){
				sleepDuration = new Random().nextInt(2 * 1000);
			}else if (this.attempts<=2) {
				sleepDuration = new Random().nextInt(3 * 1000)
						+ 2 * 1000;
			} else if (this.attempts > 2 && this.attempts <= 6) {
				sleepDuration = new Random().nextInt(30 * 1000)
						+ 2 * 60 * 1000;
			} else if (this.attempts > 6) {
				sleepDuration = new Random().nextInt(60 * 1000)
						+ 10 * 60 * 1000;
			}
			LogUtil.debug("socket will retry after " + sleepDuration + "ms");
			return sleepDuration;
		}

		/**
		 * Main thread of the socket connection.
		 * 
		 */
		private class SocketPushThread extends Thread {
			private String threadName;

			public SocketPushThread(String threadName) {
				this.threadName = threadName;
			}

			@Override
			public void run() {
				try {
					while (running && runnerThread == this) {
						LogUtil.debug("SocketPushTaskThread mIsRunning" + running);
						if (owner != null) {
							int resultCode = owner.getStateCode();
							//Update the push last active time.
							preferences.setPushLastActiveTime(System.currentTimeMillis());

							if (resultCode == 0) { //Step finished normally
								if(state != null){
									LogUtil.info("SocketPushTaskThread status: running. state" + state);
									if( state.isAfter(dataState)){
										LogUtil.info("SocketPushTaskThread status: running. state is Datastate set attempts=0");
										// Reaching the data state clears the counter so a later
										// drop restarts backoff at the shortest delay.
										attempts = 0;
									}
								}
								continue;
							} else if (resultCode == 48) {
								// Connection failed; retry after a delay.
								boolean isAutoReconnect = preferences
										.isAutoReconnect();
								boolean shouldNotTrigger = preferences.isTriggerInActive();
								// The loop only exits here when both auto-reconnect is off and
								// inactive triggering is set; either one alone still retries.
								if(!isAutoReconnect && shouldNotTrigger){
									LogUtil.debug("BatteryOpt: isAutoReconnect = false, and trigger inactive operation, break socket loop");
									return;
								}
								LogUtil.debug("attempts ===" + attempts);
								// The loop gives up after ten counted attempts; the finally block
								// then clears running, so the next checkSocketPush or start call
								// launches a new thread.
								if (attempts >= 10) {
									LogUtil.info("attempts>=10次 attempts="
											+ attempts);
									return;
								} else {
									sleepAndCountAttempt();
								}
								continue;
							} else if (resultCode == 33 || resultCode == 49
									|| resultCode == 64) {
								// ProtocalVersion unmatch or push exit or auth failed.
								LogUtil.warning("PushTaskRunner.stop result:" + resultCode);
								// Codes 33, 49 and 64 are final; retrying would repeat the same
								// failure, so the thread ends and resetStatus marks the runner
								// stopped.
								break;
							// State switched after an interrupt
							} else if (resultCode == 1) {
								LogUtil.info("因线程中断切换状态");
								reportAttempts();
								continue;
							} else if (resultCode == 17) {
								// Gdid changed.
								String oaid = preferences.getAid();
								String ogdid = preferences.getGdid();
								LogUtil.debug("oaid = "+oaid+",ogdid = "+ogdid);
								// Clearing the stored gdid makes needsGdidRegister return true on
								// the next auth, so a fresh registration is forced.
								preferences.setGdid("");
								//Register the gdid again.
								new GdidRegister(context,preferences.getAid(),preferences.getChannelId(),oaid,ogdid).register();
								break;
							}else if(resultCode == 80){
								// Code 80 and any other unlisted code fall through and the loop
								// runs the current state again without sleeping.
								LogUtil.info("数据解析错误状态");
							}
						}
					}
				} catch (Exception e) {
					LogUtil.error("PushTaskRunner ex: "
									+ LogUtil.parseException(e));
				} finally {
					LogUtil.debug("resetThreadStatus");
					// Runs on every exit path, including return, break and exceptions, so running
					// and connecting never stay set after the current thread ends.
					logReporter.reset(mpsLog);
					//Reset the runner status.
					synchronized (PushTaskRunner.this) {
						if (runnerThread == this || runnerThread == null) {
							resetStatus();
						}
					}
				}

			}

			private void sleepAndCountAttempt() {
				try {
					reportAttempts();
					connecting = true;
					// From the fourth attempt on, start the backup heartbeat thread.
					if (attempts >= 4) {
						startHeartBeatThread();
					}
					// Backoff by attempts before increment: attempt 0 sleeps 0-2s, attempts 1-2
					// sleep 2-5s, 3-6 sleep 2-2.5min, 7 and up sleep 10-11min. An interrupt ends
					// the sleep early and still counts the attempt.
					Thread.sleep(computeRetryDelay());
				} catch (InterruptedException e) {
					LogUtil.info("SocketPushTaskThread Wake up ");
				} finally {
					// Runs even when interrupted, so checkSocketPush only sees connecting while
					// the sleep is in progress and every wake-up advances attempts.
					connecting = false;
					attempts++;
					LogUtil.info("sleepSometimeToConnect attempts=" + attempts);
				}
			}

			private void reportAttempts() {
				if (serviceHolder != null) {
					serviceHolder.sendReconnectBroadcast(attempts);
				}
			}
		}
	}

	/**
	 * Backup heartbeat thread that probes the server over its own socket.
	 */
	private class HeartBeatThread extends Thread {
		private Socket  socket;

		/**
		 * Clients retry every 30 seconds for up to 72 times.
		 */
		private long retryDelayMillis = 30 * 1000;

		@Override
		public void run() {
			try {
				int count = 0;

				while (true) {
					LogUtil.debug("HBThread 死循环");
					if (socket == null) {
						try {
							socket = new Socket();
							//Enable TCP keep-alive.
							socket.setKeepAlive(true);
							//Set socket read timeout to 20s
							socket.setSoTimeout(20 * 1000);

							// 1.Connect to the server
							InetSocketAddress sockAddr = new InetSocketAddress(
									SocketPushTask.this.getHost(),
									SocketPushTask.this.getPort());
							// 2.Set the timeout for connecting to the server to 5 seconds.
							socket.connect(sockAddr, 5000);
                        } catch (UnknownHostException e) {
                            /**
                             * The host cannot be resolved; stop the thread.
                             */
							LogUtil.error("create socket failed");
							// An unresolvable host ends the thread immediately since retrying
							// cannot help.
							break;
						} catch (IOException e) {
							LogUtil.info("establish socket failed");
							count++;
							/**
                             * After 72 failed attempts the network is considered bad
                             * and the thread stops; otherwise retry after the delay.
                             */
							if (count >= 72) {
								LogUtil.info("bad network and break");
								break;
							} else {
                                broadcastHeartBeatResult(-2);
                                waitRetryDelay();
                            }
							continue;
						}
					}
					try {
						// 3.Send one urgent byte as heartbeat
						socket.sendUrgentData(0xFF);
						count = 0;
						LogUtil.info("send HB sussess");
						broadcastHeartBeatResult(0);
						//Wake up the push main thread
						taskRunner.interruptRunner();
						// One successful probe ends the thread; heartBeatThread is set back to
						// null below so a later failure burst can start a new one.
						break;
					} catch (IOException e) {
						count++;
						// Send failures allow up to 73 tries while connect failures stop at 72;
						// each retry waits 30 seconds, so about 36 minutes at most.
						if (count > 72) {
							LogUtil.info("not retry send HB");
							break;
						}
						LogUtil.info("bad network---->send HB failed");
						// Report the failure and wait before retrying.
                        broadcastHeartBeatResult(-1);
                        waitRetryDelay();
                    } finally {
						// Close the socket after each attempt
						if (socket != null) {
							try {
								// Each probe uses a fresh socket; closing it here means the next
								// loop pass connects again.
								socket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							socket = null;
						}
					}
				}
				// Cleared after the loop so startHeartBeatThread can start another backup thread;
				// an exception skips this and leaves the field set.
				heartBeatThread = null;
			} catch (Exception e) {
				LogUtil.info("HB Thread error", e);
			}
		}
		private void waitRetryDelay() {
            try {
                Thread.sleep(this.retryDelayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil.error("HBThread", e);
            }
        }
	}


	/**
	 * Closes the connection when no heartbeat response arrives in time.
	 */
	private class HeartBeatTimeoutTask extends TimerTask {
		private SocketConnection connection;

		public HeartBeatTimeoutTask(SocketConnection con) {
			this.connection = con;
		}

		@Override
		public void run() {
			// Closes only the connection captured when the timer was armed, not a newer one set
			// later.
			LogUtil.info("HeartBeat No Response, shut down Connection");
			if (connection != null) {
				mpsLog.setTimeoutTriggerTime(System.currentTimeMillis());
				mpsLog.setReceiveTimeout(true);
				connection.close();
			}
		}
	}
}

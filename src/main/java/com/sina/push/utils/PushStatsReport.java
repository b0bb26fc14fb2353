/*
 * Gathers diagnostics for a push connection, namely phase timestamps from the mark and set calls,
 * addresses, heartbeat and self-check time lists, and device state, and turns them into one JSON
 * report in buildReport. Timestamps use -1 for not recorded, and each duration is written only
 * when both of its ends are recorded and the end is later than the start. After a report the
 * per-connection values are cleared through reset, unless the caller passes a server-killed flag,
 * in which case they carry into the next report. A static lock shared by every instance guards
 * report assembly and reset.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sina.push.gdid.NetworkType;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushStatsReport {
	
	/**
	 * Static, so it serialises buildReport and reset across all instances, not just this one; the
	 * mark and set methods do not take it.
	 */
	private static Lock statLock = new ReentrantLock();
	
	public static int LEVEL_1 = 1;
	public static int LEVEL_2 = 2;
	public static int LEVEL_3 = 3;
	public static int LEVEL_4 = 4;
	public static int LEVEL_5 = 5;
	public static int LEVEL_6 = 6;
	
	private String hostName = "", ipAddress = "", dnsServer = "";
	/**
	 * serviceStartTime and dataEndTime start at 0 rather than -1; reset later sets dataEndTime to
	 * -1 but never touches serviceStartTime.
	 */
	private long serviceStartTime, lastConnectTime = -1, connectStartTime = -1,
			connectEndTime = -1, dataStartTime = -1, dataEndTime, sendStartTime = -1; 
	private int encryptMode = -1, proxyFlag = -1;
	private int errType, orgType, connectRetryTime = 0;
	
	private String extra1 = "", extra2 = "", errorMsg, reportText, loginIp = "", 
			localIp = "", proxyAddress = "";
	
	/**
	 * Formatted time strings, one appended per heartbeat; they grow until reset clears them, and
	 * buildReport copies them in call order.
	 */
	private ArrayList<String> sendHbTimes = new ArrayList<String>();
	private ArrayList<String> revHbTimes = new ArrayList<String>();
	
	/**
	 * Handshake phase marks: the connect fields take type 1 calls and the login fields take type
	 * 2; each phase length is measured up to the next mark, from socket to version to key start to
	 * key end.
	 */
	private long connectSocketStartTime = -1, connectVersionStartTime = -1, connectKeyStartTime = -1,
			connectKeyEndTime = -1, dnsStartTime = -1, dnsEndTime = -1, connectMsgStartTime = -1, 
			connectMsgEndTime = -1, loginSocketStartTime = -1, loginVersionStartTime = -1, 
			loginKeyStartTime = -1, loginKeyEndTime = -1, loginMsgStartTime = -1, loginMsgEndTime = -1;
	
	/* SDK自身检测 */
	private ArrayList<String> checkTimes = new ArrayList<String>();
	
	/**
	 * Computed by updateConnectFlags and written on every report; reset does not clear them.
	 */
	private boolean backgroundWhenConnect = false;
	private boolean screenOffWhenConnect = false;
	private boolean receiveTimeout;
	private boolean ignoringBatteryOptimizations;
	private boolean deviceIdleMode;
	private boolean serverKilled;
	private boolean handlerStop;
	/* 开始重试的时间 */
	private long handlerRetryStartTime = -1;
	/* 消息队列暂停时间 */
	private long handlerStopTime = -1;
	private long timeoutTriggerTime = -1;
	/**
	 * Insertion-ordered, so the report text lists type ids in the order they were first put;
	 * putting an existing id replaces its value but keeps its position.
	 */
	private Map<Integer, String> connectDnsMap = new LinkedHashMap<Integer, String>();
	private Map<Integer, String> connectIpMap = new LinkedHashMap<Integer, String>();
	/**
	 * These six event times survive reset, so they describe the device since the instance was
	 * created, not only the current connection.
	 */
	private long lastScreenOnTime = -1;
	private long lastScreenOffTime = -1;
	private long lastChargeOnTime = -1;
	private long lastChargeOffTime = -1;
	private long lastToBackgroundTime = -1;
	private long lastToForegroundTime = -1;
	/**
	 * While disabled, reports are not recorded.
	 */
	private boolean enabled = true;
	
	public void enable() {
		this.enabled = true;
	}

	public void disable() {
		this.enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	
	public void setErrType(int errType) {
		this.errType = errType;
	}

	public void setHostName(String hostname) {
		this.hostName = hostname;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setDnsServer(String dnsServer) {
		this.dnsServer = dnsServer;
	}

	public void setServiceStartTime(long serviceStartTime) {
		this.serviceStartTime = serviceStartTime;
	}

	/**
	 * Sets the base for server_duration; reset leaves it unchanged.
	 */
	public void markServiceStart() {
		this.serviceStartTime = System.currentTimeMillis();
	}
	
	public void markLastConnect() {
		this.lastConnectTime = System.currentTimeMillis();
	}

	public void markDataEnd() {
		this.dataEndTime = System.currentTimeMillis();
	}

	/**
	 * Each call appends, so repeated times are kept; only reset empties the list.
	 */
	public void recordSendHbTime() {
		this.sendHbTimes.add(formatTime(System.currentTimeMillis()));
	}

	public void recordRevHbTime() {
		this.revHbTimes.add(formatTime(System.currentTimeMillis()));
	}
	
	public void setReportText(String msg) {
		this.reportText=msg;
	}

	public void setErrorMsg(String errorMsg){
		this.errorMsg=errorMsg;
	}

	/**
	 * 记录自身检查时间
	 */
	public void recordCheckTime() {
		this.checkTimes.add(formatTime(System.currentTimeMillis()));
	}

	/**
	 * 记录连接开始时间，并判断连接时是否处于后台或灭屏
	 */
	public void updateConnectFlags() {
		// Background is true if a background switch was seen and either no foreground switch was
		// recorded or the background mark is newer. Example: background at 5000 and foreground at
		// 4000 give 1000 > 0, so true; neither recorded gives false; equal times give false. The
		// screen flag below uses the same rule.
		this.connectStartTime = System.currentTimeMillis();
		if ((this.lastToBackgroundTime != -1 && this.lastToForegroundTime == -1)
				|| (this.lastToBackgroundTime != -1
						&& this.lastToForegroundTime != -1 && this.lastToBackgroundTime
						- this.lastToForegroundTime > 0)) {
			backgroundWhenConnect = true;
		} else {
			backgroundWhenConnect = false;
		}

		if ((this.lastScreenOffTime != -1 && this.lastScreenOnTime == -1)
				|| (this.lastScreenOffTime != -1
						&& this.lastScreenOnTime != -1 && this.lastScreenOffTime
						- this.lastScreenOnTime > 0)) {
			screenOffWhenConnect = true;
		} else {
			screenOffWhenConnect = false;
		}
	}

	public void markConnectEnd() {
		this.connectEndTime = System.currentTimeMillis();
	}

	public void markDataStart() {
		this.dataStartTime = System.currentTimeMillis();
	}

	/**
	 * A repeated typeId overwrites the earlier entry.
	 */
	public void putConnectDns(int typeId, String dns) {
		if (this.connectDnsMap != null) {
			this.connectDnsMap.put(typeId, dns);
		}
	}

	public void setLoginIp(String ip) {
		this.loginIp = ip;
	}

	public void putConnectIp(int typeId, String ip) {
		if (this.connectIpMap != null) {
			this.connectIpMap.put(typeId, ip);
		}
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public void setConnectRetryTime(int retryTime) {
		this.connectRetryTime = retryTime;
	}

	public void setReceiveTimeout(boolean receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	public boolean isServerBeKilled() {
		return serverKilled;
	}

	public void setServerKilled(boolean mServerKilled) {
		this.serverKilled = mServerKilled;
	}

	public void setIgnoringBatteryOptimizations(boolean ignoring) {
		this.ignoringBatteryOptimizations = ignoring;
	}
	
	public void setHandlerStop(boolean stop) {
		this.handlerStop = stop;
	}
	
	/**
	 * 发送消息队列时间
	 */
	public void setSendStartTime(long time){
		sendStartTime = time;
	}
	
	public void setTimeoutTriggerTime(long time){
		timeoutTriggerTime = time;
	}
	
	public void markHandlerRetryStart() {
		this.handlerRetryStartTime = System.currentTimeMillis();
	}
	
	public void markHandlerStop() {
		this.handlerStopTime = System.currentTimeMillis();
	}
	
	//when screen on triggered
	public void markLastScreenOn() {
		this.lastScreenOnTime = System.currentTimeMillis();
	}

	//when screen off triggered
	public void markLastScreenOff() {
		this.lastScreenOffTime = System.currentTimeMillis();
	}

	// 插上充电器的时间
	public void markChargeOn() {
		this.lastChargeOnTime = System.currentTimeMillis();
	}
	
	// 断开充电器的时间
	public void markChargeOff() {
		this.lastChargeOffTime = System.currentTimeMillis();
	}

	public void markToBackground() {
		this.lastToBackgroundTime = System.currentTimeMillis();
	}
	
	public void markToForeground() {
		this.lastToForegroundTime = System.currentTimeMillis();
	}
	
	/**
	 * Type 1 marks the connect phase and type 2 the login phase; any other value records nothing.
	 * markVersionStart, markKeyStart and markKeyEnd follow the same rule.
	 */
	public void markSocketStart(int type) {
		if (type == 1) {
			this.connectSocketStartTime = System.currentTimeMillis();
		}
		else if (type == 2) {
			this.loginSocketStartTime = System.currentTimeMillis();
		}
	}
	
	public void markVersionStart(int type) {
		if (type == 1) {
			this.connectVersionStartTime = System.currentTimeMillis();
		}
		else if (type == 2) {
			this.loginVersionStartTime = System.currentTimeMillis();
		}
	}
	
	public void markKeyStart(int type) {
		if (type == 1) {
			this.connectKeyStartTime = System.currentTimeMillis();
		}
		else if (type == 2) {
			this.loginKeyStartTime = System.currentTimeMillis();
		}
	}
	
	public void markKeyEnd(int type) {
		if (type == 1) {
			this.connectKeyEndTime = System.currentTimeMillis();
		}
		else if (type == 2) {
			this.loginKeyEndTime = System.currentTimeMillis();
		}
	}
	
	public void setEncryptMode(int encryptMode){
		this.encryptMode = encryptMode;
	}
	
	public void setProxyFlag(int proxyFlag) {
		this.proxyFlag = proxyFlag;
	}
	
	/**
	 * Unlike the socket, version and key marks, the login message marks take no type argument.
	 */
	public void markLoginMsgStart() {
		this.loginMsgStartTime = System.currentTimeMillis();
	}
	
	public void markLoginMsgEnd() {
		this.loginMsgEndTime = System.currentTimeMillis();
	}
	
	public void markDnsStart() {
		this.dnsStartTime = System.currentTimeMillis();
	}
	
	public void markDnsEnd() {
		this.dnsEndTime = System.currentTimeMillis();
	}
	
	public void markConnectMsgStart() {
		this.connectMsgStartTime = System.currentTimeMillis();
	}
	
	public void markConnectMsgEnd() {
		this.connectMsgEndTime = System.currentTimeMillis();
	}
	
	/**
	 * Passes the current serverKilled flag, so a report built after the server was killed keeps
	 * the per-connection stats for the next report.
	 */
	public JSONObject buildJson(Context context) {
		return buildReport(context, isServerBeKilled());
	}
	
	/**
	 * 用于生成JSON中所需要的参数数据。
	 * @param isServerBeKilled 为false时，生成后复位统计数据。
	 * @return 返回JSONObject
	 */
	public JSONObject buildReport(Context context, boolean isServerBeKilled){
		
		// The object is created before the lock is taken; every field read below happens under the
		// lock.
		JSONObject json = new JSONObject();
		statLock.lock();
		try {
		// Identity fields come from the PreferenceUtil singleton on each call, not from this
		// object.
		putSafely(json, "aid", PreferenceUtil.getInstance(context).getAid());
		putSafely(json, "gdid", PreferenceUtil.getInstance(context).getGdid());
		putSafely(json, "appid", PreferenceUtil.getInstance(context).getAppid());
		putSafely(json, "uid", Long.valueOf(PreferenceUtil.getInstance(context).getUid()));
		putSafely(json, "sdk_version", "291");
		putSafely(json, "from", PreferenceUtil.getInstance(context).getFrom());
		putSafely(json, "client_ua", PreferenceUtil.getInstance(context).getClient_ua());
		// Battery and idle fields are added only on API 23 and up; the idle flag is read from
		// PreferenceUtil and cached in deviceIdleMode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            putSafely(json, "isIgnoringBatteryOptimizations", ignoringBatteryOptimizations);
            deviceIdleMode = PreferenceUtil.getInstance(context).isDeviceIdleMode();
            putSafely(json, "is_device_idle_mode", deviceIdleMode);
        }
		
		if (this.connectDnsMap != null && this.connectDnsMap.size() != 0) {
			// The map text uses the standard map form, so type 1 mapped to a becomes {1=a}; an
			// empty map adds no key.
			putSafely(json, "connect_DNS", this.connectDnsMap.toString());
		}
		
		if (this.connectIpMap != null && this.connectIpMap.size() != 0) {
			putSafely(json, "connect_ip", this.connectIpMap.toString());
		}
		
		if (!TextUtils.isEmpty(this.loginIp)) {
			putSafely(json, "login_ip", this.loginIp);
		}
		if (!TextUtils.isEmpty(this.localIp)) {
			putSafely(json, "local_ip", this.localIp);
		}
		
		// Always written; it is 0 until set and again after reset.
		putSafely(json, "connect_retry_time", this.connectRetryTime);
		putSafely(json, "service_start_time", formatTime(this.serviceStartTime));
		
		if (this.connectStartTime != -1) {
			putSafely(json, "connect_start_time", formatTime(this.connectStartTime));
		}
		
		if (this.dataStartTime != -1) {
			putSafely(json, "data_start_time", formatTime(this.dataStartTime));
		}
		
		putSafely(json, "network_type", NetworkType.current.toString());
		// error_msg is left out while errorMsg is null, as it is before any setErrorMsg or
		// completed report; after a report resets it, an empty string is written.
		putSafely(json, "error_msg", this.errorMsg);
		
		if (this.sendStartTime != -1) {
			putSafely(json, "send_start_time", formatTime(this.sendStartTime));
		}
		//报错类型
		putSafely(json, "err_type", this.errType);
		//添加错误时间
		putSafely(json, "error_time", formatTime(System.currentTimeMillis()));
		//organize type
		putSafely(json, "org_type", this.orgType);
		
		// The timeout fields appear only when receiveTimeout is true, and the handler-stop group
		// below appears only when handlerStop is true.
		if (receiveTimeout) {
		    putSafely(json, "is_receive_timeout", receiveTimeout);
		    putSafely(json, "timeout_trigger_time", formatTime(timeoutTriggerTime));
 		}
		
		if (handlerStop) {
		    putSafely(json, "is_handler_stop", handlerStop);
		    putSafely(json, "handler_retry_start_time", formatTime(handlerRetryStartTime));
		    putSafely(json, "handler_stop_time", formatTime(handlerStopTime));
		}

		// Example: connect start 1000 and end 1250 give connect_duration 250. The -1 checks drop
		// the value when either end is missing, and the > 0 test drops zero or negative gaps.
		if ((this.connectEndTime - this.connectStartTime) > 0 && this.connectEndTime != -1 && this.connectStartTime != -1) {//connect duration
		    putSafely(json, "connect_duration", (this.connectEndTime - this.connectStartTime));
		}
		
		// login_duration runs from connect end to data start, so connect, login and data durations
		// follow one another.
		if ((this.dataStartTime - this.connectEndTime) > 0 && this.dataStartTime != -1 && this.connectEndTime != -1) { //login duration
		    putSafely(json, "login_duration", (this.dataStartTime - this.connectEndTime));
		}

		if ((this.dataEndTime - this.dataStartTime) > 0 && this.dataEndTime != -1 && this.dataStartTime != -1) {//data duration
		    putSafely(json, "data_duration", (this.dataEndTime - this.dataStartTime));	
		}

		
		if (this.encryptMode != -1) {
			putSafely(json, "encrypt_mode", this.encryptMode);
		}
		if (this.proxyFlag != -1) {
			putSafely(json, "is_proxy", this.proxyFlag);
		}

		// Each handshake step is the gap to the next mark: socket runs to version start, version
		// to key start, and key to key end. The login block below repeats this for the type 2
		// marks.
		if ((this.connectVersionStartTime - this.connectSocketStartTime) > 0 && this.connectSocketStartTime != -1 && this.connectVersionStartTime != -1) {
			putSafely(json, "connect_state_socket_duration", (this.connectVersionStartTime - this.connectSocketStartTime));
		}

		if ((this.connectKeyStartTime - this.connectVersionStartTime) > 0 && this.connectKeyStartTime != -1 && this.connectVersionStartTime != -1) {
			putSafely(json, "connect_state_version_duration", (this.connectKeyStartTime - this.connectVersionStartTime));
		}

		if ((this.connectKeyEndTime - this.connectKeyStartTime) > 0 && this.connectKeyEndTime != -1 && this.connectKeyStartTime != -1) {
			putSafely(json, "connect_state_key_duration", (this.connectKeyEndTime - this.connectKeyStartTime));
		}

		if ((this.dnsEndTime - this.dnsStartTime) > 0 && this.dnsEndTime != -1 && this.dnsStartTime != -1) {
			putSafely(json, "dns_duration", (this.dnsEndTime - this.dnsStartTime));
		}

		if ((this.connectMsgEndTime - this.connectMsgStartTime) > 0 && this.connectMsgStartTime != -1 && this.connectMsgEndTime != -1) {
			putSafely(json, "connect_msg_duration", (this.connectMsgEndTime - this.connectMsgStartTime));
		}
		
		if ((this.loginVersionStartTime - this.loginSocketStartTime) > 0 && this.loginSocketStartTime != -1 && this.loginVersionStartTime != -1) {
			putSafely(json, "login_state_socket_duration", (this.loginVersionStartTime - this.loginSocketStartTime));
		}

		if ((this.loginKeyStartTime - this.loginVersionStartTime) > 0 && this.loginKeyStartTime != -1 && this.loginVersionStartTime != -1) {
			putSafely(json, "login_state_version_duration", (this.loginKeyStartTime - this.loginVersionStartTime));
		}

		if ((this.loginKeyEndTime - this.loginKeyStartTime) > 0 && this.loginKeyEndTime != -1 && this.loginKeyStartTime != -1) {
			putSafely(json, "login_state_key_duration", (this.loginKeyEndTime - this.loginKeyStartTime));
		}

		if ((this.loginMsgEndTime - this.loginMsgStartTime) > 0 && this.loginMsgStartTime != -1 && this.loginMsgEndTime != -1) {
			putSafely(json, "login_msg_duration", (this.loginMsgEndTime - this.loginMsgStartTime));
		}
		
		// Written on every report; they hold the result of the last updateConnectFlags call, or
		// false before any call.
		putSafely(json, "is_background_when_connect", Boolean.valueOf(this.backgroundWhenConnect));
		putSafely(json, "is_screen_off_when_connect", Boolean.valueOf(this.screenOffWhenConnect));
		
		if (this.lastScreenOnTime != -1) {
			putSafely(json, "last_screen_on_time", formatTime(this.lastScreenOnTime));
		}
		
		if (this.lastScreenOffTime != -1) {
			putSafely(json, "last_screen_off_time", formatTime(this.lastScreenOffTime));
			if (this.lastScreenOnTime != -1) {
				// Written only while the screen is off, meaning the last off mark is newer than
				// the last on mark. Example: on at 4000, off at 5000 and now 9000 give 4000. With
				// no on mark recorded, the duration is not written.
				if ((this.lastScreenOffTime - this.lastScreenOnTime) > 0) {
					// 最近一次灭屏到现在的时间差
					putSafely(json, "duration_after_screen_off", (System.currentTimeMillis() - this.lastScreenOffTime));
				}
			}
		}
		
		if (this.lastChargeOnTime != -1) {
			putSafely(json, "last_charge_on_time", formatTime(this.lastChargeOnTime));
		}
		
		if (this.lastChargeOffTime != -1) {
			putSafely(json, "last_charge_off_time", formatTime(this.lastChargeOffTime));
		}
		
		if (this.lastToBackgroundTime != -1) {
			putSafely(json, "last_to_background_time", formatTime(this.lastToBackgroundTime));
			if (this.lastToForegroundTime != -1) {
				// Same rule as the screen case: written only when the last background mark is
				// newer than the last foreground mark.
				if ((this.lastToBackgroundTime - this.lastToForegroundTime) > 0) {
					// 最近一次切换后台到现在的时间差
					putSafely(json, "duration_after_to_background", (System.currentTimeMillis() - this.lastToBackgroundTime));
				}
			}
		}
		
		if (this.lastToForegroundTime != -1) {
			putSafely(json, "last_to_forth_time", formatTime(this.lastToForegroundTime));
		}
		
		// When killed, server_duration runs from serviceStartTime to now, and data_duration is
		// replaced by the time from data start to now, overwriting any value written above.
		if (this.serverKilled) {
			putSafely(json, "is_server_be_killed", Boolean.valueOf(this.serverKilled));
			putSafely(json, "server_duration", (System.currentTimeMillis() - this.serviceStartTime));
			if (this.dataStartTime != -1) {
				putSafely(json, "data_duration", (System.currentTimeMillis() - this.dataStartTime));
			}
		}
		
		// The lists are copied into arrays in append order; an empty list adds no key.
		if (this.sendHbTimes.size() > 0) {
			JSONArray timeArray = new JSONArray();
			for (int i = 0; i < this.sendHbTimes.size(); i++) {
				timeArray.put(this.sendHbTimes.get(i));
			}
			putSafely(json, "send_hb_time_list", timeArray);
		}

		if (this.revHbTimes.size() > 0) {
			JSONArray timeArray = new JSONArray();
			for (int i = 0; i < this.revHbTimes.size(); i++) {
				timeArray.put(this.revHbTimes.get(i));
			}
			putSafely(json, "rev_hb_time_list", timeArray);
		}
		
		if (this.checkTimes.size() > 0) {
			JSONArray checkArray = new JSONArray();
			for (int i = 0; i < this.checkTimes.size(); i++) {
				checkArray.put(this.checkTimes.get(i));
			}
			putSafely(json, "check_time_list", checkArray);
		}

		// Cleared under the lock after it is read; the isServerBeKilled argument still holds the
		// caller's value, so the choice below is unaffected.
		this.serverKilled = false;
		} finally {
			statLock.unlock();
		}
		
		// errType and errorMsg are cleared here because reset leaves them; these writes and the
		// reset call run after the lock is released, and reset takes the lock again.
		if (!isServerBeKilled) {
			this.errType = 0;
			this.errorMsg = "";
			this.reset();
		}
		
		return json;
	}

	/**
	 * 复位统计数据。
	 */
	public void reset() {
		// Clears the per-connection values: the three time lists, the IPs, the timeout and handler
		// flags, every phase mark, the retry count and both maps. It leaves serviceStartTime, the
		// screen, charge and foreground times, the host and DNS settings, errType, errorMsg and
		// serverKilled.
		statLock.lock();
		
		sendHbTimes.clear();
		revHbTimes.clear();
		checkTimes.clear();
		
		extra1 = "";
		extra2 = "";
		loginIp = "";
		localIp = "";
		
		receiveTimeout = false;
		handlerStop = false;
		handlerRetryStartTime = -1;
		handlerStopTime = -1;
		connectStartTime = -1;
		connectEndTime = -1;
		dataStartTime = -1;
		dataEndTime = -1;
		sendStartTime = -1;
		proxyFlag = -1;
		encryptMode = -1;
		
		connectSocketStartTime = -1;
		connectVersionStartTime = -1;
		connectKeyStartTime = -1;
		connectKeyEndTime = -1;
		dnsStartTime = -1;
		dnsEndTime = -1;
		connectMsgStartTime = -1;
		connectMsgEndTime = -1;
		
		loginSocketStartTime = -1;
		loginVersionStartTime = -1;
		loginKeyStartTime = -1;
		loginKeyEndTime = -1;
		loginMsgStartTime = -1;
		loginMsgEndTime = -1;
		timeoutTriggerTime = -1;
		
		connectRetryTime = 0;
		connectDnsMap.clear();
		connectIpMap.clear();
		statLock.unlock();
	}
	
	/**
	 * putOpt does nothing when the value is null; a JSONException is logged under the MPSLog tag
	 * and the key is skipped, so one bad value does not abort the report.
	 */
	private void putSafely(JSONObject object, String tag, Object value) {
		try {
			object.putOpt(tag, value);
		} catch (JSONException e) {
			Log.e("MPSLog", "safePut", e);
		}
	}
	
	/**
	 * String overload with the same handling; it is chosen for String arguments, including a
	 * String field that is null.
	 */
	private void putSafely(JSONObject object, String tag, String value) {
		try {
			object.putOpt(tag, value);
		} catch (JSONException e) {
			Log.e("MPSLog", "safePut", e);
		}
	}
	
	/**
	 * Formats a millisecond timestamp as year-month-day then hours:minutes:seconds:milliseconds,
	 * with a colon before the milliseconds.
	 */
	private String formatTime(long time) {
		return DateFormatUtil.format(new Date(time), "yyyy-MM-dd HH:mm:ss:SSS");
	}
}

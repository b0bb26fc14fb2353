/*
 * Holds push settings, identifiers and timing values in one mutable object with plain getters and
 * setters. The constructor gives every field a default: strings null, most ints and longs -1 as an
 * unset marker, and four timestamps the creation time. Three static fields are shared by every
 * instance, and two static helpers map an appid to a channel type and check that a type is known.
 */
package com.sina.push.datacenter;

public class PushConfig {
	
	/**
	 * Static and public, so one value in milliseconds is shared and changeable by all code in the
	 * process.
	 */
	public static long timeoutMillis = 6000;
	/**
	 * These two static flags are not touched by the constructor, so creating an instance does not
	 * reset them.
	 */
	public static boolean initialized = false;
	public static boolean connected = false;
	
	private String deviceId;
	private String gdid;
	private String wm;
	private String from;
	/**
	 * Separate from the appid field below: getAppId/setAppId use this one and getAppid/setAppid
	 * use that one, and neither updates the other.
	 */
	private String appId;
	private String version;
	private String uid;
	private String gsid;
	private String channelId;
	private String serviceAction;
	/**
	 * -1 until set; nothing in this class gives it another meaning.
	 */
	private int pushInit;
	private boolean autoReconnect;
	private String pushHost;
	/**
	 * The port is held as a String, not a number.
	 */
	private String pushPort;
	private String pushProtocol;
	private String pushKey;
	private String pushSecret;
	private int pushToken;
	private int pushChannelType;
	private int pushState;
	private String appid;
	private boolean enabled;
	private int orgType;
	private String sessionKey;
	private long errorCode;
	private int retryCount;
	private long lastHeartbeat;
	/**
	 * Read and written both as heartbeat time and as heartbeat interval through two accessor
	 * pairs.
	 */
	private long heartbeatTime;
	private boolean logEnabled;
	private boolean statsEnabled;
	private int loginState;
	private long lastLoginTime;
	private long lastSyncTime;
	private boolean syncEnabled;
	private long lastCacheTime;
	private long lastReportTime;
	private boolean cacheEnabled;
	private long lastUpdateTime;
	private long createTime;
	private long startTime;
	private long lastActiveTime;
	private long lastPingTime;
	private boolean alarmEnabled;
	private boolean wakeLockEnabled;
	/**
	 * Exposed as isNetworkCheckEnabled/setNetworkCheckEnabled.
	 */
	private boolean netCheckEnabled;
	private long pingDelay;
	/**
	 * Exposed as isCompressionEnabled/setCompressionEnabled.
	 */
	private boolean compressEnabled;
	private String serverAddress;
	private String channelKey;


	/**
	 * Defaults: autoReconnect, logEnabled, syncEnabled and cacheEnabled start true, the other
	 * booleans false, and counters, states and times without a clock value start at -1.
	 */
	public PushConfig() {
		this.deviceId = null;
		this.gdid = null;
		this.wm = null;
		this.from = null;
		this.appId = null;
		this.version = null;
		this.uid = null;
		this.gsid = null;
		this.channelId = null;
		this.serviceAction = null;
		this.pushInit = -1;
		this.autoReconnect = true;
		this.pushHost = null;
		this.pushPort = null;
		this.pushProtocol = null;
		this.pushKey = null;
		this.pushSecret = null;
		this.pushToken = -1;
		this.pushChannelType = -1;
		this.pushState = -1;
		this.appid = null;
		this.enabled = false;
		this.orgType = -1;
		this.sessionKey = null;
		this.errorCode = -1L;
		this.retryCount = -1;
		this.lastHeartbeat = -1L;
		this.heartbeatTime = -1L;
		this.logEnabled = true;
		this.statsEnabled = false;
		this.loginState = -1;
		this.lastLoginTime = -1L;
		this.lastSyncTime = -1L;
		this.syncEnabled = true;
		this.lastCacheTime = -1L;
		this.lastReportTime = -1L;
		this.cacheEnabled = true;
		this.lastUpdateTime = -1L;
		// Each of these four reads the clock separately, so the values can differ by a millisecond
		// or more.
		this.createTime = System.currentTimeMillis();
		this.startTime = System.currentTimeMillis();
		this.lastActiveTime = System.currentTimeMillis();
		this.lastPingTime = System.currentTimeMillis();
		this.alarmEnabled = false;
		this.wakeLockEnabled = false;
		this.netCheckEnabled = false;
		this.pingDelay = -1L;
		this.compressEnabled = false;
		this.serverAddress = null;
		this.channelKey = null;
	}

	/**
	 * -1 until set.
	 */
	public int getOrgType() {
		return orgType;
	}

	public void setOrgType(int orgType) {
		this.orgType = orgType;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getAppid() {
		return this.appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	/**
	 * Maps "1104" to 1 and "1004" to 0; any other value, including null, also gives 0, because
	 * equals is called on the literal.
	 */
	public static int channelTypeOf(String appid) {
		if ("1004".equals(appid)) {
			return 0;
		}
		if ("1104".equals(appid)) {
			return 1;
		}
		return 0;
	}

	public String getChannelId() {
		return this.channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getGdid() {
		return this.gdid;
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}

	public String getWm() {
		return this.wm;
	}

	public void setWm(String wm) {
		this.wm = wm;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getGsid() {
		return this.gsid;
	}

	public void setGsid(String gsid) {
		this.gsid = gsid;
	}

	public String getServiceAction() {
		return this.serviceAction;
	}

	public void setServiceAction(String serviceAction) {
		this.serviceAction = serviceAction;
	}

	/**
	 * Returns -1 until set, so code that checks for 1 treats a fresh instance as not initialized.
	 */
	public int getPushInit() {
		return this.pushInit;
	}

	public void setPushInit(int pushInit) {
		this.pushInit = pushInit;
	}

	/**
	 * Defaults to true, unlike most other flags here.
	 */
	public boolean isAutoReconnect() {
		return this.autoReconnect;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	/**
	 * -1 until set, which isValidType rejects.
	 */
	public int getPushChannelType() {
		return this.pushChannelType;
	}

	public void setPushChannelType(int pushChannelType) {
		this.pushChannelType = pushChannelType;
	}

	public int getPushState() {
		return this.pushState;
	}

	public void setPushState(int pushState) {
		this.pushState = pushState;
	}

	public String getPushHost() {
		return this.pushHost;
	}

	public void setPushHost(String pushHost) {
		this.pushHost = pushHost;
	}

	public String getPushPort() {
		return this.pushPort;
	}

	public void setPushPort(String pushPort) {
		this.pushPort = pushPort;
	}

	public String getPushProtocol() {
		return this.pushProtocol;
	}

	public void setPushProtocol(String pushProtocol) {
		this.pushProtocol = pushProtocol;
	}

	public String getPushKey() {
		return this.pushKey;
	}

	public void setPushKey(String pushKey) {
		this.pushKey = pushKey;
	}

	public String getPushSecret() {
		return this.pushSecret;
	}

	public void setPushSecret(String pushSecret) {
		this.pushSecret = pushSecret;
	}

	public int getPushToken() {
		return this.pushToken;
	}

	public void setPushToken(int pushToken) {
		this.pushToken = pushToken;
	}

	public int getLoginState() {
		return this.loginState;
	}

	public void setLoginState(int loginState) {
		this.loginState = loginState;
	}

	public String getSessionKey() {
		return this.sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public long getErrorCode() {
		return this.errorCode;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Starts at -1 rather than 0, so code counting retries must handle the unset value.
	 */
	public int getRetryCount() {
		return this.retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public long getLastHeartbeat() {
		return this.lastHeartbeat;
	}

	public void setLastHeartbeat(long lastHeartbeat) {
		this.lastHeartbeat = lastHeartbeat;
	}

	public long getHeartbeatTime() {
		return this.heartbeatTime;
	}

	public void setHeartbeatTime(long heartbeatTime) {
		this.heartbeatTime = heartbeatTime;
	}

	/**
	 * Alias of getHeartbeatTime; both return the same field.
	 */
	public long getHeartbeatInterval() {
		return this.heartbeatTime;
	}

	/**
	 * Writes the same field as setHeartbeatTime.
	 */
	public void setHeartbeatInterval(long heartbeatInterval) {
		this.heartbeatTime = heartbeatInterval;
	}

	public boolean isLogEnabled() {
		return this.logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public boolean isStatsEnabled() {
		return this.statsEnabled;
	}

	public void setStatsEnabled(boolean statsEnabled) {
		this.statsEnabled = statsEnabled;
	}

	public long getLastLoginTime() {
		return this.lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public long getLastSyncTime() {
		return this.lastSyncTime;
	}

	public void setLastSyncTime(long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public boolean isSyncEnabled() {
		return this.syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public long getLastCacheTime() {
		return this.lastCacheTime;
	}

	public void setLastCacheTime(long lastCacheTime) {
		this.lastCacheTime = lastCacheTime;
	}

	public boolean isCacheEnabled() {
		return this.cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public long getLastUpdateTime() {
		return this.lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getLastActiveTime() {
		return this.lastActiveTime;
	}

	public void setLastActiveTime(long lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}

	public long getLastPingTime() {
		return this.lastPingTime;
	}

	public void setLastPingTime(long lastPingTime) {
		this.lastPingTime = lastPingTime;
	}

	public boolean isAlarmEnabled() {
		return this.alarmEnabled;
	}

	public void setAlarmEnabled(boolean alarmEnabled) {
		this.alarmEnabled = alarmEnabled;
	}

	public boolean isWakeLockEnabled() {
		return this.wakeLockEnabled;
	}

	public void setWakeLockEnabled(boolean wakeLockEnabled) {
		this.wakeLockEnabled = wakeLockEnabled;
	}

	public long getLastReportTime() {
		return this.lastReportTime;
	}

	public void setLastReportTime(long lastReportTime) {
		this.lastReportTime = lastReportTime;
	}

	public boolean isNetworkCheckEnabled() {
		return this.netCheckEnabled;
	}

	public void setNetworkCheckEnabled(boolean networkCheckEnabled) {
		this.netCheckEnabled = networkCheckEnabled;
	}

	public boolean isCompressionEnabled() {
		return this.compressEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressEnabled = compressionEnabled;
	}

	public String getChannelKey() {
		return this.channelKey;
	}

	public void setChannelKey(String channelKey) {
		this.channelKey = channelKey;
	}

	public long getPingDelay() {
		return this.pingDelay;
	}

	public void setPingDelay(long pingDelay) {
		this.pingDelay = pingDelay;
	}

	public String getServerAddress() {
		return this.serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * Accepts only 0 and 1, the two values channelTypeOf can return; -1 and anything else give
	 * false.
	 */
	public static boolean isValidType(int type) {
		if ((type == 0) || (type == 1))
			return true;
		return false;
	}

}

/*
 * Process-wide settings store; getInstance builds one instance over the application context, a
 * ProviderValueStore and the PushPrefs named by PREF_NAME. Identity getters read a field of the
 * in-memory PushConfig and load it from the preferences only while it still holds its unset value
 * (null, or -1 for the int fields). Identity setters update that field and the preference
 * together. The other getters read the preferences on every call, and each of their setters writes
 * one key through its own editor. A few getters derive values from the device, the system or
 * NetworkType instead of storing them.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.sina.push.datacenter.ProviderValueStore;
import com.sina.push.datacenter.PushConfig;
import com.sina.push.gdid.NetworkType;

import java.io.File;
import java.util.UUID;

/**
 * The SDK's settings. The channel identity (appid, gdid, wm, from, ...) is held in memory in
 * {@link PushConfig} and written through to the shared preferences in the background; the other
 * values are stored in the preferences directly.
 */
public class PreferenceUtil {

	private static final String PREF_NAME = "sina_push_pref";

	/**
	 * Created lazily under the class lock in getInstance and never replaced afterwards.
	 */
	private static PreferenceUtil instance;

	final Context mContext;

	final PushConfig config = new PushConfig();

	final ProviderValueStore mProviderUtil;

	private final PushPrefs prefs;

	private final PushStatsReport mpsLog = new PushStatsReport();

	private PreferenceUtil(Context context) {
		// Keeps the application context when there is one, so the singleton does not hold on to
		// the Context it was first given.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mProviderUtil = new ProviderValueStore(mContext);
		prefs = PushPrefs.getInstance(mContext, PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized PreferenceUtil getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceUtil(context);
		}
		return instance;
	}

	/**
	 * The device id sent with the gdid registration: a hash of the device's identifiers.
	 */
	public static String getDeviceIdFormWeibo(Context context) {
		return PushUtil.getDeviceHash(context);
	}

	// ---- channel identity, held in PushConfig ----

	public String getAppid() {
		// null means not loaded yet. The default "" replaces it, so a missing key is read once and
		// the empty string is then served from PushConfig without reading the preferences again;
		// the other string identity getters work the same way.
		if (config.getAppid() == null) {
			config.setAppid(prefs.getString("appid", ""));
		}
		return config.getAppid();
	}

	public void setAppid(String appid) {
		config.setAppid(appid);
		// Memory and preference are updated together, so getAppid returns the new value at once
		// without rereading the preferences.
		prefs.putString("appid", appid);
	}

	public String getGdid() {
		if (config.getGdid() == null) {
			config.setGdid(prefs.getString("gdid", ""));
		}
		return config.getGdid();
	}

	public void setGdid(String gdid) {
		config.setGdid(gdid);
		prefs.putString("gdid", gdid);
	}

	public String getGsid() {
		if (config.getGsid() == null) {
			config.setGsid(prefs.getString("gsid", ""));
		}
		return config.getGsid();
	}

	public void setGsid(String gsid) {
		config.setGsid(gsid);
		prefs.putString("gsid", gsid);
	}

	public String getChannelId() {
		if (config.getChannelId() == null) {
			config.setChannelId(prefs.getString("channelId", ""));
		}
		return config.getChannelId();
	}

	public void setChannelId(String channelId) {
		config.setChannelId(channelId);
		prefs.putString("channelId", channelId);
	}

	public String getWM() {
		if (config.getWm() == null) {
			config.setWm(prefs.getString("wm", ""));
		}
		return config.getWm();
	}

	public void setWM(String wm) {
		config.setWm(wm);
		prefs.putString("wm", wm);
	}

	public String getFrom() {
		if (config.getFrom() == null) {
			config.setFrom(prefs.getString("from", ""));
		}
		return config.getFrom();
	}

	public void setFrom(String from) {
		config.setFrom(from);
		prefs.putString("from", from);
	}

	public String getVersion() {
		if (config.getVersion() == null) {
			config.setVersion(prefs.getString("version", ""));
		}
		return config.getVersion();
	}

	public void setVersion(String version) {
		config.setVersion(version);
		prefs.putString("version", version);
	}

	public String getServiceAction() {
		if (config.getServiceAction() == null) {
			config.setServiceAction(prefs.getString("serviceAction", ""));
		}
		return config.getServiceAction();
	}

	public void setServiceAction(String serviceAction) {
		config.setServiceAction(serviceAction);
		prefs.putString("serviceAction", serviceAction);
	}

	/**
	 * The uid is kept as given; a uid that is not a number reads as 0.
	 */
	public long getUid() {
		if (config.getUid() == null) {
			// The empty default fails Long.parseLong, so with no stored uid the result is 0.
			config.setUid(prefs.getString("uid", ""));
		}
		try {
			return Long.parseLong(config.getUid());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setUid(String uid) {
		config.setUid(uid);
		prefs.putString("uid", uid);
	}

	public int getPushInit() {
		// -1 is both the unset marker and the stored default, so while nothing is stored, every
		// call reads the preferences again; getPushChannelType behaves the same.
		if (config.getPushInit() == -1) {
			config.setPushInit(prefs.getInt("pushInit", -1));
		}
		return config.getPushInit();
	}

	public void setPushInit(int pushInit) {
		config.setPushInit(pushInit);
		prefs.putInt("pushInit", pushInit);
	}

	public int getPushChannelType() {
		if (config.getPushChannelType() == -1) {
			config.setPushChannelType(prefs.getInt("pushChannelType", -1));
		}
		return config.getPushChannelType();
	}

	public void setPushChannelType(int type) {
		config.setPushChannelType(type);
		prefs.putInt("pushChannelType", type);
	}

	public int getOrgType() {
		if (config.getOrgType() == -1) {
			// Unlike the two int getters above, a missing key loads 0, which then stays cached.
			config.setOrgType(prefs.getInt("orgType", 0));
		}
		return config.getOrgType();
	}

	public void setOrgType(int orgType) {
		config.setOrgType(orgType);
		prefs.putInt("orgType", orgType);
	}

	// ---- values stored in the preferences ----

	private void put(String key, String value) {
		// Each put opens an editor, sets one key and applies it, so several puts in a row are
		// separate writes.
		prefs.edit().putString(key, value).apply();
	}

	private void put(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	private void put(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	private void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public String getAid() {
		return prefs.getString("aid", "");
	}

	public void setAid(String aid) {
		put("aid", aid);
	}

	public String getUUID() {
		return prefs.getString("uuid", "");
	}

	public void setUUID(String uuid) {
		put("uuid", uuid);
	}

	public void setLockSchemeData(String data) {
		put("lockSchemeData", data);
	}

	public String getLang() {
		// A null default tells an unset key apart from a stored one; when the key is unset, the
		// device locale from PushUtil is returned each time and is not saved.
		String lang = prefs.getString("lang", null);
		return lang != null ? lang : PushUtil.getLocale(mContext);
	}

	public void setLang(String lang) {
		put("lang", lang);
	}

	public int getCommandLoggableFlag() {
		return prefs.getInt("commandLoggableFlag", 0);
	}

	/**
	 * Flag 1 turns the SDK's file log on, any other value turns it off.
	 */
	public void setCommandLoggableFlag(int flag) {
		put("commandLoggableFlag", flag);
		// Switches file logging at once, to sina_push_log.txt in the app's files directory;
		// getCommandLoggableFlag only reads the stored flag back and does not switch logging
		// itself.
		LogUtil.setLogFile(flag == 1 ? new File(mContext.getFilesDir(), "sina_push_log.txt") : null);
	}

	public int getCanPushFlag() {
		return prefs.getInt("canPush", 0);
	}

	public void setCanPushFlag(int flag) {
		put("canPush", flag);
	}

	public boolean isPushServiceEnabled() {
		return prefs.getBoolean("pushServiceEnabled", false);
	}

	public void setPushServiceEnabled(boolean enabled) {
		put("pushServiceEnabled", enabled);
	}

	public boolean getIsProxy() {
		return prefs.getBoolean("isProxy", false);
	}

	public void setIsProxy(boolean proxy) {
		put("isProxy", proxy);
	}

	public boolean isProxyEnabled() {
		return prefs.getBoolean("proxyEnabled", false);
	}

	public void setProxyEnabled(boolean enabled) {
		put("proxyEnabled", enabled);
	}

	public boolean isGdidRegisterSuccess() {
		return prefs.getBoolean("gdidRegisterSuccess", false);
	}

	public void setGdidRegisterSuccess(boolean success) {
		put("gdidRegisterSuccess", success);
	}

	public boolean isSoundAvailable() {
		// Sound defaults to on, while the other boolean flags here default to false.
		return prefs.getBoolean("soundAvailable", true);
	}

	public void setSoundAvailable(boolean available) {
		put("soundAvailable", available);
	}

	public boolean isBackground() {
		return prefs.getBoolean("background", false);
	}

	public void setBackground(boolean background) {
		put("background", background);
	}

	public long getPushLastActiveTime() {
		return prefs.getLong("pushLastActiveTime", 0);
	}

	public void setPushLastActiveTime(long time) {
		put("pushLastActiveTime", time);
	}

	public long getPushStartAnchor() {
		return prefs.getLong("pushStartAnchor", 0);
	}

	public void setPushStartAnchor(long time) {
		put("pushStartAnchor", time);
	}

	public long getLastGdidSuccessTime() {
		return prefs.getLong("lastGdidSuccessTime", 0);
	}

	public void setLastGdidSuccessTime(long time) {
		put("lastGdidSuccessTime", time);
	}

	public long getMPSLastActiveTime() {
		return prefs.getLong("mpsLastActiveTime", 0);
	}

	public void setMPSLastActiveTime(long time) {
		put("mpsLastActiveTime", time);
	}

	public long getMPSConnectStartTime() {
		// The two connect times default to -1, where the other times here default to 0.
		return prefs.getLong("mpsConnectStartTime", -1);
	}

	public void setMPSConnectStartTime(long time) {
		put("mpsConnectStartTime", time);
	}

	public long getMPSLastConnectTime() {
		return prefs.getLong("mpsLastConnectTime", -1);
	}

	public void setMPSLastConnectTime(long time) {
		put("mpsLastConnectTime", time);
	}

	public void setMPSDuration(long duration) {
		put("mpsDuration", duration);
	}

	public void setLastToBackTime(long time) {
		put("lastToBackTime", time);
	}

	public void setLastToForthTime(long time) {
		put("lastToForthTime", time);
	}

	/**
	 * Milliseconds; -1 means the server's interval is used.
	 */
	public long getCustomHeartbeatInterval() {
		return prefs.getLong("customHeartbeatInterval", -1);
	}

	/**
	 * Milliseconds; -1 means the default.
	 */
	public long getBackgroundInActiveTimout() {
		return prefs.getLong("backgroundInActiveTimeout", -1);
	}

	public boolean isSmartHeartbeatEnable() {
		return prefs.getBoolean("smartHeartbeatEnable", false);
	}

	public boolean isTriggerInActive() {
		return prefs.getBoolean("triggerInActive", false);
	}

	public boolean isAutoReconnect() {
		// A stored value wins; otherwise the default comes from PushConfig's isAutoReconnect.
		return prefs.getBoolean("autoReconnect", config.isAutoReconnect());
	}

	/**
	 * Generated once and kept.
	 */
	public String getInstallId() {
		String id = prefs.getString("installId", "");
		// An empty stored id counts as missing, so a new random UUID is made and stored.
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			put("installId", id);
		}
		return id;
	}

	// ---- derived values ----

	public PushStatsReport getMPSLog() {
		return mpsLog;
	}

	public NetworkType.NetworkStatus getNetStatus() {
		// Calls NetworkType.initGdid with the context first, then returns the static
		// NetworkType.current.
		NetworkType.initGdid(mContext);
		return NetworkType.current;
	}

	/**
	 * The gateways know a device by its gdid.
	 */
	public String getGateWay_ID() {
		return getGdid();
	}

	public String getClient_ua() {
		return PushUtil.getUserAgent(mContext);
	}

	@SuppressWarnings("deprecation")
	public String getDeviceSerial() {
		return Build.SERIAL;
	}

	public String getDevice_Mac() {
		return PushUtil.getMacAddress(mContext);
	}

	public String getPackageName() {
		return mContext.getPackageName();
	}

	public boolean isDeviceIdleMode() {
		// Device idle mode exists from API 23 (M); on earlier versions, or when no PowerManager is
		// returned, the device is reported as not idle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			return pm != null && pm.isDeviceIdleMode();
		}
		return false;
	}
}

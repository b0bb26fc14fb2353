package com.sina.push.gdid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's network: the current connection type and the mobile operator.
 */
public class NetworkType {

	public enum NetworkStatus {
		UNKNOW, WIFI, MOBILE
	}

	/**
	 * The connection type last read by {@link #initGdid}.
	 */
	public static volatile NetworkStatus current = NetworkStatus.UNKNOW;

	/**
	 * Proxy credentials for HTTP requests; none are known here, so it stays null.
	 */
	public static String proxyAuth;

	/**
	 * Reads the connection type into {@link #current}.
	 */
	@SuppressWarnings("deprecation")
	public static void initGdid(Context context) {
		// Stays UNKNOW when there is no manager, no active network, no connection, or an
		// exception.
		NetworkStatus status = NetworkStatus.UNKNOW;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// Every connected type other than wifi counts as MOBILE.
				status = info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStatus.WIFI : NetworkStatus.MOBILE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Written once at the end, so readers never see a half-set value.
		current = status;
	}

	/**
	 * 0 no connection, 1 wifi, 2 mobile.
	 */
	public static int getNetStatus(Context context) {
		initGdid(context);
		// The codes are the enum ordinals. Reordering NetworkStatus changes what callers get.
		return current.ordinal();
	}

	/**
	 * 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 any other or none.
	 */
	public static int getOperator(Context context) {
		String op = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			op = tm == null ? null : tm.getSimOperator();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// No telephony service or no operator gives 0. An empty operator string also ends at 0.
		if (op == null) {
			return 0;
		}
		// The operator string is MCC plus MNC, matched as a whole.
		if (op.equals("46000") || op.equals("46002") || op.equals("46004") || op.equals("46007") || op.equals("46008")) {
			return 1;
		}
		if (op.equals("46001") || op.equals("46006") || op.equals("46009")) {
			return 2;
		}
		if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
			return 3;
		}
		return 0;
	}
}

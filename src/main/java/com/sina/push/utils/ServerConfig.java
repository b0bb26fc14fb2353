package com.sina.push.utils;

public class ServerConfig {
	
	/**
	 * Fixed default endpoint; static and not final, so it can be changed at runtime.
	 */
	public static String serverHost = "203.0.113.10";
	public static int serverPort = 4828;
	/**
	 * Where the gdid is registered.
	 */
	public static String registerUrl = "https://api.push.example/2/push/register";
}

package com.teldavik.logsdk;

/**
 * constants of envisionlog-sdk
 * 
 */
public class LogConstants {

	public static final String ESIndexPre = "log-container-";
	
	/**
	 * key of log content,log content is a json format string ,this string has two keys:appId host,
	 * appId indicates what app the log content generates from,the value of appId is specified in config/app.properties file,
	 * host indicates the ip address which  generates the log content
	 */
	public static final String APPID_KEY = "appId";
	/**
	 * EnvisionLogger and both appenders write these two keys into the JSON prefix of every entry.
	 */
	public static final String HOST_KEY = "host";
	
}

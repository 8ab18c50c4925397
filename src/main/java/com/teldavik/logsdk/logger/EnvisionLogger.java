/*
 * Wraps a log4j Logger so that each message is written as a JSON object holding the app id and the
 * local IPv4 address, followed by a space and the message text. The default app id and the address
 * are resolved once, when the class loads. The getLogger factories pair a logger from
 * EnvisionLogManager with an app id: the one given, else the default, else "ENVISION-APP". Every
 * debug/info/warn/error overload funnels into the private log method, which builds the line and
 * passes it, with any throwable, to log4j.
 */
package com.teldavik.logsdk.logger;

import com.teldavik.logsdk.LogConstants;
import com.teldavik.logsdk.logger.log4j.EnvisionLogManager;
import com.teldavik.logsdk.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class EnvisionLogger {

	private static final String APPID_KEY = "app.id";

	/**
	 * Read once at class initialisation, so a later change to the app.id system property or to the
	 * properties file is not seen.
	 */
	private static String DEFAULT_APPID = readApp();
	
	private static String LOCAL_HOST = lookupLocalAddr();

	/**
	 * The system property wins even when it is set to an empty string. With no properties file the
	 * result is "", and after an IOException it is null; getLogger replaces both with its
	 * fallbacks.
	 */
	public static String readApp() {
		String cfgAppId = System.getProperty(APPID_KEY);
		if (cfgAppId == null) {
			InputStream is = getResourceAsStream(EnvisionLogger.class, "config/app.properties");
			Properties props = new Properties();
			try {
				if (is != null) {
					props.load(is);
					is.close();
				}
				cfgAppId = props.getProperty(APPID_KEY, "");
			} catch (IOException e) {
				System.err.println("fail to read appid from config/app.properties");
			}
		}
		return cfgAppId;
	}

	public static String lookupLocalAddr() {
		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			InetAddress ip = null;
			while (allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();
				Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					ip = addresses.nextElement();
					if ((ip == null) || !(ip instanceof Inet4Address) || "127.0.0.1".equals(ip.getHostAddress())) {
						continue;
					}
					return ip.getHostAddress();

				}
			}

		} catch (Exception e) {
			return "unknown";
		}

		return "unknown";
	}
	
	/**
	 * Tries the thread's context class loader first and falls back to the given class's own
	 * resource lookup only when that finds nothing.
	 */
	private static InputStream getResourceAsStream(Class cls, String path) {
		if (path == null) {
			return null;
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream is = loader.getResourceAsStream(path);
		if (is == null) {
			if (cls != null) {
				is = cls.getResourceAsStream(path);
			}
		}
		return is;
	}

	private final Logger logger;
	private final String appId;

	private EnvisionLogger(String appId, Logger logger) {
		this.appId = appId;
		this.logger = logger;
	}

	/**
	 * Maps the four supported levels onto log4j priorities for Logger.log.
	 */
	private enum LogLevel {
		DEBUG(Level.DEBUG), INFO(Level.INFO), WARN(Level.WARN), ERROR(Level.ERROR);

		private final Priority priority;

		LogLevel(Priority priority) {
			this.priority = priority;
		}

		public Priority getPriority() {
			return priority;
		}
	}

	@SuppressWarnings("rawtypes")
	public static EnvisionLogger getLogger(String appId, Class clazz) {

		// The default is consulted only for a null or empty argument, and the literal fallback
		// applies only when the default is also null or empty, as happens when readApp finds no
		// properties file.
		if (appId == null || "".equals(appId)) {
			appId = DEFAULT_APPID;
		}
		if (appId == null || "".equals(appId)) {
			appId = "ENVISION-APP";
		}

		Logger logger = EnvisionLogManager.getLogger(clazz);

		return new EnvisionLogger(appId, logger);
	}

	public static EnvisionLogger getLogger(String appId, String name) {
		if (appId == null || "".equals(appId)) {
			appId = DEFAULT_APPID;
		}
		if (appId == null || "".equals(appId)) {
			appId = "ENVISION-APP";
		}
		Logger logger = EnvisionLogManager.getLogger(name);

		return new EnvisionLogger(appId, logger);
	}

	@SuppressWarnings("rawtypes")
	public static EnvisionLogger getLogger(Class clazz) {
		return getLogger(null, clazz);
	}

	public static EnvisionLogger getLogger(String name) {
		return getLogger(null, name);
	}

	public boolean isDebugEnabled() {
		return this.logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return this.logger.isInfoEnabled();
	}

	private void log(final LogLevel level, Map<String, Object> kvs,
			final String msg, final Throwable t) {

		// The caller's map is modified in place, and its own appId or host entries are
		// overwritten. For example, kvs {user=x} with msg "done" is logged as a JSON object with
		// user, appId and host, then " done".
		if (kvs == null) {
			kvs = new HashMap<String, Object>();
		}
		kvs.put(LogConstants.APPID_KEY, appId);
		kvs.put(LogConstants.HOST_KEY, LOCAL_HOST);

		String json = JsonUtil.toJson(kvs);
		StringBuilder builder = new StringBuilder(json);
		// A null message leaves the JSON object alone on the line.
		if (msg != null) {
			builder.append(" ").append(msg);
		}
		String logMsg = builder.toString();
		// The JSON is built before log4j checks the level, so disabled levels still pay for
		// serialisation unless callers guard with isDebugEnabled or isInfoEnabled.
		logger.log(level.getPriority(), logMsg, t);
	}

	public void debug(Map<String, Object> kvs, String msg, Throwable t) {
		log(LogLevel.DEBUG, kvs, msg, t);
	}

	public void debug(Map<String, Object> kvs, String msg) {
		log(LogLevel.DEBUG, kvs, msg, null);
	}

	public void debug(String msg, Throwable t) {
		log(LogLevel.DEBUG, null, msg, t);
	}

	public void debug(String msg) {
		log(LogLevel.DEBUG, null, msg, null);
	}

	public void info(Map<String, Object> kvs, String msg, Throwable t) {
		log(LogLevel.INFO, kvs, msg, t);
	}

	public void info(Map<String, Object> kvs, String msg) {
		log(LogLevel.INFO, kvs, msg, null);
	}

	public void info(String msg, Throwable t) {
		log(LogLevel.INFO, null, msg, t);
	}

	public void info(String msg) {
		log(LogLevel.INFO, null, msg, null);
	}

	public void warn(Map<String, Object> kvs, String msg, Throwable t) {
		log(LogLevel.WARN, kvs, msg, t);
	}

	public void warn(Map<String, Object> kvs, String msg) {
		log(LogLevel.WARN, kvs, msg, null);
	}

	public void warn(String msg, Throwable t) {
		log(LogLevel.WARN, null, msg, t);
	}

	public void warn(String msg) {
		log(LogLevel.WARN, null, msg, null);
	}

	public void error(Map<String, Object> kvs, String msg, Throwable t) {
		log(LogLevel.ERROR, kvs, msg, t);
	}

	public void error(Map<String, Object> kvs, String msg) {
		log(LogLevel.ERROR, kvs, msg, null);
	}

	public void error(String msg, Throwable t) {
		log(LogLevel.ERROR, null, msg, t);
	}

	public void error(String msg) {
		log(LogLevel.ERROR, null, msg, null);
	}

}

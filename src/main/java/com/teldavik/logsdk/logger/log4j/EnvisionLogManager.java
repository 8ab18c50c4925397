/*
 * Loads config/log4j.properties into the global log4j repository the first time this class is
 * used, and only then hands out plain log4j loggers by class or by name.
 */
package com.teldavik.logsdk.logger.log4j;

import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.helpers.LogLog;

/**
 * Hands out log4j loggers once config/log4j.properties, if present on the classpath, has been
 * loaded through EnvisionPropertyConfigurator.
 */
public class EnvisionLogManager {

	private static final String CONFIG_FILE = "config/log4j.properties";

	static {
		URL url = Loader.getResource(CONFIG_FILE);
		if (url != null) {
			// The static block runs once, before either getLogger can return, so every logger
			// obtained here already sees this configuration.
			new EnvisionPropertyConfigurator().doConfigure(url, LogManager.getLoggerRepository());
		} else {
			LogLog.debug("no " + CONFIG_FILE + " on the classpath, log4j defaults stand");
		}
	}

	@SuppressWarnings("rawtypes")
	public static Logger getLogger(Class clazz) {
		return Logger.getLogger(clazz);
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

}

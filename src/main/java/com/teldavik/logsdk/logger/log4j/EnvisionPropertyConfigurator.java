/*
 * Before handing the configuration to log4j's PropertyConfigurator, sets each appender that has a
 * key under log4j.appender. to PatternLayout with a fixed timestamp, level, thread and message
 * pattern. Any layout or ConversionPattern given in the input is shadowed by these settings.
 */
package com.teldavik.logsdk.logger.log4j;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;

/**
 * @description overriding the default layout of log4j
 */
public class EnvisionPropertyConfigurator extends PropertyConfigurator {

	private static final String DEFAULT_LAYOUT = "org.apache.log4j.PatternLayout";

	private static final String DEFAULT_LAYOUT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %5p [%t] %m%n";

	private static final String APPENDER_PREFIX = "log4j.appender.";

	@Override
	public void doConfigure(Properties properties, LoggerRepository hierarchy) {

		// The input becomes the defaults of the new Properties instead of being copied. Lookups
		// fall back to it, and the entries added below shadow it. The loop reads only the
		// original, so writing here does not disturb the iteration.
		Properties newProps = new Properties(properties);

		for (Map.Entry<Object, Object> e : properties.entrySet()) {
			String key = e.getKey().toString();

			if (key.startsWith(APPENDER_PREFIX)) {
				String appender = getAppenderKey(key);
				String layoutKey = APPENDER_PREFIX + appender + ".layout";
				String layoutPatternKey = layoutKey + ".ConversionPattern";
				newProps.put(layoutKey, DEFAULT_LAYOUT);
				newProps.put(layoutPatternKey, DEFAULT_LAYOUT_PATTERN);
			}

		}

		super.doConfigure(newProps, hierarchy);

	}

	/**
	 * For "log4j.appender.FILE.File", start is 15 and end is the index of the dot after FILE,
	 * giving "FILE". For "log4j.appender.FILE", indexOf returns -1, so the rest of the key is
	 * used, also giving "FILE".
	 */
	private String getAppenderKey(String key) {
		int start = key.indexOf(APPENDER_PREFIX)
				+ APPENDER_PREFIX.length();
		int end = key.indexOf(".", start);
		return end > 0 ? key.substring(start, end) : key
				.substring(start);
	}

}

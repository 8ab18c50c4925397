package com.teldavik.logsdk.logger.log4j;

import com.teldavik.logsdk.LogConstants;
import com.teldavik.logsdk.logger.EnvisionLogger;
import com.teldavik.logsdk.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class EnvisionFileAppender extends RollingFileAppender {

	private static final String DEFAULT_LAYOUT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %5p [%t] %m%n";

	private String LOCAL_HOST = EnvisionLogger.lookupLocalAddr();

	private String DEFAULT_APPID = EnvisionLogger.readApp();

	@Override
	public void setLayout(Layout layout) {
		// Any configured layout is discarded; this fixed pattern is always installed.
		super.setLayout(new PatternLayout(DEFAULT_LAYOUT_PATTERN));
	}

	@Override
	public void append(LoggingEvent event) {

		// A message that is not a String is written as its rendered text.
		String msg = event.getRenderedMessage();

		Map<String, Object> kvs = new HashMap<String, Object>();
		kvs.put(LogConstants.APPID_KEY, DEFAULT_APPID);
		kvs.put(LogConstants.HOST_KEY, LOCAL_HOST);

		String json = JsonUtil.toJson(kvs);
		StringBuilder builder = new StringBuilder(json);
		if (msg != null) {
			builder.append(" ").append(msg);
		}
		String logMsg = builder.toString();

		// The rebuilt event carries the prefixed text and the original event's throwable, whose
		// stack trace is written after the line.
		LoggingEvent newEvent = new LoggingEvent(this.getClass().getName(),
				event.getLogger(), event.getLevel(), logMsg, throwableOf(event));

		super.append(newEvent);
	}

	private static Throwable throwableOf(LoggingEvent event) {
		return event.getThrowableInformation() == null ? null : event.getThrowableInformation().getThrowable();
	}

}

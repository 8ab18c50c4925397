/*
 * Logs through EnvisionLogger and plain log4j, then reads the files under target/logs back. The
 * checks cover the fixed line prefix, the appender's JSON and the logger's JSON, stack traces, how
 * the app id is chosen, and JsonUtil. Each check finds its line by level, calling thread and
 * message text.
 */
package com.teldavik.logsdk.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.teldavik.logsdk.LogEntry;
import com.teldavik.logsdk.util.JsonUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Logs through src/test/resources/config/log4j.properties: appender E is an EnvisionFileAppender,
 * P a plain log4j FileAppender, both configured with layouts of their own.
 */
public class EnvisionLoggerTest {

	/** The fixed pattern "yyyy-MM-dd HH:mm:ss.SSS LEVEL [thread] ", then the rest of the line. */
	static final String FIXED_PATTERN = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} +%s \\[%s\\] (.*)";

	/**
	 * Computed once, so every expected prefix map uses the same host value that the logger writes.
	 */
	static final String HOST = EnvisionLogger.lookupLocalAddr();

	static Map<String, Object> prefix(String appId) {
		Map<String, Object> kvs = new HashMap<String, Object>();
		kvs.put("appId", appId);
		kvs.put("host", HOST);
		return kvs;
	}

	/** The part of the line after "LEVEL [thread] " that ends with msg. */
	private static String lineFor(String file, String level, String msg) throws IOException {
		// The level is not padded in the regex, and " +" absorbs any padding. The thread must be
		// the caller's own, which holds only when the appender writes on the logging thread.
		Pattern pattern = Pattern.compile(String.format(FIXED_PATTERN, level, Thread.currentThread().getName()));
		for (String line : Files.readAllLines(Paths.get("target/logs", file), StandardCharsets.UTF_8)) {
			Matcher m = pattern.matcher(line);
			// The message suffix is tested first, and the first line that passes both tests wins,
			// so each test logs text that no other test uses.
			if (line.endsWith(" " + msg) && m.matches()) {
				return m.group(1);
			}
		}
		throw new AssertionError("no " + level + " line for " + msg + " in " + file);
	}

	/** Splits "{...} {...} msg" into the appender's JSON and the logger's JSON. */
	private static Map<String, Object>[] jsonsOf(String rest, String msg) {
		// Each JSON part is matched by [^}]*, so neither one may contain a '}' and so no nested
		// objects or braces in values.
		Matcher m = Pattern.compile("(\\{[^}]*\\}) (\\{[^}]*\\}) " + Pattern.quote(msg)).matcher(rest);
		assertTrue(rest, m.matches());
		@SuppressWarnings("unchecked")
		Map<String, Object>[] jsons = new Map[] { JsonUtil.toMap(m.group(1)), JsonUtil.toMap(m.group(2)) };
		return jsons;
	}

	@Test
	public void writesFixedPatternAppenderPrefixAndLoggerJson() throws IOException {
		EnvisionLogger logger = EnvisionLogger.getLogger("file-app", EnvisionLoggerTest.class);
		Map<String, Object> kvs = new HashMap<String, Object>();
		kvs.put("order", "42");
		logger.info(kvs, "with kvs");
		logger.warn("without kvs");

		Map<String, Object>[] withKvs = jsonsOf(lineFor("envision.log", "INFO", "with kvs"), "with kvs");
		// The appender's prefix takes its app id, test-app, from the app id setting. The logger's
		// JSON takes file-app, the id given to getLogger, plus the kvs passed in.
		assertEquals(prefix("test-app"), withKvs[0]);
		Map<String, Object> expected = prefix("file-app");
		expected.put("order", "42");
		assertEquals(expected, withKvs[1]);

		Map<String, Object>[] withoutKvs = jsonsOf(lineFor("envision.log", "WARN", "without kvs"), "without kvs");
		assertEquals(prefix("test-app"), withoutKvs[0]);
		// With no kvs, the logger's JSON still carries appId and host.
		assertEquals(prefix("file-app"), withoutKvs[1]);

		// the plain appender's own layout is replaced too; it adds no prefix
		String plain = lineFor("plain.log", "INFO", "with kvs");
		// Cutting " with kvs" off the end leaves only the logger's JSON, so the plain FileAppender
		// writes no appender prefix.
		assertEquals(expected, JsonUtil.toMap(plain.substring(0, plain.length() - " with kvs".length())));
	}

	@Test
	public void fileAppenderWritesNonStringMessagesAndStackTraces() throws IOException {
		// Logged through raw log4j, so no logger JSON is added, and the map is rendered through
		// its toString as {k=v}.
		org.apache.log4j.Logger.getLogger("objects").info(Collections.singletonMap("k", "v"));
		EnvisionLogger.getLogger("file-app", "objects").error("failed", new IllegalStateException("boom"));

		// Taking " {k=v}" out leaves only the appender's prefix JSON.
		assertEquals(prefix("test-app"), JsonUtil.toMap(lineFor("envision.log", "INFO", "{k=v}").replace(" {k=v}", "")));
		String log = new String(Files.readAllBytes(Paths.get("target/logs/envision.log")), StandardCharsets.UTF_8);
		// The stack trace follows the message on new lines separated by \n, with a tab before each
		// frame.
		assertTrue(log, log.contains(" failed\njava.lang.IllegalStateException: boom\n\tat "));
	}

	@Test
	public void appIdComesFromArgumentElseAppIdSetting() throws IOException {
		// A null app id falls back to the setting, so the logger's JSON carries test-app.
		EnvisionLogger.getLogger(null, "by.name").error("no app id given");
		assertEquals(prefix("test-app"), jsonsOf(lineFor("envision.log", "ERROR", "no app id given"), "no app id given")[1]);

		assertEquals("test-app", EnvisionLogger.readApp());
		// The system property app.id takes precedence over the test-app value, and the finally
		// clears it so other tests still see test-app.
		System.setProperty("app.id", "system-app");
		try {
			assertEquals("system-app", EnvisionLogger.readApp());
		} finally {
			System.clearProperty("app.id");
		}
	}

	@Test
	public void jsonUtilLeavesOutNullsAndGivesNullForBadJson() {
		LogEntry entry = new LogEntry();
		entry.setContent("c");
		// The null kvs is left out, while the primitive time is written even when it is 0.
		assertEquals("{\"content\":\"c\",\"time\":0}", JsonUtil.toJson(entry));
		assertNotNull(JsonUtil.toMap("{\"a\":1}"));
		// Malformed JSON gives null rather than an exception.
		assertEquals(null, JsonUtil.toMap("{not json"));
	}

}

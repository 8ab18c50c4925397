/*
 * Indexes a fixed set of log documents into an in-process Elasticsearch node once, then checks
 * EnvisionSearch results against them. The checks cover matching, time ranges, paging, ordering,
 * highlighting, and the cases that return the shared empty list. All tests share the node, its
 * port and one EnvisionSearch, which indexLogs creates and stop closes.
 */
package com.teldavik.logsdk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.teldavik.logsdk.LogEntry;
import com.teldavik.logsdk.PagedList;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ElasticsearchNode;

/**
 * Searches log documents indexed into the real Elasticsearch engine that stubs/ starts in process.
 */
public class EnvisionSearchTest {

	private static Node node;

	private static int port;

	private static EnvisionSearch search;

	/**
	 * Binds port 0 to learn a free port number and releases it, so the node or an unanswered
	 * client can use it.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private static long utc(String time) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(time).getTime();
	}

	/** One bulk line pair: the document goes into the daily index of its UTC day, its message as id. */
	private static String document(String appId, String time, String level, String message) throws Exception {
		// Turns "2026-01-15" into "2026.01.15", giving the index
		// log-container-searchapp-2026.01.15.
		String day = time.substring(0, 10).replace('-', '.');
		// The JSON is built by concatenation, so messages must contain no quotes. Each message is
		// also the document _id, so messages must be unique.
		return "{\"index\":{\"_index\":\"log-container-" + appId + "-" + day + "\",\"_type\":\"_doc\",\"_id\":\"" + message + "\"}}\n"
				+ "{\"appId\":\"" + appId + "\",\"host\":\"127.0.0.1\",\"level\":\"" + level + "\",\"message\":\""
				+ message + "\",\"@timestamp\":" + utc(time) + "}\n";
	}

	@BeforeClass
	public static void indexLogs() throws Exception {
		port = freePort();
		node = ElasticsearchNode.start(port);
		String bulk = document("searchapp", "2025-09-01 06:00", "INFO", "service boot")
				+ document("searchapp", "2026-01-10 08:00", "INFO", "user login ok")
				+ document("searchapp", "2026-01-12 09:00", "ERROR", "disk full")
				+ document("searchapp", "2026-01-15 10:00", "ERROR", "user login failed")
				+ document("searchapp", "2026-01-16 05:00", "ERROR", "after the range")
				+ document("searchapp", "2026-02-20 12:00", "INFO", "february report")
				+ document("otherapp", "2026-01-15 11:00", "ERROR", "user login elsewhere");
		RestClient client = RestClient.builder(new HttpHost("127.0.0.1", port, "http")).build();
		try {
			// refresh=true makes every document searchable before the first test runs.
			client.performRequest("POST", "/_bulk", Collections.singletonMap("refresh", "true"),
					new NStringEntity(bulk, ContentType.APPLICATION_JSON));
		} finally {
			client.close();
		}
		search = new EnvisionSearch("127.0.0.1", port);
	}

	@AfterClass
	public static void stop() throws Exception {
		search.close();
		node.close();
	}

	private static Map<String, Object> kvs(String... pairs) {
		Map<String, Object> kvs = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			kvs.put(pairs[i], pairs[i + 1]);
		}
		return kvs;
	}

	private static List<String> messages(PagedList<LogEntry> result) {
		List<String> messages = new ArrayList<String>();
		for (LogEntry entry : result.getData()) {
			messages.add(entry.getKvs().get("message").toString());
		}
		return messages;
	}

	@Test
	public void wildcardWithoutDatesFindsMatchesNewestFirstHighlighted() throws Exception {
		// Mixed-case "SearchApp" and "LOGIN" still match, so the app id and keyword are matched
		// without regard to case.
		PagedList<LogEntry> result = search.searchLog(null, null, kvs("appId", "SearchApp"), "message", "LOGIN", 0, 10);

		// The two searchapp login entries. "user login elsewhere" belongs to otherapp and is
		// excluded.
		assertEquals(2, result.getTotal());
		assertEquals(2, result.getData().size());
		LogEntry newest = result.getData().get(0);
		assertEquals(utc("2026-01-15 10:00"), newest.getTime());
		// The matched word is wrapped in a keyword span, in the case of the stored text, not the
		// query.
		assertEquals("user <span class=\"keyword\">login</span> failed", newest.getKvs().get("message"));
		assertEquals(utc("2026-01-10 08:00"), result.getData().get(1).getTime());
	}

	@Test
	public void rangeUnderNinetyDaysMatchesKvsAndPages() throws Exception {
		Date start = new Date(utc("2026-01-11 00:00"));
		Date end = new Date(utc("2026-01-16 00:00"));
		// The five days from 11 to 16 January hold "disk full" on the 12th and "user login failed"
		// on the 15th. "after the range" at 05:00 on the 16th falls after the end, and the 10
		// January entry falls before the start.
		PagedList<LogEntry> all = search.searchLog(start, end, kvs("appId", "searchapp", "level", "ERROR"), null, null, 0, 10);
		assertEquals(2, all.getTotal());
		assertEquals(Arrays.asList("user login failed", "disk full"), messages(all));

		// Arguments 1, 1 return the second hit alone, while the total still counts both matches.
		PagedList<LogEntry> second = search.searchLog(start, end, kvs("appId", "searchapp", "level", "ERROR"), null, null, 1, 1);
		assertEquals(2, second.getTotal());
		assertEquals(Collections.singletonList("disk full"), messages(second));
	}

	@Test
	public void rangeOfNinetyDaysOrMoreSearchesMonthlyPatterns() throws Exception {
		// About 150 days, so the search goes by monthly index patterns. Five searchapp entries
		// fall inside, all but the February one.
		PagedList<LogEntry> result = search.searchLog(new Date(utc("2025-08-20 00:00")), new Date(utc("2026-01-20 00:00")),
				kvs("appId", "searchapp"), null, null, 0, 10);

		assertEquals(5, result.getTotal());
		// Newest first, so the September entry, the oldest, is last.
		assertEquals("service boot", messages(result).get(4));

		// steps from the end of January reach February too
		result = search.searchLog(new Date(utc("2026-01-31 00:00")), new Date(utc("2026-05-01 00:00")),
				kvs("appId", "searchapp"), null, null, 0, 10);
		assertEquals(Collections.singletonList("february report"), messages(result));
	}

	@Test
	public void errorsGiveTheEmptyList() throws Exception {
		// Without an appId the search gives the shared EMPTY_LIST, the instance itself, not just
		// an empty page.
		assertSame(PagedList.EMPTY_LIST, search.searchLog(null, null, kvs("level", "ERROR"), null, null, 0, 10));
		// A comma-separated pair of app ids also gives EMPTY_LIST.
		assertSame(PagedList.EMPTY_LIST, search.searchLog(null, null, kvs("appId", "searchapp,otherapp"), null, null, 0, 10));

		EnvisionSearch nobody = new EnvisionSearch("127.0.0.1", freePort());
		try {
			// Nothing listens on the fresh port, and the failed connection also gives EMPTY_LIST.
			assertSame(PagedList.EMPTY_LIST, nobody.searchLog(null, null, kvs("appId", "searchapp"), null, null, 0, 10));
		} finally {
			nobody.close();
		}
	}

}

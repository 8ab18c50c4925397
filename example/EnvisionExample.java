/*
 * Writes two entries through EnvisionLogger, one with extra key/values and one with an exception,
 * then queries Elasticsearch for the first ten entries of this application and prints each one's
 * time and fields.
 */
import com.teldavik.logsdk.LogEntry;
import com.teldavik.logsdk.PagedList;
import com.teldavik.logsdk.logger.EnvisionLogger;
import com.teldavik.logsdk.search.EnvisionSearch;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;

/**
 * Logs a few entries through EnvisionLogger, then searches Elasticsearch for this app's entries.
 * Arguments: the Elasticsearch host and port, 127.0.0.1 and 9200 when none are given.
 */
public class EnvisionExample {

	public static void main(String[] args) throws Exception {
		EnvisionLogger logger = EnvisionLogger.getLogger(EnvisionExample.class);
		Map<String, Object> kvs = new HashMap<String, Object>();
		kvs.put("user", "alice");
		logger.info(kvs, "user signed in");
		logger.error("payment failed", new IllegalStateException("card declined"));

		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9200;
		EnvisionSearch search = new EnvisionSearch(host, port);
		Map<String, Object> query = new HashMap<String, Object>();
		// Filters on the app id that readApp resolves, the same value the logger uses when none is
		// passed to getLogger.
		query.put("appId", EnvisionLogger.readApp());
		// The null dates, keyword field and keyword put no limit on time or text, and 0, 10 ask
		// for the first ten hits.
		PagedList<LogEntry> result = search.searchLog(null, null, query, null, null, 0, 10);
		System.out.println("total: " + result.getTotal());
		for (LogEntry entry : result.getData()) {
			System.out.println(new Date(entry.getTime()) + " " + entry.getKvs());
		}
		search.close();
		// Closes every log4j appender so that buffered or background output is finished before the
		// JVM exits.
		LogManager.shutdown();
	}

}

/*
 * Runs log searches against an Elasticsearch cluster over its REST API. The constructor stores a
 * comma-separated host list and a port, then calls init, which builds one RestClient for a single
 * randomly chosen host. searchLog needs that client and returns an empty page when it is missing.
 * searchLog turns the app id into daily or monthly index names, builds a JSON query body by string
 * concatenation, sends it as a GET to the _search path and maps each hit into a LogEntry, merging
 * highlights into its fields.
 */
package com.teldavik.logsdk.search;

import com.teldavik.logsdk.LogConstants;
import com.teldavik.logsdk.LogEntry;
import com.teldavik.logsdk.PagedList;
import com.teldavik.logsdk.util.JsonUtil;
import com.teldavik.logsdk.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.io.JsonStringEncoder;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class EnvisionSearch implements LogSearchService {
	
	private static Logger logger = Logger.getLogger(EnvisionSearch.class);
	private String ips;
	private int port = 9200;
	/**
	 * Stays null until init succeeds. setIps and setPort change only the fields, so they take
	 * effect only after another init call.
	 */
	private RestClient restClient;
	
	public EnvisionSearch(String ips, int port) {
		this.ips = ips;
		this.port = port;
		init();
	}
	
	public void close() throws Exception {
		if(restClient != null)
		restClient.close();
	}
	
	/**
	 * The host is chosen by a random number from 0 to 99 taken modulo the host count: with three
	 * hosts, a draw of 47 gives index 2. Every later request goes to that one host. A build
	 * failure is only logged and leaves restClient as it was.
	 */
	public void init() { 
		String[] ipArray = StringUtil.split(ips, ',', true);
		
		int index = (int)(Math.random()*100);
		index %= ipArray.length;
		String ip = ipArray[index];
		try {
		restClient = RestClient.builder(
			        new HttpHost(ip, port, "http")).build();
		}catch (Exception e) {
			logger.warn("Can not initial a client " + e);
		}
	}
	
	// Checks that a value contains none of the characters Elasticsearch forbids in index names
	// or that carry meaning in the request path (index lists, patterns, path segments, escapes).
	private static boolean isIndexNamePart(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ("\\/*?\"<>|,#:%".indexOf(c) >= 0 || Character.isWhitespace(c) || Character.isISOControl(c)) {
				return false;
			}
		}
		return true;
	}
	
	// Escapes a value for embedding inside a JSON string literal.
	private static String escapeJson(String value) {
		return new String(JsonStringEncoder.getInstance().quoteAsString(value));
	}
	
	@Override
	public PagedList<LogEntry> searchLog(Date startDate, Date endDate, Map<String,Object> kvs, String wildKey, String wildValue, int offset, int len) {
		if(restClient == null) {
			logger.warn("client is null");
			return PagedList.EMPTY_LIST;
		}
		
		if(kvs == null || !kvs.containsKey(LogConstants.APPID_KEY)) {
			return PagedList.EMPTY_LIST;
		}
		// The value is lowercased because Elasticsearch index names must be lowercase. A value
		// with path or pattern characters returns an empty page, so it never reaches the request
		// path.
		String appIdValue = kvs.get(LogConstants.APPID_KEY).toString().toLowerCase();
		if(!isIndexNamePart(appIdValue)) {
			return PagedList.EMPTY_LIST;
		}
		String indexPrefix = LogConstants.ESIndexPre + appIdValue;
		StringBuilder indices = new StringBuilder();
		// If either date is missing, or the start is not before the end, every index of the app is
		// searched through the prefix-* pattern.
		if(startDate == null || endDate == null || !startDate.before(endDate)) {
			indices.append(indexPrefix).append("-").append("*");
		}else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(startDate);
			int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
			int dstOffset = cal.get(Calendar.DST_OFFSET);
			// Subtracting the start's local zone and DST offset makes the local formatter print the UTC
			// calendar day. At UTC+8, local 07:00 falls on the previous index day.
			long curDay = startDate.getTime() - (zoneOffset+dstOffset);
			long endDay = endDate.getTime() - (zoneOffset+dstOffset); 
			// ranges under 90 days use daily indices, longer ones monthly index patterns
			if(endDate.getTime() - startDate.getTime() < 60 * 60 * 24 * 1000L * 90) {
				// The extra day makes sure the end day is reached when its time of day is earlier
				// than the start's. For a start of day 1 10:00 and an end of day 3 08:00, the loop
				// would otherwise stop before day 3.
				endDay += 60 * 60 * 24 * 1000L;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
				for(; curDay <= endDay; curDay += 60 * 60 * 24 * 1000L) {
					indices.append(indexPrefix).append("-").append(sdf.format(curDay)).append(",");
				}
			}else {
				// The extra 30 days keeps the end month reached. Steps of 28 days, the shortest
				// month, skip no month; two steps landing in one month repeat that pattern.
				endDay += 60 * 60 * 24 * 1000L* 30;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM");
				for(; curDay <= endDay; curDay += 60 * 60 * 24 * 1000L * 28) {
					indices.append(indexPrefix).append("-").append(sdf.format(curDay)).append("*,");
				}
			}
			// Removes the comma after the last name. Each loop runs at least once, because the
			// start is before the end.
			indices.delete(indices.length() -1 , indices.length());
		}
		// ignore_unavailable stops a missing daily or monthly index from failing the whole search.
		indices.append("/_search").append("?ignore_unavailable=true");
		String fullTextQuery = "";
		
		// Unless both the wildcard key and value are given, every document matches. Otherwise the
		// value is lowercased, trimmed and wrapped in stars, so a value of " Timeout" becomes
		// *timeout*.
		if(wildKey == null || wildValue == null || wildKey.equals("") || wildValue.equals("")) {
			fullTextQuery = "\"match_all\": {}\n";
		}else {
			fullTextQuery = "        \"wildcard\" : {\n" + 
					"            \"" + escapeJson(wildKey.trim()) + "\" : \"" + "*" + escapeJson(wildValue.toLowerCase().trim()) + "*" + "\"\n" + 
					"        }";
		}

		StringBuilder must = new StringBuilder();
		if(kvs!=null)
		for(Map.Entry<String, Object> entry : kvs.entrySet()) {
			// Keys and values must be non-null, since both are dereferenced before JSON escaping.
			if(!entry.getKey().equals(LogConstants.APPID_KEY))
			must.append("{\"match\": { \"").append(escapeJson(entry.getKey().trim())).append("\":   \"").append(escapeJson(entry.getValue().toString().trim())).append("\"").append("        }},");
		}
		// More than one entry means at least one clause was written, so its trailing comma is
		// dropped. With only the app id, the must array stays empty.
		if(kvs!=null && kvs.size()>1)
		must.delete(must.length() -1 , must.length());
		
		Date startTime;
		Date endTime;
		// With either date missing, the range runs from the epoch to now.
		if(startDate == null || endDate == null) {
			startTime = new Date(0);
			endTime = new Date();
		}else {
			startTime = new Date(startDate.getTime()); 
			endTime = new Date(endDate.getTime());
		}
		
		// The query only scores and highlights. The exact-value clauses and the millisecond
		// @timestamp range sit in post_filter, which narrows the hits afterwards. from and size
		// page the results newest first.
		String body = "\n" + 
				"{\n" + 
				"\"timeout\": \"5s\", \n" + 
				"  \"query\": {\n" + 
				"    " + fullTextQuery + 
				"  },\n" + 
				"  \"post_filter\": {\n" + 
				"    \"bool\": {\n" + 
				"      \"must\": [\n" + 
				"        " + must.toString() + "\n" + 
				"      ],\n" + 
				"      \"filter\": [\n" + 
				"        {\n" + 
				"          \"range\": {\n" + 
				"            \"@timestamp\": {\n" + 
				"              \"gte\": " + startTime.getTime() + ",\n" + 
				"              \"lte\": " + endTime.getTime() + "\n" + 
				"            }\n" + 
				"          }\n" + 
				"        }\n" + 
				"      ]\n" + 
				"    }\n" + 
				"  },\n" + 
				"  \"size\": " + len + ",\n" + 
				"  \"from\": " + offset + ",\n" + 
				"  \"sort\": [\n" + 
				"    {\n" + 
				"      \"@timestamp\": {\n" + 
				"        \"order\": \"desc\"\n" + 
				"      }\n" + 
				"    }\n" + 
				"  ],\n" + 
				"  \"highlight\" : {\n" + 
				"\t\"pre_tags\" : [\"<span class=\\\"keyword\\\">\"],\n" + 
				"   \"post_tags\" : [\"</span>\"],\n" + 
				"    \"require_field_match\": false,\n" + 
				"        \"fields\" : {\n" + 
				"            \"*\" : {}\n" + 
				"        }\n" + 
				"    }\n" + 
				"}";
		
		System.out.print(indices.toString());
		System.out.println(body);
		
		Map<String, String> params = new HashMap<>();
		params.put("pretty", "true");
		
		HttpEntity entity = new NStringEntity(body,ContentType.APPLICATION_JSON);
		String responseBody;
		try {
		// Any exception while sending or reading is logged and gives an empty page.
		Response response = restClient.performRequest("GET", indices.toString(), params, entity, new Header[0]);
		responseBody = EntityUtils.toString(response.getEntity());
		}catch (Exception e) {
			logger.warn("fail to search log", e);
			return PagedList.EMPTY_LIST;
		}
		PagedList<LogEntry> result = new PagedList<LogEntry>();
		result.setData(new ArrayList<>());
		Map<String,Object> re = JsonUtil.toMap(responseBody);
		re = (Map)re.get("hits");
		// hits.total must be a plain number, because its text is parsed as an int.
		result.setTotal(Integer.valueOf(re.get("total").toString()));
		
		ArrayList<Map<String, Object>> hits = (ArrayList) re.get("hits");
		LogEntry record;
		for (Map<String, Object> hit : hits) {
				record = new LogEntry();
				record.setContent(hit.toString());
				record.setKvs((Map) hit.get("_source"));
				ArrayList<Object> time = (ArrayList) hit.get("sort");
				// The first sort value is the @timestamp the request sorted on, in milliseconds.
				record.setTime(Long.valueOf(time.get(0).toString()));
				// The first fragment of each highlighted field replaces that field in the _source
				// map. As a result, matched text arrives wrapped in the span tags.
				if(hit.containsKey("highlight")) {
					Map<String,Object> highlights = (Map<String,Object>) hit.get("highlight");
					for(Map.Entry<String,Object> highlight : highlights.entrySet()) {
						ArrayList<Object> value = (ArrayList<Object>) highlight.getValue();
						record.getKvs().put(highlight.getKey(), value.get(0).toString());
					}
				}
				result.getData().add(record);
		}
		return result;
	}

	public String getIps() {
		return ips;
	}

	public void setIps(String ips) {
		this.ips = ips;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}

package com.teldavik.logsdk;

import java.util.Map;

/**
 * One log entry found by a search: the raw hit, its source fields and its @timestamp.
 */
public class LogEntry {

	private String content;

	private Map<String, Object> kvs;

	private long time;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Map<String, Object> getKvs() {
		return kvs;
	}

	public void setKvs(Map<String, Object> kvs) {
		this.kvs = kvs;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

}

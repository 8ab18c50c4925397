/*
 * Declares one paged log search by date range, key-value filters and one wildcard field.
 */
package com.teldavik.logsdk.search;

import com.teldavik.logsdk.LogEntry;
import com.teldavik.logsdk.PagedList;

import java.util.Date;
import java.util.Map;

public interface LogSearchService {

	public PagedList<LogEntry> searchLog(Date startDate, Date endDate, Map<String,Object> kvs, String wildKey, String wildValue, int offset, int len);
}

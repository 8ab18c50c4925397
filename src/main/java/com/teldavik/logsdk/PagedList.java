package com.teldavik.logsdk;

import java.util.Collections;
import java.util.List;

/**
 * One page of results, with the total count of matches.
 */
public class PagedList<T> {

	/**
	 * No entries, total 0.
	 */
	@SuppressWarnings("rawtypes")
	public static final PagedList EMPTY_LIST = new PagedList();

	private List<T> data = Collections.emptyList();

	private int total;

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

}

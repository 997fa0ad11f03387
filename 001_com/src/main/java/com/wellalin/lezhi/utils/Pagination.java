/*
 * Holds the page number, page size and item count from which the offset and page count are
 * computed; the setters apply no bounds.
 */
package com.wellalin.lezhi.utils;

/**
 * 分页：页号从1开始，next()/previous()限制在1..最后一页之间
 */
public class Pagination {
	private int pageNo;
	private int pageSize;
	private int count;

	public Pagination(int pageNo, int pageSize, int count) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.count = count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	/** 当前页第一条的位置 */
	public int getOffset() {
		// Page 3 with size 10 gives offset 20; page 0 or below clamps to 0.
		return Math.max(0, (pageNo - 1) * pageSize);
	}

	public int getPageCount() {
		// Ceiling division: 21 items at size 10 give 3 pages. Size 0 gives 0 pages, so next never
		// advances.
		return pageSize <= 0 ? 0 : (count + pageSize - 1) / pageSize;
	}

	public void next() {
		if (pageNo < getPageCount()) {
			pageNo++;
		}
	}

	public void previous() {
		if (pageNo > 1) {
			pageNo--;
		}
	}
}

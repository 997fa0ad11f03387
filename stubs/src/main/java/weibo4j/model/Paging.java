/* Stand-in for the Weibo client's Paging: page number and page size of a list call. */
package weibo4j.model;

public class Paging {
	private int page = 1;
	private int count = -1;

	public Paging(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}

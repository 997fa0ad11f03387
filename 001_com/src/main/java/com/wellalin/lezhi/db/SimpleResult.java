/*
 * Holds the row id from an insert and the affected-row count from a database command.
 */
package com.wellalin.lezhi.db;

/**
 * 数据库命令的结果：插入的行id和影响的行数
 */
public class SimpleResult {
	private long id;
	private int effect;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setEffect(int effect) {
		this.effect = effect;
	}
}

/*
 * BaseDao.asyncExec invokes both methods on the main thread after a command fails or finishes.
 */
package com.wellalin.lezhi.db;

public interface DBCallback<T> {
	
	public void error(DBContext<T> context);
	
	public void complete(DBContext<T> context);
}

/*
 * Gives DAO subclasses one-shot SQLite access: every query or write builds a fresh DatabaseHelper
 * and opens the database. Writes close it again in a finally block, and queries close it when the
 * returned cursor is closed. A flag on most operations turns off SQLiteDatabase locking for
 * callers that stay on one thread. asyncExec moves a DaoCommand onto the looper of the
 * application's message DB thread and reports back through a DBCallback on the main thread. A
 * DBContext carries the inputs and the result between the two threads.
 */
package com.wellalin.lezhi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.wellalin.lezhi.utils.LezhiApplication;

import java.lang.ref.WeakReference;

public abstract class BaseDao<T> {
	
	/**
	 * Key in DBContext params under which subclasses store the DBCommandType that their execute()
	 * switches on.
	 */
	public static final String KEY_DB_COMMAND_TYPE = "commandType";
	
	public static final String TAG = "BaseDatabase";
	
	public static interface DaoCommand<T> {
		public void execute(DBContext<T> context);
	}
	
	public BaseDao(Context context){
		this.context = new WeakReference<Context>(context);
	}
	
	
	/**
	 * Main-thread handler that asyncExec posts callback runnables to; its handleMessage does
	 * nothing, so any Message sent here is dropped.
	 */
	public static Handler uiHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			
		}

	};
	
	/**
	 * Bound to the looper of LezhiApplication.getMessageDBThread() when BaseDao is first loaded,
	 * so that thread must already be running by then. Everything posted here runs one at a time,
	 * in post order, on that thread.
	 */
	public static Handler handler = new Handler(LezhiApplication.getMessageDBThread().getLooper()) {

		@Override
		public void handleMessage(Message msg) {
			
		}

	};
	
	/**
	 * Held weakly: once the Context is collected, get() returns null, and that null is what
	 * reaches DatabaseHelper.
	 */
	private WeakReference<Context> context;
	
	protected SQLiteDatabase openWritableDatabase(Context context) {
		return new DatabaseHelper(context).getWritableDatabase();
	}

	protected SQLiteDatabase openReadableDatabase(Context context) {
		return new DatabaseHelper(context).getReadableDatabase();
	}
	
	/**
	 * Turns off SQLiteDatabase's internal locking, so the returned handle must only be used from
	 * one thread.
	 */
	protected SQLiteDatabase openSingleThreadWritableDatabase(Context context) {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		db.setLockingEnabled(false);
		return db;
	}

	protected SQLiteDatabase openSingleThreadReadableDatabase(Context context) {
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		db.setLockingEnabled(false);
		return db;
	}

	protected void close(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
	
	/**
	 * The database is left open on return and is closed by MyCursorWrapper.close(), so the caller
	 * must close the cursor to release it.
	 */
	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit, boolean isSingleThread) {
		
		SQLiteDatabase db;
		if (isSingleThread) {
			db = openSingleThreadReadableDatabase(context.get());
		} else {
			db = openReadableDatabase(context.get());
		}
		return new MyCursorWrapper(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit), db);
	}
	
	public Cursor rawQuery(String sql) {
		SQLiteDatabase db = openReadableDatabase(context.get());
		return new MyCursorWrapper(db.rawQuery(sql, null), db);
	}
	
	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, false);
	}
	
	/**
	 * The database is closed in finally whether execSQL succeeds or throws; the update, replace,
	 * delete and truncat methods follow the same pattern.
	 */
	public void execute(String sql, boolean isSingleThread) {
		SQLiteDatabase db = null;
		try {
			if (isSingleThread) {
				db = openSingleThreadWritableDatabase(context.get());
			} else {
				db = openWritableDatabase(context.get());
			}
			db.execSQL(sql);
		} finally {
			close(db);
		}
	}
	
	public void execute(String sql) {
		execute(sql, false);
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs, boolean isSingleThread) {
		SQLiteDatabase db = null;
		try {
			if (isSingleThread) {
				db = openSingleThreadWritableDatabase(context.get());
			} else {
				db = openWritableDatabase(context.get());
			}
			return db.update(table, values, whereClause, whereArgs);
		} finally {
			close(db);
		}
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return update(table, values, whereClause, whereArgs, false);
	}
	
	/**
	 * db.replace follows SQLite REPLACE: a row clashing on a unique index is deleted and the new
	 * row inserted. It returns the new row id, or -1 on error.
	 */
	public long replace(String table, String nullColumnHack, ContentValues initialValues, boolean isSingleThread) {
		SQLiteDatabase db = null;
		try {
			if (isSingleThread) {
				db = openSingleThreadWritableDatabase(context.get());
			} else {
				db = openWritableDatabase(context.get());
			}
			return db.replace(table, nullColumnHack, initialValues);
		} finally {
			close(db);
		}
	}
	
	public long replace(String table, String nullColumnHack, ContentValues initialValues) {
		return replace(table, nullColumnHack, initialValues, false);
	}
	
	public int delete(String table, String whereClause, String[] whereArgs, boolean isSingleThread) {
		SQLiteDatabase db = null;
		try {
			if (isSingleThread) {
				db = openSingleThreadWritableDatabase(context.get());
			} else {
				db = openWritableDatabase(context.get());
			}
			return db.delete(table, whereClause, whereArgs);
		} finally {
			close(db);
		}
	}
	
	public int delete(String table, String whereClause, String[] whereArgs) {
		return delete(table, whereClause, whereArgs, false);
	}
	
	/**
	 * Deletes every row of the table and returns how many went. The delete and the sqlite_sequence
	 * reset share one transaction, so the next AUTOINCREMENT id starts at 1 again.
	 */
	protected int truncat(String table, boolean isSingleThread) {
		SQLiteDatabase db = null;
		try {
			if (isSingleThread) {
				db = openSingleThreadReadableDatabase(context.get());
			} else {
				db = openWritableDatabase(context.get());
			}
			
			db.beginTransaction();
			int effect = db.delete(table, null, null);
			// reset the autoincrement counter of the table
			db.execSQL("update sqlite_sequence set seq=0 where name=?", new Object[]{table});
            db.setTransactionSuccessful();
            db.endTransaction();
			
			return effect;
		} finally {
			close(db);
		}
	}
	
	/**
	 * Returns the result of Handler.post, which is false when the DB looper is exiting and the
	 * command was not queued. command.execute runs on the DB thread. Success posts
	 * callback.complete to the main thread; any Exception is logged and posts callback.error
	 * instead, both with the same context. A null callback skips reporting.
	 */
	public boolean asyncExec(final DBContext<T> context, final DaoCommand<T> command, final DBCallback<T> callback) {
		return handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					command.execute(context);
					
					if (callback != null) {
						uiHandler.post(new Runnable() {
							
							@Override
							public void run() {
								callback.complete(context);
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception", e);
					
					if (callback != null) {
						uiHandler.post(new Runnable() {
							
							@Override
							public void run() {
								callback.error(context);  
							}
						});
					}
				}
			}
		});
	}

	/**
	 * 关闭游标时同时关闭查询用的数据库
	 */
	public static class MyCursorWrapper extends CursorWrapper {
		/**
		 * Database this cursor was queried from; it is closed right after the cursor.
		 */
		private final SQLiteDatabase db;

		public MyCursorWrapper(Cursor cursor, SQLiteDatabase db) {
			super(cursor);
			this.db = db;
		}

		@Override
		public void close() {
			super.close();
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
}

/*
 * Stores per-article read and like flags and a friends list in a local SQLite database with three
 * tables. Each public method calls open(), which builds the DatabaseHelper on first use and gets a
 * writable connection, then runs one query or write. When isAutoClose is true, which is the
 * default, the method closes the connection in its finally block. Calling setAutoClose(false) lets
 * a caller make several calls on one connection and then call close() itself. Most failures are
 * caught and logged and come back as false, null or an empty or partial list.
 */
package com.wellalin.lezhi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.wellalin.lezhi.bean.Friend;
import com.wellalin.lezhi.bean.LikeInfo;
import com.wellalin.lezhi.bean.MarkAsReadInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Sqlite database operate
 *
 */
public class DBHelper {

	private static final String TAG = "DBHelper";

	private static final String DATABASE_NAME = "lezhi.db";

	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade, which drops and recreates every
	 * table, so all stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 10;

	/**
	 * Autoincrement primary key column, shared by all three tables.
	 */
	private static final String COL_NAME_ID = "_ID";

	// t_mark_as_read
	private static final String TABLE_NAME_MARKASREAD = "t_mark_as_read";

	/**
	 * Declared TEXT in onCreate, so the long ids are stored as text, and every lookup quotes the
	 * id, as in ARTICLE_ID='42'.
	 */
	private static final String COL_NAME_MARKASREAD_ARTICLE_ID = "ARTICLE_ID";

	/**
	 * Written as "1" or "0" into an INTEGER column, and read back with getInt, where only 1 counts
	 * as true.
	 */
	private static final String COL_NAME_MARKASREAD_READ = "READ";

	private static final String COL_NAME_MARKASREAD_FEEDBACK = "FEEDBACK";

	// t_like
	private static final String TABLE_NAME_LIKE = "t_like";

	private static final String COL_NAME_LIKE_ARTICLE_ID = "ARTICLE_ID";

	private static final String COL_NAME_LIKE_LIKE = "LIKE";

	private static final String COL_NAME_LIKE_FEEDBACK = "FEEDBACK";
	
	private static final String TABLE_NAME_FRIENDS = "t_friends";

	/**
	 * A unique index covers this column, so a second friend with the same id makes the insert
	 * fail.
	 */
	private static final String COL_NAME_USER_ID = "USER_ID";

	private static final String COL_NAME_NAME = "NAME";

	private static final String COL_NAME_SCREEN_NAME = "SCREEN_NAME";

	private static final String COL_NAME_PROFILE_IMAGE_URL = "PROFILE_IMAGE_URL";

	/**
	 * Null until the first open(); after close() it stays set but closed, and open() then reopens
	 * it through the same helper.
	 */
	private SQLiteDatabase db;

	private DatabaseHelper helper;

	/**
	 * Read only once, when open() first creates the helper.
	 */
	private WeakReference<Context> context;
	
	/**
	 * When true, every public method closes the connection in its finally block.
	 */
	private boolean isAutoClose = true;

	/**
	 * Construct
	 * 
	 * @param _context
	 */
	public DBHelper(Context _context) {
		context = new WeakReference<Context>(_context);
	}
	
	/**
	 * With false, the connection stays open across calls until the caller invokes close().
	 */
	public void setAutoClose(boolean isAutoClose) {
		this.isAutoClose = isAutoClose;
	}

	/**
	 * Open sqlite database
	 */
	public void open() {
		// Reuses a connection that is still open; after close() only a new writable connection is
		// fetched, because the helper is kept.
		if (db == null || !db.isOpen()) {
			if (helper == null) {
				helper = new DatabaseHelper(context.get());
			}
			db = helper.getWritableDatabase();
		}
	}

	/**
	 * insert articleId and like into t_like
	 * 
	 * @param articleId
	 * @param like
	 * @param feedback
	 */
	public boolean saveLikeInfo(long articleId, boolean like, String feedback) {
		boolean flag = false;
		try {
			open();
			ContentValues values = new ContentValues();
			values.put(COL_NAME_LIKE_ARTICLE_ID, articleId);
			values.put(COL_NAME_LIKE_LIKE, like ? "1" : "0");
			values.put(COL_NAME_LIKE_FEEDBACK, feedback);
			try {
				Log.d(TAG, "articleId[" + articleId + "], like[" + like + "]");
				// insert returns the new row id, or -1 on failure. No existing row is checked, so
				// saving the same article twice adds a second row, and readLikeInfo then reads
				// only the first match.
				flag = db.insert(TABLE_NAME_LIKE, null, values) > 0L;
			} catch (Exception e) {
				Log.v(TAG, e.toString());
			}
		} finally {
			if (isAutoClose) {
				this.close();
			}
		}
		return flag;
	}

	/**
	 * Update articleId by like
	 * 
	 * @param articleId
	 * @param like
	 */
	public boolean updateLikeInfo(long articleId, boolean like) {
		boolean flag = false;
		try {
			open();
			ContentValues values = new ContentValues();
			values.put(COL_NAME_LIKE_LIKE, like ? "1" : "0");
			try {
				Log.d(TAG, "articleId[" + articleId + "], like[" + like + "]");
				// update returns how many rows changed, so the result is false when the article
				// has no row yet. Only the LIKE column is rewritten and the feedback is kept.
				flag = db.update(TABLE_NAME_LIKE, values, COL_NAME_LIKE_ARTICLE_ID + "='" + articleId + "'", null) > 0;
			} catch (Exception e) {
				Log.v(TAG, e.toString());
			}
		} finally {
			if (isAutoClose) {
				this.close();
			}
		}
		return flag;
	}

	/**
	 * load all articlesId and LikeValue
	 * 
	 * @return LikeInfo
	 */
	public List<LikeInfo> loadAllLikeInfo() {
		List<LikeInfo> likeInfoList = null;
		Cursor cur = null;
		try {
			open();
			// Exceptions from open() are not caught here and pass up to the caller. Query errors
			// are logged, and the rows read before the error are still returned, so an empty table
			// gives an empty list.
			likeInfoList = new LinkedList<LikeInfo>();
			try {
				cur = db.query(TABLE_NAME_LIKE, new String[] { COL_NAME_LIKE_ARTICLE_ID, COL_NAME_LIKE_LIKE, COL_NAME_LIKE_FEEDBACK }, null, null,
						null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						LikeInfo info = new LikeInfo();
						info.setArticleId(cur.getLong(0));
						// Indexes follow the projection: 0 is the article id, 1 the like flag, 2
						// the feedback.
						info.setLike(cur.getInt(1) == 1 ? true : false);
						info.setFeedback(cur.getString(2));
						likeInfoList.add(info);
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (isAutoClose) {
				this.close();
			}
		}
		return likeInfoList;
	}

	/**
	 * load all articlesId and ReadValue
	 * 
	 * @return markAsReadInfoList
	 */
	public List<MarkAsReadInfo> loadAllMarkAsReadInfo() {
		List<MarkAsReadInfo> markAsReadInfoList = null;
		Cursor cur = null;
		try {
			open();
			// Works like loadAllLikeInfo, but reads the mark-as-read table into an ArrayList.
			markAsReadInfoList = new ArrayList<MarkAsReadInfo>();
			try {
				cur = db.query(TABLE_NAME_MARKASREAD, new String[] { COL_NAME_MARKASREAD_ARTICLE_ID, COL_NAME_MARKASREAD_READ,
						COL_NAME_MARKASREAD_FEEDBACK }, null, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						MarkAsReadInfo info = new MarkAsReadInfo();
						info.setArticleId(cur.getLong(0));
						info.setRead(cur.getInt(1) == 1 ? true : false);
						info.setFeedback(cur.getString(2));
						markAsReadInfoList.add(info);
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (isAutoClose) {
				this.close();
			}
		}
		return markAsReadInfoList;
	}

	/**
	 * load articleId's likeValue
	 * 
	 * @param articleId
	 * @return like
	 */
	public Boolean readLikeInfo(long articleId) {
		// Can give three answers: TRUE or FALSE from the first matching row, null when no row
		// exists, and false when the query throws.
		Cursor cur = null;
		try {
			open();
			cur = db.query(TABLE_NAME_LIKE, new String[] { COL_NAME_LIKE_LIKE }, COL_NAME_LIKE_ARTICLE_ID + "='" + articleId + "'", null, null,
					null, null);
			if (cur != null && cur.moveToFirst()) {
				// A return inside try still runs the finally block, so the cursor and connection
				// are closed before the value reaches the caller.
				return cur.getInt(0) == 1 ? true : false;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (isAutoClose) {
				this.close();
			}
		}
		return null;
	}

	/**
	 * delete articleId in like
	 * 
	 * @param articleId
	 */
	public boolean deleteLikeInfo(long articleId) {
		boolean flag = false;
		try {
			open();
			// The count of deleted rows is ignored, so this returns true even when no row matched.
			db.delete(TABLE_NAME_LIKE, COL_NAME_LIKE_ARTICLE_ID + "='" + articleId + "'", null);
			flag = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (isAutoClose) {
				this.close();
			}
		}
		return flag;
	}

	/**
	 * Same three answers as readLikeInfo, but read from the mark-as-read table.
	 */
	public Boolean readMarkAsReadInfo(Long articleId) {
		Cursor cur = null;
		try {
			open();
			cur = db.query(TABLE_NAME_MARKASREAD, new String[] { COL_NAME_MARKASREAD_READ }, COL_NAME_MARKASREAD_ARTICLE_ID + "='" + articleId
					+ "'", null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				return cur.getInt(0) == 1 ? true : false;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (isAutoClose) {
				this.close();
			}
		}
		return null;
	}

	/**
	 * save record if not exists, or update record
	 * 
	 * @param articleId
	 * @param read
	 * @param feedback
	 */
	public boolean saveOrUpdateReadInfo(long articleId, boolean read, String feedback) {
		Cursor cur = null;
		try {
			open();
			cur = db.query(TABLE_NAME_MARKASREAD, new String[] { COL_NAME_ID, COL_NAME_MARKASREAD_ARTICLE_ID, COL_NAME_MARKASREAD_READ,
					COL_NAME_MARKASREAD_FEEDBACK }, COL_NAME_MARKASREAD_ARTICLE_ID + "='" + articleId + "'", null, null, null, null);
			// No row for the article yet, so a new one is inserted, together with its feedback.
			if (cur == null || !cur.moveToFirst()) {
				// save record
				ContentValues values = new ContentValues();
				values.put(COL_NAME_MARKASREAD_ARTICLE_ID, articleId);
				values.put(COL_NAME_MARKASREAD_READ, read ? "1" : "0");
				values.put(COL_NAME_MARKASREAD_FEEDBACK, feedback);
				return db.insert(TABLE_NAME_MARKASREAD, null, values) > 0L;
			} else { // update
				// read and target value of database is the same, no need to update
				boolean dbRead = false;
				// Index 2 is READ because the projection puts _ID first.
				if (cur.getInt(2) == 1) {
					dbRead = true;
				}
				// Returns false without writing when the stored flag already matches. For example,
				// stored 1 and read true gives false, so false means either no change or a
				// failure.
				if (dbRead == read) {
					return false;
				}
				ContentValues values = new ContentValues();
				values.put(COL_NAME_MARKASREAD_READ, read ? "1" : "0");
				// Only READ is updated; the feedback stored by the first insert stays as it was.
				return db.update(TABLE_NAME_MARKASREAD, values, COL_NAME_MARKASREAD_ARTICLE_ID + "='" + articleId + "'", null) > 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "insert into mark_as_read err:" + e.toString());
			return false;
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (isAutoClose) {
				this.close();
			}
		}
	}

	/**
	 * delete articleId in MarkAsRead
	 * 
	 * @param articleId
	 */
	public boolean deleteReadInfo(long articleId) {
		boolean flag = false;
		try {
			open();
			db.delete(TABLE_NAME_MARKASREAD, COL_NAME_MARKASREAD_ARTICLE_ID + "='" + articleId + "'", null);
			flag = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (isAutoClose) {
				this.close();
			}
		}
		return flag;
	}

	/**
	 * delete MarkAsRead all
	 */
	public boolean deleteReadInfoAll() {
		boolean flag = false;
		try {
			open();
			db.delete(TABLE_NAME_MARKASREAD, null, null);
			flag = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (isAutoClose) {
				this.close();
			}
		}
		return flag;
	}

	/**
	 * delete Like all
	 */
	public boolean deleteLikeAll() {
		boolean flag = false;
		try {
			open();
			db.delete(TABLE_NAME_LIKE, null, null);
			flag = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (isAutoClose) {
				this.close();
			}
		}
		return flag;
	}

	/**
	 * close sqlite database
	 */
	public void close() {
		// Closes only the connection; the helper is kept so that open() can reconnect.
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * delete the given articleIds in like
	 * 
	 * @param articleIds
	 */
	public boolean deleteLikeInfo(List<Long> articleIds) {
		boolean flag = false;
		try {
			open();
			// A null or empty list returns true without deleting anything. The finally block still
			// closes the connection that open() just made.
			if (articleIds == null || articleIds.size() == 0) {
				return true;
			}
			String strArticleIds = StringUtils.convertListToStringForDB(articleIds);
			// Whatever StringUtils returns is placed unquoted inside IN (...).
			db.delete(TABLE_NAME_LIKE, COL_NAME_LIKE_ARTICLE_ID + " IN (" + strArticleIds + ")", null);
			flag = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (isAutoClose) {
				this.close();
			}
		}
		return flag;
	}

	/**
	 * delete the given articleIds in MarkAsRead
	 * 
	 * @param articleIds
	 */
	public boolean deleteReadInfo(List<Long> articleIds) {
		boolean flag = false;
		try {
			open();
			if (articleIds == null || articleIds.size() == 0) {
				return true;
			}
			String strArticleIds = StringUtils.convertListToStringForDB(articleIds);
			db.delete(TABLE_NAME_MARKASREAD, COL_NAME_MARKASREAD_ARTICLE_ID + " IN (" + strArticleIds + ")", null);
			flag = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (isAutoClose) {
				this.close();
			}
		}
		return flag;
	}
	
	/**
	 * delete all friends
	 */
	public boolean deleteAllFriends() {
		boolean success = false;
		try {
			open();
			db.delete(TABLE_NAME_FRIENDS, null, null);
			success = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (isAutoClose) {
				close();
			}
		}
		return success;
	}
	
	/**
	 * save the friends to db
	 * 
	 * @param friends
	 */
	public boolean saveFirends(List<Friend> friends) {
		// Returns true before opening the database when there is nothing to save.
		if (friends == null || friends.isEmpty()) {
			return true;
		}
		boolean success = false;
		try {
			open();
			// All inserts share one transaction. insertOrThrow throws on a failed row, for example
			// a duplicate USER_ID, which skips setTransactionSuccessful. Saving three friends
			// where the third is a duplicate therefore stores none of them and returns false.
			db.beginTransaction();
			for (Friend f : friends) {
				// save record
				ContentValues values = new ContentValues();
				values.put(COL_NAME_USER_ID, f.getId());
				values.put(COL_NAME_NAME, f.getName());
				values.put(COL_NAME_SCREEN_NAME, f.getScreenName());
				values.put(COL_NAME_PROFILE_IMAGE_URL, f.getProfileImageUrl());
				db.insertOrThrow(TABLE_NAME_FRIENDS, null, values);
			}
			db.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			// endTransaction commits if the transaction was marked successful and rolls back
			// otherwise.
			db.endTransaction();
			if (isAutoClose) {
				close();
			}
		}
		return success;
	}
	
	/**
	 * load all friends
	 */
	public List<Friend> loadFriends() {
		// Created before the try block, so a failed query still returns a list, which is empty or
		// holds the rows read before the error.
		List<Friend> friends = new LinkedList<Friend>();
		Cursor cur = null;
		try {
			open();
			cur = db.query(TABLE_NAME_FRIENDS, new String[] { COL_NAME_USER_ID, COL_NAME_NAME, COL_NAME_SCREEN_NAME, COL_NAME_PROFILE_IMAGE_URL }, null, null,
					null, null, null);
			if (cur != null && cur.moveToFirst()) {
				do {
					Friend f = new Friend();
					// The id is read as a string because USER_ID is a TEXT column.
					f.setId(cur.getString(0));
					f.setName(cur.getString(1));
					f.setScreenName(cur.getString(2));
					f.setProfileImageUrl(cur.getString(3));
					friends.add(f);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (isAutoClose) {
				close();
			}
		}
		return friends;
	}
	
	/**
	 * Database helper, had create databse and upgrade database method
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Any failure is logged instead of thrown, and the statements after the failing one
			// are skipped, so some tables or indexes may be left out.
			try {
				// execSQL只执行第一条语句，每个索引单独执行
				db.execSQL("CREATE TABLE " + TABLE_NAME_MARKASREAD + " (" + COL_NAME_ID + " INTEGER PRIMARY KEY autoincrement,"
						+ COL_NAME_MARKASREAD_ARTICLE_ID + " TEXT, " + COL_NAME_MARKASREAD_READ + " INTEGER, " + COL_NAME_MARKASREAD_FEEDBACK + " TEXT" + ");");
				db.execSQL("CREATE INDEX IF NOT EXISTS " + "IDX_MARKS_AS_READ_ARTICLE_ID ON "
						+ TABLE_NAME_MARKASREAD + "(" + COL_NAME_MARKASREAD_ARTICLE_ID + ");");
				db.execSQL("CREATE TABLE " + TABLE_NAME_LIKE + " (" + COL_NAME_ID + " INTEGER PRIMARY KEY autoincrement," + COL_NAME_LIKE_ARTICLE_ID + " TEXT, "
						+ COL_NAME_LIKE_LIKE + " INTEGER, " + COL_NAME_LIKE_FEEDBACK + " TEXT" + ");");
				db.execSQL("CREATE INDEX IF NOT EXISTS " + "IDX_LIKE_ARTICLE_ID ON " + TABLE_NAME_LIKE + "(" + COL_NAME_LIKE_ARTICLE_ID + ");");
				db.execSQL("CREATE TABLE " + TABLE_NAME_FRIENDS + " (" + COL_NAME_ID + " INTEGER PRIMARY KEY autoincrement," + COL_NAME_USER_ID + " TEXT, "
						+ COL_NAME_NAME + " TEXT, " + COL_NAME_SCREEN_NAME + " TEXT, " + COL_NAME_PROFILE_IMAGE_URL + " TEXT, PINYIN TEXT" + ");");
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " 
						+ "IDX_FRIENDS_USER_ID ON " + TABLE_NAME_FRIENDS + "(" + COL_NAME_USER_ID + ");");
				Log.v("online", "initialize db ok");
			} catch (Exception e) {
				Log.v(TAG, "Create Table t_user err,table exists.");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Drops all three tables before recreating them, so an upgrade keeps no earlier data.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MARKASREAD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LIKE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FRIENDS);
			onCreate(db);
		}
	}
}

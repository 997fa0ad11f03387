/*
 * Stores and reads app messages in the messages table through BaseDao's open-and-close helpers,
 * using one shared instance. Writes are keyed on message_id: insert-or-update relies on the unique
 * index so that a repeated id replaces its row. Deletion hides favourites with is_del=1 but
 * removes other rows outright. List reads page through visible rows newest first. The async
 * methods pack a command type and message into a DBContext and pass this object as the DaoCommand
 * to asyncExec, so execute() runs on the DB thread and fills in a SimpleResult.
 */
package com.wellalin.lezhi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.wellalin.lezhi.bean.Message;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.util.ArrayList;
import java.util.List;

public class MessageDao extends BaseDao<SimpleResult> implements BaseDao.DaoCommand<SimpleResult> {

	/**
	 * Private, so instances come only from the holder class below.
	 */
	private MessageDao() {
		super(LezhiApplication.getContext());
	}
	
	/**
	 * Empties messages, resets its AUTOINCREMENT counter and returns the number of rows deleted.
	 */
	public int truncatMessage() {
		return truncat(DatabaseHelper.MESSAGE_TABLE_NAME ,false);
	}
	
	/**
	 * Holder idiom: the JVM creates messageDatabase once, on the first call to instance(), with no
	 * explicit locking.
	 */
	private static class MessageDBGenerator {
		private final static MessageDao messageDatabase = new MessageDao();

		public static MessageDao getMessageDatabase() {
			return messageDatabase;
		}
	}

	public static MessageDao instance() {
		return MessageDBGenerator.getMessageDatabase();
	}
	
	/**
	 * read and fav are stored as 1/0, and is_del is forced to 0, so re-inserting a hidden message
	 * makes it visible again. Returns the row id from replace, or -1 on error.
	 */
	public long insertOrUpdateMessage(Message message) {
		ContentValues values = new ContentValues();
		values.put("_from", message.getFrom());
		values.put("millisecond", message.getMilliseconds());
		values.put("resource_id", message.getResourceId());
		values.put("resource_type", message.getResourceType());
		values.put("summary", message.getSummary());
		values.put("read", message.isRead() ? 1 : 0);
		values.put("message_id", message.getMessageId());
		values.put("title", message.getTitle());
		values.put("fav", message.isFav() ? 1 : 0);
		values.put("is_del", 0);
		return replace(DatabaseHelper.MESSAGE_TABLE_NAME, null, values);
	}
	
	
	/**
	 * Soft delete: marks every row with this message_id hidden, and the list queries filter on
	 * is_del=0. Returns the number of rows changed, 0 if the id is unknown.
	 */
	public int deleteMessage(long message_id) {
		ContentValues values = new ContentValues();
		values.put("is_del", 1);
		return update(DatabaseHelper.MESSAGE_TABLE_NAME, values, "message_id=" + message_id, null);
	}
	
	public int deleteMessage(Message message) {
		int effect;
		// Favourites are only flagged hidden; other messages are deleted outright and their row is
		// gone.
		if (message.isFav()) {
			effect = deleteMessage(message.getMessageId());
		} else {
			effect =  delete(DatabaseHelper.MESSAGE_TABLE_NAME, "message_id=" + message.getMessageId(), null);
		}
		return effect;
	}
	
	/**
	 * page is 1-based: page=3 with pageSize=20 gives limit "40,20", which returns rows 41 to 60 of
	 * the unread, visible messages, newest millisecond first.
	 */
	public List<Message> getUnreadMessages(int page, int pageSize) {
		List<Message> messages = new ArrayList<Message>();
		Cursor cursor = null;
		try {
			cursor = query(true, DatabaseHelper.MESSAGE_TABLE_NAME, 
					new String[]{"_id", "_from", "millisecond", "resource_id", "resource_type", 
					"summary", "read", "message_id", "title", "fav"}, "read=0 and is_del=0", null, null, null, "millisecond desc", 
					((page - 1) * pageSize) + "," + pageSize);
			// Fields are read by position, so the setter order must match the projection array;
			// adding a column means updating both.
			if (cursor.moveToFirst()) {
			do {
				int column = 0;
				Message message = new Message();
				message.setId(cursor.getInt(column++));
				message.setFrom(cursor.getString(column++));
				message.setMilliseconds(cursor.getLong(column++));
				message.setResourceId(cursor.getString(column++));
				message.setResourceType(cursor.getInt(column++));
				message.setSummary(cursor.getString(column++));
				message.setRead(cursor.getInt(column++) == 1);
				message.setMessageId(cursor.getLong(column++));
				message.setTitle(cursor.getString(column++));
				message.setFav(cursor.getInt(column++) == 1);
				messages.add(message);
			} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * Same as getUnreadMessages but includes read messages; rows with is_del=1 are still excluded.
	 */
	public List<Message> getMessages(int page, int pageSize) {
		List<Message> messages = new ArrayList<Message>();
		Cursor cursor = null;
		try {
			cursor = query(true, DatabaseHelper.MESSAGE_TABLE_NAME, 
					new String[]{"_id", "_from", "millisecond", "resource_id", "resource_type", 
					"summary", "read", "message_id", "title", "fav"}, "is_del=0", null, null, null, "millisecond desc", 
					((page - 1) * pageSize) + "," + pageSize);
			if (cursor.moveToFirst()) {
			do {
				int column = 0;
				Message message = new Message();
				message.setId(cursor.getInt(column++));
				message.setFrom(cursor.getString(column++));
				message.setMilliseconds(cursor.getLong(column++));
				message.setResourceId(cursor.getString(column++));
				message.setResourceType(cursor.getInt(column++));
				message.setSummary(cursor.getString(column++));
				message.setRead(cursor.getInt(column++) == 1);
				message.setMessageId(cursor.getLong(column++));
				message.setTitle(cursor.getString(column++));
				message.setFav(cursor.getInt(column++) == 1);
				messages.add(message);
			} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * The left join keeps every message and leaves b.resource_id null where no resources row
	 * matches, so only messages with no locally stored resource come back. There is no is_del
	 * filter and no paging here, so hidden messages are included too.
	 */
	public List<Message> getNoResourceMessages() {
		List<Message> messages = new ArrayList<Message>();
		Cursor cursor = null;
		try {
			cursor = rawQuery("select distinct a._id, a._from, a.millisecond, a.resource_id, a.resource_type, a.summary, " +
					"a.read, a.message_id, a.title, a.fav from " + 
					DatabaseHelper.MESSAGE_TABLE_NAME + " as a left join " + DatabaseHelper.RESOURCE_TABLE_NAME + " as b on a.resource_id = b.resource_id " +
					"where b.resource_id is null");
			if (cursor.moveToFirst()) {
				
			do {
				int column = 0;
				Message message = new Message();
				message.setId(cursor.getInt(column++));
				message.setFrom(cursor.getString(column++));
				message.setMilliseconds(cursor.getLong(column++));
				message.setResourceId(cursor.getString(column++));
				message.setResourceType(cursor.getInt(column++));
				message.setSummary(cursor.getString(column++));
				message.setRead(cursor.getInt(column++) == 1);
				message.setMessageId(cursor.getLong(column++));
				message.setTitle(cursor.getString(column++));
				message.setFav(cursor.getInt(column++) == 1);
				messages.add(message);
			} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return messages;
	}

	
	
	/**
	 * The boolean from asyncExec is discarded, so a command that could not be queued gets neither
	 * callback.
	 */
	public void asyncInsertOrUpdate(final DBCallback<SimpleResult> callback, Message message) {
		final DBContext<SimpleResult> context = new DBContext<SimpleResult>();
		context.addParam("message", message);
		context.addParam(KEY_DB_COMMAND_TYPE, DBCommandType.INSERTOrUPDATE);
		asyncExec(context, this, callback);
	}
	
	public void asyncDelete(final DBCallback<SimpleResult> callback, Message message) {
		final DBContext<SimpleResult> context = new DBContext<SimpleResult>();
		context.addParam("message", message);
		context.addParam(KEY_DB_COMMAND_TYPE, DBCommandType.DELETE);
		asyncExec(context, this, callback);
	}
	
	/**
	 * TRUNCAT takes no message parameter.
	 */
	public void asyncDeleteAll(final DBCallback<SimpleResult> callback) {
		final DBContext<SimpleResult> context = new DBContext<SimpleResult>();
		context.addParam(KEY_DB_COMMAND_TYPE, DBCommandType.TRUNCAT);
		asyncExec(context, this, callback);
	}
	
	/**
	 * Runs on the DB thread. Only INSERTOrUPDATE sets id, and only DELETE and TRUNCAT set effect.
	 * Any other type falls to default and yields a SimpleResult with both at 0. A context without
	 * a command type makes the switch throw, which asyncExec reports through callback.error.
	 */
	@Override
	public void execute(DBContext<SimpleResult> context) {
		long id = 0;
		int effect = 0;
		DBCommandType type = (DBCommandType) context.readParam(KEY_DB_COMMAND_TYPE);
		switch (type) {
		case INSERTOrUPDATE:
			Message message = (Message) context.readParam("message");
			id = MessageDao.instance().insertOrUpdateMessage(message);
			break;
		case DELETE:
			message = (Message) context.readParam("message");
			effect = MessageDao.instance().deleteMessage(message);
			break;
		case TRUNCAT:
			effect = MessageDao.instance().truncatMessage();
			break;
		default:
			break;
		}
		SimpleResult result = new SimpleResult();
		result.setId(id);
		result.setEffect(effect);
		context.setResult(result);
	}
	
}

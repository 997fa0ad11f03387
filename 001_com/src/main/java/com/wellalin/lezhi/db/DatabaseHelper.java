/*
 * Defines the SQLite schema for the app's local store and opens it through a context wrapper that
 * places the file in the files directory rather than the usual databases directory. onCreate
 * builds six tables, each with an AUTOINCREMENT _ID and a unique index that callers' REPLACE calls
 * rely on to overwrite rows instead of duplicating them. onUpgrade has no migrations: any raise of
 * VERSION drops every table and rebuilds an empty schema.
 */
package com.wellalin.lezhi.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes all
	 * stored data.
	 */
	public static final int VERSION = 22;
	public static final String DATABASE_NAME = "resource.db";
	
	public static final String RESOURCE_TABLE_NAME = "resources";
	public static final String MESSAGE_TABLE_NAME = "messages";
	public static final String FAV_TABLE_NAME = "favorites";
	public static final String MENU_TABLE_NAME = "menu";
	public static final String MESSAGE_GROUP_TABLE_NAME = "message_group";
	public static final String GROUP_TABLE_NAME = "groups";
	
	public DatabaseHelper(Context context) {
		// Wrapping the context routes SQLiteOpenHelper's path lookup and its open call through
		// DatabaseContext below.
		super(new DatabaseContext(context), DATABASE_NAME, null, VERSION);
	}

	/**
	 * Keeps the database file under the app's private files directory on internal storage.
	 */
	private static class DatabaseContext extends ContextWrapper {  
	    private static final String DEBUG_CONTEXT = "DatabaseContext";  
	  
	    public DatabaseContext(Context base) {  
	        super(base);  
	    }  
	    @Override  
	    public File getDatabasePath(String name)   
	    {  
	        File filesDir = getFilesDir();
	        String dbfile =  filesDir.getAbsolutePath() + File.separator + name; 
	        // For the name resource.db this yields <filesDir>/resource.db; a name without the .db
	        // suffix has it appended.
	        if (!dbfile.endsWith(".db"))   
	        {  
	            dbfile += ".db";  
	        }  
	        File result=new File(dbfile);  
	        // Creates the parent directory if it is absent, so the open does not fail on a missing
	        // folder.
	        if (!result.getParentFile().exists())   
	        {  
	            result.getParentFile().mkdirs();  
	        }  
	        if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN))   
	        {  
	            Log.w(DEBUG_CONTEXT,"getDatabasePath("+name+") = "+result.getAbsolutePath());  
	        }  
	        return result;  
	    }  
	    @Override  
	    public SQLiteDatabase openOrCreateDatabase(String name,int mode, SQLiteDatabase.CursorFactory factory)   
	    {  
	        // Ignores mode and factory and opens the file from getDatabasePath, so the wrapper's
	        // location always applies.
	        SQLiteDatabase result=SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);    
	        if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN))   
	        {  
	            Log.w(DEBUG_CONTEXT, "openOrCreateDatabase(" + name + ",,) = " + result.getPath());  
	        }  
	        return result;  
	    }  
	}  
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Any failure is logged and rethrown unchecked; SQLiteOpenHelper runs onCreate inside a
		// transaction, so the throw rolls back the half-built schema and the open fails.
		try {
			Log.v("db", "initialize db start");
			
			// execSQL只执行第一条语句，索引单独执行
			db.execSQL("CREATE TABLE " + RESOURCE_TABLE_NAME + " (_ID INTEGER PRIMARY KEY autoincrement," + 
			"resource_id TEXT, resource_content TEXT, source TEXT);");
			// A unique resource_id lets a REPLACE keyed on it overwrite the stored content.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_RESOURCE_ID ON " 
					+ RESOURCE_TABLE_NAME + "(resource_id);");
			
			db.execSQL("CREATE TABLE " + MESSAGE_TABLE_NAME + " (_ID INTEGER PRIMARY KEY autoincrement," +
					"_from TEXT, millisecond INTEGER, resource_id TEXT, resource_type INTEGER, summary TEXT, read INTEGER, fav INTEGER, message_id INTEGER, title TEXT, is_del INTEGER);");
			// A unique message_id is what makes MessageDao's replace update a message instead of
			// adding a second row.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_MESSAGE_MESSAGE_ID ON " + MESSAGE_TABLE_NAME + "(message_id);");
			
			db.execSQL("CREATE TABLE " + FAV_TABLE_NAME + " (_ID INTEGER PRIMARY KEY autoincrement," +
					"_from TEXT, millisecond INTEGER, resource_id TEXT, resource_type INTEGER, summary TEXT, read INTEGER, message_id INTEGER, title TEXT);");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_FAV_MESSAGE_ID ON " + FAV_TABLE_NAME + "(message_id);");
			
			db.execSQL("CREATE TABLE " + MENU_TABLE_NAME + " (_ID INTEGER PRIMARY KEY autoincrement," +
					"name TEXT, seq_id INTEGER, icon_path TEXT, icon_id INTEGER, activity_name TEXT, data TEXT, fixed INTEGER);");
			// Menu entries are unique by name.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_MENU_NAME ON " + MENU_TABLE_NAME + "(name)");
			
			db.execSQL("CREATE TABLE " + GROUP_TABLE_NAME + "(_ID INTEGER PRIMARY KEY autoincrement," +
					"name TEXT, menu_id INTEGER)");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_GROUP_NAME ON groups(name)");
			
			db.execSQL("CREATE TABLE message_group (_ID INTEGER PRIMARY KEY autoincrement," +
					"message_id INTEGER, group_id INTEGER);");
			// The pair is unique, not either column: a message can join many groups, but each
			// group only once.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_GROUP_MESSAGE_GROUP_ID ON message_group(message_id, group_id)");
			
			Log.v("db", "initialize db ok");
		} catch (Exception e) {
			Log.e("db", "initialize db error", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("db", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Every drop uses IF EXISTS, so it succeeds whatever schema the old version had; in
		// SQLite, dropping a table also drops its indexes.
		db.execSQL("DROP INDEX IF EXISTS IDX_MESSAGE_MESSAGE_ID");
		db.execSQL("DROP INDEX IF EXISTS IDX_FAV_MESSAGE_ID;");
		db.execSQL("DROP INDEX IF EXISTS IDX_GROUP_MESSAGE_ID;");
		db.execSQL("DROP INDEX IF EXISTS IDX_GROUP_GROUP_ID;");
		db.execSQL("DROP TABLE IF EXISTS " + RESOURCE_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MENU_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_GROUP_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + GROUP_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + FAV_TABLE_NAME);
		// Rebuilds the current schema with every table empty.
		onCreate(db);
	}

}

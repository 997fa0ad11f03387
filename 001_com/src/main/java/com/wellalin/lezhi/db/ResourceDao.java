/*
 * Stores article resources (content, resource ID and source) in the "resources" table through
 * BaseDao, and reads one back by resource ID or by source. A single instance is built lazily by
 * the nested holder class. Writes can run directly or through asyncInsert and asyncDelete. These
 * pack a command type and its argument into a DBContext and pass this object, as the DaoCommand,
 * to asyncExec. execute is the command side: it reads those same keys, runs the matching write and
 * stores a SimpleResult in the context.
 */
package com.wellalin.lezhi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.wellalin.lezhi.bean.Resource;
import com.wellalin.lezhi.utils.LezhiApplication;

public class ResourceDao extends BaseDao<SimpleResult> implements BaseDao.DaoCommand<SimpleResult> {
    /**
     * Private, so the holder's field is the only instance; BaseDao is opened with the application
     * context rather than an Activity's.
     */
    private ResourceDao() {
        super(LezhiApplication.getContext());
    }
    
    /**
     * The first call loads ResourceDBGenerator, which builds the instance once under the JVM's
     * class-initialization rules; every call returns that same object.
     */
    public static ResourceDao instance() {
        return ResourceDBGenerator.getResourceDatabase();
    }
    
    /**
     * Writes through replace rather than insert and returns the number replace gives, which
     * execute puts into SimpleResult's id.
     */
    public long insertResource(Resource resource) {
        ContentValues values = new ContentValues();
        values.put("resource_content", resource.getContent());
        values.put("resource_id", resource.getResourceId());
        values.put("source", resource.getSource());
        
        return replace("resources", null, values);
    }
    
    /**
     * Removes every row whose resource_id equals the argument and returns the count from
     * BaseDao.delete; the id is a bound argument, not part of the SQL text.
     */
    public int deleteResource(String resourceId) {
        String[] values = new String[1];
        values[0] = resourceId;
        return delete("resources", "resource_id=?", values);
    }
    
    /**
     * 通过文章ID获取文章内容
     * @param resourceId
     * @return Resource
     */
    public Resource getResourceById(String resourceId) {
        Cursor c = null;
        Resource r = null;
        try {
            // The column order here must match the index++ reads below: _id at 0, resource_id at
            // 1, resource_content at 2, source at 3. Adding or reordering a column shifts every
            // read.
            String[] projection = new String[] { "_id", "resource_id", "resource_content", "source"};
            // String.valueOf turns a null id into the text "null", so a null argument looks for
            // that literal. Only the first row is read, and r stays null when there is none.
            c = query(true, "resources", projection , "resource_id=?", new String[] { String.valueOf(resourceId) }, null, null, null, null);
            if (c.moveToFirst()) {
                int index = 0;
                r = new Resource();
                r.setId(c.getInt(index++));
                r.setResourceId(c.getString(index++));
                r.setContent(c.getString(index++));
                r.setSource(c.getString(index++));
            }
        } finally {
            // The cursor is closed even when query or a getter throws; c is still null only if
            // query itself threw.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        
        return r;
    }
    
    /**
     * 通过SOURCE获取文章内容
     * @param source
     * @return Resource
     */
    public Resource getResourceBySource(String source) {
        Cursor c = null;
        Resource r = null;
        try {
            String[] projection = new String[] { "_id", "resource_id", "resource_content", "source"};
            // Same reads as getResourceById, keyed on the source column; the callers shown treat a
            // null result as a cache miss.
            c = query(true, "resources", projection , "source=?", new String[] { String.valueOf(source) }, null, null, null, null);
            if (c.moveToFirst()) {
                int index = 0;
                r = new Resource();
                r.setId(c.getInt(index++));
                r.setResourceId(c.getString(index++));
                r.setContent(c.getString(index++));
                r.setSource(c.getString(index++));
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        
        return r;
    }
    
    public void asyncInsert(DBCallback<SimpleResult> callback, Resource resource) {
        DBContext<SimpleResult> context = new DBContext<SimpleResult>();
        // The key names must equal those read in execute ("resource", "commandType"), or execute
        // reads null.
        context.addParam("resource", resource);
        context.addParam("commandType", DBCommandType.INSERT);
        this.asyncExec(context, this, callback);
    }
    
    public void asyncDelete(DBCallback<SimpleResult> callback, String resourceId) {
        DBContext<SimpleResult> context = new DBContext<SimpleResult>();
        context.addParam("resourceId", resourceId);
        context.addParam("commandType", DBCommandType.DELETE);
        this.asyncExec(context, this, callback);
    }
    
    @Override
    public void execute(DBContext<SimpleResult> context) {
        // Both start at zero. An INSERT result carries effect 0 and the row ID, a DELETE carries
        // id 0 and the deleted-row count, and any other command type yields 0 and 0.
        int effectLen = 0;
        long id  = 0;
        DBCommandType commandType = (DBCommandType) context.readParam("commandType");
        switch (commandType) {
        case INSERT:
            Resource resource = (Resource) context.readParam("resource");
            id = insertResource(resource);
            break;
        case DELETE: 
            String resourceId = (String) context.readParam("resourceId");
            effectLen = deleteResource(resourceId);
            break;
        default:
            break;
        }
        
        SimpleResult result = new SimpleResult();
        result.setEffect(effectLen);
        result.setId(id);
        context.setResult(result);
    }

    private static class ResourceDBGenerator {
        /**
         * Built when the holder class is first initialized, which only getResourceDatabase
         * triggers.
         */
        private static final ResourceDao resourceDatabase = new ResourceDao();
        
        public static ResourceDao getResourceDatabase() {
            return resourceDatabase;
        }
    }
}

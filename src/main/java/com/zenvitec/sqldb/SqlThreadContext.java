/*
 * Keeps transaction flags per thread and per database file. A static ThreadLocal holds, for each
 * thread, a map from file path to a small flag map, and each instance carries only its path. Any
 * two instances built with the same path on the same thread therefore read and write the same
 * flags, while other threads see their own.
 */
package com.zenvitec.sqldb;

import java.util.HashMap;
import java.util.Map;

class SqlThreadContext {
    
    static final String AUTO_COMMIT = "autoCommit";
    
    static final String BEGUN_UPDATE = "begunUpdate";
    
    static final String BEGUN_TRANSACTION = "begunTransaction";
    
    private static ThreadLocal<Map<String,Map<String,Object>>> context = new ThreadLocal<Map<String,Map<String,Object>>>() {
        @Override
        protected Map<String,Map<String,Object>> initialValue() {
            return new HashMap<String,Map<String,Object>>();
        }
    };
    
    private String databaseFilePath;
    
    SqlThreadContext(String dbFilePath) {
        this.databaseFilePath = dbFilePath;
    }
    
    /**
     * Removing the three keys brings back the getters' defaults; the per-file map itself stays
     * registered.
     */
    void clear() {
        Map<String,Object> m = getThreadLocalMapForDatabase();
        m.remove(AUTO_COMMIT);
        m.remove(BEGUN_UPDATE);
        m.remove(BEGUN_TRANSACTION);
    }

    boolean containsKey(String key) {
        return getThreadLocalMapForDatabase().containsKey(key);
    }
    
    /**
     * Absent flags fall back to defaults: auto-commit true here, begun-update and
     * begun-transaction false below.
     */
    boolean isAutoCommit() {
        Boolean b = (Boolean)getThreadLocalMapForDatabase().get(AUTO_COMMIT);
        if(b!=null) {
            return b;
        } else {
            return true;
        }
    }

    void setAutoCommit(boolean b) {
        getThreadLocalMapForDatabase().put(AUTO_COMMIT,b);
    }
    
    boolean isBegunUpdate() {
        Boolean b = (Boolean)getThreadLocalMapForDatabase().get(BEGUN_UPDATE);
        if(b!=null) {
            return b;
        } else {
            return false;
        }
    }
    
    void setBegunUpdate(boolean b) {
        getThreadLocalMapForDatabase().put(BEGUN_UPDATE,b);
    }
    
    boolean isBegunTransaction() {
        Boolean b = (Boolean)getThreadLocalMapForDatabase().get(BEGUN_TRANSACTION);
        if(b!=null) {
            return b;
        } else {
            return false;
        }
    }
    
    void setBegunTransaction(boolean b) {
        getThreadLocalMapForDatabase().put(BEGUN_TRANSACTION,b);
    }
    
    /**
     * Creates and registers the per-file map on first use, so callers never receive null.
     */
    Map<String,Object> getThreadLocalMapForDatabase() {
        Map<String,Object> m = context.get().get(this.databaseFilePath);
        if(m==null) {
            m = new HashMap<String,Object>(3);
            context.get().put(this.databaseFilePath,m);
        }
        return m;
    }
    
}

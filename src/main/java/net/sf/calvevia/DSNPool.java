/*
 * Holds one ConnectionPool per DSN name, built from DSN.parse, and looks pools up by name for
 * callers and for MonitorThread's periodic scan.
 */
package net.sf.calvevia;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * DSN中控
 *  
 */
class DSNPool {
    private static Map<String, ConnectionPool> dsnMap = new HashMap<String, ConnectionPool>();

    static {
        // Runs SystemConfig.init the first time this class is used, before any pool is registered.
        SystemConfig.init();
    }

    public static void set(String dsnName, String dsnValue) throws SQLException {
        // Parsing happens before put, so a bad DSN leaves any existing pool for that name in
        // place; a good one replaces it.
        dsnMap.put(dsnName, new ConnectionPool(DSN.parse(dsnName, dsnValue)));
    }

    public static ConnectionPool getConnectPool(String dsnName)
            throws SQLException {
        ConnectionPool connPool = dsnMap.get(dsnName);
        if (connPool == null) {
            throw new SQLException(dsnName + " has not defined.");
        }
        return connPool;
    }
    
    public static DSN getDSN(String dsnName)
            throws SQLException {
        ConnectionPool connPool = dsnMap.get(dsnName);
        if (connPool == null) {
            throw new SQLException(dsnName + " has not defined.");
        }
        return connPool.getDSN();
    }
    
    public static String[] getKeys() {
        // Returns a copy of the current names, so later set calls do not change an array already
        // handed out.
        return dsnMap.keySet().toArray(new String[0]);
    }

}

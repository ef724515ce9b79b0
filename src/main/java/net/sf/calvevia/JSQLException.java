/*
 * SQLException that also carries the SQL text that failed, readable through getRunSQL.
 */
package net.sf.calvevia;

import java.sql.SQLException;

/**
 * 本工具包抛出的异常
 *  
 */
public class JSQLException extends SQLException {
    private static final long serialVersionUID = -5256683482702272596L;
    private String sql = null;

    public JSQLException(SQLException e, String sql) {
        // Copies e's message, SQL state and cause; e itself is not chained.
        super(e.getMessage(), e.getSQLState(), e.getCause());
        this.sql = sql;
    }

    public String getRunSQL() {
        return sql;
    }

}

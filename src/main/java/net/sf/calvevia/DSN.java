package net.sf.calvevia;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * DSN 分析
 *  
 */
public class DSN {
    /**
     * 数据库类型
     *  
     */
    public enum SCHEME {
        MYSQL, MSSQL, ORACLE
    };

    /**
     * parse replaces this for every accepted protocol, so the MYSQL default never shows on a
     * returned object.
     */
    private DSN.SCHEME scheme     = SCHEME.MYSQL;
    private String     driver     = null;
    private String     url        = null;
    private String     user       = null;
    private String     password   = null;
    private String     protocal   = null;
    private String     host       = null;
    /**
     * 0 means no port was given; parse then substitutes the scheme's default port.
     */
    private int        port       = 0;
    private String     database   = null;
    private String     dsnName    = null;
    private String     dsnValue   = null;

    /**
     * Taken from a charset query parameter; only the MySQL URL uses it.
     */
    private String     charset    = null;

    public String getDriver() {
        return driver;
    }

    public String getProtocal() {
        return protocal;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDatabase() {
        return database;
    }

    public String getCharset() {
            return charset;
    }

    public String getDsnName() {
        return dsnName;
    }

    public String getDsnValue() {
        return dsnValue;
    }

    public DSN.SCHEME getScheme() {
        return scheme;
    }

    /**
     * 分析DSN
     */
    public static DSN parse(String dsnName, String dsnValue)
            throws SQLException {
        DSN dsn = new DSN();
        dsn.dsnName = dsnName;
        dsn.dsnValue = dsnValue;
        try {
            HashMap<String,String> params = new HashMap<String,String>();
            int pos1, pos2, pos3;
            // The protocol ends at the first ':' and must be followed by '//'. A ':' at the very
            // end makes charAt throw, and the outer catch turns that into an SQLException.
            pos1 = dsnValue.indexOf(':');
            if (pos1 < 0 || (dsnValue.charAt(pos1 + 1) != '/')
                    || (dsnValue.charAt(pos1 + 2) != '/')) {
                throw new SQLException("DSN format error.");
            }
            dsn.protocal = dsnValue.substring(0, pos1).toLowerCase();
            // The first '/' after '//' ends the authority part; without it there is no database
            // part, so the DSN is rejected.
            pos2 = dsnValue.indexOf('/', pos1 + 3);
            if (pos2 < 0) {
                throw new SQLException("DSN format error.");
            }
            String midStr = dsnValue.substring(pos1 + 3, pos2);
            pos3 = dsnValue.indexOf('?', pos2 + 1);
            // '?' is searched for after pos2, so any index found is positive.
            if (pos3 > 0) {
                dsn.database = dsnValue.substring(pos2 + 1, pos3);
                String paramStr = dsnValue.substring(pos3 + 1);
                // Entries without '=' or with an empty value are skipped. Keys are lowercased, and
                // a repeated key keeps its last value; for example, 'Charset=utf8&x=' yields only
                // charset=utf8.
                for(String str : paramStr.split("&")) {
                    str = str.trim();
                    String arr[] = str.split("=", 2);
                    if (arr.length < 2 ) {
                        continue;
                    }
                    if (arr[1].length() == 0) {
                        continue;
                    }
                    arr[0] = arr[0].toLowerCase();
                    params.put(arr[0], arr[1]);
                }
                if (params.containsKey("charset")) {
                    dsn.charset = params.get("charset");
                }
            } else {
                dsn.database = dsnValue.substring(pos2 + 1);
            }
            // Splits the authority at the first ':' and the first '@'. For example, 'u:p@h:3307'
            // gives user u, password p, host h and port 3307. 'u@h:3307' takes the pos1 > pos2
            // branch and gives no password, while 'h' alone gives only a host.
            pos1 = midStr.indexOf(':');
            pos2 = midStr.indexOf('@');
            if (pos2 < 0) {
                if (pos1 < 0) {
                    dsn.host = midStr;
                } else {
                    dsn.host = midStr.substring(0, pos1);
                    // A non-numeric port makes parseInt throw NumberFormatException, which is
                    // wrapped as an SQLException.
                    dsn.port = Integer.parseInt(midStr.substring(pos1 + 1));
                }
            } else {
                if (pos1 < 0) {
                    dsn.user = midStr.substring(0, pos2);
                    dsn.host = midStr.substring(pos2 + 1);
                } else {
                    if (pos1 < pos2) {
                        dsn.user = midStr.substring(0, pos1);
                        dsn.password = midStr.substring(pos1 + 1, pos2);
                        pos3 = midStr.indexOf(':', pos2 + 1);
                        if (pos3 > 0) {
                            dsn.host = midStr.substring(pos2 + 1, pos3);
                            dsn.port = Integer.parseInt(midStr
                                    .substring(pos3 + 1));
                        } else {
                            dsn.host = midStr.substring(pos2 + 1);
                        }
                    } else {
                        dsn.user = midStr.substring(0, pos2);
                        dsn.host = midStr.substring(pos2 + 1, pos1);
                        dsn.port = Integer.parseInt(midStr.substring(pos1 + 1));
                    }
                }
            }
            if ("mysql".equals(dsn.protocal)) {
                dsn.scheme = SCHEME.MYSQL;
                if (dsn.port <= 0) {
                    dsn.port = 3306;
                }
                dsn.driver = "com.mysql.jdbc.Driver";
                dsn.url = "jdbc:mysql://" + dsn.host + ":" + dsn.port
                        + "/" + dsn.database + "?noDatetimeStringSync=true";
                if (dsn.charset != null) {
                    dsn.url = dsn.url + "&characterEncoding=" + dsn.charset;
                } 
            } else if ("mssql".equals(dsn.protocal)) {
                dsn.scheme = SCHEME.MSSQL;
                if (dsn.port <= 0) {
                    dsn.port = 1433;
                }
                dsn.driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
                dsn.url = "jdbc:microsoft:sqlserver://" + dsn.host + ":"
                        + dsn.port + ";DatabaseName=" + dsn.database;
            } else if ("oracle".equals(dsn.protocal)) {
                dsn.scheme = SCHEME.ORACLE;
                if (dsn.port <= 0) {
                    dsn.port = 1521;
                }
                dsn.driver = "oracle.jdbc.driver.OracleDriver";
                // The database part follows host:port, separated by ':'.
                dsn.url = "jdbc:oracle:thin:@" + dsn.host + ":" + dsn.port
                        + ":" + dsn.database;
            } else {
                throw new SQLException("unknown protocal: " + dsn.protocal);
            }
            return dsn;
        } catch (Exception ex) {
            // This also catches the SQLExceptions thrown above, so the caller gets a new
            // SQLException whose cause holds the original message.
            throw new SQLException(ex);
        }
    }
}

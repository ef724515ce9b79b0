/*
 * Runs SQL against a named data source and decides when its connection is borrowed from and
 * returned to the pool. instance() keeps one DB per thread per upper-cased DSN name in a static
 * map, so the same thread gets the same object back and its flags and held connection persist
 * between calls. Each query or update borrows a connection through getConnection, runs a plain or
 * prepared statement with byte[] parameters bound by position, and ends in releaseConnection,
 * which returns the connection only when neither a transaction nor keep-connection mode is active.
 * commit, rollback and stopKeepConnection end those modes and release; forceReleaseCurrentInstance
 * discards the thread's instances and commits any open transaction.
 */
package net.sf.calvevia;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** 
 *  数据库DB操作类,通过DB.instance("DsnName")来得到实例<br>
 *  同一thread中的唯一线程为单位，只要线程存在，就会常生成或者得到同一个instance<br>
 *  注意：由thread来得到的同一实例化对象，并没有针对connection进行控制和处理。
 */  
public class DB {
	protected final static int DEFAULT_OFFSET = -1;	//默认偏移量
	/**
	 * getAll applies a count only when it is 0 or more, so -1 means no row limit.
	 */
	protected final static int DEFAULT_FETCH_NUM = -1;	//默认取数的数量
	protected final static int MAX_EXECUTE_SQL_NUM = 20;	//允许执行sql的最大数量
	/** 
     * 实例池, key为线程对象，值为该线程下的db对象map 
	 */ 
	private static ConcurrentHashMap<Thread,HashMap<String,DB>> instancePool = new ConcurrentHashMap<Thread,HashMap<String,DB>>(8192); 
	/**
	 * While true, releaseConnection keeps conn, so every statement until commit or rollback runs
	 * on the same connection.
	 */
	private boolean isTransaction = false;	// 事务标示
	/**
	 * Same effect as the transaction flag, but ended only by stopKeepConnection or
	 * forceReleaseCurrentInstance.
	 */
	private boolean isKeepConnection = false;	// 是否保持连接
	private DSN dsn = null;	// 配置对象
	/**
	 * Null whenever no connection is borrowed; getConnection fills it and releaseConnection
	 * returns and clears it.
	 */
	private Connection conn = null;	// DB连接对象
	private String lastRunSQL = "";	// 最后执行的sql
	
	/**
     * 初始化，dsn变量
	 */
	private DB(DSN dsn) {
		this.dsn = dsn;
		CalveviaStat.create_db_instance.incrementAndGet();
	}
	
	/**
     * 实例化
     * @throws SQLException 创建instance时的异常
	 */
	public static DB instance(String dsnName) throws SQLException {
		if (dsnName==null) {
			throw new SQLException("The parameter of 'dsnName' is null.");
		}
		// Upper-casing makes names case-insensitive: instance("main") and instance("MAIN") return
		// the same object within one thread.
		dsnName = dsnName.toUpperCase();
		DB obj = null;
		Thread thread = Thread.currentThread();
		// The inner HashMap is read and changed only under the current thread's own key, which is
		// why a plain HashMap is used inside.
		HashMap<String,DB> dsnMap = instancePool.get(thread);
		if (dsnMap != null) {
			obj = dsnMap.get(dsnName);
		}
		if (obj==null) {
			// DSNPool.getDSN runs before anything is stored, so if it throws, no entry is added.
			obj = new DB(DSNPool.getDSN(dsnName));
			if (dsnMap == null) {
				dsnMap = new HashMap<String,DB>();
				instancePool.put(thread, dsnMap);
			}
			dsnMap.put(dsnName, obj);
		}
		return obj;
	}
	
	/**
	 * 获得一个数据库连接<br>
	 * 如果当前对象已持有数据库连接，则直接返回<br/>
	 * 否则从连接池中调度一个connection
	 * @return JDBC数据库连接对象
	 * @throws SQLException 连接异常
	 */
	protected Connection getConnection() throws SQLException {
		// A held connection is reused, so in transaction or keep mode every statement shares it.
		if (conn == null) {
			conn = DSNPool.getConnectPool(dsn.getDsnName()).getConnection();
			// A pooled connection may arrive with auto-commit off; it is reset so a statement
			// outside a transaction commits on its own.
			if (!conn.getAutoCommit()) {
				conn.setAutoCommit(true);
			}
		}
		return conn;
	}
	
	/**
	 * 手动起事物标示：<br>
	 * 1. 此标示将影响数据库连接的取用和释放
	 * 2. 如果有事务标示的时候，只有手动commit()或rollback()方法才能释放该数据库连接
	 * @throws SQLException 连接异常
	 */
	public void startTransaction() throws SQLException {
		// The flag is set before the connection is borrowed, so the release at the end of each
		// later statement leaves the connection in place.
		isTransaction = true;
		CalveviaStat.sql_start_transaction.incrementAndGet();
		getConnection().setAutoCommit(false);
	}
	
	/**
	 * 提交事物并刷新连接池
	 * @throws SQLException 操作连接异常
	 */
	public void commit() throws SQLException {
		try {
			if (isTransaction) {
				isTransaction = false; // 清除事务标示
				if (conn == null) { // 如果在getConnection之前运行了commit，只会有事物时会发生，否则毫无意义。
					CalveviaStat.sql_commit_but_noconn.incrementAndGet();
				}
			} else {
				CalveviaStat.sql_commit_again.incrementAndGet();
			}
			if (conn != null) {
				CalveviaStat.sql_commit.incrementAndGet();
				//执行commit，release之前重新设置AutoCommit
				try {
					conn.commit();
				} finally {
					// Auto-commit is restored even if commit throws, so the connection goes back
					// to the pool in its default mode.
					conn.setAutoCommit(true);
				}
			}
		} finally {
			// Always runs; the transaction flag was cleared above, so the connection is returned
			// unless keep mode is on.
			releaseConnection();
		}
		
	}
	
	/**
	 * 事务回滚并刷新数据库连接池
	 */
	public void rollback() throws SQLException {
		try {
			if (isTransaction) {
				isTransaction = false; // 清除事务标示
				if (conn == null) { // 如果在getConnection之前运行了rollback，只会有事物时会发生，否则毫无意义。
					CalveviaStat.sql_rollback_but_noconn.incrementAndGet();
				}
			} else {
				CalveviaStat.sql_rollback_again.incrementAndGet();
			}
			if (conn != null) {
				CalveviaStat.sql_rollback.incrementAndGet();
				//执行rollback，release之前重新设置AutoCommit
				try {
					conn.rollback();
				} finally {
					// Restored even when rollback throws, for the same reason as in commit.
					conn.setAutoCommit(true);
				}
			}
		} finally {
			isTransaction = false;
			releaseConnection();
		}
		
	}
	
	/**
     * insert和update的执行操作
     * @param sql sql语句
     * @throws SQLException  操作异常
     * @return 操作数量
	 */
	public int executeUpdate(String sql) throws SQLException {
		return this.executeUpdate(sql, null);
	}
	
	/**
     * insert和update的执行操作,有预处理参数
     * @param sql sql语句
     * @param byteValues sql的预处理参数
     * @throws SQLException  操作异常
     * @return 操作数量
	 */
	public int executeUpdate(String sql, List<byte[]> byteValues) throws SQLException {
		CalveviaStat.sql_all_execute.incrementAndGet();
		Statement stmt = null;
		int num = 0;
		try {
			this.lastRunSQL = sql;
			// An empty or null list takes the plain Statement path, so the SQL must then contain
			// no placeholders.
			if (byteValues != null && byteValues.size()>0) {
				PreparedStatement pstmt = getConnection().prepareStatement(sql);
				stmt = pstmt;
				for (int i=0;i<byteValues.size();i++) {
					// Parameters bind in list order: element 0 fills the first placeholder.
					pstmt.setBytes(i+1, byteValues.get(i));
				}
				num = pstmt.executeUpdate();
			} else {
				stmt = getConnection().createStatement();
				num = stmt.executeUpdate(sql);
			}
		} catch (SQLException e) {
			// The wrapping exception carries the SQL text along with the driver's error.
			throw new JSQLException(e, sql);
		} finally {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			// Returns the connection after each update outside transaction and keep mode, so
			// consecutive calls may run on different connections.
			releaseConnection();
		}
		return num;
	}
	
	/**
     * 获得流式数据集，可以逐条返回数据。<br>
     * 重要：StreamResultSet对象持有数据库连接，在数据迭代完后或者非法退出前，必须主动调用close()方法<br>
     * 典型应用是：用于list大数据量的dump操作<br>
     * 注意：重载的方法将会持续当前的db句柄，会产生大量数据库连接<br>
     * @param sql sql语句
     * @param byteValues sql的预处理参数
     * @throws SQLException  操作异常
     * @return 流式数据集
	 */
	public StreamResultSet queryStreamResult(String sql, List<byte[]> byteValues) throws SQLException {
		CalveviaStat.sql_all_query.incrementAndGet();
		CalveviaStat.sql_stream_query.incrementAndGet();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			this.lastRunSQL = sql;
			if (byteValues != null && byteValues.size()>0) {
				PreparedStatement pstmt = getConnection().prepareStatement(sql);
				stmt = pstmt;
				for (int i=0;i<byteValues.size();i++) {
					pstmt.setBytes(i+1, byteValues.get(i));
				}
				rs = pstmt.executeQuery();
			} else {
				// A forward-only, read-only cursor, which only moves ahead with next.
				stmt = getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); //最古老型，从前到后执行
				rs = stmt.executeQuery(sql);
			}
			StreamResultSet srs = new StreamResultSet(rs);
			if (!isTransaction && !isKeepConnection) { // 连接由流式数据集持有，close()时归还连接池
				srs.pool = DSNPool.getConnectPool(dsn.getDsnName());
				// Clearing conn hands the connection over to the stream: the finally's
				// releaseConnection then finds null and does nothing, and srs.pool lets the stream
				// give it back. In transaction or keep mode this DB keeps the connection instead.
				conn = null;
			}
			return srs;
		} catch (SQLException e) {
			
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			throw new JSQLException(e, sql);
		} finally {
			// On an error conn is still set, so this returns the connection to the pool.
			releaseConnection();
		}
	}
	
	 /** 
     * 获得流式数据集，可以逐条返回数据。<br>
     * 重要：StreamResultSet对象持有数据库连接，在数据迭代完后或者非法退出前，必须主动调用close()方法<br>
     * 典型应用是：用于list大数据量的dump操作<br>
     * 注意：重载的方法将会持续当前的db句柄，会产生大量数据库连接<br>
     * @param psql 预处理SQL对象 
     * @throws SQLException  操作异常
     * @return 流式数据集
	 */
	public StreamResultSet queryStreamResult(PrepareSQL psql) throws SQLException {
		return this.queryStreamResult(psql.toSelectSQL(dsn.getScheme()), psql.getByteValues());
	}
	
	
	/**
     * 得到所用的行
     * @param sql sql语句
     * @throws SQLException  操作异常
     * @return 结果集合对象
	 */
	public Record[] getAll(String sql) throws SQLException {
		// Defaults mean no row limit and start at the first row.
		return getAll(sql, null, DB.DEFAULT_FETCH_NUM, 0);
	}
	
	/**
     * 得到所用的行，有预处理参数
     * @param sql sql语句
     * @param byteValues sql的预处理参数
     * @throws SQLException  操作异常
     * @return 结果集合对象
	 */
	public Record[] getAll(String sql, List<byte[]> byteValues) throws SQLException {
		return getAll(sql, byteValues, DB.DEFAULT_FETCH_NUM, 0);
	}
	
	/**
     * 得到所用的行
     * @param count 拿的行数
     * @param start 开始行号,从0开始
     * @throws SQLException  操作异常
     * @return 结果集合对象
	 */
	public Record[] getAll(String sql, int count, int start) throws SQLException {
		return this.getAll(sql, null, count, start);
	}
	
	/**
     * 得到指定行的数据
     * @param sql sql语句
     * @param byteValues sql的预处理参数
     * @param count 拿的行数
     * @param start 开始行号,从0开始
     * @throws SQLException  操作异常
     * @return 结果集合对象
	 */
	public Record[] getAll(String sql, List<byte[]> byteValues, int count, int start) throws SQLException {
		CalveviaStat.sql_all_query.incrementAndGet();
		CalveviaStat.sql_get_all.incrementAndGet();
		Statement stmt = null;
		ResultSet rs = null;
		Record[] rows = null;
		try {
			this.lastRunSQL = sql;
			if (byteValues != null && byteValues.size()>0) {
				// A scrollable cursor is required because getRowsNum jumps to the last row and
				// back, and the offset uses absolute.
				PreparedStatement pstmt = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				stmt = pstmt;
				for (int i=0;i<byteValues.size();i++) {
					pstmt.setBytes(i+1, byteValues.get(i));
				}
				rs = pstmt.executeQuery();
			} else {
				stmt = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = stmt.executeQuery(sql);
			}
			
			ColumnInfo columnInfo = new ColumnInfo(rs.getMetaData());
			int rowsNum = getRowsNum(rs);
			
	        // Example: 10 rows, start 3, count 5: absolute(3) leaves the cursor on row 3, so the
	        // first next() reads the fourth row (offset 3 counted from 0); rowsNum becomes 7, then
	        // is capped to 5. A start at or past 10 gives 0 rows, and a negative start reads from
	        // the beginning.
	        if (start > 0 && start < rowsNum) {
	        	rs.absolute(start);
	        	rowsNum -= start;
	        } else if (start >= rowsNum) {
	        	rowsNum = 0;
	        }
	        
	        if (count >= 0 && count < rowsNum) {
	        	rowsNum = count;
	        }
			
			// Also covers an empty result, which yields null rather than an empty array.
			if (rowsNum <= 0) { // 在应用层，返回null更好处理
				return null;
			}
			rows = new Record[rowsNum];
			
			for (int loop=0; loop<rowsNum; loop++) {
				// Stops early if fewer rows remain than counted, leaving trailing entries null.
				if (!rs.next()) {
					break;
				}
				rows[loop] = new Record(columnInfo, rs);
			}
		}catch (SQLException e) {
			throw new JSQLException(e, sql);
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			releaseConnection();
		}
		return rows;
	}
	
	/**
     * 得到只有一条记录的sql数据(只取第一行)，无预处理参数
     * @param sql sql语句
     * @throws SQLException  操作异常
     * @return 结果数据对象
     */
	public Record getRow(String sql) throws SQLException {
		return this.getRow(sql, null);
	}
	
	/**
     * 得到只有一条记录的sql数据(只取第一行)，有预处理参数
     * @param sql sql语句
     * @param byteValues sql的预处理参数
     * @throws SQLException  操作异常
     * @return 结果数据对象
     */
	public Record getRow(String sql, List<byte[]> byteValues) throws SQLException  {
		CalveviaStat.sql_all_query.incrementAndGet();
		CalveviaStat.sql_get_row.incrementAndGet();
		Statement stmt = null;
		ResultSet rs = null;
		Record row = null;
		try {
			this.lastRunSQL = sql;
			if (byteValues != null && byteValues.size()>0) {
				PreparedStatement pstmt = getConnection().prepareStatement(sql);
				stmt = pstmt;
				for (int i=0;i<byteValues.size();i++) {
					// Only getRow binds Oracle parameters as ISO-8859-1 strings; that charset maps
					// each byte to one char, so the byte values pass through unchanged.
					if (dsn.getScheme() == DSN.SCHEME.ORACLE) { // oracle下以ISO-8859-1字符串的方式传入字节参数
						try {
							pstmt.setString(i+1, new String(byteValues.get(i),"ISO-8859-1"));
						} catch (UnsupportedEncodingException e) {
							throw new SQLException(e); 
						}
					} else {
						pstmt.setBytes(i+1, byteValues.get(i));
					}
				}
				rs = pstmt.executeQuery();
			} else {
				stmt = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = stmt.executeQuery(sql);
			}
			ColumnInfo columnInfo = new ColumnInfo(rs.getMetaData());
			// Only the first row is read; no row leaves the result null.
			if (rs.next()) {
				row = new Record(columnInfo, rs);
			}
		} catch (SQLException e) {
			throw new JSQLException(e, sql);
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			releaseConnection();
		}
		return row;
	}
	
	/**
     * 获得sql返回的第一个字段的数据，无预处理参数
     * @param sql sql语句
     * @throws SQLException  操作异常
     * @return 结果数据对象
     */
	public String getOne(String sql) throws SQLException {
		return this.getOne(sql, null);
	}
	
	/**
     * 获得sql返回的第一个字段的数据，有预处理参数
     * @param sql sql语句
     * @param byteValues sql的预处理参数
     * @throws SQLException  操作异常
     * @return 结果数据对象
     */
	public String getOne(String sql, List<byte[]> byteValues) throws SQLException {
		CalveviaStat.sql_all_query.incrementAndGet();
		CalveviaStat.sql_get_one.incrementAndGet();
		Statement stmt = null;
		ResultSet rs = null;
		String field = null;
		try {
			this.lastRunSQL = sql;
			if (byteValues != null && byteValues.size()>0) {
				PreparedStatement pstmt = getConnection().prepareStatement(sql);
				stmt = pstmt;
				for (int i=0;i<byteValues.size();i++) {
					pstmt.setBytes(i+1, byteValues.get(i));
				}
				rs = pstmt.executeQuery();
			} else {
				stmt = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = stmt.executeQuery(sql);
			}
			if (rs.next()) {
				// Column 1 of the first row as a string; null when there are no rows or the value
				// is SQL NULL.
				field = rs.getString(1);
			}
		} catch (SQLException e) {
			throw new JSQLException(e, sql);
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			releaseConnection();
		}
		return field;
	}
	
	/**
     * 对str进行sql转义,单引号，反斜杠
     * @param str 等待转义的字符串
     * @return 转义结果
     */
	public String escape(String str) {
		if (str==null) {
			return str;
		} else if("oracle".equals(dsn.getProtocal()) || "mssql".equals(dsn.getProtocal())) {
			str = str.replace("'", "''");// oracle没有反斜杠转义
		} else {
			str = str.replace("\\","\\\\");
			str = str.replace("'", "\\'");
		}
		return str;
	}
	
	/** 
     * 得到根据传入的预处理SQL的生成insertSQL，执行并返回insert的影响行<br> 
     * @param psql 预处理SQL对象
     * @throws SQLException  操作异常
     * @return 影响行数量 
     */  
    public int runInsert(PrepareSQL psql) throws SQLException {
    	CalveviaStat.sql_run_insert.incrementAndGet();
    	return this.executeUpdate(psql.toInsertSQL(dsn.getScheme()), psql.getByteValues());
    }
    
    /** 
     * 得到根据传入的预处理SQL的生成updateSQL，执行并返回Update的影响行<br> 
     * @param psql 预处理SQL对象
     * @throws SQLException  操作异常
     * @return 影响行数量 
     */  
    public int runUpdate(PrepareSQL psql) throws SQLException {
    	CalveviaStat.sql_run_update.incrementAndGet();
    	return this.executeUpdate(psql.toUpdateSQL(dsn.getScheme()), psql.getByteValues());
    }
    
    /** 
     * 得到根据传入的预处理SQL的生成deleteSQL，执行并返回delete的影响行<br> 
     * @param psql 预处理SQL对象
     * @throws SQLException  操作异常
     * @return 影响行数量 
     */  
    public int runDelete(PrepareSQL psql) throws SQLException {
    	CalveviaStat.sql_run_delete.incrementAndGet();
    	return this.executeUpdate(psql.toDeleteSQL(dsn.getScheme()), psql.getByteValues());
    }
    
    /** 
     * 得到根据传入的预处理SQL的生成selectSQL，执行并返回查询结果<br>
     * 如果预处理SQL对象中有来自getLimit*ByQuery()的参数，会被使用<br>
     * 注意：如果是网络上的交互的查询，请主动加入getLimitCount()，否则是非常危险的<br>
     * @param psql 预处理SQL对象
     * @throws SQLException  操作异常 
     * @return Record[] 返回 
     */  
    public Record[] getAll(PrepareSQL psql) throws SQLException {
    	// Limits taken from the PrepareSQL are applied in getAll by skipping and counting rows of
    	// the fetched result.
    	int count = psql.getLimitCountByQuery(dsn.getScheme());
    	int offset = psql.getLimitOffsetByQuery(dsn.getScheme());
    	return this.getAll(psql.toSelectSQL(dsn.getScheme()), psql.getByteValues(), count, offset);
    }
    
    /** 
     * 得到根据传入的预处理SQL的生成selectSQL，执行并返回第一行数据<br>
     * @param psql 预处理SQL对象
     * @throws SQLException  操作异常
     * @return 单行数据 
     */  
    public Record getRow(PrepareSQL psql) throws SQLException {
       return this.getRow(psql.toSelectSQL(dsn.getScheme()), psql.getByteValues());
    }
    
    /** 
     * 得到根据传入的预处理SQL的生成selectSQL，执行并返回第一个字段的数据<br> 
     * @param psql 预处理SQL对象
     * @throws SQLException  操作异常
     * @return String 返回 
     */  
    public String getOne(PrepareSQL psql) throws SQLException {
    	return this.getOne(psql.toSelectSQL(dsn.getScheme()), psql.getByteValues());
    }
	
	/**
     * 通过查询一条空数据来获得某个表的全部字段的结构<br>
     * @param table 表明
     * @throws SQLException  操作异常
     * @return 字段结构对象
	 */
	public ColumnInfo getColumnInfo(String table) throws SQLException {
		Statement stmt = getConnection().createStatement();
		ResultSet rs = null;
		ColumnInfo info = null;
		// The condition 1<>1 is never true, so the query returns no rows but still carries the
		// table's column metadata; the table name is concatenated as given.
		String sql = "SELECT * FROM "+table+" WHERE 1<>1";
		try {
			this.lastRunSQL = sql;
			rs = stmt.executeQuery(sql);
			info = new ColumnInfo(rs.getMetaData());
		} catch (SQLException e){
			throw new JSQLException(e, sql);
		}	finally{
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			releaseConnection();
		}
		return info;
	}
	
	/**
     * 获得最后运行的ＳＱＬ
     * 可以用在打印ＳＱＬ日志
     * @return 最后运行的ＳＱＬ
	 */
	public String getLastRunSQL() {
		return lastRunSQL;
	}
	
    /**
    *	获得resultSet的数据数量，并且不改变resultSet的光标位置<br>
    * @param rs 查询结果集
    * @throws SQLException  操作异常
    * @return 结果数量
    */
    protected int getRowsNum(ResultSet rs) throws SQLException {
    	// Example: with the cursor before the first row getRow is 0; on 10 rows last() gives 10,
    	// then the cursor goes back to before the first row. Needs a scrollable result set.
    	int curRowNum = rs.getRow();
        rs.last();    //  移到最后一行
        int rowsNum = rs.getRow();
        if (curRowNum > 0) {
        	rs.absolute(curRowNum);
        } else {
        	rs.beforeFirst();    //  这里需要使游标动到rs的第一条之前，并不是已经nextRecord的第一条，
        	//  所以上面执行getRow是0,而如果getRow大于0则是确实在某个位置上
        }
        return rowsNum;
    }
	
	
	/**
     * 进入保持通道模式
     * 如果没有手动退出，则会造成数据库相关资源无法释放
	 */
	public void startKeepConnection() {
		CalveviaStat.sql_start_keepconn.incrementAndGet();
		// Until stopKeepConnection, the borrowed connection stays with this object after each
		// statement.
		this.isKeepConnection=true;
	}
	
	/**
     * 手动退出保持通道模式
	 */
	public void stopKeepConnection() {
		CalveviaStat.sql_stop_keepconn.incrementAndGet();
		this.isKeepConnection = false;
		// Leaving keep mode returns the connection at once unless a transaction still holds it.
		this.releaseConnection();
	}
	
	/**
	 * 连接释放逻辑<br>
	 * 不在事务中且不在保持通道模式时，将持有的连接归返连接池。<br/>
	 * 否则不进行操作
	 */
	protected void releaseConnection() {
		// The catch covers a failure to find the pool; either way conn is cleared, so the next
		// statement borrows afresh.
		if (!isTransaction && !isKeepConnection && conn != null) {
			try {
				DSNPool.getConnectPool(dsn.getDsnName()).release(conn);
			} catch (SQLException e) {
				CalveviaStat.release_connection_error.incrementAndGet();
			}
			conn = null;
		}
	}
	
	/**
	 * 释放当前所有的DB实例<br>
	 * 包括：检查并归返connection和重置DB的所有标示
	 */
	public static void forceReleaseCurrentInstance() {
		Thread thread = Thread.currentThread();
		// Removing the thread's map first means a later instance() in this thread creates new DB
		// objects.
		HashMap<String,DB> dsnMap = instancePool.remove(thread);
		if (dsnMap != null && dsnMap.size()>0) {
			// Keys are copied first so entries can be removed without changing the key set being
			// iterated.
			ArrayList<String> dbKeys = new ArrayList<String>();
			for (String key : dsnMap.keySet()) {
				dbKeys.add(key);
			}
			for (String key : dbKeys) {
				DB db = dsnMap.remove(key);
				CalveviaStat.force_release_instance.incrementAndGet();
				if (db.conn == null) {
					continue;
				}
				CalveviaStat.force_release_connection.incrementAndGet();
				try{
					if (db.isKeepConnection) {
						CalveviaStat.force_release_closekeep.incrementAndGet();
						db.isKeepConnection = false;
					}
					// An open transaction is committed, not rolled back, and commit also releases
					// the connection.
					if (db.isTransaction) {
						CalveviaStat.force_release_commit.incrementAndGet();
						db.commit();	// 将同时自动调用releaseConnection
					} else {
						db.releaseConnection();
					}
				}
				catch (Exception e) {
					// Failures are counted and skipped so the remaining instances are still
					// released.
					CalveviaStat.force_release_error.incrementAndGet();
				}
			}
		}
	}
}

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
 * Database handle for one thread and one DSN. It holds at most one borrowed pool connection at a
 * time, in conn.
 */
public class DB {
	protected static final int DEFAULT_OFFSET = -1;
	protected static final int DEFAULT_FETCH_NUM = -1;
	protected static final int MAX_EXECUTE_SQL_NUM = 20;
	/**
	 * Keyed by thread, so each thread gets its own DB per DSN. Entries stay until
	 * forceReleaseCurrentInstance runs on that thread.
	 */
	private static ConcurrentHashMap<Thread,HashMap<String,DB>> instancePool = new ConcurrentHashMap<Thread,HashMap<String,DB>>(8192);
	
	private boolean isTransaction = false;
	private boolean isKeepConnection = false;
	private DSN dsn = null;
	private Connection conn = null;
	private String lastRunSQL = "";
	
	
	private DB(DSN dsn) {	
		this.dsn = dsn;	
        CalveviaStat.create_db_instance.incrementAndGet();
	}
	
	
	/**
	 * 根据指定数据库连接标识,初始化一个连接实例
	 * @param dsnName DSN名称
	 * @return 数据库连接实例
	 * @throws SQLException 
	 */
	public static DB instance(final String dsnName) throws SQLException {
		if (dsnName==null) {
			throw new SQLException("The parameter of 'dsnName' is null.");
		}		
        
		//初始化到集合
        String _dsnName = dsnName.toUpperCase();
		DB obj = null;		
		Thread thread = Thread.currentThread();
	    HashMap<String, DB> dnsMap = instancePool.get(thread);			
		if (dnsMap!=null) {
			obj = dnsMap.get(_dsnName);
		}
				
		if (obj==null) {		
			obj = new DB(DSNPool.getDSN(_dsnName));
			
	        if (dnsMap==null) {
	        	dnsMap = new HashMap<String,DB>();	        	
	        	instancePool.put(thread, dnsMap);
	        }
	        
	        dnsMap.put(_dsnName, obj);
		}		
				
		return obj;
	}	


	/**
	 * 获取数据库连接
	 * @see java.sql.Connection
	 * @return
	 * @throws SQLException 
	 */
	protected Connection getConnection() throws SQLException {	
		// The connection is borrowed lazily on first use. Pooled connections are shared across
		// instances, so autocommit is forced back on before use.
		if (conn==null) {		
			conn = DSNPool.getConnectPool(dsn.getDsnName()).getConnection();
			if (conn.getAutoCommit()!=true) {
				conn.setAutoCommit(true);
			}
		}
		
		return conn;
	}	

	
	/**
	 * 开启事务,在显式执行commit或rollback之前,其后所有操作都共享同一个连接实例
	 * <br />不要忘记在使用完成后释放事务
	 * @see #commit()
	 * @see #rollback()
	 * @throws SQLException
	 */
	public void startTransaction() throws SQLException {	
		// The flag is set before the connection is fetched, so the releaseConnection calls inside
		// queries keep the connection until commit or rollback.
		isTransaction = true;
		CalveviaStat.sql_start_transaction.incrementAndGet();
		getConnection().setAutoCommit(false);
	}
	
	
	/**
	 * 提交事务,并释放
	 * @throws SQLException 
	 */
	public void commit() throws SQLException {
		// The connection is released even if commit throws. Calling this outside a transaction is
		// counted, but any held connection is still committed.
		try {
			if (isTransaction==true) {
				isTransaction = false;
				if (conn==null) {
					CalveviaStat.sql_commit_but_noconn.incrementAndGet();
				}	
				
			} else {
				CalveviaStat.sql_commit_again.incrementAndGet();
			}
			
			if (conn!=null) {
				CalveviaStat.sql_commit.incrementAndGet();
				try {				
					conn.commit();	
					
				} finally {
					// Autocommit is restored even when commit fails, before the connection returns
					// to the pool.
					conn.setAutoCommit(true);
				}
			}		

		} finally {
			releaseConnection();
		}
	}
	
	
	/**
	 * 回滚事务，并释放
	 * @throws SQLException 
	 */
	public void rollback() throws SQLException {
		try {
			if (isTransaction==true) {
				isTransaction = false;
				if (conn==null) {
					CalveviaStat.sql_rollback_but_noconn.incrementAndGet();
				}	
			} else {
				CalveviaStat.sql_rollback_again.incrementAndGet();
			}
			
			if (conn!=null) {
				CalveviaStat.sql_rollback.incrementAndGet();
				try {
					conn.rollback();
					
				} finally {
					conn.setAutoCommit(true);
				}
				
			}
			
		} finally {
			isTransaction = false;
			releaseConnection();
		}
	}
	
	
	/**
	 * 执行SQL,并自动释放连接
	 * @param sql
	 * @throws SQLException
	 */
	public int executeUpdate(String sql) throws SQLException {
		return executeUpdate(sql, null);
	}

	
	
	public int executeUpdate(String sql, List<byte[]> byteValues) throws SQLException {
		CalveviaStat.sql_all_execute.incrementAndGet();

        Statement stmt = null;
        int num = 0;		
		try {
	        lastRunSQL = sql;
	        	    
	        // Each byte value binds to placeholder i+1, so the list order and size must match the
	        // placeholders in the SQL.
	        if (null != byteValues && byteValues.size()>0) {
	            PreparedStatement pstmt = getConnection().prepareStatement(sql);
	            stmt = pstmt;
	            	            
	            for (int i=0; i<byteValues.size(); i++) {
	            	pstmt.setBytes(i+1, byteValues.get(i));
	            }
	            
	            num = pstmt.executeUpdate();
	            
	        } else {
	            stmt = getConnection().createStatement();
	            num = stmt.executeUpdate(sql);	        
	        }
	 
	        
		} catch (SQLException e) {
			throw new JSQLException(e, sql);
	        
		} finally {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

			// The connection is returned after every statement unless a transaction or
			// keep-connection is active.
			releaseConnection();
		}
		
		return num;
	}
	

	
	
	public StreamResultSet queryStreamResult(String sql, List<byte[]> byteValues) throws SQLException {	
		CalveviaStat.sql_get_all.incrementAndGet();	
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			lastRunSQL = sql;
			if (null != byteValues && byteValues.size()>0) {
				PreparedStatement pstmt = getConnection().prepareStatement(sql);
				stmt = pstmt;
	            
	            for (int i=0; i<byteValues.size(); i++) {
	            	pstmt.setBytes(i+1, byteValues.get(i));
	            }
	            
	            rs = pstmt.executeQuery();
	            
			} else {
				stmt = getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				rs = stmt.executeQuery(sql);				
			}
			
			// On success, the statement and result set stay open and pass to StreamResultSet. Only
			// the failure path closes them here.
			return new StreamResultSet(rs);
						
		} catch (SQLException e) {
			if (rs!=null) {
				rs.close();
			}
			
			if (stmt!=null) {
				stmt.close();
				stmt = null;
			}			
			
			throw new JSQLException(e, sql);
			
		} finally {
			releaseConnection();
		}
	}
	
	
	public StreamResultSet queryStreamResult(PrepareSQL psql) throws SQLException {
		CalveviaStat.sql_get_all.incrementAndGet();
		return queryStreamResult(psql.toSelectSQL(dsn.getScheme()), psql.getByteValues());
	}

	
	public Record[] getAll(String sql) throws SQLException {
		return getAll(sql, null, DEFAULT_FETCH_NUM, 0);
	}
	
	
	public Record[] getAll(String sql, List<byte[]> byteValues) throws SQLException {
		return getAll(sql, byteValues, DEFAULT_FETCH_NUM, 0);
	}
	
	
	public Record[] getAll(String sql, int count, int start) throws SQLException {
		return getAll(sql, null, count, start);
	}
	
	
	/**
	 * 执行SQL,并分页返回
	 * @param sql 完整的SQL语句
	 * @param byteValues 传参
	 * @param count 取数据多少行，-1代表全部
	 * @param start 从第多少行开始，-1代表全部，0代表从0开始
	 * @return
	 * @throws SQLException
	 */
	public Record[] getAll(String sql, List<byte[]> byteValues, int count, int start) throws SQLException {
		CalveviaStat.sql_get_all.incrementAndGet();	
		Statement stmt = null;
		ResultSet rs = null;
		Record[] rows = null;
		
		try {
			lastRunSQL = sql;
			if (null != byteValues && byteValues.size()>0) {
				PreparedStatement pstmt = getConnection().prepareStatement(sql);
				stmt = pstmt;
	            
	            for (int i=0; i<byteValues.size(); i++) {
	            	pstmt.setBytes(i+1, byteValues.get(i));
	            }
	            
	            rs = pstmt.executeQuery();
	            
			} else {
				// The result set is scroll-insensitive because getRowsNum and paging call last()
				// and absolute().
				stmt = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = stmt.executeQuery(sql);				
			}
			
			
			ColumnInfo columnInfo = new ColumnInfo(rs.getMetaData());
			// Paging example: 10 rows, start 3, count 4. absolute(3) leaves the cursor on row 3,
			// so next() reads rows 4 to 7. rowsNum becomes 7, then is capped at 4. If start is at
			// least the row count, or the result is empty, the method returns null rather than an
			// empty array.
			int rowsNum = getRowsNum(rs);
			if (start>0 && start<rowsNum) {
				rs.absolute(start);//不需指针滚动
				rowsNum = rowsNum - start;
			} else if (start>=rowsNum) {
				rowsNum = 0;
			}
						
			if (count>=0 && count<rowsNum) {
				rowsNum = count;
			}
								
			if (rowsNum<=0) {
				return null;
			} else {
				rows = new Record[rowsNum];
			}
			
			for (int loop = 0; loop<rowsNum; loop++) {
				// The loop stops early if fewer rows arrive than computed, leaving the remaining
				// slots null.
				if (rs.next()==false) {
					break;
				}
				
				rows[loop] = new Record(columnInfo, rs);						
			}
						
		} catch (SQLException e) {
			throw new JSQLException(e, sql);
					
		} finally {
			if (rs!=null) {				
				rs.close();
				rs = null;
			}
			
			if (stmt!=null) {
				stmt.close();
				stmt = null;
			}			
			
			releaseConnection();
		}
		
		return rows;	
	}
	
	
	public Record getRow(String sql) throws SQLException {
		return getRow(sql, null);
	}
	
	
	/**
	 * 执行SQL，取一条记录
	 * @param sql 完整的SQL语句
	 * @return 返回结果对象，没结果则返回null
	 * @throws SQLException 
	 */
	public Record getRow(String sql, List<byte[]> byteValues) throws SQLException {
		CalveviaStat.sql_get_row.incrementAndGet();
		Statement stmt = null;
		ResultSet rs = null;
		Record row = null;		
		
		try {
			lastRunSQL = sql;
			
			if (null != byteValues && byteValues.size()>0) {
				PreparedStatement pstmt = getConnection().prepareStatement(sql);
				stmt = pstmt;
	            
				for (int i=0; i<byteValues.size(); i++) {
					// For Oracle, bytes are bound as a string decoded as ISO-8859-1. That charset
					// maps every byte to exactly one char, so no byte value is lost.
					if (dsn.getScheme()==DSN.SCHEME.ORACLE) {
						try {
							pstmt.setString(i+1, new String(byteValues.get(i), "ISO-8859-1"));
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
			
			if (rs.next()) {	
				row = new Record(columnInfo, rs);
			}
						
		} catch (SQLException e) {
			throw new JSQLException(e, sql);
				
		} finally {
			if (rs!=null) {
				rs.close();
				rs = null;
			}
			
			if (stmt!=null) {
				stmt.close();
				stmt = null;
			}			
			
			releaseConnection();
		}
		
		return row;
	}
	
	
	public String getOne(String sql) throws SQLException {
		return getOne(sql, null);
	}
	
	
	/**
	 * 取首行第一个字段的值
	 * @param sql
	 * @throws SQLException
	 */
	public String getOne(String sql, List<byte[]> byteValues) throws SQLException {
		CalveviaStat.sql_get_one.incrementAndGet();
		Statement stmt = null;
		ResultSet rs = null;
		String field = null;
		
		try {
			lastRunSQL = sql;	
			
			if (null != byteValues && byteValues.size()>0) {
				PreparedStatement pstmt = getConnection().prepareStatement(sql);
				stmt = pstmt;
	            
	            for (int i=0; i<byteValues.size(); i++) {
	            	pstmt.setBytes(i+1, byteValues.get(i));
	            }
	            
	            rs = pstmt.executeQuery();
	            
			} else {			
				stmt = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = stmt.executeQuery(sql);				
			}
		    	
			if (rs.next()) {	
				field = rs.getString(1);
			}						
		} catch (SQLException e) {			
			throw new JSQLException(e, sql);
			
		} finally {
			if (rs!=null) {
				rs.close();
				rs = null;
			}
			
			if (stmt!=null) {
				stmt.close();
				stmt = null;
			}			
			
			releaseConnection();
		}
		
		return field;
	}
	
	
	/**
	 * SQL中特殊字符转译
	 * @param str
	 * @return
	 */	
	public String escape(String str) {
		if (str==null) {
			return str;
		}				
		
		// Oracle and mssql escape a quote by doubling it. Others escape the backslash first, then
		// the quote. The order matters: the reverse order would double the backslash just added.
		// For example, a'b becomes a\'b.
		if ("oracle".equals(dsn.getProtocal()) || "mssql".equals(dsn.getProtocal())) {
			str = str.replace("'", "''");
		} else {
			str = str.replace("\\", "\\\\");
			str = str.replace("'", "\\'");
		}			
		
		return str;
	}	

	
	/**
	 * 执行insert-sql<br />
	 * * insert语句,使用该方法运行,带入参数	
	 * @param psql
	 * @return
	 * @throws SQLException
	 */
	public int runInsert(PrepareSQL psql) throws SQLException {
		CalveviaStat.sql_run_insert.incrementAndGet();
		return executeUpdate(psql.toInsertSQL(dsn.getScheme()), psql.getByteValues());
	}
	
	
	/**
	 * 执行update-sql<br />
	 * * update语句,使用该方法运行,带入参数	
	 * @param psql
	 * @return
	 * @throws SQLException
	 */
	public int runUpdate(PrepareSQL psql) throws SQLException {
		CalveviaStat.sql_run_update.incrementAndGet();
		return executeUpdate(psql.toUpdateSQL(dsn.getScheme()), psql.getByteValues());
	}
	
	
	/**
	 * 执行delete-sql<br />
	 * * delete语句,使用该方法运行,带入参数
	 * @param psql
	 * @return
	 * @throws SQLException
	 */
	public int runDelete(PrepareSQL psql) throws SQLException {
		CalveviaStat.sql_run_delete.incrementAndGet();
		return executeUpdate(psql.toDeleteSQL(dsn.getScheme()), psql.getByteValues());
	}	
	
	
	/**
	 * 执行sql, 并获取结果集
	 * * select语句,使用该方法运行,带入参数
	 * @param psql
	 * @return
	 * @throws SQLException 
	 */
	public Record[] getAll(PrepareSQL psql) throws SQLException {
		// The limit taken from psql is applied in memory by getAll through count and start.
		int count = psql.getLimitCountByQuery(dsn.getScheme());
		int offset = psql.getLimitOffsetByQuery(dsn.getScheme());

		return getAll(psql.toSelectSQL(dsn.getScheme()), psql.getByteValues(), count, offset);
	}
	
	
	/**
	 * 执行sql, 并获取首行记录<br />
	 * * select语句,使用该方法运行,带入参数
	 * @param psql
	 * @return
	 * @throws SQLException
	 */
	public Record getRow(PrepareSQL psql) throws SQLException {
		return getRow(psql.toSelectSQL(dsn.getScheme()), psql.getByteValues());
	}
	
	
	/**
	 * 执行sql, 并获取首行首字段<br />
	 * * select语句,使用该方法运行,带入参数
	 * @param psql
	 * @return
	 * @throws SQLException
	 */
	public String getOne(PrepareSQL psql) throws SQLException {
		return getOne(psql.toSelectSQL(dsn.getScheme()), psql.getByteValues());
	}
	
	/**
	 * 获得表的字段元数据
	 * @param table 表名，可带数据库名
	 * @return
	 * @throws SQLException
	 */
	public ColumnInfo getColumnInfo(String table) throws SQLException {
		Statement stmt = getConnection().createStatement();
		ResultSet rs = null;
		ColumnInfo info = null;
		// The condition 1<>1 returns no rows, only column metadata. The table name is inserted as
		// given.
		String sql = "SELECT * FROM " + table + " WHERE 1<>1";
		
		try {
			lastRunSQL = sql;
			rs = stmt.executeQuery(sql);
			info = new ColumnInfo(rs.getMetaData());
					
		} catch (SQLException e) {
			throw new JSQLException(e, sql);
			
		} finally {
			if (stmt!=null) {
				stmt.close();
				stmt = null;
			}
			
			if (rs!=null) {
				rs.close();
				rs = null;
			}
			
			releaseConnection();
		}
		
		return info;
	}
	

	
	/**
	 * 取上一次运行的sql语句
	 * @return
	 */
	public String getLastRunSQL() {
		return lastRunSQL;
	}
	
	
	/**
	 * 根据游标可滚动的指定结果集，获取总行数
	 * @param rs 指定结果集，游标可滚动
	 * @return
	 * @throws SQLException
	 */
	protected int getRowsNum(ResultSet rs) throws SQLException {
		// Counts rows and then restores the cursor. For example, with the cursor on row 2 of 5, it
		// returns 5 and the cursor is back on row 2.
		int curRowNum = rs.getRow();//当前行号(从1开始),0表示在第一行之前
		rs.last();
		int rowsNum = rs.getRow();//注意：计算此值后，结果集游标在最后
		
		if (curRowNum>0) {
			rs.absolute(curRowNum);
		} else {
			rs.beforeFirst();//指向第一行之前
		}
		
		return rowsNum;
	}
	
		
	/**
	 * 启动连接保持
	 * <br />不要忘记释放连接
	 * @see #stopKeepConnection()
	 */
	public void startKeepConnection() {
		CalveviaStat.sql_start_keepconn.incrementAndGet();
		this.isKeepConnection = true;	
	}
	
	
	/**
	 * 释放连接保持
	 * @see #startKeepConnection()
	 */
	public void stopKeepConnection() {
		CalveviaStat.sql_stop_keepconn.incrementAndGet();
		this.isKeepConnection = false;
		releaseConnection();
	}
	
	
	/**
	 * 释放连接
	 */
	protected void releaseConnection() {
		// The connection is kept while either flag is set.
		if (isTransaction==false && isKeepConnection==false) {
			if (conn==null) {
				return;
			}
			
			try {
				DSNPool.getConnectPool(dsn.getDsnName()).release(conn);
					
			} catch (SQLException e) {
				CalveviaStat.release_connection_error.incrementAndGet();
			}
			
			// Cleared so that the next operation borrows a connection again.
			conn = null;
		}
	}
	
	
	/**
	 * 销毁仍持有公共连接池连接的数据库实例<br />
	 * 默认情况下,框架保证每一次任务完成之后,即释放连接<br />
	 * 当你使用事务处理,你需要保证在事务结束之后调用该方法,以释放公共连接池的连接,对象本身所占资源不会立即回收,我们建议你随后显式清空该实例引用<br />
	 */
	public static void forceReleaseCurrentInstance() {
		Thread thread = Thread.currentThread();
		// The map is removed first, so a later instance() call on this thread creates fresh DB
		// objects.
		HashMap<String,DB> dnsMap = instancePool.remove(thread);
	    if (dnsMap==null || dnsMap.size()<1) {
	    	return;
	    }
	    
	    // Keys are copied because removing from dnsMap while iterating its keySet would throw
	    // ConcurrentModificationException.
	    ArrayList<String> dbKeys = new ArrayList<String>();
	    for (String key : dnsMap.keySet()) {
	    	dbKeys.add(key);//临时记录,避免下面循环之后修改原始dnsMap
	    }
	    
	    
	    for (String key : dbKeys) {
	    	DB db = dnsMap.remove(key);
		    CalveviaStat.force_release_instance.incrementAndGet();
		    
			if (db.conn==null) {
				continue;
			}
			
			CalveviaStat.force_release_connection.incrementAndGet();
			try {
				// The keep flag is cleared first, because releaseConnection does nothing while it
				// is set.
				if (db.isKeepConnection==true) {
					CalveviaStat.force_release_closekeep.incrementAndGet();
					db.isKeepConnection = false;
				}
				
				if (db.isTransaction==true) {
					CalveviaStat.force_release_commit.incrementAndGet();
					// An open transaction is committed here, not rolled back.
					db.commit();
				} else {
					db.releaseConnection();
				}
				
			} catch (Exception e) {
				// Errors are counted and swallowed so that the remaining instances are still
				// processed.
				CalveviaStat.force_release_error.incrementAndGet();
			}
	    }				
	}
}

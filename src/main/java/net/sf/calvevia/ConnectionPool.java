/*
 * Keeps the JDBC connections of one DSN in a map from each connection to a Status holding a free
 * flag and a last-activity time. getConnection hands out the first open free connection or opens a
 * new one through DriverManager, and release marks a connection free again. scan is meant to run
 * periodically: it closes surplus or long-idle free connections, probes other idle ones with a
 * test query, and tops the pool back up to the configured minimum. Lookups and membership changes
 * in getConnection and scan lock the map itself, while closing and probing run outside that lock.
 */
package net.sf.calvevia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/** 
 *  数据库连接池对象.  
 */  
class ConnectionPool {
	
	private String dsnName = null;
	private DSN dsn = null;
	/**
	 * A connection counts as handed out while its Status has free == false; 8192 is only the
	 * initial capacity.
	 */
	private ConcurrentHashMap<Connection,Status> connections = new ConcurrentHashMap<Connection,Status>(8192);
	private int keepAlive = -1;
	
	/**
     * 将dsn参数转换为连接池对象
     * @param dsn dsn对象
	 */
	public ConnectionPool(DSN dsn) {
		this.dsnName = dsn.getDsnName();
		this.dsn = dsn;
	}
	
	/**
     * 从连接池中得到一个连接，可能是新创建的连接或者是池中的空闲连接
     * @throws SQLException 获得连接时报错
     * @return 数据库连接
	 */
	public Connection getConnection() throws SQLException {
		return this.getConnection(false);
	}
	
	/**
     * 从连接池中得到一个连接，可能是新创建的连接或者是池中的空闲连接
     * @param forceNewLink 是否强制新建连接
     * @throws SQLException 获得连接时报错
     * @return 数据库连接
	 */
	public Connection getConnection(boolean forceNewLink) throws SQLException {
		ArrayList<Connection> needRemove = null;
		synchronized (this.connections) {
			if (!forceNewLink) {
				// Closed connections are collected rather than removed during the iteration; if a
				// free one is found first, the closed ones seen so far stay in the map until a
				// later call.
				for (Connection conn : this.connections.keySet()) {
					if (conn.isClosed()) {
						if (needRemove == null) needRemove = new ArrayList<Connection>();
						needRemove.add(conn);
						continue;
					}
					Status status = this.connections.get(conn);
					if (status.free) {
						status.using();
						return conn;
					}
				}
				if (needRemove != null) {
					for (Connection removeKey : needRemove) {
						this.connections.remove(removeKey);
					}		
				}
			}
			
			// 创建新连接
			try {
				// Opening the connection stays inside the lock, so concurrent callers wait while a
				// new connection is created.
				Class.forName(this.dsn.getDriver());
				Connection conn = DriverManager.getConnection(this.dsn.getUrl(),this.dsn.getUser(),this.dsn.getPassword());
				CalveviaStat.create_connection.incrementAndGet();
				Status status = new Status();
				// The status is marked in use before the put, so the new connection is never seen
				// as free by another caller.
				status.using();
				this.connections.put(conn, status);
				return conn;
			} catch (ClassNotFoundException e) {
				CalveviaStat.create_connection_error.incrementAndGet();
				// A missing driver class is reported as an SQLException, so callers only handle
				// one exception type.
				throw new SQLException("["+e+"] "+e.getMessage());
			} catch (SQLException e) {
				CalveviaStat.create_connection_error.incrementAndGet();
				throw e;
			}
		}	
	}	
	
	/**
     * 释放一个连接 
     * @param conn 数据库连接
	 */
	public void release(Connection conn) {
		// A connection this pool no longer holds, such as one scan removed, is ignored.
		Status status = this.connections.get(conn);
		if(status != null) {
			status.release();
		}
	}
	
	/**
     * 扫描整个连接池的情况，减少空闲连接过多的情况<br>
	 * 
	 * @throws SQLException 关闭连接，新建连接，执行检测等会有sql error
	 */
	public void scan() throws SQLException {
		ArrayList<Connection> needClose = new ArrayList<Connection>();
		ArrayList<Connection> needKeepAlive = new ArrayList<Connection>(); // 需要校验活动状态
		
		int minPoolSize = SystemConfig.getMinPoolSize();
		int maxPoolSize = SystemConfig.getMaxPoolSize();
		
		long idleTime = 0;	// 空闲秒数
		synchronized (this.connections) {
			for (Connection conn : this.connections.keySet()) {
				Status status = this.connections.get(conn);
				// Seconds since the connection was last handed out, released or probed; integer
				// division drops the remainder.
				idleTime = (System.currentTimeMillis() - status.lastActiveTime)/1000;
				if (status.free) {
					// Size minus planned closes is the count that would remain. Example: max 10,
					// min 2, idle limit 60, twelve free connections idle 90s: the first two close
					// because more than 10 would remain, then idleness closes more until 2 remain,
					// so ten are closed.
					if (this.connections.size() - needClose.size() > maxPoolSize
							|| ( this.connections.size() - needClose.size() > minPoolSize && idleTime > SystemConfig.getIdleTime())) {
						needClose.add(conn);
					} else if (idleTime > SystemConfig.getKeepAlivePeriod()) {
						needKeepAlive.add(conn);
						// Clearing the flag inside the lock keeps getConnection from handing this
						// connection out until the probe's finally frees it.
						status.free = false;	// 检测期间不被取用
						status.lastActiveTime = System.currentTimeMillis();	//因为本次要去keepalive了，所以刷新最后时间
					}
				}
			}
			
			for (Connection conn : needClose) {
				this.connections.remove(conn);
			}
		}
		
		// 关闭多余的连接，但是为避免阻塞，所以操作不在synchronize内进行
		for (Connection conn : needClose) {
			try {
				CalveviaStat.close_connection.incrementAndGet();
				conn.close();
			} catch (Exception e) {
				CalveviaStat.close_connection_error.incrementAndGet();
			}
		}
		
		// 连接检测
		for (Connection conn : needKeepAlive) {
			CalveviaStat.connection_keepalive++;
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				// Oracle needs a FROM clause, so it queries v$version with a condition that is
				// never true; other schemes select a constant.
				if (DSN.SCHEME.ORACLE == this.dsn.getScheme()) {
					stmt.executeQuery("SELECT COUNT(1) FROM v$version WHERE 1<>1");
				} else {
					stmt.executeQuery("SELECT 'calvevia_keep_alive'");
				}
				
			} catch (Exception e) {
				// A failed probe closes the connection and drops it from the pool.
				CalveviaStat.connection_keepalive_error++;
				CalveviaStat.close_connection.incrementAndGet();
				try {
					conn.close();
				} catch (Exception ce) {
					CalveviaStat.close_connection_error.incrementAndGet();
				}
				synchronized (this.connections) {
					this.connections.remove(conn);
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
				// After a failed probe the status is gone from the map, so only connections that
				// passed are marked free again.
				Status status = this.connections.get(conn);
				if (status != null) {
					status.free = true;
				}
			}
			
		}
		
		// 弥补连接数
		int cnt = minPoolSize - this.connections.size();
		for (int i = 0; i < cnt; i++) {
			this.release(this.getConnection(true));
		}
		
	}
	
	protected int getKeepAlive() {
		return keepAlive;
	}
	protected void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}
	
	public String getName() {
		return this.dsnName;
	}
	
	public DSN getDSN() {
		return this.dsn;
	}
	
	/**
	 * 用来保存连接的状态，在connections的map中用作value
	 */
	protected class Status {
		protected boolean free = true;
		protected long lastActiveTime = System.currentTimeMillis();
		protected void using() {
			this.free = false;
			this.lastActiveTime = System.currentTimeMillis();
			CalveviaStat.fetch_connection_pool.incrementAndGet();
		}
		protected void release() {
			this.free = true;
			this.lastActiveTime = System.currentTimeMillis();
			CalveviaStat.return_connection_pool.incrementAndGet();
		}
	}
	
}

/*
 * Walks a ResultSet forward one Row at a time, reading one row ahead so hasNext needs no database
 * call. It closes the result set and its statement and releases the connection to the pool as soon
 * as the rows run out or a read fails.
 */
package net.sf.calvevia;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StreamResultSet
{
	private ResultSet rs;
	private ColumnInfo columnInfo;
	private boolean hasNextFlag = false;
	private boolean closed = false;
	ConnectionPool pool = null;
	
	protected StreamResultSet(ResultSet rs) throws SQLException
	{
		CalveviaStat.stream_rs_create.incrementAndGet();
		this.rs = rs;
		try
		{
			columnInfo = new ColumnInfo(rs.getMetaData());
			hasNextFlag = rs.next();
		}catch(SQLException e)
		{
			close();
			throw e;
		}
	}

	public boolean hasNext() throws SQLException
	{
		return hasNextFlag;
	}
	
	public Row next() throws SQLException
	{
		try
		{
			if (!hasNextFlag)
			{
				return null;
			}else
			{
				Row row = new Row(columnInfo, rs);
				hasNextFlag = rs.next();
				if (!hasNextFlag)
				{
					close();
				}
				return row;
			}
		}catch(SQLException e)
		{
			close();
			throw e;
		}
	}
	
	public void close() throws SQLException
	{
		hasNextFlag = false;
		if (!closed)
		{
			closed = true;
			CalveviaStat.stream_rs_close.incrementAndGet();
			// The statement and connection are fetched before anything is closed, since JDBC
			// rejects these calls on closed objects.
			Statement stmt = rs.getStatement();
			Connection conn = stmt.getConnection();
			rs.close();
			stmt.close();
			if (pool != null)
			{
				pool.release(conn);
			}
		}
	}
}

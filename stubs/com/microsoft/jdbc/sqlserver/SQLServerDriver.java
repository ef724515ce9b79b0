/*
 * Stand-in for a SQL Server server and its old JDBC driver, for the tests: no SQL Server can be
 * had here. It takes jdbc:microsoft:sqlserver://host:port;DatabaseName=db and hands the
 * connection on to an in-memory H2 database named db in H2's MSSQLServer mode.
 */
package com.microsoft.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class SQLServerDriver extends org.h2.Driver
{
	private static final String PREFIX = "jdbc:microsoft:sqlserver://";
	private static final String DATABASE = ";DatabaseName=";

	static
	{
		try
		{
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX) && url.contains(DATABASE);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		String database = url.substring(url.indexOf(DATABASE) + DATABASE.length());
		return super.connect("jdbc:h2:mem:" + database + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", info);
	}
}

/*
 * Stand-in for an Oracle server and its thin JDBC driver, for the tests: no Oracle server can be
 * had here. It takes jdbc:oracle:thin:@host:port:db and hands the connection on to an in-memory
 * H2 database named db in H2's Oracle mode, which gets the V$VERSION view (BANNER) that an Oracle
 * server has.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class OracleDriver extends org.h2.Driver
{
	private static final String PREFIX = "jdbc:oracle:thin:@";

	static
	{
		try
		{
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		String database = url.substring(url.lastIndexOf(':') + 1);
		return super.connect("jdbc:h2:mem:" + database + ";MODE=Oracle;DB_CLOSE_DELAY=-1"
			+ ";INIT=CREATE VIEW IF NOT EXISTS V$VERSION AS SELECT H2VERSION() BANNER", info);
	}
}

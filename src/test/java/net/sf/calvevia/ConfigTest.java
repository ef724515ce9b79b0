/*
 * Checks what loading calvevia.properties sets up, how DSN strings are parsed, per-thread DB
 * handles, and the statistics field registry. The @After method releases the current thread's
 * handle, since DB.instance gives a thread the same object on repeated calls.
 */
package net.sf.calvevia;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * calvevia.properties, DSN parsing, handles per thread, the statistics registry.
 */
public class ConfigTest
{
	@After
	public void release()
	{
		DB.forceReleaseCurrentInstance();
	}

	@Test
	public void propertiesRegisterDsnsSetThePoolAndStartTheMonitor() throws Exception
	{
		assertEquals(DSN.SCHEME.MSSQL, DSNPool.getDSN("MSTEST").getScheme());
		assertEquals(1, SystemConfig.getMonitorPeriod());
		assertEquals(1, SystemConfig.getIdleTime());
		assertEquals(1, SystemConfig.getMinPoolSize());
		assertEquals(10, SystemConfig.getMaxPoolSize());
		assertEquals(2, SystemConfig.getKeepAlivePeriod());
		assertEquals(1, DSNPool.getConnectPool("TEST").getKeepAlive());
		// With a monitor period of 1, sleeping 1500 ms must see monitor_run_times grow, which
		// shows the monitor is already running.
		long runs = CalveviaStat.getStat().get("monitor_run_times");
		Thread.sleep(1500);
		assertTrue(CalveviaStat.getStat().get("monitor_run_times") > runs);
		try
		{
			DB.instance("nosuch");
			fail();
		} catch (SQLException e)
		{
			// The lookup upper-cases the name, so nosuch is reported as NOSUCH.
			assertEquals("NOSUCH has not defined.", e.getMessage());
		}
	}

	@Test
	public void dsnLayoutsGiveDriverUrlAndDefaults() throws SQLException
	{
		DSN dsn = DSN.parse("A", "mysql://u:p@h:1/db?charset=gbk");
		assertEquals("u", dsn.getUser());
		assertEquals("p", dsn.getPassword());
		assertEquals("com.mysql.jdbc.Driver", dsn.getDriver());
		// Port 1 and charset gbk carry into the URL as h:1 and characterEncoding=gbk. Without a
		// port, mysql falls back to 3306 and adds no encoding.
		assertEquals("jdbc:mysql://h:1/db?noDatetimeStringSync=true&characterEncoding=gbk", dsn.getUrl());
		assertEquals("jdbc:mysql://h:3306/db?noDatetimeStringSync=true", DSN.parse("A", "mysql://u:p@h/db").getUrl());
		dsn = DSN.parse("B", "mssql://u@h:2/db");
		assertEquals("u", dsn.getUser());
		// A user with no colon gives a null password, and oracle with no user@ part gives a null
		// user.
		assertNull(dsn.getPassword());
		assertEquals("com.microsoft.jdbc.sqlserver.SQLServerDriver", dsn.getDriver());
		assertEquals("jdbc:microsoft:sqlserver://h:2;DatabaseName=db", dsn.getUrl());
		assertEquals("jdbc:microsoft:sqlserver://h:1433;DatabaseName=db", DSN.parse("B", "mssql://u@h/db").getUrl());
		dsn = DSN.parse("C", "oracle://h:3/db");
		assertNull(dsn.getUser());
		assertEquals("oracle.jdbc.driver.OracleDriver", dsn.getDriver());
		assertEquals("jdbc:oracle:thin:@h:3:db", dsn.getUrl());
		// The scheme is matched in any case, and oracle defaults to port 1521.
		assertEquals("jdbc:oracle:thin:@h:1521:db", DSN.parse("C", "ORACLE://h/db").getUrl());
		// Each is refused: a single slash, nothing after the scheme, no database path, a
		// non-numeric port, and an unknown scheme.
		for (String bad : Arrays.asList("mysql:/h/db", "mysql:", "mysql://h", "mysql://h:x/db", "pgsql://h/db"))
		{
			try
			{
				DSN.parse("D", bad);
				fail(bad);
			} catch (SQLException e)
			{
			}
		}
	}

	@Test
	public void instanceIsOnePerThreadAndDsnInAnyCase() throws Exception
	{
		final DB db = DB.instance("test");
		// The same thread with the DSN in another case gets the same object, while another DSN
		// gives another object.
		assertSame(db, DB.instance("Test"));
		assertNotSame(db, DB.instance("MSTEST"));
		final DB[] other = new DB[1];
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					other[0] = DB.instance("TEST");
				} catch (SQLException e)
				{
				}
			}
		};
		thread.start();
		thread.join();
		assertNotNull(other[0]);
		assertNotSame(db, other[0]);
		try
		{
			DB.instance(null);
			fail();
		} catch (SQLException e)
		{
		}
	}

	@Test
	public void statFieldsAreRegisteredInOrderAndAllReported() throws Exception
	{
		String[] fields = CalveviaStat.getFields();
		assertEquals("create_db_instance", fields[0]);
		assertEquals("offset_time", fields[fields.length - 1]);
		assertEquals("事务提交", CalveviaStat.getChineseName("sql_commit"));
		assertNull(CalveviaStat.getChineseName("nosuch"));
		Map<String, Long> stat = CalveviaStat.getStat();
		assertEquals(fields.length, stat.size());
		assertTrue(stat.keySet().containsAll(Arrays.asList(fields)));
		// offset_time differs between getStat calls, so after 10 ms it must be larger.
		Thread.sleep(10);
		assertTrue(CalveviaStat.getStat().get("offset_time") > stat.get("offset_time"));
	}
}

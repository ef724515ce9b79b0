package net.sf.calvevia;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

/**
 * Job 15: the pools and the monitor, with the settings of src/test/resources/calvevia.properties.
 */
public class PoolTest
{
	@Test
	public void freeConnectionsAreReusedAndClosedOnesDropped() throws Exception
	{
		ConnectionPool pool = DSNPool.getConnectPool("TEST");
		Connection conn = pool.getConnection();
		pool.release(conn);
		assertSame(conn, pool.getConnection());
		conn.close();
		pool.release(conn);
		Connection fresh = pool.getConnection();
		assertNotSame(conn, fresh);
		assertFalse(fresh.isClosed());
		pool.release(fresh);
	}

	@Test
	public void monitorClosesIdleSurplusPingsIdleAndRefills() throws Exception
	{
		ConnectionPool pool = DSNPool.getConnectPool("TEST");
		Connection[] held = new Connection[3];
		for (int i = 0; i < held.length; i++)
			held[i] = pool.getConnection();
		for (Connection conn : held)
			pool.release(conn);
		long closed = DBTest.stat("close_connection");
		long pings = DBTest.stat("connection_keepalive");
		long pingErrors = DBTest.stat("connection_keepalive_error");
		Thread.sleep(4500);
		assertTrue(DBTest.stat("close_connection") - closed >= held.length - SystemConfig.getMinPoolSize());
		assertTrue(DBTest.stat("connection_keepalive") > pings);
		assertEquals(0, DBTest.stat("connection_keepalive_error") - pingErrors);
		long created = DBTest.stat("create_connection");
		pool.release(pool.getConnection());
		assertEquals(created, DBTest.stat("create_connection"));
	}
}

/*
 * Tests how the TEST pool reuses free connections and how the monitor cleans up. Each check
 * compares event counters such as create_connection and close_connection before and after a step.
 */
package net.sf.calvevia;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.concurrent.CyclicBarrier;

import org.junit.After;
import org.junit.Test;

/**
 * The pools and the monitor, with the settings of src/test/resources/calvevia.properties.
 */
public class PoolTest
{
	@After
	public void release()
	{
		DB.forceReleaseCurrentInstance();
	}

	@Test
	public void freeConnectionsAreReusedAndClosedOnesDropped() throws Exception
	{
		DB db = DB.instance("TEST");
		db.getOne("SELECT 1");
		// Read after the first query, so the two queries that follow must be served without
		// opening a connection.
		long created = DBTest.stat("create_connection");
		db.getOne("SELECT 1");
		db.getRow("SELECT 1");
		assertEquals(created, DBTest.stat("create_connection"));

		ConnectionPool pool = DSNPool.getConnectPool("TEST");
		Connection conn = pool.getConnection();
		// Closing a connection before release leaves the pool holding a dead one, so the next
		// getConnection must hand out a different, open connection.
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
		final int holders = 3;
		// The barrier keeps all three threads holding a connection at once, so the pool reaches
		// three before they are handed back.
		final CyclicBarrier together = new CyclicBarrier(holders);
		Thread[] threads = new Thread[holders];
		for (int i = 0; i < holders; i++)
		{
			threads[i] = new Thread()
			{
				public void run()
				{
					try
					{
						DB db = DB.instance("TEST");
						db.startKeepConnection();
						db.getOne("SELECT 1");
						together.await();
						db.stopKeepConnection();
					} catch (Exception e)
					{
						throw new RuntimeException(e);
					}
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads)
			thread.join();
		long closed = DBTest.stat("close_connection");
		long pings = DBTest.stat("connection_keepalive");
		long pingErrors = DBTest.stat("connection_keepalive_error");
		Thread.sleep(4500);
		// After 4.5 seconds the monitor must have closed at least 3 minus the minimum pool size of
		// 1, that is 2, and pinged the rest without error.
		assertTrue(DBTest.stat("close_connection") - closed >= holders - SystemConfig.getMinPoolSize());
		assertTrue(DBTest.stat("connection_keepalive") > pings);
		assertEquals(0, DBTest.stat("connection_keepalive_error") - pingErrors);
		long created = DBTest.stat("create_connection");
		DB.instance("TEST").getOne("SELECT 1");
		assertEquals(created, DBTest.stat("create_connection"));
	}
}

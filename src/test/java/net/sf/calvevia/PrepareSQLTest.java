/*
 * Compares the SQL text PrepareSQL builds with expected strings. It covers one select in three
 * schemes, insert, update and delete quoting, builders lacking a table, fields or conditions, and
 * reset.
 */
package net.sf.calvevia;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The SQL text that PrepareSQL builds per scheme.
 */
public class PrepareSQLTest
{
	/**
	 * Each condition shows one rule: an int stays unquoted, a string is quoted and escaped, a null
	 * in an IN list is dropped, raw text is parenthesized, and a byte value becomes ?.
	 */
	private static PrepareSQL select()
	{
		PrepareSQL psql = new PrepareSQL();
		psql.setTableList("t");
		psql.addFieldName("a");
		psql.addFieldName("b");
		psql.addCondition("a", 1);
		psql.addCondition("b", "x'y");
		psql.addCondition("c", ">", "2");
		psql.addCondition("d", "IN", Arrays.asList("p", null, "q"));
		psql.addCondition("e IS NULL");
		psql.addCondition("f", "z".getBytes());
		psql.setGroupBy("a");
		psql.addOrder("a", "DESC");
		psql.addOrder("b");
		psql.setExtraString(" FOR UPDATE");
		psql.setLimit(10, 20);
		return psql;
	}

	@Test
	public void selectPerScheme() throws SQLException
	{
		String where = " FROM t WHERE a = 1 AND b = 'x%sy' AND c > '2' AND d IN ('p','q') AND (e IS NULL) AND (f=?)"
			+ " GROUP BY a ORDER BY a DESC,b FOR UPDATE";
		PrepareSQL psql = select();
		// Without a scheme, the quote is escaped with a backslash and LIMIT 10 OFFSET 20 is
		// written. Nothing is left for the query to apply, so it reports -1 and 0.
		assertEquals("SELECT a,b" + String.format(where, "\\'") + " LIMIT 10 OFFSET 20", psql.toSelectSQL());
		// MSSQL gets TOP 30, which is count 10 plus offset 20, and reports offset 20 and count 10
		// to skip by query. Oracle gets no limit text and reports offset 20.
		assertEquals("SELECT  TOP 30 a,b" + String.format(where, "''"), psql.toSelectSQL(DSN.SCHEME.MSSQL));
		assertEquals("SELECT a,b" + String.format(where, "''"), psql.toSelectSQL(DSN.SCHEME.ORACLE));
		assertEquals(1, psql.getByteValues().size());
		assertEquals(-1, psql.getLimitCountByQuery(DSN.SCHEME.MYSQL));
		assertEquals(0, psql.getLimitOffsetByQuery(DSN.SCHEME.MYSQL));
		assertEquals(10, psql.getLimitCountByQuery(DSN.SCHEME.MSSQL));
		assertEquals(20, psql.getLimitOffsetByQuery(DSN.SCHEME.MSSQL));
		assertEquals(20, psql.getLimitOffsetByQuery(DSN.SCHEME.ORACLE));
	}

	@Test
	public void insertUpdateDeleteQuoteAndEscapeValues() throws SQLException
	{
		PrepareSQL psql = new PrepareSQL();
		psql.setTableList("t");
		psql.addFieldValue("a", 1);
		psql.addFieldValue("b", "it's \\");
		psql.addFieldValue("c", (String) null);
		psql.addFieldValue("d", "NOW()", false);
		psql.addFieldValue("e", "z".getBytes());
		psql.addCondition("id", 3);
		// In values, an int is quoted as '1' and a null String is NULL (null in UPDATE). The false
		// flag keeps NOW() unquoted, and only the default scheme escapes the backslash.
		assertEquals("INSERT INTO t (a, b, c, d, e) VALUES ('1', 'it\\'s \\\\', NULL, NOW(), ?)", psql.toInsertSQL());
		assertEquals("INSERT INTO t (a, b, c, d, e) VALUES ('1', 'it''s \\', NULL, NOW(), ?)", psql.toInsertSQL(DSN.SCHEME.ORACLE));
		assertEquals("UPDATE t SET a='1', b='it''s \\', c=null, d=NOW(), e=? WHERE id = 3", psql.toUpdateSQL(DSN.SCHEME.MSSQL));
		assertEquals("DELETE FROM t WHERE id = 3", psql.toDeleteSQL());
		assertEquals("it\\'s \\\\", psql.filter("it's \\"));
	}

	/**
	 * fail() throws an AssertionError, which catch (Exception) lets through, so the check passes
	 * only if build throws an SQLException.
	 */
	private static void assertRefused(Callable<String> build)
	{
		try
		{
			build.call();
			fail();
		} catch (Exception e)
		{
			assertTrue(e instanceof SQLException);
		}
	}

	@Test
	public void missingTableFieldsOrConditionsAreRefused()
	{
		// With no table, every statement is refused. With a table but no fields, select, insert
		// and update are refused. With values but no condition, update and delete are refused.
		final PrepareSQL psql = new PrepareSQL();
		psql.addFieldName("a");
		psql.addFieldValue("a", 1);
		psql.addCondition("a", 1);
		assertRefused(psql::toSelectSQL);
		assertRefused(psql::toInsertSQL);
		assertRefused(psql::toUpdateSQL);
		assertRefused(psql::toDeleteSQL);
		psql.reset();
		psql.setTableList("t");
		psql.addCondition("a", 1);
		assertRefused(psql::toSelectSQL);
		assertRefused(psql::toInsertSQL);
		assertRefused(psql::toUpdateSQL);
		psql.reset();
		psql.setTableList("t");
		psql.addFieldValue("a", 1);
		assertRefused(psql::toUpdateSQL);
		assertRefused(psql::toDeleteSQL);
	}

	@Test
	public void resetClearsByteValuesAndLimit() throws SQLException
	{
		PrepareSQL psql = select();
		// After reset, MSSQL gets no TOP, so the earlier limit is gone.
		psql.reset();
		psql.setTableList("t");
		psql.addFieldName("a");
		assertEquals("SELECT a FROM t", psql.toSelectSQL());
		assertEquals("SELECT a FROM t", psql.toSelectSQL(DSN.SCHEME.MSSQL));
		assertTrue(psql.getByteValues().isEmpty());
	}
}

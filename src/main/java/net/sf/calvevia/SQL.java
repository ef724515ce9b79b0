package net.sf.calvevia;

/**
 * SQL text helpers per scheme
 */
public class SQL
{
	/**
	 * Escape a value to be enclosed in single quotes.<br>
	 * oracle and mssql double the quote, others escape the backslash, then the quote.
	 * 
	 * @param scheme
	 * @param str
	 * @return
	 */
	public static String escape(DSN.SCHEME scheme, String str)
	{
		if (str == null)
			return str;
		if (scheme == DSN.SCHEME.ORACLE || scheme == DSN.SCHEME.MSSQL)
			return str.replace("'", "''");
		return str.replace("\\", "\\\\").replace("'", "\\'");
	}
}

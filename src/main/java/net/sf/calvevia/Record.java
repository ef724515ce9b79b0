/*
 * Row subtype adding nothing; its protected constructor copies the current result-set row through
 * Row.
 */
package net.sf.calvevia;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Record extends Row
{
	private static final long serialVersionUID = -6786663817146898214L;

	protected Record(ColumnInfo columnInfo, ResultSet rs) throws SQLException
	{
		super(columnInfo, rs);
	}
}

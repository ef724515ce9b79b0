package net.sf.calvevia;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PrepareSQL
{
	public static final int FLAG_NONE   = 0;
	public static final int FLAG_SELECT = 1;
	public static final int FLAG_INSERT = 2;
	public static final int FLAG_UPDATE = 3;
	public static final int FLAG_DELETE = 4;
	public static final int FLAG_ALL    = 5;
	
	public static final int COUNT_UNLIMIT    = -1;
	
	public static int flag = FLAG_NONE;
	private String tableList = null;
	private StringBuffer fieldList = new StringBuffer();
	private ArrayList<String> fields = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();
	private ArrayList<Boolean> valueSeparator = new ArrayList<Boolean>();
	private ArrayList<Condition> conditions = new ArrayList<Condition>();
	private ArrayList<byte[]> byteValues = new ArrayList<byte[]>();
	private String groupBy = null;
	private String orderBy = null;
	private String extraString = null;
	private int limitCount = COUNT_UNLIMIT;
	private int limitStart = 0;

	/**
	 * Default Constructor
	 */
	public PrepareSQL()
	{

	}

	/**
	 * Reset state
	 */
	public void reset()
	{
		tableList = null;
		fieldList = new StringBuffer();
		fields = new ArrayList<String>();
		values = new ArrayList<String>();
		valueSeparator = new ArrayList<Boolean>();
		conditions = new ArrayList<Condition>();
		byteValues = new ArrayList<byte[]>();
		groupBy = null;
		orderBy = null;
		this.extraString = null;
		limitCount = COUNT_UNLIMIT;
		limitStart = 0;
	}
	
	/**
	 * Set table list string.
	 * 
	 * @param tableList
	 */
	public void setTableList(String tableList)
	{
		this.tableList = tableList;
	}
	
	/**
	 * Set limit value
	 * 
	 * @param count
	 * @param offset
	 */
	public void setLimit(int count, int offset)
	{
		if (count == COUNT_UNLIMIT)
			return;
		
		this.limitCount = count;
		this.limitStart = offset;
	}
	
	protected int getLimitCountByQuery(DSN.SCHEME scheme)
	{
		if (scheme == DSN.SCHEME.MYSQL) // for mysql
		{
			return COUNT_UNLIMIT;
		} else
		{
			return limitCount;
		}
	}
	
	protected int getLimitOffsetByQuery(DSN.SCHEME scheme)
	{
		if (scheme == DSN.SCHEME.MYSQL) // for mysql
		{
			return 0;
		} else
		{
			return limitStart;
		}
	}
	
	/**
	 * Set filesList string.<br>
	 * Whole target fields string, ex: <code>"field1 as name1, field2 as name2"</code> 
	 * 
	 * @param fieldList
	 */
	public void setFieldList(String fieldList)
	{
		this.fieldList.append(fieldList);
	}
	
	/**
	 * Add single field name
	 * @param fieldName
	 */
	public void addFieldName(String fieldName)
	{
		if (fieldName != null && fieldName.length()>0)
		{
			if (fieldList.length() > 0)
				fieldList.append(",");
			fieldList.append(fieldName);
		}
	}
	
	/**
	 * Add field and value pair to be inserted. <br>
	 * call this method before call toInsertSQL().<br>
	 * the value will be escaped and enclosed in single quotes.
	 * 
	 * @param field
	 * @param value
	 */
	public void addFieldValue(String field, double value)
	{
		addFieldValue(field, String.valueOf(value), true);
	}

	/**
	 * Add field and value pair to be inserted. <br>
	 * call this method before call toInsertSQL().<br>
	 * the value will be escaped and enclosed in single quotes.
	 * 
	 * @param field
	 * @param value
	 */
	public void addFieldValue(String field, float value)
	{
		addFieldValue(field, String.valueOf(value), true);
	}
	
	/**
	 * Add field and value pair to be inserted. <br>
	 * call this method before call toInsertSQL().<br>
	 * the value will be escaped and enclosed in single quotes.
	 * 
	 * @param field
	 * @param value
	 */
	public void addFieldValue(String field, short value)
	{
		addFieldValue(field, String.valueOf(value), true);
	}

	/**
	 * Add field and value pair to be inserted. <br>
	 * call this method before call toInsertSQL().<br>
	 * the value will be escaped and enclosed in single quotes.
	 * 
	 * @param field
	 * @param value
	 */
	public void addFieldValue(String field, long value)
	{
		addFieldValue(field, String.valueOf(value), true);
	}

	/**
	 * Add field and value pair to be inserted. <br>
	 * call this method before call toInsertSQL().<br>
	 * the value will be escaped and enclosed in single quotes.
	 * 
	 * @param field
	 * @param value
	 */
	public void addFieldValue(String field, int value)
	{
		addFieldValue(field, String.valueOf(value), true);
	}

	/**
	 * Add field and value pair to be inserted. <br>
	 * call this method before call toInsertSQL().<br>
	 * the value will be escaped and enclosed in single quotes.
	 * @param field
	 * @param value
	 */
	public void addFieldValue(String field, String value)
	{
		addFieldValue(field, value, true);
	}
	
	/**
	 * Add field and value pair to be inserted.<br>
	 * call this method before call toInsertSQL()
	 * this method use prepareStatement.
	 */
	public void addFieldValue(String field, byte[] value)
	{
		this.fields.add(field);
		this.values.add("?");
		valueSeparator.add(new Boolean(false));
		
		byteValues.add(value);
	}
 
	/**
	 * Add field and value pair to be inserted. <br>
	 * call this method before call toInsertSQL().
	 * 
	 * @param field
	 * @param value
	 * @param autoSeparator if true, the value will be escaped 
	 * and enclosed in single quotes,
	 * else the value is used as is
	 */
	public void addFieldValue(String field, String value, boolean autoSeparator)
	{
		this.fields.add(field);
		this.values.add(value);
		valueSeparator.add(new Boolean(autoSeparator));
	}
	
	/**
	 * Add a 'AND' type condition statement. 
	 * 
	 * @param condition condition expression, enclosed in parentheses
	 */
	public void addCondition(String condition)
	{
		conditions.add(new Condition(condition));
	}
	
	/**
	 * Add a 'AND' type condition statement. 
	 * 
	 * @param field
	 * @param value
	 */
	public void addCondition(String field, int value)
	{
		conditions.add(new Condition(field, "=", Integer.valueOf(value)));
	}

	/**
	 * Add a 'AND' type condition statement. 
	 * 
	 * @param field
	 * @param value
	 */
	public void addCondition(String field, short value)
	{
		conditions.add(new Condition(field, "=", Short.valueOf(value)));
	}

	/**
	 * Add a 'AND' type condition statement. 
	 * 
	 * @param field
	 * @param value
	 */
	public void addCondition(String field, long value)
	{
		conditions.add(new Condition(field, "=", Long.valueOf(value)));
	}
	
	/**
	 * Add a 'AND' type condition statement. 
	 * 
	 * @param field
	 * @param value
	 */
	public void addCondition(String field, float value)
	{
		conditions.add(new Condition(field, "=", Float.valueOf(value)));
	}
	
	/**
	 * Add a 'AND' type condition statement. 
	 * 
	 * @param field
	 * @param value
	 */
	public void addCondition(String field, double value)
	{
		conditions.add(new Condition(field, "=", Double.valueOf(value)));
	}
	
	/**
	 * Add a 'AND' type condition statement. 
	 * 
	 * @param field
	 * @param value
	 */
	public void addCondition(String field, String value)
	{
		conditions.add(new Condition(field, "=", value));
	}
	
	public void addCondition(String field, byte[] values)
	{
		addCondition(field, "=", values);
	}
	
	/**
	 * Add a 'AND' type condition statement.
	 * @param field
	 * @param value
	 */
	public void addCondition(String field, String exp, String value)
	{
		conditions.add(new Condition(field, exp, value));
	}
	
	/**
	 * Add a 'AND' type condition statement.
	 * 
	 * @param field
	 * @param value
	 */
	public void addCondition(String field, String exp, List<String> value)
	{
		conditions.add(new Condition(field, exp, value));
	}
	
	public void addCondition(String field, String exp, byte[] values) 
	{
		conditions.add(new Condition(field + exp + "?"));
		byteValues.add(values);
	}
	
	/**
	 * Filter value to preventing SQL injection.
	 * 
	 * @param value
	 * @return
	 */
	public String filter(String value)
	{
		if (value != null)
		{
			value = value.replace("\\", "\\\\");
			value = value.replace("'", "\\'");
		}
		return value;
	}

	/**
	 * It means this is a new + integrated OR statement group.<br>
	 * Call half at between addCondition() method. 
	 * not yet supported..
	 */
	public void orGroup()
	{
		System.err.println(" orGroup() can not use!");
	}
	
	/**
	 * Set group by string. ex: <code>"field2, ..."</code>
	 * @param groupBy
	 */
	public void setGroupBy(String groupBy)
	{
		this.groupBy = " GROUP BY " + groupBy;
	}

	/**
	 * Set order by string. ex: <code>"field1 DESC, field2 ASC, ..."</code>
	 * @param orderBy
	 */
	public void setOrderBy(String orderBy)
	{
		this.orderBy = " ORDER BY " + orderBy;
	}
	
	/**
	 *  Add order by string.
	 *  
	 * @param orderBy
	 */
	public void addOrder(String orderBy)
	{
		if (this.orderBy == null)
			this.orderBy = " ORDER BY " + orderBy;
		else
			this.orderBy += "," + orderBy;
	}

	/**
	 * Add order by string.
	 * @param orderBy
	 * @param seq
	 */
	public void addOrder(String orderBy, String seq)
	{
		if (this.orderBy == null)
			this.orderBy = " ORDER BY " + orderBy;
		else
			this.orderBy += "," + orderBy;
		
		if (seq != null)
			this.orderBy += " " + seq;
	}

	/**
	 * Set extra string to SQL statement.
	 * @param extraString
	 */
	public void setExtraString(String extraString)
	{
		this.extraString = extraString;
	}
	
	 /**
	  * Generate SELECT SQL statement
	  * 
	  * @return generated SQL statement
	  * @throws SQLException
	  */
	public String toSelectSQL() throws SQLException 
	{
		return toSelectSQL(DSN.SCHEME.MYSQL);
	}
	
	 /**
	  * Generate SELECT SQL statement
	  * 
	  * @return generated SQL statement
	  * @throws SQLException
	  */
	public String toSelectSQL(DSN.SCHEME scheme) throws SQLException 
	{
		if (tableList == null)
			throw new SQLException("tableList is null.");
		
		if (fieldList == null || fieldList.length() == 0)
			throw new SQLException("fieldList is null.");
		
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		
		
		
		if (limitCount > 0 && limitStart >= 0 && scheme == DSN.SCHEME.MSSQL)
		{
			sql.append( " TOP " );
			sql.append( limitCount + limitStart );
			sql.append( " " );
		}
		
		
		sql.append(fieldList);
		sql.append(" FROM ");
		sql.append(tableList);

		int conditionsSize = conditions.size();
		for (int loop = 0; loop < conditionsSize; loop++)
		{
			if (loop == 0)
				sql.append(" WHERE ");
			else
				sql.append(" AND ");
			sql.append(conditions.get(loop).toString(scheme));
		}

		if (groupBy != null)
			sql.append(groupBy);
		
		if (orderBy != null)
			sql.append(orderBy);
		
		if (extraString != null)
			sql.append(extraString);
		
		if (limitCount > 0 && limitStart >= 0 && scheme == DSN.SCHEME.MYSQL)
		{
			sql.append(" LIMIT ");
			sql.append(limitCount);
			sql.append(" OFFSET ");
			sql.append(limitStart);
		}
		return sql.toString();
	}
	
	/**
	  * Generate INSERT SQL statement
	  * 
	  * @return generated SQL statement
	  * @throws SQLException
	  */
	 public String toInsertSQL() throws SQLException 
	 {
		 return toInsertSQL(DSN.SCHEME.MYSQL);
	 }  
	
	 /**
	  * Generate INSERT SQL statement
	  * 
	  * @return generated SQL statement
	  * @throws SQLException
	  */
	 public String toInsertSQL(DSN.SCHEME scheme) throws SQLException 
	 {
		if (tableList == null)
			throw new SQLException("tableList is null.");

		if (fields.size() == 0)
			throw new SQLException("fields is 0.");
		
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ");
		sql.append(tableList);
		sql.append(" (");

		int size = fields.size();
		for (int loop = 0; loop < size; loop++)
		{
			if (loop != 0)
				sql.append(", ");
			sql.append(fields.get(loop));
		}
		sql.append(") VALUES (");
		for (int loop = 0; loop < size; loop++)
		{
			if (loop != 0)
				sql.append(", ");
			if (values.get(loop) != null)
			{
				boolean flag = valueSeparator.get(loop);
				if (flag)
				{
					sql.append("'");
					sql.append(SQL.escape(scheme, values.get(loop)));
					sql.append("'");
				} else
					sql.append(values.get(loop));
			} else
			{
				sql.append("NULL");
			}
		}
		sql.append(")");
		return sql.toString();
	 }
	
	 /**
	  * Generate UPDATE SQL statement
	  * 
	  * @return
	  * @throws SQLException
	  */
	 public String toUpdateSQL() throws SQLException
	 {
		 return toUpdateSQL(DSN.SCHEME.MYSQL);
	 }
	
	 /**
	  * Generate UPDATE SQL statement
	  * 
	  * @param scheme
	  * @return
	  * @throws SQLException
	  */
	 public String toUpdateSQL(DSN.SCHEME scheme) throws SQLException
	 {
		if (tableList == null)
			throw new SQLException("tableList is null.");

		if (fields.size() == 0)
			throw new SQLException("fields is 0.");

		if (conditions.size() == 0)
			throw new SQLException("conditions is 0.");
		
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append(tableList);
		sql.append(" SET ");
		int size = fields.size();
		for (int loop = 0; loop < size; loop++)
		{
			if (loop != 0)
				sql.append(", ");
			
			sql.append(fields.get(loop));
			if (values.get(loop) != null)
			{
				sql.append("=");
				boolean flag = valueSeparator.get(loop);
				if (flag)
				{
					sql.append("'");
					sql.append(SQL.escape(scheme, values.get(loop)));
					sql.append("'");
				} else
					sql.append(values.get(loop));
			} else
			{
				sql.append("=null");
			}
		}
		
		int conditionsSize = conditions.size();
		for (int loop = 0; loop < conditionsSize; loop++)
		{
			if (loop == 0)
				sql.append(" WHERE ");
			else
				sql.append(" AND ");
			sql.append(conditions.get(loop).toString(scheme));
		}		
		return sql.toString();
	 }
	
	 /**
	  * Generate DELETE SQL statement
	  * @return generated SQL statement
	  * @throws SQLException
	  */
	 public String toDeleteSQL() throws SQLException 
	 {
		 return toDeleteSQL(DSN.SCHEME.MYSQL);
	 }
	 
	 /**
	  * Generate DELETE SQL statement
	  * @param scheme
	  * @return
	  * @throws SQLException
	  */
	 public String toDeleteSQL(DSN.SCHEME scheme) throws SQLException 
	 {
		if (tableList == null)
			throw new SQLException("tableList is null.");

		// refuse to delete without conditions
		if (conditions.size() == 0)
			throw new SQLException("conditions in null.");

		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ");
		sql.append(tableList);
		int conditionsSize = conditions.size();
		for (int loop = 0; loop < conditionsSize; loop++)
		{
			if (loop == 0)
				sql.append(" WHERE ");
			else
				sql.append(" AND ");
			sql.append(conditions.get(loop).toString(scheme));
		}
		return sql.toString();
	 }
	 
	private class Condition
	{
		boolean fullFlag = false;
		String originCondition = null;
		String name;
		String exp;
		Object value;
		private Condition(String originCondition)
		{
			fullFlag = true;
			if (originCondition != null)
			{
				originCondition = "(" + originCondition + ")";
			}
			this.originCondition = originCondition;
		}
		
		private Condition(String name, String exp, Object value){ fullFlag = false; this.name = name; this.exp = exp; this.value = value; }
		
		public String toString(DSN.SCHEME scheme)
		{
			if (fullFlag)
				return originCondition;
			
			StringBuilder buff = new StringBuilder();
			buff.append(name);
			buff.append(" ");
			buff.append(exp);
			buff.append(" ");
			if (value == null)
			{
				buff.append("NULL");
			}else if (value instanceof Integer || value instanceof Short || value instanceof Long
				|| value instanceof Float || value instanceof Double)
			{
				buff.append(value.toString());
			}else if (value instanceof List)
			{
				boolean first = true;
				buff.append("(");
				for (Object obj : (List)value)
				{
					if (obj == null)
					{
						continue;
					}
					if (first)
						first = false;
					else
						buff.append(",");

					buff.append("'");
					buff.append(SQL.escape(scheme, obj.toString()));
					buff.append("'");
				}
				
				buff.append(")");
			}else if (value instanceof Integer || value instanceof Short || value instanceof Long
				|| value instanceof Float || value instanceof Double)
			{
				buff.append(value.toString());
			}else
			{
				buff.append("'");
				buff.append(SQL.escape(scheme, value.toString()));
				buff.append("'");
			}
			return buff.toString();
		}
	}
	
	public List<byte[]> getByteValues() {
		return byteValues;
	}
}

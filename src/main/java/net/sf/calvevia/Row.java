/*
 * Holds one result-set row as a read-only Map keyed by column name. The constructor copies every
 * column's string and byte values out of the ResultSet at its current cursor position, so the Row
 * stays readable after the cursor moves. Lookups resolve the key to an index through ColumnInfo
 * and read the copied arrays, and the typed getters parse the string copy.
 */
package net.sf.calvevia;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Row implements Map
{
	private ColumnInfo columnInfo;
	private byte[][] btsArr = null;
	private String[] strArr = null;
	/**
	 * Reads columns with JDBC's 1-based indexes and stores them in 0-based slots, so column 1
	 * lands in strArr[0].
	 */
	protected Row(ColumnInfo columnInfo, ResultSet rs) throws SQLException
	{
		this.columnInfo = columnInfo;

		int cnt = columnInfo.getColumnCount();
		strArr = new String[cnt];
		btsArr = new byte[cnt][];
		for (int i = 0; i < cnt; i++)
		{
			// for CLOB columns the bytes are taken from the string value
			strArr[i] = rs.getString(i + 1);
			// CLOB bytes come from the string through String.getBytes with the platform default
			// charset instead of rs.getBytes; a null CLOB keeps a null byte entry.
			if ("CLOB".equals(columnInfo.getColumnType(i + 1)))
			{
				if (strArr[i] == null)
				{
					btsArr[i] = null;
				}else
				{
					btsArr[i] = strArr[i].getBytes();
				}
			}else
			{
				btsArr[i] = rs.getBytes(i + 1);
			}
		}
	}

	public boolean containsKey(Object key)
	{
		return (columnInfo.getNameIndex(getKey(key)) != null);
	}

	public Object get(Object key)
	{
		Integer index = columnInfo.getNameIndex(getKey(key));
		if (index == null)
		{
			return null;
		}else
		{
			return strArr[index];
		}
	}

	/**
	 * Always false, even when the column count is zero.
	 */
	public boolean isEmpty() 
	{ 
		return false; 
	}

	/**
	 * Builds a new set on each call, so changing it leaves the row untouched.
	 */
	public Set<String> keySet()
	{
		return new HashSet<String>(Arrays.asList(columnInfo.columnNames));
	}

	public int size()
	{
		return columnInfo.getColumnCount();
	}

	/**
	 * Non-String keys are matched by their toString value; a null key stays null and goes to
	 * ColumnInfo as is.
	 */
	private String getKey(Object key)
	{
		String strKey;
		if (key == null)
		{
			strKey = null;
		}else if (key instanceof String)
		{
			strKey = (String)key;
		}else
		{
			strKey = key.toString();
		}
		return strKey;
	}

	public String getString(String key)
	{
		Integer index = columnInfo.getNameIndex(getKey(key));
		if (index == null)
		{
			return null;
		}else
		{
			return strArr[index];
		}
	}

	public byte[] getBytes(String key)
	{
		Integer index = columnInfo.getNameIndex(getKey(key));
		if (index == null)
		{
			return null;
		}else
		{
			return btsArr[index];
		}
	}
	
	/**
	 * A null or empty value returns 0; text that does not parse as an int, such as "1.5" or "abc",
	 * throws NumberFormatException.
	 */
	public int getInt(String key)
	{
		String value = getString(key);
		if (value == null || value.length() == 0)
		{
			return 0;
		}else
		{
			return Integer.parseInt(value);
		}
	}
	
	public long getLong(String key)
	{
		String value = getString(key);
		if (value == null || value.length() == 0)
		{
			return 0L;
		}else
		{
			return Long.parseLong(value);
		}
	}
	
	public double getDouble(String key)
	{
		String value = getString(key);
		if (value == null || value.length() == 0)
		{
			return 0D;
		}else
		{
			return Double.parseDouble(value);
		}
	}
	
	public float getFloat(String key)
	{
		String value = getString(key);
		if (value == null || value.length() == 0)
		{
			return 0F;
		}else
		{
			return Float.parseFloat(value);
		}
	}
	
	/**
	 * Value scans and all mutations are not supported and throw at once.
	 */
	public boolean containsValue(Object key) { throw new JSQLRuntimeException("Not support method: containsValue"); }
	public void clear() { throw new JSQLRuntimeException("Not support method: clear"); }
	public Set entrySet() { throw new JSQLRuntimeException("Not support method: entrySet"); }
	public Object put(Object key, Object value) { throw new JSQLRuntimeException("Not support method: put"); }
	public void putAll(Map map) { throw new JSQLRuntimeException("Not support method: put"); }
	public Object remove(Object key) { throw new JSQLRuntimeException("Not support method: put"); }
	public Collection values() { throw new JSQLRuntimeException("Not support method: put"); }
	
	public static class JSQLRuntimeException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		/**
		 * The private constructor means only Row's own code can create this exception.
		 */
		private JSQLRuntimeException(String msg)
		{
			super(msg);
		}
	}
}

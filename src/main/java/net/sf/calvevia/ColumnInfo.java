/*
 * Caches one result set's column schema from its JDBC metadata: labels, type names, auto-increment
 * and nullable flags, held in parallel arrays indexed from 0, plus a map from upper-cased label to
 * index. The constructor reads all metadata once, so later lookups need no live result set; the
 * public getters take 1-based column numbers as JDBC does, while getNameIndex returns a 0-based
 * index.
 */
package net.sf.calvevia;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/** 
 *  用来存放resultSet的schema的缓存对象.  
 */  
public class ColumnInfo {  
   
	protected String[] columnNames = null;
	protected String[] columnTypes = null;
  	private boolean[] columnAutoIncrement = null;
  	private boolean[] columnNullable = null;
  	/**
  	 * Keys are upper-cased labels; if two columns share a label ignoring case, the later column's
  	 * index overwrites the earlier one.
  	 */
  	private HashMap<String, Integer> nameMap = new HashMap<String, Integer>();
  	
  	/** 
     * 列信息对象的构造函数,根据resultSet的metadata来得到schema
     * @param rsmd rs的元数据对象  
     */  
  	public ColumnInfo(ResultSetMetaData rsmd) throws SQLException {
  		int columnCount = rsmd.getColumnCount();
  		columnNames = new String[columnCount];
  		columnTypes = new String[columnCount];
  		columnAutoIncrement = new boolean[columnCount];
  		columnNullable = new boolean[columnCount];
  		for (int i = 0; i < columnCount; i++) {
  			// The label is stored, not the base column name, so for SELECT id AS uid the stored
  			// name is uid.
  			columnNames[i] = rsmd.getColumnLabel(i+1);
  			columnTypes[i] = rsmd.getColumnTypeName(i+1);
  			
  			nameMap.put(columnNames[i].toUpperCase(), i);
  			columnAutoIncrement[i] = rsmd.isAutoIncrement(i+1);
  			// Only columnNullable counts as nullable; columnNullableUnknown is stored as false.
  			columnNullable[i] = (rsmd.isNullable(i+1) == ResultSetMetaData.columnNullable);
  			
  		}
  		
  	}

  	/** 
     * 获得列的个数 
     * @return int 列的个数 
     */  
  	public final int getColumnCount() {
  		return columnNames.length;
  	}

  	/** 
     * 获得所有列名 
     * @return String[] 列名的数组 
     */  
  	public String[] getColumnName() {
  		// Returns the internal array itself, so changes made by the caller alter this cache.
  		return columnNames;
  	}

  	/** 
     * 取得指定列的列名
     * @param col 列的索引号,1代表第一列
     * @return 列的名字 
     */  
  	public String getColumnName(int col) {
  		// col 1 reads index 0; col 0 or a col above the count throws
  		// ArrayIndexOutOfBoundsException.
  		return columnNames[col - 1];
  	}

  	
  	 /** 
     * 取得指定列的列的类型名(不是size)
     * @param col 列的索引号,1代表第一列
     * @return 列的类型名
     */  
  	public String getColumnType(int col) {
  		return columnTypes[col - 1];
  	}

  	/** 
     * 得到此列是否为自动增加类型 
     */  
  	public boolean isAutoIncrement(int col) {
  		return columnAutoIncrement[col - 1];
  	}

  	/** 
     * 根据列名得到索引号,不分大小写，此方法不对外提供 
     * @param columnName 列名
     * @return 列的索引号,0开始
     */  
  	protected Integer getNameIndex(String columnName) {
  		if (columnName==null) return null;
  		columnName = columnName.toUpperCase();
  		// An unknown name also yields null, the same as a null argument.
  		return nameMap.get(columnName);
  	}
	
}

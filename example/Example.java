/*
 * Creates a table through the example DSN, inserts three rows by refilling one PrepareSQL, and
 * reads them back. The table is dropped in a finally block, so a failed query still leaves no
 * table behind.
 */
import java.util.Arrays;

import net.sf.calvevia.DB;
import net.sf.calvevia.PrepareSQL;
import net.sf.calvevia.Record;

/**
 * Creates a table, inserts rows with PrepareSQL, reads them back with getAll, getRow and getOne,
 * then drops the table. The DSN EXAMPLE is in example/calvevia.properties.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		DB db = DB.instance("example");
		db.executeUpdate("CREATE TABLE calvevia_fruit (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), price INT)");
		try
		{
			PrepareSQL psql = new PrepareSQL();
			String[][] fruits = {{"apple", "3"}, {"pear", "4"}, {"plum", "2"}};
			for (String[] fruit : fruits)
			{
				// Empties the builder before each row, so one PrepareSQL instance can be refilled
				// for every fruit.
				psql.reset();
				psql.setTableList("calvevia_fruit");
				// Values go in as UTF-8 bytes, and PrepareSQLTest shows that a byte value is sent
				// as a ? placeholder.
				psql.addFieldValue("name", fruit[0].getBytes("UTF-8"));
				psql.addFieldValue("price", fruit[1].getBytes("UTF-8"));
				db.runInsert(psql);
			}
			for (Record row : db.getAll("SELECT id, name, price FROM calvevia_fruit ORDER BY id"))
				System.out.println("getAll: " + row.getInt("id") + " " + row.getString("name") + " " + row.getInt("price"));
			Record pear = db.getRow("SELECT name, price FROM calvevia_fruit WHERE name = ?", Arrays.asList("pear".getBytes("UTF-8")));
			System.out.println("getRow: " + pear.getString("name") + " " + pear.getInt("price"));
			System.out.println("getOne: " + db.getOne("SELECT COUNT(*) FROM calvevia_fruit") + " rows");
		} finally
		{
			db.executeUpdate("DROP TABLE calvevia_fruit");
			DB.forceReleaseCurrentInstance();
		}
	}
}

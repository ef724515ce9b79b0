/*
 * Loads library-wide settings and data source definitions from calvevia.properties once, when the
 * class is first loaded, then starts the monitor thread. Keys under the calvevia.connection prefix
 * set the static pool and timing values that the getters return. Keys with no dot go to DSNPool as
 * data source entries. Other dotted keys are applied to an existing data source's pool in a second
 * pass.
 */
package net.sf.calvevia;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SystemConfig
{
	private static boolean initialized = false;
	
	// whole connection
	private static int keepAlive = 0;
	private static int keepAlivePeriod = 7200;
	
	private static int monitorPeriod = 30;
	private static int idleTime = 120;
	private static boolean autoInit = false;

	private static int minPoolSize = 2;
	private static int maxPoolSize = 100;
	private static int lifeTime = 14400;

	private static MonitorThread monitor = null;
	
	static
	{
		init();	
	}
	
	public static int getMonitorPeriod()
	{
		return monitorPeriod;
	}
	public static int getMinPoolSize()
	{
		return minPoolSize;
	}
	
	public static int getMaxPoolSize()
	{
		return maxPoolSize;
	}
	
	public static int getIdleTime()
	{
		return idleTime;
	}

	public static int getKeepAlivePeriod()
	{
		return keepAlivePeriod;
	}
	
	public static int getLifeTime()
	{
		return lifeTime;
	}
	
	static synchronized void init()
	{
		if (initialized)
			return;
		// Set before loading, so a failed load is not retried; the monitor thread starts even when
		// loading throws.
		initialized = true;
		try
		{
			loadProperites();
		}catch(Exception e)
		{
			System.err.println("calvevia - initialize error: " + e);
		}
		
		monitor = new MonitorThread();
		monitor.start();
	}
	
	protected static void loadProperites() throws Exception
	{
        Properties prop = new Properties();
        InputStream in = DB.class.getResourceAsStream("/calvevia.properties");
		try
		{
			prop.load(in);
		} finally
		{
			in.close();
		}

		Enumeration<Object> names = prop.keys();
		String name, value, shortName;
		int pos;
		String connectionName = "calvevia.connection"; 
		
		Map<String, String> extraParams = new HashMap<String, String>();
		while (names.hasMoreElements())
		{
			name = (String) names.nextElement();
			value = prop.getProperty(name);
			pos = name.indexOf('.');
			if (pos > 0)
			{
				if (name.toLowerCase().startsWith(connectionName))
				{
					// Strips the prefix and the dot after it: "calvevia.connection.idle_time"
					// gives "idle_time", which sets idleTime. Names are lower-cased but values are
					// not, and unknown names are ignored.
					shortName = name.toLowerCase().substring(1 + connectionName.length());
					// Each break skips the remaining name checks. A value that is not an integer
					// throws NumberFormatException out of the load, so later keys stay unread.
					system_property:
					{
						if ("keep_alive".equals(shortName))
						{
							keepAlive = Integer.parseInt(value);
							break system_property;
						}

						if ("auto_init".equals(shortName))
						{
							// Only "on", in any case, turns autoInit on; other values leave it
							// unchanged.
							if ("on".equalsIgnoreCase(value))
							{
								autoInit = true;
							}
							break system_property;
						}

						if ("monitor_period".equals(shortName))
						{
							monitorPeriod = Integer.parseInt(value);
							break system_property;
						}

						if ("idle_time".equals(shortName))
						{
							idleTime = Integer.parseInt(value);
							break system_property;
						}

						if ("min_pool_size".equals(shortName))
						{
							minPoolSize = Integer.parseInt(value);
							break system_property;
						}

						if ("max_pool_size".equals(shortName))
						{
							maxPoolSize = Integer.parseInt(value);
							break system_property;
						}
						
						if ("keep_alive_period".equals(shortName))
						{
							keepAlivePeriod = Integer.parseInt(value);
							break system_property;
						}

						if ("life_time".equals(shortName))
						{
							lifeTime = Integer.parseInt(value);
							break system_property;
						}
					}
				}else
				{
					// Deferred because Properties keys come in no set order, so the data source a
					// key refers to may not be registered yet.
					extraParams.put(name, value);
				}
			}else
			{
				// Keys without a dot, or starting with one, are data source definitions, stored
				// under the upper-cased key.
				DSNPool.set(name.toUpperCase(), value);
			}
		}
		
		// set extends property
		for (String innerName : extraParams.keySet()) {
			name = innerName;
			value = extraParams.get(innerName);
			pos = name.indexOf('.');
			if (pos < 0) continue;
			
			// "main.keep_alive" splits at the first dot into data source "MAIN" and parameter
			// "keep_alive". Only keep_alive is applied, and names with no matching pool are
			// reported and skipped.
			String dsnName = name.substring(0, pos).toUpperCase();
			String paramName = name.substring(pos+1).toLowerCase();
			
			ConnectionPool connPool = DSNPool.getConnectPool(dsnName);
			if (connPool == null)
			{
				System.err.println("jsqxl - un-matched parameter: " + name);
				continue;
			}
			if ("keep_alive".equals(paramName))
			{
				connPool.setKeepAlive(Integer.parseInt(value));
			}
			
		}
	}
}

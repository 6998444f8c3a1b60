/*
 * Keeps one c3p0 pool per database key in a static concurrent map and builds each pool the first
 * time getConnection asks for that key. init turns the key's comma-separated connection details
 * and the shared pool settings into a ComboPooledDataSource. The two release methods close pools
 * and drop them from the map, so a later getConnection for the same key builds a fresh pool.
 */
package tools.c3p0.database;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.testng.Reporter;

import tools.config.SystemConfig;

public class DBConnectionManager {
	
	private static Logger log = Logger.getLogger(DatabaseAccessImpl.class);
	
	private static Map<String, ComboPooledDataSource> poolMap = new ConcurrentHashMap<String, ComboPooledDataSource>();

	/**
	 * 读取该DB的连接信息（驱动、URL、用户名、密码）
	 */
	public static List<String> getDBDetails(String dbInfo)
	{
		// Expects a value such as "(x), (y)": it splits on commas, trims each piece and drops its
		// first and last character, giving "x" and "y". A value therefore cannot contain a comma,
		// and a piece shorter than two characters makes substring throw
		// StringIndexOutOfBoundsException.
		List<String> list = new ArrayList<String>(); // 初始化一个对象链表
		int tempLength=0;

		// 根据dbInfo从配置文件读取连接信息
		String str = SystemConfig.getConfigInfomation(dbInfo);
		Reporter.log("Reading DB details of " + dbInfo, true);
		
		// 含有“，”分隔符
		String[] tempGroup = str.split(",");
		for (int i=0 ;i<tempGroup.length;i++)
		{
			tempLength = tempGroup[i].trim().length();
			//去空格、去括号
			list.add(tempGroup[i].trim().substring(1, tempLength-1).trim());
		}
		return list;
	}
	
	/**
	 * Needs getDBDetails to return at least four entries, in the order driver, URL, user and
	 * password; with fewer, list.get throws IndexOutOfBoundsException before any pool is made.
	 */
	public static ComboPooledDataSource init(String dbInfo)
	{
		ComboPooledDataSource cpds = null;
		
		// 获得对应database的信息
		List<String> list = getDBDetails(dbInfo);
		
		log.debug(">>>>>>>>>>>>>>>>>>>>> <DBConnectionManager.init> Begin");
		
		// 从配置文件获取数据库连接池配置的相关信息
		String DRIVER_NAME = list.get(0).trim();
		Reporter.log("DRIVER_NAME="+DRIVER_NAME, true);
		
		String DATABASE_URL = list.get(1).trim();
		Reporter.log("DATABASE_URL="+DATABASE_URL, true);
		
		String DATABASE_USER = list.get(2).trim();
		Reporter.log("DATABASE_USER="+DATABASE_USER, true);
		
		String DATABASE_PASSWORD = list.get(3).trim();
		Reporter.log("DATABASE_PASSWORD=******", true);
		
		// 从配置文件中获取公共连接池配置信息（所有数据库都公用这一套配置）
		int Min_PoolSize=2, Max_PoolSize=10, Acquire_Increment=1, Initial_PoolSize=2, Idle_Test_Period=3000;
		// Validate goes through Boolean.parseBoolean, so only "true" in any case turns on testing
		// at checkout; an empty setting becomes "false".
		String Validate = SystemConfig.getConfigInfomation("Validate");
		if(Validate.equals("")){
			Validate = "false";
		}
		// Each pool setting is parsed on its own, so a missing or non-numeric value only prints
		// the trace and keeps its default from above; for example, an unparseable Max_PoolSize
		// leaves 10.
		try {
			Min_PoolSize = Integer.parseInt(SystemConfig.getConfigInfomation("Min_PoolSize"));
			Reporter.log("test: " + SystemConfig.getConfigInfomation("Min_PoolSize"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Acquire_Increment = Integer.parseInt(SystemConfig.getConfigInfomation("Acquire_Increment"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Max_PoolSize = Integer.parseInt(SystemConfig.getConfigInfomation("Max_PoolSize"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Initial_PoolSize = Integer.parseInt(SystemConfig.getConfigInfomation("Initial_PoolSize"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			Idle_Test_Period = Integer.parseInt(SystemConfig.getConfigInfomation("Idle_Test_Period"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// If a setter fails after the constructor has run, cpds is still returned with only the
		// settings applied before the failure; only a failing constructor returns null.
		try{
			// 获得一个连接池
			cpds = new ComboPooledDataSource();
			cpds.setDriverClass(DRIVER_NAME);
			cpds.setJdbcUrl(DATABASE_URL);
			cpds.setUser(DATABASE_USER);
			cpds.setPassword(DATABASE_PASSWORD);
			
			// 初始化一些必要信息
			cpds.setInitialPoolSize(Initial_PoolSize);    //初始连接池大小
			cpds.setMinPoolSize(Min_PoolSize);            //连接池中连接最小个数
			cpds.setMaxPoolSize(Max_PoolSize);            //连接池中连接最大个数
			cpds.setAcquireIncrement(Acquire_Increment);  //每次增长的连接数

	        cpds.setIdleConnectionTestPeriod(Idle_Test_Period);    //空闲连接检查周期（秒），默认3000
			cpds.setTestConnectionOnCheckout(Boolean.parseBoolean(Validate));
			// Up to three acquire retries, with a 10 ms delay between them, since c3p0 takes this
			// delay in milliseconds.
			cpds.setAcquireRetryAttempts(3);                //连接重连次数
			cpds.setAcquireRetryDelay(10);                //连接重连时间间隔

			// 连接池标识
			cpds.setIdentityToken("111111");

		}catch (Exception ex){
			ex.printStackTrace();
		}
		
		log.debug(">>>>>>>>>>>>>>>>>>>>> <DBConnectionManager.init> End");
		
		return cpds;
	}
	
	/**
	 * 获取可用的数据库连接，连接池不存在时先初始化
	 */
	public static Connection getConnection(String dbInfo)
	{		
		// Stays null when the pool cannot hand out a connection, because the SQLException is only
		// printed and callers get no other signal.
		Connection connection = null;
		
		try {
			// ConcurrentHashMap rejects null values, so a null from init throws
			// NullPointerException here, which the SQLException catch does not handle. The check and
			// the put share one lock, so threads asking for a new key at once build one pool.
			synchronized (poolMap) {
				if(!poolMap.containsKey(dbInfo)){
					poolMap.put(dbInfo, init(dbInfo));
					Reporter.log(dbInfo + "  has been initiated.", true);
				}
			}
			connection = poolMap.get(dbInfo).getConnection();
			Reporter.log(dbInfo + "  has got a new Connection.", true);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
		return connection;
	}
	
	/** 
     * 得到Map对象
     * @return the map
     */ 
	public static Map<String, ComboPooledDataSource> getPoolMap() {
		// Returns the live map itself, so changes made through it affect which pools getConnection
		// and release see.
		return poolMap;
	}
	
	/**
	 * 释放所有连接池
	 */
	public static void release()
	{
		int mapSize = poolMap.size();
		Reporter.log("poolMap.Size()="+mapSize, true);
		
		Set<String> mapKeySet = null;
		ComboPooledDataSource cpds = null;
		
		try {
			// 获取连接池
			if(mapSize > 0) {
				mapKeySet = poolMap.keySet();
				Iterator<String> iterator = mapKeySet.iterator();
				
				// ConcurrentHashMap iterators tolerate removal during iteration, so each key is
				// closed and removed in the same pass.
				while(iterator.hasNext()) {
					String currDbInfo = iterator.next();
					cpds = poolMap.get(currDbInfo);
					
					if (cpds != null)
					{
						// 关闭连接池
						cpds.close();
					}
					
					// 移除该数据库连接池
					poolMap.remove(currDbInfo);
				}
				Reporter.log("All DB Connections of All Connection Pools have been closed.", true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Closes and forgets only the pool for dbInfo; an unknown key just logs the map size.
	 */
	public static void release(String dbInfo)
	{
		int mapSize = poolMap.size();
		Reporter.log("poolMap.Size()="+mapSize, true);
		
		ComboPooledDataSource cpds = null;
		
		try {
			// 获取连接池
			if(mapSize > 0 && poolMap.containsKey(dbInfo)) {
				cpds = poolMap.get(dbInfo);
				
				if (cpds != null)
				{
					// 关闭连接池
					cpds.close();
				}
				
				// 移除该数据库连接池
				poolMap.remove(dbInfo);
				
				Reporter.log("All Connections of "+dbInfo+" DB's Connection Pool have been closed.", true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

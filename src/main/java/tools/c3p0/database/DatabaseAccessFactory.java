/*
 * Builds a new DatabaseAccessImpl for the given key on every call.
 */
package tools.c3p0.database;

import org.apache.log4j.Logger;
import org.testng.Reporter;

/**
 * DatabaseAccessFactory is used to get one instance of the DatabaseAccessImpl.
 * 
 */
public class DatabaseAccessFactory {

	private static Logger log = Logger
			.getLogger(DatabaseAccessFactory.class);
	
	/**
	 * Holds only the most recently built instance, overwritten on each call; nothing here reads it
	 * back.
	 */
	private static DatabaseAccessInterface dai = null;

	public static DatabaseAccessInterface getDataAccessInstance(String dbInfo) {
		log.trace(String.format("Get DBInfo %s", dbInfo));
		// 通过统一的接口访问数据库
		dai = new DatabaseAccessImpl(dbInfo);
		Reporter.log("new DatabaseAccessImpl("+dbInfo+") has been called.", true);
		return dai;
	}
}

package tools.c3p0.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * 需要的方法： 1.传入SQL，返回结果集 2.更新语句，返回结果也有很多类型，如更新了几行数据，能否执行成功
 */
public  interface DatabaseAccessInterface {

    public ResultSet executeQueryStmt(String sql) throws SQLException;

    public int executeUpdateStmt(String sql) throws SQLException;

    /**
     * These read the result set from the most recent query call and leave its cursor past the last
     * row.
     */
    public void printRS() throws SQLException;

    public String getSpecificVal(String fieldName) throws SQLException;

    public Map<String, String> getSpecificVal(String[] fieldGroup) throws SQLException;

    public PreparedStatement createPreparedStmt(String sql) throws SQLException;

    /**
     * The implementation logs failures and then throws them.
     */
    public ResultSet executeQueryPreparedStmt(PreparedStatement preStmt, Object[] parameters) throws SQLException;

    public int executeUpdatePreparedStmt(PreparedStatement preStmt, Object[] parameters) throws SQLException;


    public ResultSet getRSForLucene(String sql) throws SQLException;

    /**
     * Gives the connection that this object holds back to its pool.
     */
    public void close();


}

/*
 * Runs SQL over one JDBC connection and reports results to the TestNG report and the log. A query
 * method stores its result set in a shared field, and printRS and both getSpecificVal methods then
 * read that stored set, so one of them must follow a query. Prepared statements take two steps.
 * createPreparedStmt remembers the SQL text. The two execute methods then bind the parameters and
 * use analyzeMatch on that remembered text to log the statement with its values filled in.
 */
package tools.c3p0.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.testng.Reporter;

public class DatabaseAccessImpl implements DatabaseAccessInterface {
    private static Logger log = Logger.getLogger(DatabaseAccessFactory.class);

    /**
     * Set once in the constructor; every statement method creates its statement from this
     * connection.
     */
    private Connection con;
    private Statement stmt=null;
    /**
     * Holds the last result set from a query method. printRS and getSpecificVal leave its cursor
     * past the last row, so a second reader sees no rows until another query runs.
     */
    private ResultSet rs=null;

    /**
     * SQL text from the most recent createPreparedStmt call, used only to print the filled-in
     * statement; nothing ties it to the PreparedStatement later passed to the execute methods.
     */
    private String preSql = "";

    public DatabaseAccessImpl(String dbInfo) {
        log.trace("DatabaseAccessImpl Constructor was called.");
        con = DBConnectionManager.getConnection(dbInfo);
    }

    /**
     * Gives the connection back to its pool. C3P0Util.init calls this on the object it replaces.
     */
    public void close() {
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException e) {
            // The SQLException is printed and not rethrown, so close never throws.
            e.printStackTrace();
        }
    }

    /**
     * On SQLException the error is logged and thrown, so a failed query never returns the stored
     * rs of an earlier one.
     */
    public ResultSet executeQueryStmt(String sql) throws SQLException {
        log.trace(String.format("exec query: %s", sql));
        try {
            stmt = con.createStatement();
            // The new result set replaces the shared rs, so later readers work on this query's
            // rows.
            rs = stmt.executeQuery(sql);
            log.trace(sql + "\n查询语句执行成功。");
        }
        catch (SQLException e) {
            log.error(sql + "\n语句执行失败。");
            e.printStackTrace();
            throw e;
        }
        return rs;
    }

    /**
     * Failures are logged and thrown, so they are not mistaken for an update that touched no rows.
     */
    public int executeUpdateStmt(String sql) throws SQLException{
        log.trace("exec stmt...");

        int affectedRow=0;
        try {
            stmt = con.createStatement();
            affectedRow = stmt.executeUpdate(sql);
            // An update leaves no result to read, so its statement is closed at once.
            stmt.close();
            log.trace(sql + "\n语句执行成功，" + affectedRow + "行数据变动。");
        }
        catch (SQLException e) {
            log.error(sql + "\n语句执行失败。");
            e.printStackTrace();
            throw e;
        }
        return affectedRow;
    }

    /**
     * Prints each column name with its type name, then each row's values with SQL NULL shown as an
     * empty string, and reports how many rows were read.
     */
    public void printRS() throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int colCount = rsmd.getColumnCount();
        String colType ="";
        String colName = "";
        int totalRecordNum =0;

        for (int i = 1; i <= colCount; i++) {
            colName = rsmd.getColumnName(i);
            colType = rsmd.getColumnTypeName(i);
            System.out.print(colName + "("+colType+")" + "  ");
        }
        while ((rs.next())) {
            Reporter.log("\n");
            totalRecordNum++;
            for (int i = 1; i <= colCount; i++) {
                colName = rsmd.getColumnName(i);
                System.out.print((rs.getObject(colName) == null ? "" : rs.getObject(colName)).toString() + "  ");
            }
        }
        Reporter.log("\n");
        Reporter.log("本次结果集共有：" + totalRecordNum + "行，" + colCount + "列。", true);
    }

    /**
     * Reads every remaining row and returns the field's value from the last one, or "" when that
     * value is NULL or there are no rows. A null or empty fieldName skips the lookup and returns
     * "". Example: rows with ID 1 and 2 give "2".
     */
    public String getSpecificVal(String fieldName) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int colCount = rsmd.getColumnCount();
        String value = "";
        int totalRecordNum = 0;

        while ((rs.next())) {
            Reporter.log("\n");
            totalRecordNum++;
            if (fieldName != null && !"".contentEquals(fieldName)) {
                value = rs.getObject(fieldName) == null ? "" : rs.getObject(fieldName).toString();               //如果field名称列表不为空，则取出field对应的值
                Reporter.log("你搜索的字段：" + fieldName + " = " + value, true);
            }
        }
        Reporter.log("本次结果集共有：" + totalRecordNum + "行，" + colCount + "列。", true);
        Reporter.log("Return给主程序的 "+fieldName+" 字段值为："+ value, true);
        return value;
    }

    /**
     * Maps each requested name to its value in the last row read; an empty result set yields an
     * empty map, since put runs only inside the row loop.
     */
    public Map<String, String> getSpecificVal(String[] fieldGroup) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        Map<String, String> map = new HashMap<>();               //用来盛放查询结果中的field与value
        int colCount = rsmd.getColumnCount();
        String value = "";
        int totalRecordNum = 0;

        while ((rs.next())) {
            Reporter.log("\n");
            totalRecordNum++;
            for (int i = 0; i < fieldGroup.length; i++) {
                // A null or empty name skips the lookup, so value still holds the previous field's
                // text and that text is stored for this name.
                if (fieldGroup[i] != null && !"".contentEquals(fieldGroup[i])) {
                    value = rs.getObject(fieldGroup[i]) == null ? "" : rs.getObject(fieldGroup[i]).toString();               //如果field名称列表不为空，则取出field对应的值
                    Reporter.log("你搜索的字段：" + fieldGroup[i] + " = " + value, true);
                }
                map.put(fieldGroup[i], value);                   //添加到map中
                Reporter.log("Return给主程序的 "+fieldGroup[i]+" 字段值为："+ value, true);
            }
        }
        Reporter.log("本次结果集共有：" + totalRecordNum + "行，" + colCount + "列。", true);
        return map;
    }

    public PreparedStatement createPreparedStmt(String sql) throws SQLException {
        this.preSql = sql;
        // The caller passes this statement back to an execute method; the logged text is right
        // only if preSql still belongs to it.
        return con.prepareStatement(sql);
    }

    public ResultSet executeQueryPreparedStmt(PreparedStatement preStmt, Object[] parameters) throws SQLException {
        // parameters must not be null because its length is read first; an empty array binds
        // nothing.
        int length = parameters.length;     //获取参数数组的长度
        try{
            for (int i=0;i<length;i++){
            // JDBC parameter indexes start at 1, so parameters[0] fills the first ?.
            preStmt.setObject(i + 1,parameters[i]);
            }
            rs = preStmt.executeQuery();
            Reporter.log("\nPreparedStmt查询语句: " + analyzeMatch(preSql,parameters) + "\n执行成功。",true);
        }catch (SQLException e){
            Reporter.log("\nPreparedStmt查询语句："+ analyzeMatch(preSql,parameters) + "\n执行失败。",true);
            e.printStackTrace();
            throw e;
        }
        return rs;
    }

    public int executeUpdatePreparedStmt(PreparedStatement preStmt, Object[] parameters) throws SQLException {
        int length = parameters.length;     //获取参数数组的长度
        int affectedRow = 0;
        try{
            for (int i=0;i<length;i++){
            preStmt.setObject(i + 1,parameters[i]);
            }
            affectedRow = preStmt.executeUpdate();
            Reporter.log("\nPreparedStmt的update语句: " + analyzeMatch(preSql,parameters)+"执行成功，"+affectedRow+"行数据变动。",true);
        }catch (SQLException e){
            Reporter.log("\nPreparedStmt的update语句: " + analyzeMatch(preSql,parameters)+"执行失败。",true);
            e.printStackTrace();
            throw e;
        }
        return affectedRow;
    }

    /**
     * 用来解决preparedStatement中?与set方法一致的匹配关系，从而打印到Report里
     * @param preSql 传入的sql语句
     * @param paramGroup 参数数组，对应预填句子中每一个?
     * @return 将sql语句中？转换成有实际值的，如 select * from A where ID=? (paramGroup[0]=33)
     *         ==> select * from A where ID=33
     */
    public String analyzeMatch(String preSql, Object[] paramGroup){
        int sqlQueryMarkCount =0; //语句中？的个数
        String[] sqlGroup = null;
        StringBuilder finalStringBuilder = new StringBuilder();

        if(preSql.contains("?")){
            if(preSql.startsWith("?")){
                // sqlGroup stays null and the count stays 0 here, so only an empty paramGroup
                // passes the check below, and its loop then does nothing.
                System.out.println("PreparedStmt的SQL语句以?号开始，不正确，请重新写SQL。");
            }else if (preSql.endsWith("?")){
                // String.split drops trailing empty strings, so text ending in ? gives as many
                // parts as marks: "select * from A where ID=?" gives one part and one mark.
                sqlGroup = preSql.split("\\?");
                sqlQueryMarkCount =sqlGroup.length;
            }else{
                sqlGroup = preSql.split("\\?");
                // Here the last part follows the final ?, so there is one mark fewer than parts:
                // "a=? and b=? limit 1" gives three parts and two marks.
                sqlQueryMarkCount =sqlGroup.length-1;
            }
            log.info("SQL中一共含有 " + sqlQueryMarkCount + " 个?号。");
            //?号个数与参数个数一致时，拼接出带实际值的语句
            if (sqlQueryMarkCount == paramGroup.length){
                for(int i=0;i<sqlQueryMarkCount;i++){
                    finalStringBuilder.append(sqlGroup[i]+(paramGroup[i]==null?"NULL":paramGroup[i].toString()));
                }
                // The null test covers the leading-? case. A tail part exists only when the text
                // did not end with ?, as with " limit 1" above, which completes "a=1 and b=2 limit
                // 1".
                if (sqlGroup != null && sqlQueryMarkCount < sqlGroup.length){
                    finalStringBuilder.append(sqlGroup[sqlQueryMarkCount]);
                }
            }else{
                System.out.println("?号个数与传入参数数组的长度不相等，请重新设置。");
            }
        }else{
            System.out.println("您的preparedStmt SQL不包含?,请重新设置。");
        }

        // After any mismatch nothing was appended, so the report shows an empty statement.
        return finalStringBuilder.toString();
    }

    /**
     * Works like executeQueryStmt without the trace logging, and also replaces the shared rs.
     */
    public ResultSet getRSForLucene(String sql) throws SQLException {
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
        }
        catch (SQLException e){
            e.printStackTrace();
            throw e;
        }
        return rs;
    }


}

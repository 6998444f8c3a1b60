package tools.c3p0;

import com.alibaba.fastjson.JSONObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.c3p0.database.DBConnectionManager;
import tools.c3p0.database.DatabaseAccessFactory;
import tools.c3p0.database.DatabaseAccessInterface;
import tools.c3p0.orm.OrmUtil;
import tools.config.SystemConfig;

public class C3P0Util {
    private static final Logger logger = LoggerFactory.getLogger(C3P0Util.class);   // 日志记录
    /**
     * Filled only by init and keyed by the database name key. Every helper dereferences
     * dbMap.get(dbInfo) directly, so a key never passed to init throws NullPointerException, not
     * SQLException.
     */
    public static Map<String, DatabaseAccessInterface> dbMap = new HashMap<String, DatabaseAccessInterface>();    // 数据库访问对象
    /**
     * 使用之前的初始化方法
     * 该方法首先设置数据库配置文件的路径，再针对每个数据库创建数据库访问对象
     * @param propertiesPath 配置文件的路径
     * @param dbNameGroup 由每个数据库的名称Key组成的数组
     */
    public static void init(String propertiesPath, String... dbNameGroup) {
        // Set before any access object is built, so connection details read through SystemConfig
        // come from this file.
        SystemConfig.setConfigLocation(propertiesPath);
        int length = dbNameGroup.length;
        // An empty name list only logs an error. dbMap keeps whatever it held before.
        if(length > 0){
            for(String dbInfo : dbNameGroup) {
                // A repeated name replaces the earlier entry, whose connection goes back to the pool.
                // The log still counts array length, so ("a","a") reports 2 while dbMap holds one.
                DatabaseAccessInterface replaced = dbMap.put(dbInfo, DatabaseAccessFactory.getDataAccessInstance(dbInfo));
                if (replaced != null) {
                    replaced.close();
                }
            }
            logger.info(length + "个数据库连接池初始化成功。");
        }else{
            logger.error("您输入的dbNameGroup数组的长度<=0。");
        }
    }

    /**
     * @param dbInfo 数据库名称的key
     * @param querySql 查询的SQL语句
     * @return java.sql.ResultSet 查询结果
     */
    public static ResultSet executeQueryStmt(String dbInfo, String querySql) {
        // Stays null when SQLException is caught, so callers must check for null;
        // executeSelectByMap relies on this.
        ResultSet resutlSet = null;
        try {
            resutlSet = dbMap.get(dbInfo).executeQueryStmt(querySql); //执行查询语句
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resutlSet;
    }

    /**
     *
     * @param dbInfo 数据库名称的key
     * @param querySql 查询的SQL语句
     * @param fieldName 查询语句中返回的指定字段名称
     * @return java.lang.String 对应该字段的值
     */
    public static String executeQueryStmt(String dbInfo, String querySql, String fieldName) {
        DatabaseAccessInterface dai = dbMap.get(dbInfo);
        // Returned unchanged on SQLException, so a failed query looks the same as an empty field
        // value.
        String resutlStr = "";
        try {
            // The returned result is discarded. getSpecificVal takes only a field name, so it
            // reads state kept inside dai by this call, and these two steps must stay in this
            // order.
            dai.executeQueryStmt(querySql); //执行查询语句
            resutlStr = dai.getSpecificVal(fieldName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resutlStr;
    }

    /**
     *
     * @param dbInfo 数据库名称的key
     * @param querySql 查询的SQL语句
     * @param fieldGroup 查询语句中返回的指定字段名称的数组
     * @return java.util.Map<java.lang.String,java.lang.String> 字段名（key）与其相对应的属性值（value）
     */
    public static Map<String, String> executeQueryStmt(String dbInfo, String querySql, String... fieldGroup) {
        // A single field-name argument binds to the String overload, because a fixed-arity match
        // wins. This one is reached with two or more names or a String[].
        DatabaseAccessInterface dai = dbMap.get(dbInfo);
        try {
            dai.executeQueryStmt(querySql); //执行查询语句
            return dai.getSpecificVal(fieldGroup);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null here means the query failed.
        return null;
    }

    /**
     *
     * @param dbInfo 数据库名称的key
     * @param preparedSql 查询语句的SQL语句，与一般的SQL不同，该SQL包含?占位符
     * @return java.sql.PreparedStatement PreparedStatement对象
     */
    public static PreparedStatement createPreparedStmt(String dbInfo, String preparedSql) {
        // Null on failure. Callers pass it on without checking.
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = dbMap.get(dbInfo).createPreparedStmt(preparedSql);  //生成经过预编译的PreparedStatement对象
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return preparedStatement;
    }

    /**
     *
     * @param dbInfo 数据库名称的key
     * @param preparedStatement PreparedStatement对象
     * @param parameters 参数不定长
     * @return java.sql.ResultSet 查询结果
     */
    public static ResultSet executeQueryPreparedStmt(String dbInfo, PreparedStatement preparedStatement, Object... parameters) {
        ResultSet resutlSet = null;
        try {
            resutlSet = dbMap.get(dbInfo).executeQueryPreparedStmt(preparedStatement, parameters); //执行查询语句
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resutlSet;
    }

    /**
     *
     * @param dbInfo 数据库名称的key
     * @param preparedStatement PreparedStatement对象
     * @param fieldName 查询语句中返回的指定字段名称
     * @param parameters 参数不定长
     * @return java.lang.String 对应该字段的值
     */
    public static String executeQueryPreparedStmt(String dbInfo, PreparedStatement preparedStatement,
                                                        String fieldName, Object... parameters) {
        // A call whose first extra argument is a String binds here, and that String becomes
        // fieldName. To send a String as the first query parameter, wrap the arguments in an
        // Object[].
        DatabaseAccessInterface dai = dbMap.get(dbInfo);
        String resutlStr = "";
        try {
            dai.executeQueryPreparedStmt(preparedStatement, parameters); //执行查询语句
            resutlStr = dai.getSpecificVal(fieldName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resutlStr;
    }

    /**
     *
     * @param dbInfo 数据库名称的key
     * @param preparedStatement PreparedStatement对象
     * @param fieldGroup 查询语句中返回的指定字段名称的数组
     * @param parameters 参数不定长
     * @return java.util.Map<java.lang.String,java.lang.String> 字段名（key）与其相对应的属性值（value）
     */
    public static Map<String, String> executeQueryPreparedStmt(String dbInfo, PreparedStatement preparedStatement,
                                                                String[] fieldGroup, Object... parameters) {
        // Called with a String[] and no parameters, the (dbInfo, statement, Object...) overload
        // wins, and the names become query parameters. Pass an explicit new Object[0] to reach
        // this one.
        DatabaseAccessInterface dai = dbMap.get(dbInfo);
        try {
            dai.executeQueryPreparedStmt(preparedStatement, parameters); //执行查询语句
            return dai.getSpecificVal(fieldGroup);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @param dbInfo 数据库名称的key
     * @param updateSql 用于更新和修改的SQL语句
     * @return java.lang.Integer 执行后受影响的行数。
     * 如果返回零说明未更新数据库（有可能是无匹配项或出现错误）。
     */
    public static int executeUpdateStmt(String dbInfo, String updateSql) {
        // Zero is returned both for no matching rows and for a caught SQLException.
        int effectRow = 0;
        try {
            effectRow = dbMap.get(dbInfo).executeUpdateStmt(updateSql); //执行更新和修改语句
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return effectRow;
    }

    /**
     *
     * @param dbInfo 数据库名称的key
     * @param preparedStatement PreparedStatement对象
     * @param parameters 参数不定长
     * @return java.lang.Integer 执行后受影响的行数。
     * 如果返回零说明未更新数据库（有可能是无匹配项或出现错误）。
     */
    public static int executeUpdatePreparedStmt(String dbInfo, PreparedStatement preparedStatement, Object... parameters) {
        int effectRow = 0;
        try {
            effectRow = dbMap.get(dbInfo).executeUpdatePreparedStmt(preparedStatement, parameters); //执行更新和修改语句
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return effectRow;
    }

    /**
     * 打印查询结果
     * @param dbInfo 数据库名称的key
     */
    public static void printResultSet(String dbInfo) {
        try {
            dbMap.get(dbInfo).printRS();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放数据库连接池对象的方法
     * @param dbInfo 数据库名称的key
     */
    public static void releaseOnePool(String dbInfo) {
        DBConnectionManager.release(dbInfo);
    }

    /**
     * 该方法将所有开启过的连接池中所有连接一次释放。
     */
    public static void releaseAllPools() {
        DBConnectionManager.release();
    }

    /**
     * 使用xml时的设置
     * @param mapperXmlPath xml文件路径
     */
    public static void setXmlConfig(String mapperXmlPath) {
        OrmUtil.setXmlMapperPath(mapperXmlPath);
    }

    /**
     * 根据传入语句的id和参数进行数据库查询操作
     * @param dbInfo 数据库名称的key
     * @param id xml文件语句的id
     * @param paramMap 参数Map，key为参数名，value为属性参数值
     * @param targetClass 返回查询结果类名
     * @param <T> 泛型，代表返回的结果类型
     * @return java.util.List<T> 返回T类型的List
     */
    public static <T> List<T> executeSelectByMap(String dbInfo, String id, Map<String, Object> paramMap, Class<T> targetClass)
            throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException {
        //解析xml文档
        OrmUtil.analyzeDbXml();
        //根据id获取对应数据库语句
        JSONObject sqlJSONObject = OrmUtil.getSqlInfo(id);
        // An unknown id gives a null result, the same as a failed query.
        if(sqlJSONObject != null && !sqlJSONObject.isEmpty()){
            //获取语句text信息
            String sql = sqlJSONObject.getString("text");
            //获取语句parameterType信息
            String parameterType = sqlJSONObject.getJSONObject("attribute").getString("parameterType");
            //解析语句
            Map<String, Object> stmtParamMap = OrmUtil.analyzeSql(sql, parameterType, paramMap);
            ResultSet resultSet = null;
            //返回为PreparedStatement语句
            if(stmtParamMap.containsKey("PreparedStatement")){
                PreparedStatement preparedStatement = createPreparedStmt(dbInfo, stmtParamMap.get("PreparedStatement").toString());
                // "Parameters" must be a List whenever "PreparedStatement" is present.
                List<Object> paramList = (List<Object>) stmtParamMap.get("Parameters");
                // Converted to Object[] so it spreads into the varargs parameters. A List would be
                // bound as one single parameter.
                Object[] paramArray = paramList.toArray();
                resultSet = executeQueryPreparedStmt(dbInfo, preparedStatement, paramArray);

            }else if(stmtParamMap.containsKey("Statement")){//返回为Statement语句
                resultSet = executeQueryStmt(dbInfo, stmtParamMap.get("Statement").toString());
            }
            if(resultSet != null){
                // The statement was made for this call alone, so it is closed once mapped.
                try {
                    return OrmUtil.mapResultToBean(id, resultSet, targetClass);
                } finally {
                    resultSet.getStatement().close();
                }
            }else{
                logger.warn("resultSet is null.");
            }
        }else{
            logger.warn("sqlJSONObject is null.");
        }
        return null;
    }

    /**
     * 根据传入语句的id和参数进行数据库插入操作
     * @param dbInfo 数据库名称的key
     * @param id xml文件语句的id
     * @param paramObject 参数javabean，是一个可以进行数据库操作类型的javabean，可以迭代出属性及其值
     * @param <T> 泛型，代表传入java bean的类型
     */
    public static <T> void executeInsertByJavaBean(String dbInfo, String id, T paramObject)
            throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException {
        //解析xml文档
        OrmUtil.analyzeDbXml();
        //根据id获取对应数据库语句
        JSONObject sqlJSONObject = OrmUtil.getSqlInfo(id);
        // Unlike the select path, an unknown id here returns silently with no warning.
        if(sqlJSONObject != null && !sqlJSONObject.isEmpty()){
            //获取语句text信息
            String sql = sqlJSONObject.getString("text");
            //获取语句parameterType信息
            String parameterType = sqlJSONObject.getJSONObject("attribute").getString("parameterType");
            //解析语句
            Map<String, Object> stmtParamMap = OrmUtil.analyzeSql(sql, parameterType, paramObject);
            int affectedRow = 0;
            //返回为PreparedStatement语句
            if(stmtParamMap.containsKey("PreparedStatement")){
                PreparedStatement preparedStatement = createPreparedStmt(dbInfo, stmtParamMap.get("PreparedStatement").toString());
                List<Object> paramList = (List<Object>) stmtParamMap.get("Parameters");
                Object[] paramArray = paramList.toArray();
                affectedRow = executeUpdatePreparedStmt(dbInfo, preparedStatement, paramArray);
                preparedStatement.close();
            }else if(stmtParamMap.containsKey("Statement")){//返回为Statement语句
                affectedRow = executeUpdateStmt(dbInfo, stmtParamMap.get("Statement").toString());
            }
            // The count is only logged. A failure shows up as 0 and is never reported to the
            // caller.
            logger.info("{} 行被更新。", affectedRow);
        }
    }
}

/*
 * Loads a mapper XML file into static state and turns its select, insert and update tags into JSON
 * entries that later calls look up by id. setXmlMapperPath must run first, then analyzeDbXml:
 * analyzeDbXml reads xmlInstance, getSqlInfo and mapResultToBean read the jsonObject it builds,
 * and mapResultToBean also reads resultMap tags straight from xmlInstance. analyzeSql rewrites
 * each #{...} placeholder in a statement's text to a ? and collects the matching values, taken
 * from a Map or from a bean, into an ordered parameter list. mapResultToBean copies the rows of a
 * ResultSet into objects of a target class, following the column-to-property rules of the select's
 * resultMap.
 */
package tools.c3p0.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.xml.XmlUtil;

/**
 * 解析 xml 并根据相关参数返回 SQL 语句
 *
 */
public class OrmUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(OrmUtil.class);

    /**
     * Shared by every static method below; it is null until the first setXmlMapperPath call, and
     * each later call replaces it.
     */
    private static XmlUtil xmlInstance = null;

    /**
     * 解析数据库语句的XML文件
     */
    private static JSONObject jsonObject = null;

    /**
     * 可以直接传入 resources 目录下的 xml 文件名
     * 也可以传入相对路径
     */
    public static void setXmlMapperPath(String xmlMapperPath){
        // A path beginning with "src" goes to getXMLInstance as a file path; any other value, such
        // as a bare file name, is loaded through loadFromResource on a fresh instance.
        if (xmlMapperPath.startsWith("src")) {
            xmlInstance = XmlUtil.getXMLInstance(xmlMapperPath);
        } else {
            xmlInstance = XmlUtil.getNewInstance();
            xmlInstance.loadFromResource(xmlMapperPath);
        }
    }


    /**
     * 解析 dbMapper 的 XML 文件
     */
    public static JSONObject analyzeDbXml() {
        // Without a prior setXmlMapperPath there is nothing to parse, so null is returned and
        // jsonObject keeps whatever an earlier call stored.
        if (xmlInstance == null) {
            LOGGER.error("请先设置mapperXmlPath。");
            return null;
        }
        Element xmlRootEle = xmlInstance.getRootElement();
        LOGGER.info("xmlRootEle name is {}", xmlRootEle.getName());

        // The root tag must carry a namespace attribute; its value is stored under "namespace",
        // but no lookup in this class reads it back.
        String xmlNameSpace = xmlRootEle.attribute("namespace").getValue(); // XMLRootTag attribute namespace.
        LOGGER.info("xmlRootEle namespace is {}", xmlNameSpace);

        // The true flag makes the fastjson object keep insertion order; assigning the static field
        // replaces any earlier result, so lookups always see the most recently parsed file.
        jsonObject = new JSONObject(true);
        jsonObject.put("namespace", xmlNameSpace);

        // Each kind is checked with containsElement before its list is fetched, and the fetched
        // list is checked again for null or empty before an entry is written.
        boolean selectFlag = xmlInstance.containsElement(xmlRootEle, "select");
        boolean insertFlag = xmlInstance.containsElement(xmlRootEle, "insert");
        boolean updateFlag = xmlInstance.containsElement(xmlRootEle, "update");

        if (selectFlag){
            List<Element> selectList = xmlInstance.getSubElementsByName(xmlRootEle, "select");
            if (selectList == null || selectList.isEmpty()) {
                LOGGER.warn("Xml 文件中没有 select 标签。");
            } else {
                // The "select" key is only added when at least one select tag exists. The lookups
                // below read a missing key as no statements of that kind.
                jsonObject.put("select",eleListToJSONArray(selectList,xmlInstance));
            }
        }

        if (insertFlag){
            List<Element> insertList = xmlInstance.getSubElementsByName(xmlRootEle, "insert");
            if (insertList == null || insertList.isEmpty()) {
                LOGGER.warn("Xml 文件中没有 insert 标签。");
            } else {
                jsonObject.put("insert",eleListToJSONArray(insertList,xmlInstance));
            }
        }

        if (updateFlag){
            List<Element> updateList = xmlInstance.getSubElementsByName(xmlRootEle, "update");
            if (updateList == null || updateList.isEmpty()) {
                LOGGER.warn("Xml 文件中没有 update 标签。");
            } else {
                jsonObject.put("update",eleListToJSONArray(updateList,xmlInstance));
            }
        }
        return jsonObject;
    }

    /**
     * Element 的集合 转换为 JSONArray 对象
     */
    private static JSONArray eleListToJSONArray(List<Element> elementList, XmlUtil xmlInstance){
        // analyzeDbXml only calls this with a non-empty list, so the null return is never stored
        // under a key.
        if (elementList == null || elementList.isEmpty()) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (Element selectEle: elementList){
            JSONObject selectObject = new JSONObject();
            // The attribute info is written to a JSON string and parsed back, so the entry holds a
            // JSONObject that mapResultToBean can read with getJSONObject("attribute").
            selectObject.put("attribute", JSON.parseObject(JSON.toJSONString(xmlInstance.getAttributeInfo(selectEle))));
            selectObject.put("text", selectEle.getText());
            // Every select, insert or update tag must have an id attribute, because lookups match
            // entries on this value alone.
            selectObject.put("id", selectEle.attribute("id").getValue());
            jsonArray.add(selectObject);
        }
        return jsonArray;
    }

    /**
     *
     * @deprecated 返回 原样 sql 语句
     */
    @Deprecated
    public static String getSQL(String id, JSONObject jsonObject) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // The id prefix picks the array to search: "insertUser" is looked for only among insert
        // tags, so an id whose prefix does not match its tag kind is never found and "" comes
        // back.
        if (id.startsWith("select")) {
            // A missing key is read as an empty array, so the loop finds nothing and the not-found
            // error is logged.
            JSONArray selectJSONArray = jsonObject.containsKey("select") ? jsonObject.getJSONArray("select") : new JSONArray();
            for (JSONObject currJSONObj: selectJSONArray.toJavaList(JSONObject.class)) {
                if (id.contentEquals(currJSONObj.getString("id"))){
                    return currJSONObj.getString("text");
                }
            }
            LOGGER.error("[错误]：您输入的方法{}，未能在指定的XML文件中找到。",id);
            return "";
        } else if (id.startsWith("insert")) {
            JSONArray insertJSONArray = jsonObject.containsKey("insert") ? jsonObject.getJSONArray("insert") : new JSONArray();
            for (JSONObject currJSONObj: insertJSONArray.toJavaList(JSONObject.class)) {
                if (id.contentEquals(currJSONObj.getString("id"))){
                    return currJSONObj.getString("text");
                }
            }
            LOGGER.error("[错误]：您输入的方法{}，未能在指定的XML文件中找到。",id);
            return "";
        } else if (id.startsWith("update")) {
            JSONArray updateJSONArray = jsonObject.containsKey("update") ? jsonObject.getJSONArray("update") : new JSONArray();
            for (JSONObject currJSONObj: updateJSONArray.toJavaList(JSONObject.class)) {
                if (id.contentEquals(currJSONObj.getString("id"))){
                    return currJSONObj.getString("text");
                }
            }
            LOGGER.error("[错误]：您输入的方法{}，未能在指定的XML文件中找到。",id);
            return "";
        } else {
            LOGGER.warn("[警告]：您输入的方法名非法。（要求方法名必须以select、insert、update开头。）");
            return "";
        }
    }

    /**
     * @deprecated 将参数转换替换回实际的 SQL
     */
    @Deprecated
    private static String analyzeParam(String sql, Map<String, Object> paramMap){
        // Values are written straight into the text: "select * from t where a = #{a}" with a=1
        // becomes "select * from t where a = 1".
        if (!sql.contains("#{")){
            LOGGER.info("SQL 不包括 参数。");
            return sql.trim();
        }
        int index = 0;
        String realSql = sql.trim();
        String content = realSql;
        StringBuilder finalSqlBuilder = new StringBuilder();
        // content holds the text after the last placeholder handled; once it has no "#{" left, the
        // tail is appended and index jumps to the end, ending the loop.
        while (index < realSql.length()){
            if (content.contains("#{")){
                int indexOfStart = realSql.indexOf("#{", index);
                finalSqlBuilder.append(realSql.substring(index,indexOfStart));
                int indexOfEnd = realSql.indexOf("}",indexOfStart);
                String paramVal = realSql.substring(indexOfStart+"#{".length(),indexOfEnd);
                String key = "";
                if (paramVal.contains(",")){
                    // Only the text before the first comma is the key, so
                    // "#{age,jdbcType=INTEGER}" looks up "age".
                    key = paramVal.trim().split(",")[0];
                } else {
                    key = paramVal.trim();
                }
                // The value is inserted as its toString text, with no quotes added.
                String value = paramMap.getOrDefault(key,null).toString();
                finalSqlBuilder.append(value);
                index = indexOfEnd+"}".length();
                content = realSql.substring(index);
            } else {
                finalSqlBuilder.append(realSql.substring(index));
                index = realSql.length();
            }
            LOGGER.info("index={},realSql.length={}",index,realSql.length());
        }
        return finalSqlBuilder.toString();
    }

    /**
     * select 返回 PreparedStatement
     */
    private static Map<String, Object> getStmtAndParamsForSelect(String sql, Map<String, Object> paramMap){
        Map<String, Object> stmtParamMap = new HashMap<>();
        List<Object> paramsList = new ArrayList<>();
        // With no placeholders the text is stored under "Statement" with no "Parameters" entry, so
        // callers must check for both "Statement" and "PreparedStatement".
        if (!sql.contains("#{")){
            LOGGER.info("SQL 不包括 参数。");
            stmtParamMap.put("Statement", sql.trim());
            return stmtParamMap;
        }
        int index = 0;
        String realSql = sql.trim();
        String content = realSql;
        StringBuilder finalSqlBuilder = new StringBuilder();
        // Example: "select * from u where id = #{id} and name = #{name,jdbcType=VARCHAR}" with
        // {id=5, name="a"} gives "select * from u where id = ? and name = ?" and Parameters [5,
        // "a"].
        while (content.contains("#{")){
            int indexOfStart = realSql.indexOf("#{", index);
            finalSqlBuilder.append(realSql.substring(index,indexOfStart));
            int indexOfEnd = realSql.indexOf("}",indexOfStart);
            String paramVal = realSql.substring(indexOfStart+2,indexOfEnd);
            String key = "";
            if (paramVal.contains(",")){
                key = paramVal.trim().split(",")[0];
            } else {
                key = paramVal.trim();
            }
            // A key absent from the map adds null, so the list still has one entry per ? and
            // positions stay aligned.
            Object value = paramMap.getOrDefault(key,null);
            paramsList.add(value);
            finalSqlBuilder.append("?");
            // Moves past the closing brace, so the next search and the next copied text start
            // right after the placeholder.
            index = indexOfEnd+1;
            content = realSql.substring(index);
        }
        // Copies whatever follows the last placeholder, such as a trailing condition or an empty
        // string.
        finalSqlBuilder.append(realSql.substring(index));
        LOGGER.info("index={},realSql.length={}",index,realSql.length());
        LOGGER.info("PreparedStatement = {}, Parameters = {}",finalSqlBuilder.toString(),paramsList);
        stmtParamMap.put("PreparedStatement", finalSqlBuilder.toString());
        stmtParamMap.put("Parameters", paramsList);
        return stmtParamMap;
    }

    /**
     * insert 和 update 返回 PreparedStatement
     */
    private static Map<String, Object> getStmtAndParamsForInsert(String sql, Object parameter){
        Map<String, Object> stmtParamMap = new HashMap<>();
        List<Object> paramsList = new ArrayList<>();
        if (!sql.contains("#{")){
            LOGGER.info("SQL 不包括 参数。");
            stmtParamMap.put("Statement", sql.trim());
            return stmtParamMap;
        }
        int index = 0;
        String realSql = sql.trim();
        String content = realSql;
        StringBuilder finalSqlBuilder = new StringBuilder();

        // The bean is serialised by fastjson and parsed back, so placeholder keys must match the
        // property names fastjson writes; a key it does not write yields a null parameter.
        JSONObject paramJSONObject = JSON.parseObject(JSON.toJSONString(parameter));

        while (content.contains("#{")){
            int indexOfStart = realSql.indexOf("#{", index);
            finalSqlBuilder.append(realSql.substring(index,indexOfStart));
            int indexOfEnd = realSql.indexOf("}",indexOfStart);
            String paramVal = realSql.substring(indexOfStart+2,indexOfEnd);
            String key = "";
            if (paramVal.contains(",")){
                key = paramVal.trim().split(",")[0];
            } else {
                key = paramVal.trim();
            }
            Object value = paramJSONObject.get(key);
            paramsList.add(value);
            finalSqlBuilder.append("?");
            index = indexOfEnd+1;
            content = realSql.substring(index);
        }
        finalSqlBuilder.append(realSql.substring(index));
        LOGGER.info("index={},realSql.length={}",index,realSql.length());
        LOGGER.info("PreparedStatement = {}, Parameters = {}",finalSqlBuilder.toString(),paramsList);
        stmtParamMap.put("PreparedStatement", finalSqlBuilder.toString());
        stmtParamMap.put("Parameters", paramsList);
        return stmtParamMap;
    }

    /**
     *
     * 分析从SQL XML文件中读取出来的参数传入的是否是 Map 或者是 Java bean
     * @param sql 从 XML 文件中读取出来的 SQL
     * @param parameter 方法中入参
     * @param parameterType Map，Java Bean
     * @return 返回值 Map如下
     *      select 指定的 { "PreparedStatement": ..., "Parameters": [...] }
     *      update 指定的 { "PreparedStatement": ..., "Parameters": [...] }
     *      insert 指定的 { "PreparedStatement": ..., "Parameters": [...] }
     */
    public static Map<String, Object> analyzeSql(String sql, String parameterType, Object parameter){
        // Only a declared "java.util.Map" with a real Map argument takes the map path; a bean
        // class such as a user-defined entity type takes the bean path, whether the statement is a
        // select, insert or update.
        if ("java.util.Map".contentEquals(parameterType) && parameter instanceof Map){
            return getStmtAndParamsForSelect(sql, (Map<String,Object>)parameter);
        } else if (parameterType.startsWith("java.") || parameterType.startsWith("javax.")){
            // Any other java or javax type, like "java.lang.String", returns null, as does
            // "java.util.Map" whose argument is not a Map, since it falls through to this test.
            return null;
        } else {
            return getStmtAndParamsForInsert(sql, parameter);
        }
    }

    /**
     * 根据方法名称从 XML 中获取到相应的SQL
     * @param id 方法名称
     * @return 此方法对应到XML文件中的 sql 信息
     */
    public static JSONObject getSqlInfo(String id){
        // Reads the static jsonObject, so analyzeDbXml must have run; a match returns the whole
        // entry with its attribute, text and id keys, and a miss returns null.
        if (id.startsWith("select")) {
            JSONArray selectJSONArray = jsonObject.containsKey("select") ? jsonObject.getJSONArray("select") : new JSONArray();
            for (JSONObject currJSONObj: selectJSONArray.toJavaList(JSONObject.class)) {
                if (id.contentEquals(currJSONObj.getString("id"))){
                    return currJSONObj;
                }
            }
            LOGGER.error("[错误]：您输入的方法{}，未能在指定的XML文件中找到。",id);
            return null;
        } else if (id.startsWith("insert")) {
            JSONArray insertJSONArray = jsonObject.containsKey("insert") ? jsonObject.getJSONArray("insert") : new JSONArray();
            for (JSONObject currJSONObj: insertJSONArray.toJavaList(JSONObject.class)) {
                if (id.contentEquals(currJSONObj.getString("id"))){
                    return currJSONObj;
                }
            }
            LOGGER.error("[错误]：您输入的方法{}，未能在指定的XML文件中找到。",id);
            return null;
        } else if (id.startsWith("update")) {
            JSONArray updateJSONArray = jsonObject.containsKey("update") ? jsonObject.getJSONArray("update") : new JSONArray();
            for (JSONObject currJSONObj: updateJSONArray.toJavaList(JSONObject.class)) {
                if (id.contentEquals(currJSONObj.getString("id"))){
                    return currJSONObj;
                }
            }
            LOGGER.error("[错误]：您输入的方法{}，未能在指定的XML文件中找到。",id);
            return null;
        } else {
            LOGGER.warn("[警告]：您输入的方法名非法。（要求方法名必须以select、insert、update开头。）");
            return null;
        }
    }

    /**
     * 将 ResultSet 中的结果放入到 指定的 Java 对象中 （泛型）集合中并返回
     */
    public static <T> List<T> mapResultToBean(String id, ResultSet resultSet, Class<T> targetClazz) throws SQLException {
        // 此处只考虑 select
        if (id.startsWith("select")) {
            // Only select ids are handled here; the entry is found the same way getSqlInfo finds
            // it.
            JSONArray selectJSONArray = jsonObject.containsKey("select") ? jsonObject.getJSONArray("select") : new JSONArray();
            for (JSONObject currJSONObj: selectJSONArray.toJavaList(JSONObject.class)) {
                if (id.contentEquals(currJSONObj.getString("id"))){
                    // The select tag's resultMap attribute names which resultMap tag, matched by
                    // its id, drives the column mapping.
                    String resultMapName = currJSONObj.getJSONObject("attribute").getString("resultMap");

                    List<Element> resultMapEleList = xmlInstance.getSubElementsByName(xmlInstance.getRootElement(),"resultMap");

                    if (resultMapEleList != null && !resultMapEleList.isEmpty()){
                        for (Element resultMapEle: resultMapEleList) {
                            // If no resultMap id matches, the search moves on through the
                            // remaining selects and ends in the not-found log and an empty list.
                            if (resultMapName.contentEquals(resultMapEle.attribute("id").getValue())){
                                // 找到了对应的 resultMap 标签

                                LOGGER.info("在XML文件中找到了对应的resultMap标签。");

                                List<T> javaObjectList = new ArrayList<T>();

                                Map<String, Map<String, String >> columnAttrMap = analyzeResultMapElement(resultMapEle);

                                // Reads every remaining row, leaving the ResultSet past its last
                                // row; it is not closed here.
                                while (resultSet.next()){
                                    JSONObject javaBeanObject = new JSONObject(true);
                                    for (Map.Entry<String, Map<String, String >> entry: columnAttrMap.entrySet()) {
                                        String jdbcType = entry.getValue().get("jdbcType");
                                        // INTEGER columns use getInt, which by JDBC rules gives 0
                                        // for SQL NULL; VARCHAR uses getString; any other
                                        // jdbcType, or none, uses getObject.
                                        if ("INTEGER".equals(jdbcType)){
                                            javaBeanObject.put(entry.getValue().get("property"), resultSet.getInt(entry.getKey()));
                                            continue;
                                        }
                                        if ("VARCHAR".equals(jdbcType)){
                                            javaBeanObject.put(entry.getValue().get("property"), resultSet.getString(entry.getKey()));
                                            continue;
                                        }
                                        javaBeanObject.put(entry.getValue().get("property"), resultSet.getObject(entry.getKey()));
                                    }
                                    // JSON.parseObject(String json, Class<T> clazz) 使用泛型
                                    javaObjectList.add(JSON.parseObject(JSON.toJSONString(javaBeanObject), targetClazz));
                                }
                                // Holds one object of targetClazz per row read, in ResultSet
                                // order, built by turning the row JSON into a string and parsing
                                // it as the target class.
                                return javaObjectList;
                            }
                        }
                    }
                    else {
                        // When the file has no resultMap tags at all, no rows are read and an
                        // empty list is returned.
                        LOGGER.warn("[警告]：在指定的XML文件中找到 resultMap 标签。");
                        return new ArrayList<>();
                    }
                }
            }
            LOGGER.error("[错误]：您输入的方法{}，未能在指定的XML文件中找到。",id);
            return new ArrayList<>();
        }
        // Ids not starting with "select" get an empty list without the ResultSet being touched.
        return new ArrayList<>();
    }

    /**
     * 分析 resultMap 标签的属性
     * Map<column值,Map<String,String>>
     */
    private static Map<String, Map<String, String>> analyzeResultMapElement(Element resultMapEle){
        // LinkedHashMap keeps column order: the id column first, then result columns in document
        // order; a repeated column replaces the earlier attributes but keeps its first position.
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        if (xmlInstance.containsElement(resultMapEle, "id")){
            // Only the first id child is used; any further id children are ignored.
            Element idEle = xmlInstance.getSubElementsByName(resultMapEle,"id").get(0);
            map.put(idEle.attributeValue("column"), xmlInstance.getAttributeInfo(idEle));
        }
        if (xmlInstance.containsElement(resultMapEle, "result")){
            List<Element> resultElements = xmlInstance.getSubElementsByName(resultMapEle, "result");
            for (Element resultEle : resultElements) {
                map.put(resultEle.attributeValue("column"), xmlInstance.getAttributeInfo(resultEle));
            }
        }
        return map;
    }
}

/*
 * Finds which variable names listed in an Excel sheet are missing from a JSON document.
 * compareVariables reads column 0 of each sheet row and gets the JSON's leaf keys from
 * countVariableFromJson. It compares the two case-insensitively and returns the Excel names that
 * were not found, in their original spelling. getValue collects those keys by walking nested
 * objects and arrays, keeping each key once. setKeyValueToList walks the same way but records a
 * key=value string for every leaf, repeats included.
 */
package tools.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.poi.ExcelDataSource;
import tools.utils.StringUtils;

public class AutoComparation {
    private static final Logger LOGGER = LoggerFactory.getLogger(AutoComparation.class);

    public static List<String> compareVariables(String excelFilePath, String sheetName, String jsonFilePath) {
        ExcelDataSource edc = new ExcelDataSource(excelFilePath, sheetName);

        int totalRow = edc.excelGetRows();
        System.out.println("Excel行数：" + totalRow);

        List<String> actualList = countVariableFromJson(jsonFilePath);
        // Both sides are lowercased, so an Excel name "StartDate" matches a JSON key "startdate".
        List<String> ignoreCaseActualList = actualList.stream().map(String::toLowerCase).collect(Collectors.toList());
        System.out.println("小写变量列表：" + ignoreCaseActualList);

        List<String> notFoundList = new ArrayList<>();

        for (int i = 0; i < totalRow; i++) {
            // getCellData is read twice per row: lowercased for the match, and unchanged for the
            // name that is reported.
            if (!ignoreCaseActualList.contains(edc.getCellData(i, 0).toLowerCase())) {
                notFoundList.add(edc.getCellData(i, 0));
            }
        }
        System.out.println("下方共" + notFoundList.size() + "个变量名没有找到：");

        return notFoundList;
    }
    /**
     * 统计 JSON 串中 去重变量个数
     */
    public static List<String> countVariableFromJson(String filePath) {
        List<String> variableList = new ArrayList<>();
        // 将 josn 格式文件 转换为 JSONObject
        JSONObject jsonObject = JSON.parseObject(StringUtils.readFileAsString(filePath));
        int size = jsonObject.size();
        System.out.println("size = " + size);
        // 统计 鍵个数
        getValue(jsonObject, variableList);
        System.out.println("JSON串中一共有 " + variableList.size() + " 个去重复变量: ");
        System.out.println(variableList);
        return variableList;
    }

    /**
     * Collects leaf keys depth-first in first-seen order. Keys holding objects or arrays of objects
     * are not added; only their contents are. A key holding plain array values is a leaf.
     */
    public static void getValue(JSONObject jsonObject, List<String> list) {
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                System.out.print(entry.getKey() + " : ");
                System.out.println(jsonObject.getJSONObject(entry.getKey()));
                getValue(jsonObject.getJSONObject(entry.getKey()), list);
            } else if (entry.getValue() instanceof JSONArray && !"repayRecordsIn24Months".contentEquals(entry.getKey())) {
                System.out.print(entry.getKey() + " : ");
                System.out.println("JSONArray: " + jsonObject.getJSONArray(entry.getKey()));
                JSONArray jsonArray = jsonObject.getJSONArray(entry.getKey());
                for (Object element : jsonArray) {
                    // toJSON turns a map or bean element into a JSONObject, which is then walked
                    // like a nested object. Strings and numbers stay as they are and make the key
                    // a leaf.
                    Object jsonElement = JSON.toJSON(element);
                    if (jsonElement instanceof JSONObject) {
                        getValue((JSONObject) jsonElement, list);
                    } else if (!list.contains(entry.getKey())) {
                        // An array of plain values is a leaf, listed under its own key.
                        list.add(entry.getKey());
                    }
                }
            } else {
                // The contains check keeps keys unique across all levels, so a key such as id that
                // appears under two different objects is listed once.
                if (!list.contains(entry.getKey())) {
                    list.add(entry.getKey());
                }
            }
        }
    }

    /**
     * Walks the same way as getValue, but nothing is deduplicated. An array of plain values adds
     * one entry per element: tags [1,2] gives tags=1 and tags=2, and an empty array adds nothing.
     */
    public static void setKeyValueToList(JSONObject jsonObject, List<String> list) {
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                System.out.print(entry.getKey() + " : ");
                System.out.println(jsonObject.getJSONObject(entry.getKey()));
                setKeyValueToList(jsonObject.getJSONObject(entry.getKey()), list);
            } else if (entry.getValue() instanceof JSONArray && !"repayRecordsIn24Months".contentEquals(entry.getKey())) {
                System.out.print(entry.getKey() + " : ");
                System.out.println("JSONArray: " + jsonObject.getJSONArray(entry.getKey()));
                JSONArray jsonArray = jsonObject.getJSONArray(entry.getKey());
                for (Object element : jsonArray) {
                    Object jsonElement = JSON.toJSON(element);
                    if (jsonElement instanceof JSONObject) {
                        setKeyValueToList((JSONObject) jsonElement, list);
                    } else {
                        list.add(entry.getKey() + "=" + element);
                    }
                }
            } else {
                list.add(entry.getKey() + "=" + entry.getValue());
            }
        }
    }
}

/*
 * Checks how AutoComparation collects keys from a nested JSON sample. JSON_TEXT has name both at
 * the top and inside an array element. It mixes an array of objects with an array of scalars. Its
 * repayRecordsIn24Months array is not descended into.
 */
package tools.json;

import static org.testng.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.Test;

import tools.poi.ExcelDataSource;

public class AutoComparationTest {
    private static final String JSON_TEXT = "{\"name\":\"a\",\"info\":{\"Age\":3,\"tags\":[{\"name\":\"x\"}],\"codes\":[\"A\",7]},"
            + "\"repayRecordsIn24Months\":[{\"hidden\":1}]}";

    @Test
    public void excelNamesMissingFromJson() throws Exception {
        File dir = Files.createTempDirectory("compare").toFile();
        File json = new File(dir, "data.json");
        Files.write(json.toPath(), JSON_TEXT.getBytes(StandardCharsets.UTF_8));
        String excel = new File(dir, "names.xls").getPath();
        ExcelDataSource out = new ExcelDataSource(2003);
        out.createSheet("vars");
        String[] names = {"Name", "age", "missing", "hidden"};
        for (int i = 0; i < names.length; i++) {
            out.createRowCellValue(i, 0, names[i]);
        }
        out.saveExcel(excel);

        // Excel names match JSON keys regardless of case, so Name and age match name and Age. The
        // result lists missing, which is absent, and hidden, which occurs only inside
        // repayRecordsIn24Months.
        assertEquals(AutoComparation.compareVariables(excel, "vars", json.getPath()), Arrays.asList("missing", "hidden"));
        List<String> keys = AutoComparation.countVariableFromJson(json.getPath());
        Collections.sort(keys);
        // Keys holding objects or arrays of objects (info, tags) are left out. codes, whose
        // elements are scalars, is kept. name is listed once although it occurs twice.
        assertEquals(keys, Arrays.asList("Age", "codes", "name", "repayRecordsIn24Months"));
    }

    @Test
    public void keyValueListKeepsDuplicates() {
        List<String> pairs = new ArrayList<>();
        AutoComparation.setKeyValueToList(JSONObject.parseObject(JSON_TEXT), pairs);
        Collections.sort(pairs);
        // Each scalar gives one key=value pair, and an array of scalars gives one pair per
        // element. repayRecordsIn24Months keeps its whole array as JSON text. Unlike the key list,
        // both name=a and name=x are kept.
        assertEquals(pairs, Arrays.asList("Age=3", "codes=7", "codes=A", "name=a", "name=x", "repayRecordsIn24Months=[{\"hidden\":1}]"));
    }
}

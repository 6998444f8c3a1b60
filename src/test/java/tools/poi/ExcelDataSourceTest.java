/*
 * Round-trips workbooks through ExcelDataSource in a temp directory, created once per test
 * instance, using format 2003 for .xls and 2007 for .xlsx. The first test writes a merged title,
 * styled cells, a number, a date and a formula. It saves the workbook, reopens it by sheet name
 * and checks how each cell reads back as text. The second test turns JSON objects whose values are
 * arrays of objects into one sheet per key, with a header row of keys and one row per element. It
 * covers both changeJSONObjectToExcel and its single-thread variant.
 */
package tools.poi;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.testng.annotations.Test;

public class ExcelDataSourceTest {
    private final File dir = createDir();

    private static File createDir() {
        try {
            return Files.createTempDirectory("excel").toFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void writesAndReadsXlsAndXlsx() {
        Date date = new Date(1600000000000L);
        for (String name : new String[]{"book.xls", "book.xlsx"}) {
            String path = new File(dir, name).getPath();
            ExcelDataSource out = new ExcelDataSource(name.endsWith("xlsx") ? 2007 : 2003);
            out.createSheet("data");
            // Merges rows 0 to 1 and columns 0 to 2 around the title. After reopening, this region
            // reads back as A1:C2.
            assertEquals(out.setSheetHeaderOrFooter(0, 1, 0, 2, "Report"), 2);
            out.createRowCellValue(2, 0, "name");
            // The style methods take no cell argument, so each styles the writer's current cell,
            // the one created just before it.
            out.setBoldStyle();
            out.createCellValue(2, 1, "value");
            out.setThinStyle();
            out.createOneCell(2, 2);
            out.setFaultStyle();
            out.createOneRow(3);
            // After createOneRow(3), createOneCell(0) addresses column 0 of that row, the same
            // cell as excelGetCell(3, 0) below.
            out.createOneCell(0);
            out.setBoldStyleWithoutBorder();
            // The value is stored as a double, so getCellData and getNumericCellData both read
            // back "5.0".
            out.excelGetCell(3, 0).setCellValue(5);
            out.createOneCell(3, 1);
            Cell dateCell = out.excelGetCell(3, 1);
            // The cell gets its own style with a data format before the value is set. That makes
            // it read back as Date.toString() rather than as a plain number.
            CellStyle dateStyle = dateCell.getSheet().getWorkbook().createCellStyle();
            dateStyle.setDataFormat((short) 14);
            dateCell.setCellStyle(dateStyle);
            dateCell.setCellValue(date);
            out.createCellValue(3, 2, "");
            // A4 is the cell holding 5, so getCalculatedCellData evaluates 5*2+1 and returns
            // "11.0".
            out.excelGetCell(3, 2).setCellFormula("A4*2+1");
            out.saveExcel(path);
            out.tearDown();

            ExcelDataSource in = new ExcelDataSource(path, "data");
            // Rows 0, 2 and 3 were written, and excelGetRows gives 3, the last row index.
            assertEquals(in.excelGetRows(), 3);
            // Row 3 has cells in columns 0 to 2, so its column count is 3.
            assertEquals(in.excelGetCols(3), 3);
            assertEquals(in.getCellData(0, 0), "Report");
            assertEquals(in.excelGetCell(0, 0).getSheet().getMergedRegion(0).formatAsString(), "A1:C2");
            assertEquals(in.getCellData(2, 1), "value");
            assertEquals(in.getCellData(3, 0), "5.0");
            assertEquals(in.getNumericCellData(3, 0), "5.0");
            assertEquals(in.getNumericCellData(2, 1), "", "a text cell has no numeric value");
            assertEquals(in.getCellData(3, 1), date.toString());
            assertEquals(in.getCalculatedCellData(3, 2), "11.0");
            assertEquals(in.getCellData(9, 0), "", "a missing row reads as empty");
            in.deleteExcelFile(path);
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void jsonArraysBecomeSheets() throws Exception {
        JSONObject json = JSONObject.parseObject("{\"users\":[{\"name\":\"ann\",\"age\":30},{\"name\":\"bob\"}],\"empty\":[]}");
        String threaded = new File(dir, "threaded.xlsx").getPath();
        new ExcelDataSource(2007).changeJSONObjectToExcel(json, threaded);
        ExcelDataSource users = new ExcelDataSource(threaded, "users");
        assertEquals(users.excelGetRows(), 3);
        // Header order follows the JSON object's keys and is not fixed here, so the test locates
        // the age column from the header row.
        int ageCol = "age".equals(users.getCellData(0, 0)) ? 0 : 1;
        assertEquals(users.getCellData(1, ageCol), "30");
        // Bob has no age, so his cell in that column reads empty.
        assertEquals(users.getCellData(2, ageCol), "");
        // The empty array still gets its own sheet, which reads 0 rows.
        assertEquals(new ExcelDataSource(threaded, "empty").excelGetRows(), 0);

        JSONObject wide = new JSONObject(true);
        // Three sheets of 1000 rows each. Checking every cell catches rows written into the wrong
        // sheet or out of order.
        for (int s = 0; s < 3; s++) {
            JSONArray rows = new JSONArray();
            for (int r = 0; r < 1000; r++) {
                rows.add(new JSONObject().fluentPut("cell", s + "-" + r));
            }
            wide.put("sheet" + s, rows);
        }
        String parallel = new File(dir, "parallel.xlsx").getPath();
        new ExcelDataSource(2007).changeJSONObjectToExcel(wide, parallel);
        for (int s = 0; s < 3; s++) {
            ExcelDataSource sheet = new ExcelDataSource(parallel, "sheet" + s);
            for (int r = 0; r < 1000; r++) {
                assertEquals(sheet.getCellData(r + 1, 0), s + "-" + r);
            }
        }

        Map<String, Object> row = new HashMap<>();
        row.put("id", "o1");
        JSONObject plain = new JSONObject();
        // The elements here are plain Java maps rather than JSONObjects, and the single-thread
        // variant accepts them as well.
        plain.put("orders", Arrays.asList(row, Collections.singletonMap("id", "o2")));
        String single = new File(dir, "single.xls").getPath();
        new ExcelDataSource(2003).changeJSONObjectToExcelBySingleThread(plain, single);
        ExcelDataSource orders = new ExcelDataSource(single, "orders");
        assertEquals(orders.getCellData(0, 0), "id");
        assertEquals(orders.getCellData(2, 0), "o2");
    }
}

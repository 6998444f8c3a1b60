/*
 * Builds a small workbook with ExcelDataSource, then reads it back through ParamAnalysis. The
 * first six columns come back through named getters, and the columns after them come back as
 * name=value parameters. The test then calls setNewParam and opens a fresh ParamAnalysis on the
 * same path, which sees the new values, so setNewParam writes the file itself.
 */
package tools.poi;

import static org.testng.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.testng.annotations.Test;

public class ParamAnalysisTest {

    @Test
    public void readsCasesAndSavesNewParameters() throws Exception {
        // The workbook sits in a new temporary directory, so a run cannot pick up a file left by
        // an earlier run.
        String path = new File(Files.createTempDirectory("cases").toFile(), "cases.xlsx").getPath();
        // Row 0 is the header, and token and userId are the two columns beyond the six fixed ones.
        String[][] sheet = {
                {"caseName", "host", "uri", "method", "validation", "jsonParam", "token", "userId"},
                {"login", "http://127.0.0.1", "/login", "POST", "\"code\":0", "{\"a\":1}", "abc", "7"},
                {"logout", "http://127.0.0.1", "/logout", "GET", "ok", "", "xyz", ""}};
        ExcelDataSource out = new ExcelDataSource(2007);
        out.createSheet("cases");
        for (int row = 0; row < sheet.length; row++) {
            out.createOneRow(row);
            for (int col = 0; col < sheet[row].length; col++) {
                // Empty strings become missing cells, so the logout row has no jsonParam or userId
                // cell. The assertions below show these read back as empty strings and are left
                // out of the parameter list.
                if (!sheet[row][col].isEmpty()) {
                    out.createCellValue(row, col, sheet[row][col]);
                }
            }
        }
        out.saveExcel(path);

        ParamAnalysis cases = new ParamAnalysis(path, "cases");
        assertEquals(cases.getCaseName(1), "login");
        assertEquals(cases.getHostName(1), "http://127.0.0.1");
        assertEquals(cases.getUri(1), "/login");
        assertEquals(cases.getMethod(1), "POST");
        assertEquals(cases.getValidationString(1), "\"code\":0");
        assertEquals(cases.getJsonParam(1), "{\"a\":1}");
        // Parameters keep header order, and row 2's missing userId is dropped rather than listed
        // as empty.
        assertEquals(cases.getParamList(1).toString(), "[token=abc, userId=7]");
        assertEquals(cases.getParamList(2).toString(), "[token=xyz]");
        // Header lookup ignores case, so TOKEN finds the token column, and an unknown header gives
        // an empty string.
        assertEquals(cases.getCellValueByName(1, "TOKEN"), "abc");
        assertEquals(cases.getCellValueByName(2, "userId"), "");
        assertEquals(cases.getCellValueByName(1, "absent"), "");
        assertEquals(cases.getCaseName(3), "", "a row past the end");
        assertEquals(cases.getParamList(3).size(), 0);

        cases.setNewParam(2, "token", "changed");
        // A header that is not yet present becomes a new column, and it then follows token in row
        // 2's parameter list.
        cases.setNewParam(2, "extra", "e1");
        ParamAnalysis saved = new ParamAnalysis(path, "cases");
        assertEquals(saved.getCellValueByName(2, "token"), "changed");
        assertEquals(saved.getCellValueByName(2, "extra"), "e1");
        assertEquals(saved.getParamList(2).toString(), "[token=changed, extra=e1]");
    }
}

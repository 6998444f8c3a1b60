/*
 * Wraps an Apache POI workbook for reading and writing spreadsheet cells and logs progress through
 * TestNG's Reporter. A workbook is either opened from a file with one named sheet selected, or
 * created empty by version number. Fields hold the current workbook, sheet, row and cell, so most
 * methods act on whatever an earlier call selected or created, and the style setters style the
 * last cell touched. The JSON export methods build one sheet per top-level key and save the file,
 * and tearDown closes the workbook. Many methods print and swallow exceptions, returning defaults
 * such as an empty string or zero.
 */
package tools.poi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.testng.Reporter;

public class ExcelDataSource {
    /**
     * Null until a constructor opens or creates a workbook; it stays null if the file constructor
     * fails.
     */
    private Workbook excelWBook = null;
    /**
     * Set by the file constructor or by createSheet; every row and cell method reads or writes
     * this sheet.
     */
    private Sheet excelWSheet = null;
    /**
     * The row last created or fetched; createOneCell(int) adds to it.
     */
    private Row excelWRow = null;
    /**
     * The cell last created or read; every style setter applies to this cell.
     */
    private Cell excelWCell = null;
    /**
     * Used by getCalculatedCellData to choose a formula evaluator by extension; it stays empty for
     * workbooks created by version.
     */
    private String path = "";

    public ExcelDataSource(String path, String sheetName) {
        this.path = path;
        boolean isE2007 = false;
        try (FileInputStream excelFile = new FileInputStream(path);
        ) {
            // Only an xlsx ending selects XSSF, and every other path goes to HSSFWorkbook,
            // including one the log line below flags as not an Excel file.
            if (path.endsWith("xlsx"))
                isE2007 = true;
            else if (!(path.endsWith("xls"))) {
                Reporter.log("文件地址指向的文件并非Excel文件。");
            }
            if (isE2007) {
                excelWBook = new XSSFWorkbook(excelFile);
                Reporter.log("XLSX Workbook has been created.");
            }
            else {
                excelWBook = new HSSFWorkbook(excelFile);
                Reporter.log("XLS Workbook has been created.");
            }
            // getSheet returns null for an unknown name, yet the next line still logs the sheet as
            // created, and later reads then fail inside their own catch blocks.
            excelWSheet = excelWBook.getSheet(sheetName);
            Reporter.log(sheetName + " Sheet has been created.");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setForceFormulaRecalculation(boolean flag) {
        excelWBook.setForceFormulaRecalculation(flag);
    }

    /**
     * Versions below 2007 create a binary .xls workbook and all others an .xlsx one, so 2003 gives
     * HSSF and 2010 gives XSSF. No sheet exists yet, so createSheet must run before any row or
     * cell call.
     */
    public ExcelDataSource(int version) {
        if (version < 2007)
            excelWBook = new HSSFWorkbook();
        else
            excelWBook = new XSSFWorkbook();
    }

    /**
     * Counts the rows that exist, not the last row index, so a sheet holding only rows 0 and 5
     * gives 2; a null sheet gives 0.
     */
    public int excelGetRows() {
        int rows = 0;
        try {
            rows = excelWSheet.getPhysicalNumberOfRows();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * Counts the cells present in one row; a missing row makes getRow return null, and the caught
     * exception leaves 0.
     */
    public int excelGetCols(int rowNum) {
        int cols = 0;
        try {
            cols = excelWSheet.getRow(rowNum).getPhysicalNumberOfCells();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return cols;
    }

    /**
     * If the row is missing, the exception is caught and the cell from the previous call is
     * returned unchanged; a missing cell in an existing row gives null.
     */
    public Cell excelGetCell(int rowNum, int colNum) {
        try {
            excelWCell = excelWSheet.getRow(rowNum).getCell(colNum);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return excelWCell;
    }

    /**
     * Turns the cell into text by type: plain numbers through Double.toString, so 3 becomes "3.0";
     * date-formatted numbers through Date.toString; booleans as "true" or "false". Other types,
     * such as blank or text cells, go through getStringCellValue, and anything that throws is
     * caught, leaving an empty string.
     */
    public String getCellData(int rowNum, int colNum) {
        String cellData = "";
        try {
            excelWCell = excelWSheet.getRow(rowNum).getCell(colNum);
            if (excelWCell != null) {
                // A formula cell is read by the type of its cached result.
                CellType cellType = (excelWCell.getCellType() == CellType.FORMULA) ? excelWCell.getCachedFormulaResultType() : excelWCell.getCellType();
                if (cellType == CellType.NUMERIC) {
                    if (DateUtil.isCellDateFormatted(excelWCell))
                        cellData = DateUtil.getJavaDate(excelWCell.getNumericCellValue()).toString();
                    else
                        cellData = Double.toString(excelWCell.getNumericCellValue());
                }
                else if (cellType == CellType.BOOLEAN) {
                    cellData = Boolean.toString(excelWCell.getBooleanCellValue());
                }
                else {
                    cellData = excelWCell.getStringCellValue()==null ? "" : excelWCell.getStringCellValue();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return cellData;
    }

    /**
     * Reads the raw number even for a date-formatted cell. A text cell makes getNumericCellValue
     * throw, and the caught exception leaves an empty string.
     */
    public String getNumericCellData(int rowNum, int colNum) {
        String cellData = "";
        try {
            excelWCell = excelWSheet.getRow(rowNum).getCell(colNum);
            cellData = Double.toString(excelWCell.getNumericCellValue());
            cellData = cellData==null ? "" : cellData;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return cellData;
    }

    /**
     * Unlike the create methods, this needs the row and cell to exist already; with no catch, a
     * missing one raises NullPointerException to the caller.
     */
    public void setCellValue(int rowNum, int colNum, String cellValue) {
        excelWCell = excelWSheet.getRow(rowNum).getCell(colNum);
        excelWCell.setCellValue(cellValue);
    }

    /**
     * Replaces the current sheet, so all later row and cell calls go to the new sheet; with no
     * workbook it does nothing.
     */
    public void createSheet(String sheetName) {
        try {
            if (excelWBook != null)
                excelWSheet = excelWBook.createSheet(sheetName);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void createOneRow(int rowNum) {
        excelWRow = excelWSheet.createRow(rowNum);
    }

    /**
     * Adds to the row last made by createOneRow or fetched by another method, and needs that row
     * to be set.
     */
    public void createOneCell(int colNum) {
        excelWCell = excelWRow.createCell(colNum, CellType.STRING);
    }

    /**
     * Fetches an existing row instead of creating one, so a missing row raises
     * NullPointerException.
     */
    public void createOneCell(int rowNum, int colNum) {
        excelWRow = excelWSheet.getRow(rowNum);
        excelWCell = excelWRow.createCell(colNum, CellType.STRING);
    }

    /**
     * Starts a fresh row through createRow, so the second of two calls on the same row can drop
     * the first call's cell; use createCellValue to add to an existing row.
     */
    public void createRowCellValue(int rowNum, int colNum, String cellValue) {
        excelWRow = excelWSheet.createRow(rowNum);
        excelWCell = excelWRow.createCell(colNum, CellType.STRING);
        excelWCell.setCellValue(cellValue);
    }

    public void createCellValue(int rowNum, int colNum, String cellValue) {
        excelWRow = excelWSheet.getRow(rowNum);
        excelWCell = excelWRow.createCell(colNum, CellType.STRING);
        excelWCell.setCellValue(cellValue);
    }

    /**
     * Writes the whole workbook over any file at filePath; failures are printed and logged, not
     * thrown.
     */
    public void saveExcel(String filePath) {
        File excelFile = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(excelFile);
        ) {
            excelWBook.write(fos);
            Reporter.log("Excel(" + filePath + ") Creation and Save have been successful!", true);
        } catch(Exception e) {
            e.printStackTrace();
            Reporter.log("Excel Creation got failure!", true);
        }
    }

    /**
     * Each top-level key becomes a sheet filled from the JSON array under that key. The first
     * element's keys form the header row, and then every element, the first included, becomes a
     * data row in header order, so keys that appear only in later elements are left out. Sheets
     * are created on the calling thread in key order, and one pooled task fills each non-empty
     * sheet.
     */
    public void changeJSONObjectToExcel(JSONObject jsonObject, String excelFilePath) throws ExecutionException, InterruptedException {
        // Gives one thread per key; an empty JSONObject means a pool size of 0, which makes
        // newFixedThreadPool throw IllegalArgumentException.
        ThreadPoolExecutor executorService = (ThreadPoolExecutor)Executors.newFixedThreadPool(jsonObject.size());
        List<Future<Void>> futureList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            Sheet currSheet = excelWBook.createSheet(entry.getKey());
            // Each value must already be a JSONArray, or the cast throws ClassCastException; the
            // single-thread variant converts values first.
            JSONArray currJSONArray = (JSONArray) entry.getValue();
            // An empty array leaves an empty sheet and submits no task.
            if (!currJSONArray.isEmpty()) {
                JSONObject titleJSONObject = (JSONObject) currJSONArray.get(0);
                Future<Void> future = executorService.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        // The counters are local to each task, so every sheet numbers its rows
                        // from 0 on its own.
                        int currRowNum = 0;
                        int currColumnNum = 0;
                        Row row = currSheet.createRow(currRowNum);
                        List<String> titleList = new ArrayList<>();
                        for (Map.Entry<String, Object> titleEntry : titleJSONObject.entrySet()) {
                            String currTitle = titleEntry.getKey();
                            // Cell text goes into the workbook's shared string table, which the
                            // tasks share, so writes to it take the workbook's lock.
                            synchronized (excelWBook) {
                                row.createCell(currColumnNum, CellType.STRING).setCellValue(currTitle);
                            }
                            titleList.add(currTitle);
                            currColumnNum++;
                        }
                        String currVal = "";
                        for (Object currObject : currJSONArray) {
                            JSONObject currJSONObject = (JSONObject) currObject;
                            currRowNum++;
                            Row currRow = currSheet.createRow(currRowNum);
                            for (int i = 0; i < titleList.size(); i++) {
                                Object obj = currJSONObject.get(titleList.get(i));
                                currVal = obj==null ? "" : obj.toString();
                                // 32767 is the most characters an Excel cell can hold, so longer
                                // values are cut to that length.
                                if (currVal.length()>32767) {
                                    currVal = currVal.substring(0, 32767);
                                }
                                synchronized (excelWBook) {
                                    currRow.createCell(i, CellType.STRING).setCellValue(currVal);
                                }
                            }
                        }
                        return null;
                    }
                });
                futureList.add(future);
            }
        }
        // shutdown refuses new tasks but lets submitted ones finish. The loop below waits for each
        // task in turn and rethrows a task's failure as ExecutionException before anything is
        // saved.
        executorService.shutdown();

        for (int i=0; i<futureList.size(); i++) {
            futureList.get(i).get();
        }
        // Runs only after every future has completed, so every sheet is fully written when the
        // file is saved.
        saveExcel(excelFilePath);

        // Every task has finished by this point, so the wait returns at once; shutdownNow is only
        // a fallback.
        if (!executorService.awaitTermination(10000, TimeUnit.SECONDS)) {
            executorService.shutdownNow();
        }
    }

    /**
     * Builds the same layout as changeJSONObjectToExcel on the calling thread. JSONArray.toJSON
     * converts each value first, so Java lists and beans are accepted as well as JSONArray.
     */
    public void changeJSONObjectToExcelBySingleThread(JSONObject jsonObject, String excelFilePath) throws ExecutionException, InterruptedException {
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            Sheet currSheet = excelWBook.createSheet(entry.getKey());
            JSONArray currJSONArray = (JSONArray) JSONArray.toJSON(entry.getValue());
            if (!currJSONArray.isEmpty()) {
                // For a key "a" holding [{"x":1,"y":2},{"x":3}], sheet "a" gets the header x,y and
                // then the rows 1,2 and 3 followed by an empty cell.
                JSONObject titleJSONObject = (JSONObject) currJSONArray.get(0);
                int currRowNum = 0;
                int currColumnNum = 0;
                Row row = currSheet.createRow(currRowNum);
                List<String> titleList = new ArrayList<>();
                for (Map.Entry<String, Object> titleEntry : titleJSONObject.entrySet()) {
                    String currTitle = titleEntry.getKey();
                    row.createCell(currColumnNum, CellType.STRING).setCellValue(currTitle);
                    titleList.add(currTitle);
                    currColumnNum++;
                }
                String currVal = "";
                for (Object currObject : currJSONArray) {
                    JSONObject currJSONObject = (JSONObject) currObject;
                    currRowNum++;
                    Row currRow = currSheet.createRow(currRowNum);
                    for (int i = 0; i < titleList.size(); i++) {
                        Object obj = currJSONObject.get(titleList.get(i));
                        currVal = obj==null ? "" : obj.toString();
                        if (currVal.length()>32767) {
                            currVal = currVal.substring(0, 32767);
                        }
                        currRow.createCell(i, CellType.STRING).setCellValue(currVal);
                    }
                }
            }
        }
        saveExcel(excelFilePath);
    }

    /**
     * Each call adds a new font to the workbook instead of reusing one.
     */
    public Font setBoldFont() {
        Font font = excelWBook.createFont();
        font.setBold(true);
        font.setFontName("SampleFont");
        return font;
    }

    /**
     * Produces the same settings as setBoldFont, bold included.
     */
    public Font setThinFont() {
        Font font = excelWBook.createFont();
        font.setBold(true);
        font.setFontName("SampleFont");
        return font;
    }

    /**
     * Styles the current excelWCell, so a create or read call must set it first; each call creates
     * a new CellStyle and font.
     */
    public void setBoldStyle() {
        CellStyle cellStyle = excelWBook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setFont(setBoldFont());
        excelWCell.setCellStyle(cellStyle);
    }

    public void setBoldStyleWithoutBorder() {
        CellStyle cellStyle = excelWBook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setFont(setBoldFont());
        excelWCell.setCellStyle(cellStyle);
    }

    /**
     * Under SOLID_FOREGROUND the foreground colour fills the cell, here 25 percent grey.
     */
    public void setGreyStyleWithoutBorder() {
        CellStyle cellStyle = excelWBook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setFont(setBoldFont());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        excelWCell.setCellStyle(cellStyle);
    }

    public void setThinStyle() {
        CellStyle cellStyle = excelWBook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setFont(setThinFont());
        excelWCell.setCellStyle(cellStyle);
    }

    /**
     * Combines thin borders and centring with a solid red fill.
     */
    public void setFaultStyle() {
        CellStyle cellStyle = excelWBook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setFont(setThinFont());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
        excelWCell.setCellStyle(cellStyle);
    }

    /**
     * Merges on the current sheet, where only the top-left cell's value shows, so content belongs
     * at firstRow and firstCol.
     */
    public void mergeCell(int firstRow, int lastRow, int firstCol, int lastCol) {
        // 建立 CellRangeAddress
        CellRangeAddress cra = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        // 於 Sheet 合併 Cell
        excelWSheet.addMergedRegion(cra);
    }

    /**
     * Hands the path to the Windows shell's start command so the file opens in its associated
     * application; an IOException from exec is only printed.
     */
    public void autoOpen(String path) {
        for (int i=0; i<10; i++) {
            Reporter.log("Excel要自动打开啦~~");
        }
        try {
            Runtime.getRuntime().exec("cmd  /c  start  " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file is only logged, and the result of delete is not checked.
     */
    public void deleteExcelFile(String path) {
        File file = new File(path);
        if (file.exists())
            file.delete();
        else
            Reporter.log(path + " 文件不存在。");
    }

    /**
     * Evaluates the formula now instead of reading the cached result. The evaluator is chosen by
     * the path's extension, so a workbook created by version, whose path is empty, gets none and
     * returns an empty string. Only numeric and string results produce text, while booleans,
     * blanks and errors are only logged.
     */
    public String getCalculatedCellData(int rowNum, int colNum) {
        String value = "";
        FormulaEvaluator evaluator = null;

        if (path.endsWith("xlsx"))
            evaluator = new XSSFFormulaEvaluator((XSSFWorkbook)excelWBook);
        else if (path.endsWith("xls"))
            evaluator = new HSSFFormulaEvaluator((HSSFWorkbook)excelWBook);

        // This method has no catch, so a missing row raises NullPointerException to the caller.
        excelWCell = excelWSheet.getRow(rowNum).getCell(colNum);
        if (evaluator != null) {
            CellValue cellValue = evaluator.evaluate(excelWCell);
            switch (cellValue.getCellType()) {
                case BOOLEAN:
                    Reporter.log("Boolean Value is: " + cellValue.getBooleanValue());
                    break;
                case NUMERIC:
                    Double doubleVal = cellValue.getNumberValue();
                    Reporter.log("Double Value is: " + doubleVal);
                    value = Double.toString(doubleVal);
                    break;
                case STRING:
                    value = cellValue.getStringValue();
                    Reporter.log(value);
                    break;
                case BLANK:
                    Reporter.log("Blank Value");
                    break;
                case ERROR:
                    Reporter.log("Error");
                    break;
                case FORMULA:
                    break;
                default:
                    Reporter.log("根据CellValue的类型未找到匹配。");
            }
        }
        else {
            Reporter.log("FormulaEvaluator类的对象evaluator为null。");
        }
        return value;
    }

    /**
     * Creates the row at firstRow with headerInfo, merges the block and greys its top-left cell.
     * It returns the next free row, so rows 0 to 1 give 2 and the caller can keep writing below.
     */
    public int setSheetHeaderOrFooter(int firstRow, int lastRow, int firstCol, int lastCol, String headerInfo) {
        createRowCellValue(firstRow, firstCol, headerInfo);
        mergeCell(firstRow, lastRow, firstCol, lastCol);
        setGreyStyleWithoutBorder();
        return lastRow + 1;
    }

    /**
     * the function to tear down Excel resource.
     */
    public void tearDown(){
        // The workbook is null when the file constructor failed, and then nothing is closed.
        if (excelWBook != null) {
            try {
                excelWBook.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

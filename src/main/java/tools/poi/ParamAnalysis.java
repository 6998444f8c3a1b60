/*
 * Reads API test cases row by row from one sheet of an Excel file through ExcelDataSource, with
 * row 0 acting as a header of parameter names. Fixed columns 0 to 5 hold case name, host, URI,
 * method, validation string and JSON body, and columns from the configured INITIATE_COLUMN_INDEX
 * on are read as name/value parameters. The row and column counts are cached at construction, and
 * the column count is taken from the header row, so parameter scans stop at the last header
 * column. setNewParam can append a header column, update the cached count and write the workbook
 * back to the same path.
 */
package tools.poi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.testng.Reporter;

import tools.config.SystemConfig;

public class ParamAnalysis {
	private ExcelDataSource edc = null;
	private int totalRow = 0;
	private int totalCol = 0;
	private String paramFilePath = "";

	public ParamAnalysis(String paramFilePath, String sheetName) {
		// 创建Excel参数实体
		edc = new ExcelDataSource(paramFilePath, sheetName);
		// Kept so that setNewParam saves back to the file the data was loaded from.
		this.paramFilePath = paramFilePath;
		// 获取Excel的行数和列数
		totalRow = edc.excelGetRows();
		totalCol = edc.excelGetCols(0);
		Reporter.log("Total Rows = " + totalRow, true);
		Reporter.log("Total Cols = " + totalCol, true);
	}

	public String getCaseName(int rowNum){
		String casename = "";
		// Only the upper bound is checked; when rowNum is totalRow or more, the empty string is
		// returned after logging.
		if(rowNum < totalRow){
			casename = edc.getCellData(rowNum, 0);
			Reporter.log("casename is: " + casename, true);
		}else{
			Reporter.log("您输入的行数已经超出范围。", true);
		}
		return casename;
	}

	public String getHostName(int rowNum){
		String hostname = "";
		if(rowNum < totalRow){
			hostname = edc.getCellData(rowNum, 1);
			Reporter.log("hostname is: " + hostname, true);
		}else{
			Reporter.log("您输入的行数已经超出范围。", true);
		}
		return hostname;
	}
	
	public String getUri(int rowNum){
		String uri = "";
		if(rowNum < totalRow){
			uri = edc.getCellData(rowNum, 2);
			Reporter.log("uri is: " + uri, true);
		}else{
			Reporter.log("您输入的行数已经超出范围。", true);
		}
		return uri;
	}
	
	public String getMethod(int rowNum){
		String method = "";
		if(rowNum < totalRow){
			method = edc.getCellData(rowNum, 3);
			Reporter.log("method is: " + method, true);
		}else{
			Reporter.log("您输入的行数已经超出范围。", true);
		}
		return method;
	}
	
	public String getJsonParam(int rowNum) {
		String jsonParam = "";
		if (rowNum < totalRow) {
			jsonParam = edc.getCellData(rowNum, 5);
			Reporter.log("JSON Param is: \n" + jsonParam, true);
		} else {
			Reporter.log("您输入的行数已经超出范围。", true);
		}
		return jsonParam;
	}
	
	public List<NameValuePair> getParamList(int rowNum) {
		int count = 0;
		// The requested row's own column count is only logged; the loop below is bounded by the
		// header-based totalCol.
		int colNum = edc.excelGetCols(rowNum);
		Reporter.log("第" + (rowNum + 1) + "行一共有" + colNum + "列。", true);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String currKey = "";
		String currVal = "";
		
		// Integer.parseInt throws NumberFormatException if the configured value is not an integer.
		int INITIATE_COLUMN_INDEX = Integer.parseInt(SystemConfig.getConfigInfomation("INITIATE_COLUMN_INDEX"));
		if (rowNum < totalRow) {
			// 从配置的起始列开始读取Excel表中的参数
			for (int i = INITIATE_COLUMN_INDEX; i < totalCol; i++) {
				// 读取Excel表格中参数对的参数名称
				currKey = edc.getCellData(0, i);
				// 读取Excel表格中参数对的值
				currVal = edc.getCellData(rowNum, i);
				// 如果参数对的值为空，则不将参数对添加到参数列表中
				if (currVal != null && !"".equals(currVal)) {
					// Empty or null cells are skipped. For example, header keys a, b, c with row
					// values "1", "", "3" give [a=1, c=3] and a count of 2.
					count++;
					params.add(new BasicNameValuePair(currKey, currVal));
				}
			}
			Reporter.log("参数列表为：" + params, true);
		} else {
			Reporter.log("您输入的行数已经超出范围。", true);
		}
		Reporter.log("第" + (rowNum + 1) + "行一共有" + count + "个基本参数。", true);
		return params;
	}
	
	/**
	 * @description 根据指定的name，设置相对应的value值；name不存在时新增一列
	 * @param rowNum
	 *            行号
	 * @param name
	 *            参数的name
	 * @param value
	 *            参数的value值
	 */
	public void setNewParam(int rowNum, String name, String value) {
		String currKey = "";
		// Set only when a new column is appended, so totalCol can be bumped once after the loop.
		boolean flag = false; //默认假设不创建新的列
		if (rowNum < totalRow) {
			////(rowNum, 0)单元格名称：例如casename
			////(rowNum, 1)单元格名称：例如hostname
			////(rowNum, 2)单元格名称：例如GetAllProject
			////(rowNum, 3)单元格名称：例如GET
			////(rowNum, 5)单元格名称：例如JSON Param
			int INITIATE_COLUMN_INDEX = Integer.parseInt(SystemConfig.getConfigInfomation("INITIATE_COLUMN_INDEX"));
			////从Excel表格第6列开始读取Excel表中的参数
			for (int i = 5; i < totalCol; i++) {
				// 读取Excel表格中参数对的参数名称
				currKey = edc.getCellData(0, i);
				// The match is case-sensitive and the scan starts at column 5 rather than the
				// configured index, unlike getCellValueByName.
				if (name.contentEquals(currKey)) {
					// 写入Excel表格中参数对的值
					if(edc.excelGetCell(rowNum, i)==null){
						edc.createCellValue(rowNum, i, value);
					} else {
						edc.setCellValue(rowNum, i, value);
					}
					Reporter.log("您在第" + (rowNum + 1) + "行，" + (i + 1) 
							+ "列，新设置的参数对为：" + name + "=" + value, true);
					// Stops at the first matching header, so with a duplicate name only the
					// leftmost column is updated.
					break;
				}
				// Reached only when the last column had no match, because a match breaks out
				// first. For example, with totalCol 8 the name goes to cell (0,8), the value to
				// (rowNum,8), and totalCol becomes 9. If totalCol is 5 or less the loop never runs
				// and nothing is added.
				if (i == totalCol - 1) {
					edc.createCellValue(0, totalCol, name);
					edc.createCellValue(rowNum, totalCol, value);
					Reporter.log("您在第" + (rowNum + 1) + "行，新增第" + (totalCol + 1)
							+ "列，新设置的参数对为：" + name + "=" + value, true);
					flag = true;
				}
			}
		} else {
			Reporter.log("您输入的行数已经超出范围。", true);
		}
		// The workbook is saved after this on every call, including out-of-range rows.
		if(flag){
			totalCol ++;
		}
		// 重新保存带有新增列的Excel表格
		edc.saveExcel(paramFilePath); //刷新

		Reporter.log("您的参数Excel动态添加变量参数后保存成功。", true);
	}

	/**
	 * Column 4 is read with no row-range check.
	 */
	public String getValidationString(int rowNum) {
		////从Excel表格第5列获取相应行的校验字符串
		return edc.getCellData(rowNum, 4);
	}
	
	public ExcelDataSource getEdc() {
		return edc;
	}

	/**
	 * @description 根据字段拿字段值，若字段值为空或字段不存在，则返回空字符串
	 * @param rowNum
	 * @param fieldName
	 * @return String |
	 */
	public String getCellValueByName(int rowNum, String fieldName) {
		String currKey = "";
		String value = "";
		if (rowNum < totalRow) {
			////从配置的起始列开始读取Excel表中的参数
			int INITIATE_COLUMN_INDEX = Integer.parseInt(SystemConfig.getConfigInfomation("INITIATE_COLUMN_INDEX"));
			for (int i = INITIATE_COLUMN_INDEX; i < totalCol; i++) {
				// 读取Excel表格中参数对的参数名称
				currKey = edc.getCellData(0, i);
				// Header names are compared ignoring case.
				if (fieldName.toLowerCase().contentEquals(currKey.toLowerCase())) {
					Reporter.log("您指定的" + fieldName + "字段在Excel数据源中的第" + (i + 1) + "列。", true);
					// 判断单元格是否为空
					if(edc.excelGetCell(rowNum, i)==null){
						Reporter.log("您指定的第" + (rowNum + 1) + "行，第" + (i + 1)
								+ "列 的值为空值。", true);
						break;
					} else {
						value = edc.getCellData(rowNum, i);
						Reporter.log("您指定的第" + (rowNum + 1) + "行，第" + (i + 1) + "列 的值为: " + value, true);
						break;
					}
				}
				// Logs the not-found message only after the last column is passed with no match.
				if (i == totalCol - 1) {
					Reporter.log("您所要获取的" + fieldName + "字段在Excel数据源中不存在。", true);
				}
			}
		} else {
			Reporter.log("您输入的行数已经超出范围。", true);
		}
		return value;
	}
	
	public void test(){
		// Starts at 1 to skip the header row of parameter names.
		for(int i=1; i<totalRow; i++){
			getCaseName(i);
			getHostName(i);
			getUri(i);
			getParamList(i);
		}
	}
}

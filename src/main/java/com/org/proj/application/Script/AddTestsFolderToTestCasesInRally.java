/*
 * Reads test case IDs and test folder IDs from a spreadsheet, sets each test case's Project and
 * TestFolder through Rally REST queries and updates, and writes a copy of the rows with a status
 * column to a results workbook. A second entry point moves every test case in fixed source folders
 * into one destination folder. The static restApi client is shared by all helpers: each public
 * entry point creates it first and closes it last, so the helpers work only between those two
 * calls. headersList carries the input header row to the writer, which appends the status header
 * to it.
 */
package com.org.proj.application.Script;

import com.google.gson.JsonObject;
import com.org.proj.application.Logger.LogHandler;
import com.org.proj.application.helper.RetrievePropertyFileInfo;
import com.rallydev.rest.RallyRestApi;
import com.rallydev.rest.request.QueryRequest;
import com.rallydev.rest.request.UpdateRequest;
import com.rallydev.rest.response.QueryResponse;
import com.rallydev.rest.response.UpdateResponse;
import com.rallydev.rest.util.Fetch;
import com.rallydev.rest.util.QueryFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/*
 * Src code to 
 * Add test folder to test cases in Rally.
 */
public class AddTestsFolderToTestCasesInRally {

	/**
	 * Assigned by each public entry point; the static helpers use it without checking, so it must
	 * be set before any of them runs.
	 */
	static RallyRestApi restApi;
	static LogHandler logger=new LogHandler();
	static Class<?> className=AddTestsFolderToTestCasesInRally.class;

	/**
	 * Maps column index to header text from row 0 of the input; its size also picks the column
	 * that receives the status.
	 */
	TreeMap<Integer, String> headersList = new TreeMap<Integer, String>();

	/*
	 * To get the headers from the excel sheets or cells containing values...
	 */
	private static TreeMap<Integer, String> getHeadersFromSheet(Sheet sheet, int rowNumber) {
		// Requires the header row to exist, since the cell iterator is taken from the returned row
		// directly.
		Row row = sheet.getRow(rowNumber);

		TreeMap<Integer, String> headers = new TreeMap<Integer, String>();
		// The iterator visits only defined cells, so keys can have gaps; headers in columns A and
		// C give keys 0 and 2.
		for (Iterator<Cell> cellIterator = row.cellIterator();cellIterator.hasNext();) {
			Cell nextCell = cellIterator.next();
			try
			{
				int columnIndex = nextCell.getColumnIndex();
				String  cellVal= nextCell.getStringCellValue();	  
				headers.put(columnIndex,cellVal);
					 
			}
			catch(Exception e){}
		}
		return headers;
	}

	/*
	 * To get the JSON fields
	 */
	private static String getDetails(JsonObject jsonObj, String fieldName, String subFieldName) {
		// An empty subFieldName reads a top-level field; otherwise the field must be an object
		// holding the subfield. A missing field, JSON null or null argument throws inside the try,
		// and the method returns "".
		try {
			String val = "";
			if (subFieldName.equals("")) {
				val = jsonObj.get(fieldName).getAsString();
			} else {
				val = jsonObj.get(fieldName).getAsJsonObject().get(subFieldName).getAsString();
			}
			// Date-like fields keep only the part before "T" and use slashes, so a value shaped
			// yyyy-MM-ddThh:mm:ss becomes yyyy/MM/dd.
			if ((fieldName.endsWith("Date") || fieldName.equals("LastRun")) && val.contains("T")) {
				val = val.substring(0, val.indexOf("T"));
				if (val.contains("-")) {
					val = val.replace("-", "/");
				}
			}
			return val;
		} catch (Exception e) {
			return "";
		}
	}

	/*
	 * To get the test folder reference id.
	 */
	private static String getTestFolderReference(String testFolderID) throws IOException {

		String reference = "";

		String workspaceRef = "/workspace/1235260212132323";

		QueryRequest portfolioRequest = new QueryRequest("TestFolder");
		portfolioRequest.setLimit(500);
		// Both scope flags are false, so parent and child projects are not searched.
		portfolioRequest.setScopedUp(false);
		portfolioRequest.setScopedDown(false);
		portfolioRequest.setWorkspace(workspaceRef);
		// Matches on FormattedID, and only the first result is used.
		portfolioRequest.setQueryFilter(new QueryFilter("FormattedID", "=", testFolderID));
		QueryResponse portfolioResponse = restApi.query(portfolioRequest);
		
		if(portfolioResponse.getResults().size() > 0) {
			JsonObject testFolderJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
			reference = getDetails(testFolderJsonObject, "_ref", "");
			// Keeps the path from "/testfolder" onward, e.g. ".../v2.0/testfolder/42" gives
			// "/testfolder/42"; a _ref without that segment makes indexOf return -1 and substring
			// throw, which this method does not catch.
			reference = reference.substring(reference.indexOf("/testfolder"), reference.length());
		}
		// Returns "" when no folder matches; callers test for this empty value.
		return reference;
	}
	
	/*
	 * To get the project reference id.
	 */
	private static String getProjectReference(String projectName) throws IOException {

		String reference = "";

		String workspaceRef = "/workspace/12352602121312";

		QueryRequest portfolioRequest = new QueryRequest("Project");
		portfolioRequest.setLimit(500);
		portfolioRequest.setScopedUp(false);
		portfolioRequest.setScopedDown(false);
		portfolioRequest.setWorkspace(workspaceRef);
		// Matches the project by exact name, and the first match wins when several share it.
		portfolioRequest.setQueryFilter(new QueryFilter("Name", "=", projectName));
		QueryResponse portfolioResponse = restApi.query(portfolioRequest);
		
		if(portfolioResponse.getResults().size() > 0) {
			JsonObject projectJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
			reference = getDetails(projectJsonObject, "_ref", "");
			// Trims the _ref in the same way as the folder lookup, keeping the part from
			// "/project" onward.
			reference = reference.substring(reference.indexOf("/project"), reference.length());
		}
		return reference;
	}

	/*
	 * To set the test folder and project of a test case
	 */
	private static String addTestFoldertoTestCaseInRally(String testCaseID, String testFolderID, 
			String projectName) throws URISyntaxException, IOException {
			
		String workspaceRef = "/workspace/123526081290";

		// Any exception from the queries or reference trimming below ends in "Failed", and that
		// string is written into the results sheet.
		try {
			QueryRequest tcRequest = new QueryRequest("TestCase");
			tcRequest.setWorkspace(workspaceRef);
			tcRequest.setQueryFilter(new QueryFilter("FormattedID", "=", testCaseID));
			QueryResponse tcQueryResponse = restApi.query(tcRequest);

			// A zero count means the ID was not found; logger.error only logs here, and its
			// returned exception is dropped.
			if(tcQueryResponse.getTotalResultCount() == 0) {
				logger.error(className, "Cannot find tag: " + testCaseID);
				return "Failed";
			}
			
			JsonObject tcJsonObject = tcQueryResponse.getResults().get(0).getAsJsonObject();
			String testCaseRef = getDetails(tcJsonObject, "_ref", "");
			// The trimmed "/testcase/..." path is the target that UpdateRequest expects.
			testCaseRef = testCaseRef.substring(testCaseRef.indexOf("/testcase"), testCaseRef.length());

			String projectReference = getProjectReference(projectName);
			String testFolderReference = getTestFolderReference(testFolderID);
			// Both lookups finish before the check, and no update is sent unless both resolved.
			if(projectReference.equals("") || testFolderReference.equals("")) {
				logger.error(className, "Cannot find test folder or project : " + testFolderID + ", " + projectName);
				return "Failed";
			}

			// The update body carries only Project and TestFolder.
			JsonObject tcUpdate = new JsonObject();
			tcUpdate.addProperty("Project", projectReference);
			tcUpdate.addProperty("TestFolder", testFolderReference);

			UpdateRequest updateRequest = new UpdateRequest(testCaseRef, tcUpdate);
			UpdateResponse updateResponse = restApi.update(updateRequest);
			
			// A rejected update returns "Failed" without a log entry.
			if(!updateResponse.wasSuccessful()) {
				return "Failed";
			}
			
			logger.info(className, "Successfully updated : " + testCaseID);
			
		} catch (Exception e) {
			return "Failed";
		}
	
		return "Passed";
	}

	/*
	 * To move the test cases of the source folder to the destination folder
	 */
	private static void moveTestCasesFromOneFolderToAnother(String sourceFolderID, 
			String destinationFolderID, String projectName) throws IOException {
	
		// Resolves the destination folder and the project once, before any test case is touched,
		// so that a bad target stops the whole move.
		String destinationFolderReference = getTestFolderReference(destinationFolderID);
		String projectReference = getProjectReference(projectName);
		if(destinationFolderReference.equals("") || projectReference.equals("")) {
			logger.error(className, "Cannot find test folder or project : " + destinationFolderID + ", " + projectName);
			return;
		}

		getTestCasesFromTestFolder(sourceFolderID, destinationFolderReference, 
				projectReference);
	}
	
	/*
	 * To move the test cases between the fixed test folders
	 */
	public void moveTestCasesFromOneFolderToAnother() throws Exception {
		
		// Unlike the spreadsheet run, this path sets no proxy.
		restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl),
				GlobalVariables.rallyApiKey);
		
		// Each call moves the test cases of one source folder into the same destination folder
		// under the same project name.
		moveTestCasesFromOneFolderToAnother("TF5568", "TF5576", "AHM IT");
		moveTestCasesFromOneFolderToAnother("TF5569", "TF5576", "AHM IT");
		restApi.close();
		
		
	}
	
	/*
	 * To move all test cases of a test folder to the destination folder and project
	 */
	private static boolean getTestCasesFromTestFolder(String testFolderID,
			String destinationFolderReference,String projectReference) throws IOException { 

		// Never assigned after this line, so the method returns false in every case.
		boolean success = false;

		String workspaceRef = "/workspace/123526081290";

		try {

			QueryRequest portfolioRequest = new QueryRequest("TestFolder");
			// The folder is looked up by FormattedID, and only the first match is used.
			portfolioRequest.setLimit(5000);
			portfolioRequest.setScopedUp(false);
			portfolioRequest.setScopedDown(false);
			portfolioRequest.setWorkspace(workspaceRef);
			portfolioRequest.setQueryFilter(new QueryFilter("FormattedID", "=", testFolderID));
			
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			
			if (portfolioResponse.getResults().size() > 0) {
				
				JsonObject testFolderJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
				
				// Builds the query from the folder's TestCases collection object, so the request
				// lists that collection's members.
				QueryRequest testCaseRequest = new QueryRequest(testFolderJsonObject.getAsJsonObject("TestCases"));
				testCaseRequest.setFetch(new Fetch("FormattedID", "Testcase",
						"TestFolder", "Parent", "Project", "Name"));
				// Caps the test cases fetched in one query; the logged total can be larger than
				// what the loop visits.
				testCaseRequest.setLimit(3000);
				
				QueryResponse testCaseResponse = restApi.query(testCaseRequest);
				
				logger.info(className, testFolderID + " Test cases to be moved  : " + testCaseResponse.getTotalResultCount());
				
				JsonObject tcUpdate; 
				System.out.println(testFolderID+"---testCaseResponse.getTotalResultCount()---"+testCaseResponse.getTotalResultCount());
				
				// Loops over the results actually returned, not over getTotalResultCount.
				for (int i = 0; i < testCaseResponse.getResults().size(); i++) {
					
					JsonObject testCaseJsonObject = testCaseResponse.getResults().get(i).getAsJsonObject();
					String formattedID = getDetails(testCaseJsonObject, "FormattedID", "");
					
					// Reads _ref directly rather than through getDetails, so a missing _ref
					// throws; the outer catch then stops the loop for the remaining test cases.
					String testCaseRef = testCaseJsonObject.get("_ref").getAsString();
					testCaseRef = testCaseRef.substring(testCaseRef.indexOf("/testcase"), testCaseRef.length());
					
					tcUpdate = new JsonObject();
					tcUpdate.addProperty("Project", projectReference);
					tcUpdate.addProperty("TestFolder", destinationFolderReference);

					UpdateRequest updateRequest = new UpdateRequest(testCaseRef, tcUpdate);
					UpdateResponse updateResponse = restApi.update(updateRequest);
					
					if(updateResponse.wasSuccessful()) {			
						logger.info(className, i+" Successfully updated test case: " + formattedID);
						System.out.println(i+" Successfully updated test case: " + formattedID);
					} else {
						System.out.println("Error");
					}
				}					
			}
		}
		catch(Exception e)
		{
			System.out.println("---e--------"+e);
		}

		return success;
	}
	/*
	 * To set the test folders of the test cases listed in the excel sheet
	 */
	public void addTestFoldertoTestCaseInRally() throws Exception {
		
		TreeMap<Integer, TreeMap<Integer, String>> results = new TreeMap<Integer, TreeMap<Integer, String>>();
		
		restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl),
				GlobalVariables.rallyApiKey);
		
		// The proxy is applied only when the setProxy flag is on.
		if (GlobalVariables.setProxy) {
			restApi.setProxy(new URI(GlobalVariables.rallyProxy));
		}
		
		// The extension check only looks at the name; the file's contents are not examined.
		if ((!GlobalVariables.testCaseListFile.endsWith(".xls")) && (!GlobalVariables.testCaseListFile.endsWith(".xlsx"))) {
			logger.error(className, GlobalVariables.testCaseListFile + " is not valid. Only .xls and .xlsx formats were supported.");
			logger.info(className, "Execution terminated...........");
		} else {
			
			File file = new File(GlobalVariables.testCaseListFile);
			if (file.exists()) {
				
				if (GlobalVariables.testCaseListFile.endsWith(".xls") || GlobalVariables.testCaseListFile.endsWith(".xlsx")) {
					
					FileInputStream inputStream = new FileInputStream(new File(GlobalVariables.testCaseListFile));
			 
					// WorkbookFactory opens both .xls and .xlsx, so one code path reads either
					// format.
					Workbook workbook = WorkbookFactory.create(inputStream);
			        // The data must be on a sheet named "Sheet1".
			        Sheet sheet = workbook.getSheet("Sheet1");

			        headersList = getHeadersFromSheet(sheet, 0);
				 
			        TreeMap<Integer, TreeMap<Integer, String>> contents = new TreeMap<Integer, TreeMap<Integer, String>>();
			        // Data starts at row 1 and runs through getLastRowNum inclusive; undefined
			        // rows are skipped, so the keys in contents are the sheet's own row indexes.
			        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			        	Row row = sheet.getRow(i);
			        	if (row == null) {
			        		continue;
			        	}
			        	TreeMap<Integer, String> info = new TreeMap<Integer, String>();

			        	for (Iterator<Cell> cellIterator = row.cellIterator();cellIterator.hasNext();) {
			        		Cell nextCell = cellIterator.next();
			        		try
			        		{
			        			int columnIndex = nextCell.getColumnIndex();
			        			String  cellVal= nextCell.getStringCellValue();	  
			        			// Blank text and non-text cells are dropped, so a column can be
			        			// absent from info even when its header exists.
			        			if(!cellVal.trim().equals(""))
			        			info.put(columnIndex,cellVal);
			        		}
			        		catch(Exception e){}
			        	}
			        	// A row with no usable text cells is still stored, as an empty map, and is
			        	// later marked Failed.
			        	contents.put(i, info);
			        }
			        workbook.close();
			        inputStream.close();
				 
					if (contents.size() > 0) {
						for (Map.Entry<Integer, TreeMap<Integer, String>> entry : contents.entrySet()) {
							int key = entry.getKey();
							String testCaseID ="";
							String testFolderID ="";
					
							TreeMap<Integer, String> inputs = entry.getValue();
					
							TreeMap<Integer, String> content = new TreeMap<Integer, String>();
							
							for (Map.Entry<Integer, String> entries : inputs.entrySet()) {
								// Column 0 holds the test case ID and column 1 the test folder ID;
								// other columns are copied through unchanged.
								if (entries.getKey() == 0) {
							  		testCaseID = entries.getValue();
								} else if (entries.getKey() == 1) {
							  		testFolderID = entries.getValue();
								}
							}
							// A row missing either ID gets "Failed" without any call to Rally.
							if(testCaseID.trim().equals("") || testFolderID.trim().equals(""))
							{
								content.putAll(inputs);
								// The status goes at column headersList.size(), which is the first
								// column after the headers only when they fill columns from 0 with
								// no gaps; headers in columns 0, 1 and 2 put the status in column
								// 3.
								content.put(headersList.size(), "Failed");
							}
							else
							{
								content.putAll(inputs);
						 		
						 		// Every row uses the same fixed project name.
						 		String status = addTestFoldertoTestCaseInRally(testCaseID,testFolderID, "AHM IT");
						 	
							content.put(headersList.size(), status);
						 	}
						 	// Results are keyed by source row index, so each output row lines up
						 	// with its input row.
						 	results.put(key, content);
						}				 
						String fileName = GlobalVariables.getFilePath("/references/Results.xlsx");
						// Runs only when at least one data row was read.
						generateResultsForTestFolders(fileName, results); 
					}
				} else {
					logger.error(className, "Error retrieving test cases and test sets from the excel.");
				}
			}
			logger.info(className, "Execution completed successfully...........");
		}
		restApi.close();
	}

	private void generateResultsForTestFolders(String reportFile, TreeMap<Integer, TreeMap<Integer, String>> results) throws IOException {

		boolean success = false;

		File file = new File(reportFile);
		// An existing report is deleted first, because the writer creates the file only when none
		// exists; if the delete fails, no results are written.
		if (file.exists()) {
			success = file.delete();
		} else {
			success = true;
		}

		if (success) {
			generateExcelSheetAndAddResults(reportFile, results);
		}
	}

	private boolean generateExcelSheetAndAddResults(String fileName,TreeMap<Integer, 
			TreeMap<Integer, String>> results) throws IOException {
	
		boolean success = false;

 		HSSFSheet hssfSheet = null;
		HSSFWorkbook hssfWorkbook = null;
		XSSFSheet xssfSheet = null;
		XSSFWorkbook xssfWorkbook = null;

		File file = new File(fileName);
		// Writes nothing when the file already exists.
		if (!file.exists()) {
			file.createNewFile();
			FileOutputStream fileOut = null;
 
			try {
				boolean isXLS = false;
				fileOut = new FileOutputStream(fileName);
				// The "xls" test comes first and does not match ".xlsx" names. A name ending in
				// neither leaves both workbooks null, and the NullPointerException is caught
				// below.
				if (fileName.endsWith("xls")) {
					isXLS = true;
					hssfWorkbook = new HSSFWorkbook();
				} else if (fileName.endsWith("xlsx")) {
					xssfWorkbook = new XSSFWorkbook();
				}
					Row row = null;
					int lastRows = 0;

					// This changes the shared headersList, adding the status header at the next
					// index so it matches the column used for each row's status.
					headersList.put(headersList.size(), "Rally Update Status");
				 
					if (isXLS) {
						hssfSheet = hssfWorkbook.createSheet("Sheet1");
						row = hssfSheet.createRow(0);
						// lastRows is 0 right after row 0 is created, so a result from input row 3
						// goes to output row 3.
						lastRows = hssfSheet.getLastRowNum();
					} else {
						xssfSheet = xssfWorkbook.createSheet("Sheet1");
						row = xssfSheet.createRow(0);
						lastRows = xssfSheet.getLastRowNum();
					}
					
					for (Map.Entry<Integer, String> entry1 : headersList.entrySet()) {
							int key1 = entry1.getKey();
							Cell cell = row.createCell(key1);
							cell.setCellValue(entry1.getValue());
					}
					
					for (Map.Entry<Integer, TreeMap<Integer, String>> entry : results.entrySet()) {
						int key = entry.getKey();
						TreeMap<Integer, String> contents = entry.getValue();

						if (isXLS) {
							row = hssfSheet.createRow(lastRows + key);
						} else {
							row = xssfSheet.createRow(lastRows + key);
						}
						for (Map.Entry<Integer, String> entry2 : contents.entrySet()) {
							int key1 = entry2.getKey();
							Cell cells = row.createCell(key1);
							cells.setCellValue(entry2.getValue());
						}
					}
					
					if (isXLS) {
						hssfWorkbook.write(fileOut);
					} else {
						xssfWorkbook.write(fileOut);
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The stream is closed whether or not the write succeeded.
			fileOut.close();
		}
		return success;
	}
	
	/*
	 * To run the wrapper class
	 */
	public static void main(String[] args) throws Exception {
		// Reads the property file from the references folder under the working directory, and
		// backslashes are turned into forward slashes.
		String path = System.getProperty("user.dir") + "/references/system.properties";   //rally project properties
		path = path.replace("\\", "/");

		boolean readPropertySuccess = RetrievePropertyFileInfo.readPropertyFileData(path);
		
		// Only the spreadsheet run is started, and only when the property read returns true.
		if(readPropertySuccess)
		{
			AddTestsFolderToTestCasesInRally addFoldersToTestCases = new AddTestsFolderToTestCasesInRally();
			addFoldersToTestCases.addTestFoldertoTestCaseInRally();
		}
	}
}

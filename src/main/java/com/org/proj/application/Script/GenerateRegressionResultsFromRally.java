/*
 * Builds a regression spreadsheet from Rally test folders, test cases and their results for one
 * release and iteration. main loads the property file, opens a RallyRestApi and hands the
 * command-line test folder IDs to getRegressionDetails, which fills the instance fields in a fixed
 * order. projectNamesList comes first, then testSetIDs (filtered by those project names), then
 * resultsInfo with one row map per test case or empty folder. Rows stay as maps from report column
 * name to text until the end, when reportColumns turns them into column indexes and they are
 * written to references/testSets.xlsx. The fields are never cleared, so calling
 * getRegressionDetails twice on one instance appends to the earlier names, IDs and rows.
 */
package com.org.proj.application.Script;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.org.proj.application.Logger.LogHandler;
import com.org.proj.application.helper.RetrievePropertyFileInfo;
import com.rallydev.rest.RallyRestApi;
import com.rallydev.rest.request.QueryRequest;
import com.rallydev.rest.response.QueryResponse;
import com.rallydev.rest.util.Fetch;
import com.rallydev.rest.util.QueryFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class GenerateRegressionResultsFromRally {
	
	LogHandler logger = new LogHandler();
	/**
	 * Formatted IDs of test sets in the configured release and iteration whose project is in
	 * projectNamesList; a test case result counts only when its test set ID is in this list.
	 */
	ArrayList<String> testSetIDs = new ArrayList<String>();
	/**
	 * The configured project name followed by its child and grandchild project names; only test
	 * sets from these projects are kept.
	 */
	ArrayList<String> projectNamesList = new ArrayList<String>();
	Class<?> className = GenerateRegressionResultsFromRally.class;
	/**
	 * Rows per test folder ID, each value a TreeMap<Integer, Object> numbered from 1; the TreeMap
	 * sorts folder IDs as strings, and that is the order the folders appear in the sheet.
	 */
	TreeMap<String, Object> resultsInfo = new TreeMap<String, Object>();
	/**
	 * Maps a row key such as "Test Case Name" to its zero-based column index; it is replaced from
	 * GlobalVariables before anything is written, and row fields with no entry here are dropped
	 * from the sheet.
	 */
	TreeMap<String, Integer> reportColumns = new TreeMap<>();
	
	/**
	 * Reads a top-level field, or the named field of a nested object when subFieldName is
	 * non-empty, as a string. Any failure, such as a missing field, a JSON null or a value that is
	 * not an object, yields an empty string, so callers get no exception from here.
	 */
	private String getDetails(JsonObject jsonObj, String fieldName, String subFieldName) {
		try {
			String val = "";
			
			if(subFieldName.equals("")) {
				val = jsonObj.get(fieldName).getAsString();
			} else {
				val = jsonObj.get(fieldName).getAsJsonObject().get(subFieldName).getAsString();
			}
			
			// Reduce timestamps to a yyyy/MM/dd date
			if(fieldName.endsWith("Date") || fieldName.equals("LastRun")) {
				// Only values containing a T are trimmed: the text before the first T is kept and
				// every dash becomes a slash, so a value shaped yyyy-MM-ddThh:mm:ss becomes
				// yyyy/MM/dd; values without a T are returned unchanged.
				if(val.contains("T")) {
					val = val.substring(0, val.indexOf("T"));
					
					if(val.contains("-")) {
						val = val.replace("-", "/");
					}
				}
			}
			return val;
		} catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * Queries the Project named by GlobalVariables.projectName in the fixed workspace, then its
	 * Children and each child's Children, adding every name to projectNamesList after the
	 * configured name. Only two levels below the project are read. The returned map is not filled;
	 * the caller uses only the side effect on projectNamesList.
	 */
	private TreeMap<String, Object> getProjectDetails(RallyRestApi restApi) {
		projectNamesList.add(GlobalVariables.projectName);
		TreeMap<String, Object> initiatives = new TreeMap<>();
		try {
			QueryRequest portfolioRequest = new QueryRequest("Project");
			portfolioRequest.setLimit(100);
			portfolioRequest.setScopedUp(false);
			portfolioRequest.setScopedDown(false);
			portfolioRequest.setFetch(new Fetch("Children"));
			portfolioRequest.setWorkspace("/workspace/123526081290");
			portfolioRequest.setQueryFilter(new QueryFilter("Name", "=", GlobalVariables.projectName));
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			// get(0) throws when no project has that name; the catch below logs it and leaves only
			// the names already added.
			JsonObject portfolioJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
			QueryRequest childrenRequest = new QueryRequest(portfolioJsonObject.getAsJsonObject("Children"));
			childrenRequest.setFetch(new Fetch("Name", "Children"));
			QueryResponse childrenResponse = restApi.query(childrenRequest);
			for (int ix = 0; ix < childrenResponse.getResults().size(); ix++) {
				JsonObject featureJsonObject = childrenResponse.getResults().get(ix).getAsJsonObject();
				String children = getDetails(featureJsonObject,"Name","");
				projectNamesList.add(children);
				QueryRequest subChildrenRequest = new QueryRequest(featureJsonObject.getAsJsonObject("Children"));
				subChildrenRequest.setFetch(new Fetch("Name"));
				QueryResponse subChildrenResponse = restApi.query(subChildrenRequest);
				for (int iy = 0; iy < subChildrenResponse.getResults().size(); iy++) {
					JsonObject childrenJsonObject = subChildrenResponse.getResults().get(iy).getAsJsonObject();
					String subChildren = getDetails(childrenJsonObject,"Name","");
					projectNamesList.add(subChildren);
				}
		
			}
			if (projectNamesList.size() > 0) {
				logger.info(className, "Successfully retrieved all the subprojects listed below for project "
						+ GlobalVariables.projectName);
				logger.info(className, "[" + projectNamesList.size() + "]" + " " + projectNamesList);
			} else {
				logger.info(className, "No sub projects found for project " + projectNamesList);
			}
		} catch (Exception e) {
			logger.error(className, "Error occurred while retrieving the sub projects for project " + projectNamesList);
		}
		return initiatives;
	}
	
	/**
	 * Keeps a test set from the release and iteration query only when its project name is in
	 * projectNamesList and its release name equals GlobalVariables.releaseID, so getProjectDetails
	 * must run first. IDs are appended to the field, and a failure part way keeps those already
	 * added.
	 */
	private void getTestSetsByReleaseName(RallyRestApi restApi, String releaseName, String iteration) {
		try {
			QueryRequest portfolioRequest = new QueryRequest("TestSet");
			portfolioRequest.setWorkspace("/workspace/123526081290");
			portfolioRequest.setFetch(new Fetch("FormattedID", "Release", "Project", "Iteration"));
			portfolioRequest.setQueryFilter(new QueryFilter("Release.Name", "=", releaseName).and(new QueryFilter("Iteration.Name", "=", iteration)));
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			for (int i = 0; i < portfolioResponse.getResults().size(); i++) {
				JsonObject portfolioJsonObject = portfolioResponse.getResults().get(i).getAsJsonObject();
				String formattedID = getDetails(portfolioJsonObject, "FormattedID", "");
				String projectName = getDetails(portfolioJsonObject, "Project", "_refObjectName");
				String releaseId = getDetails(portfolioJsonObject, "Release", "_refObjectName");
				
				if(projectNamesList.contains(projectName)) {
					if(releaseId.equals(GlobalVariables.releaseID)) {
						testSetIDs.add(formattedID);
					}
				}
			}
			if (testSetIDs.size() > 0) {
				logger.info(className, "Successfully retrieved all the test sets for iteration "
						+ iteration);
				logger.info(className, "[" + testSetIDs.size() + "]" + " " + testSetIDs);
			} else {
				logger.info(className, "No test sets found for iteration " + iteration);
			}
		} catch (Exception e) {
			logger.error(className, "Error occurred while retrieving the test sets for iteration " + iteration);
		}
	}
	
	/**
	 * Builds one row map per test case in a leaf test folder and appends them to details under
	 * keys details.size()+1, so numbering continues from rows already added for the same
	 * regression folder. The TestCases collection is fetched with its reported count as the limit.
	 * An exception escaping the inner catches ends the loop; rows added before it stay in details,
	 * which is returned either way.
	 */
	private TreeMap<Integer, Object> getTestCasesDetails(TreeMap<Integer, Object> details, RallyRestApi restApi, JsonObject jsonObj, String iteration, int testcasesCounts,
			String testFolderID, String parentFolderName, String applicationFolderID, String applicationName, String releaseFolderID, String releaseFolderName) {
		try {
			QueryRequest testCaseRequest = new QueryRequest(jsonObj.getAsJsonObject("TestCases"));
			testCaseRequest.setLimit(testcasesCounts);
			testCaseRequest.setFetch(new Fetch("Name", "FormattedID", "CreationDate", "LastUpdateDate", "Owner", "LastVerdict", "LastRun", "Type", "Method", "Priority", "TestSets", "Results"));
			JsonArray testCasesArr = restApi.query(testCaseRequest).getResults();
			for(int x = 0 ; x < testCasesArr.size() ; x++) {
				TreeMap<String, String> info = new TreeMap<>();
				JsonObject testCaseJsonObject =  testCasesArr.get(x).getAsJsonObject();

				// Keys are the report column names looked up later in reportColumns; the folder
				// fields repeat on every row so each sheet row stands alone.
				info.put("*Iteration", iteration);
				info.put("Regression ID", testFolderID);
				info.put("Regression Name", parentFolderName);
				info.put("Application ID*", applicationFolderID);
				info.put("Application Name*", applicationName);
				info.put("Release ID*", releaseFolderID);
				info.put("Release Name*", releaseFolderName);
				info.put("Method", getDetails(testCaseJsonObject, "Method", ""));
				info.put("Test Case Name", getDetails(testCaseJsonObject, "Name", ""));
				info.put("Creation Date", getDetails(testCaseJsonObject, "CreationDate", ""));
				info.put("Last Updated Date", getDetails(testCaseJsonObject, "LastUpdateDate", ""));
				info.put("Owner", getDetails(testCaseJsonObject, "Owner", "_refObjectName"));
				info.put("Type", getDetails(testCaseJsonObject, "Type", ""));
				info.put("*Priority", getDetails(testCaseJsonObject, "Priority", ""));

				// Count is read through the JSON element's text; a missing TestSets object throws
				// here and the outer catch stops the remaining test cases of this folder.
				int testSets = Integer.parseInt(testCaseJsonObject.getAsJsonObject("TestSets").get("Count").toString());
				if(testSets > 0) {
					try {
						QueryRequest testSetRequest = new QueryRequest(testCaseJsonObject.getAsJsonObject("TestSets"));
						testSetRequest.setLimit(testSets);
						testSetRequest.setFetch(new Fetch("Name", "FormattedID", "Release", "Iteration"));
						// This filter reads GlobalVariables.releaseID and
						// GlobalVariables.iteration rather than the iteration parameter; when
						// several test sets match, the last one's name and ID stay in the row.
						testSetRequest.setQueryFilter(new QueryFilter("Release.Name", "=", GlobalVariables.releaseID).and(new QueryFilter("Iteration.Name", "=", GlobalVariables.iteration)));
						JsonArray testSetArr = restApi.query(testSetRequest).getResults();
						if(testSetArr.size()>0) {
							for(int y = 0 ; y < testSetArr.size() ; y++) {
								JsonObject testSetJsonObject =  testSetArr.get(y).getAsJsonObject();
								String testSetName = getDetails(testSetJsonObject, "Name", "");
								String testSetID = getDetails(testSetJsonObject, "FormattedID", "");

								info.put("*Test Set ID", testSetID);
								info.put("*Test Set Name", testSetName);							
							}
						}
					} catch(Exception e) {
						System.out.println("---e----TestSets----" + e);
					}
				}
				
				
				// found records whether any result belongs to a test set in testSetIDs; without
				// one, the Last Run and Last Verdict columns are set blank below.
				boolean found = false;
				int results = Integer.parseInt(testCaseJsonObject.getAsJsonObject("Results").get("Count").toString());
				if(results > 0) {
					try {
						QueryRequest resultsRequest = new QueryRequest(testCaseJsonObject.getAsJsonObject("Results"));
						resultsRequest.setLimit(results);
						resultsRequest.setFetch(new Fetch("TestSet", "Name", "FormattedID", "TestCases", "Verdict", "Date"));
						JsonArray resultsArr = restApi.query(resultsRequest).getResults();
						if(resultsArr.size()>0) {
							for(int y = 0 ; y < resultsArr.size() ; y++) {
								JsonObject resultJsonObject =  resultsArr.get(y).getAsJsonObject();
								String testSetName = getDetails(resultJsonObject, "TestSet","Name");
								String testSetID = getDetails(resultJsonObject, "TestSet","FormattedID");
								String date = getDetails(resultJsonObject, "Date","");
								
								// Results are scanned in returned order and the first whose test
								// set is in testSetIDs wins; its test set replaces the one chosen
								// above, and the result date replaces Last Updated Date.
								if(testSetIDs.contains(testSetID)) {
									found = true;
									QueryRequest testCaseRequest1 = new QueryRequest(resultJsonObject.getAsJsonObject("TestSet").getAsJsonObject("TestCases"));
									testCaseRequest1.setLimit(200);
									// Re-queries this test case inside the matched test set to
									// read LastRun and LastVerdict from there.
									testCaseRequest1.setQueryFilter(new QueryFilter("FormattedID", "=", testCaseJsonObject.get("FormattedID").getAsString()));
									testCaseRequest1.setFetch(new Fetch("Name", "FormattedID", "CreationDate", "LastUpdateDate", "Owner", "LastVerdict", "LastRun", "Type", "Method", "Priority"));
									JsonArray testCaseArr = restApi.query(testCaseRequest1).getResults();
									
									info.put("Last Run", getDetails(testCaseArr.get(0).getAsJsonObject(), "LastRun", ""));
									info.put("Last Verdict", getDetails(testCaseArr.get(0).getAsJsonObject(), "LastVerdict", ""));
									info.put("*Test Set Name", testSetName);
									info.put("*Test Set ID", testSetID);
									info.put("Last Updated Date", date);
									break;
								}								
							}
						}
					} catch(Exception e) {
						System.out.println("---e---Results-----"+e);
					}
				}
				
				if(!found) {
					info.put("Last Run", "");
					info.put("Last Verdict", "");
				}
				info.put("Test Case ID", testCaseJsonObject.get("FormattedID").getAsString());
				
				details.put(details.size()+1, info);
				
				// Progress output: with 250 test cases this prints 100 and 200 as it goes, then
				// 250 and a newline after the last one.
				if(x%100 == 0 && x > 0) {
					System.out.print(x + " ");
				}
				
				if(x == testCasesArr.size()-1) {
					System.out.print(x+1 + "\n");
				}
			}
		} catch (Exception e) {
			logger.error(className, "Error occurred while retrieving the test cases of test folder " + releaseFolderID + " : " + e);
		}
		return details;
	}
	
	/**
	 * Gathers project names and test set IDs first, because test case rows depend on both. It then
	 * walks each folder ID through three levels: the regression folder, its application folders
	 * and their release folders holding test cases. A level with nothing below it still gives one
	 * row with the fields known so far, so empty folders show in the sheet. Each folder ID gets a
	 * fresh details map numbered from 1; a failure inside one folder is logged, its partial rows
	 * are dropped and the next ID is processed.
	 */
	public void getRegressionDetails(RallyRestApi restApi, ArrayList<String> testFolderIDs, String releaseID, String iteration) throws IOException {
		String testFolderID = "";
		TreeMap<String, String> folderInfo = null;
		TreeMap<String, String> applicationInfo = null;
		TreeMap<String, String> projectInfo = null;
		TreeMap<Integer, Object> details = new TreeMap<>();
		
		getProjectDetails(restApi);
		reportColumns = GlobalVariables.reportRegressionColumns;
		getTestSetsByReleaseName(restApi, releaseID, iteration);
		Iterator<String> itr = testFolderIDs.iterator();
		while(itr.hasNext()) {
			// IDs are trimmed, so arguments with surrounding spaces still match FormattedID
			// exactly.
			testFolderID = itr.next().trim();
			details = new TreeMap<>();
			try {
				QueryRequest testFolderRequest = new QueryRequest("TestFolder");
				testFolderRequest.setWorkspace("/workspace/123526081290");
				testFolderRequest.setQueryFilter(new QueryFilter("FormattedID", "=", testFolderID));
				testFolderRequest.setFetch(new Fetch("Name","Project","DirectChildrenCount","Children"));
				QueryResponse testFolderResponse = restApi.query(testFolderRequest);
				// An ID with no matching folder leaves details empty, so nothing is stored for it
				// in resultsInfo.
				if(testFolderResponse.getResults().size() > 0) {
					JsonObject folderJsonObject = testFolderResponse.getResults().get(0).getAsJsonObject();
					String parentFolderName = getDetails(folderJsonObject,"Name","");
					
					JsonObject childrens = folderJsonObject.get("Children").getAsJsonObject();
					QueryRequest projectTestFolders = new QueryRequest(childrens);
					projectTestFolders.setFetch(new Fetch("FormattedID","Name","Children"));
					JsonArray projectsList = restApi.query(projectTestFolders).getResults();
					if(projectsList.size() > 0) {
						for(int j = 0 ; j < projectsList.size() ; j++) {
							String applicationFolderID = getDetails(projectsList.get(j).getAsJsonObject(), "FormattedID","");
							String applicationName = getDetails(projectsList.get(j).getAsJsonObject(), "Name","");
					
							JsonObject subFolders = projectsList.get(j).getAsJsonObject().get("Children").getAsJsonObject();
							QueryRequest applicationTestFolders = new QueryRequest(subFolders);
							applicationTestFolders.setFetch(new Fetch("FormattedID","Name","Children","TestCases"));
							JsonArray applicationList = restApi.query(applicationTestFolders).getResults();
							if(applicationList.size() > 0) {
								for(int a = 0 ; a < applicationList.size() ; a++) {
									
									String releaseFolderName = getDetails(applicationList.get(a).getAsJsonObject(), "Name", "");
									String releaseFolderID = getDetails(applicationList.get(a).getAsJsonObject(), "FormattedID", "");
									
									// The TestCases count decides between fetching case rows and a
									// single placeholder row for the release folder; it is also
									// passed on as the query limit.
									int testcasesCounts = Integer.parseInt(applicationList.get(a).getAsJsonObject().getAsJsonObject("TestCases").get("Count").toString());
									if(testcasesCounts > 0) {
										JsonObject jsonObj = applicationList.get(a).getAsJsonObject();
										details = getTestCasesDetails(details, restApi, jsonObj, iteration, testcasesCounts, testFolderID, parentFolderName, applicationFolderID, applicationName, releaseFolderID, releaseFolderName);
									} else {
										applicationInfo = new TreeMap<>();
										applicationInfo.put("*Iteration", iteration);
										applicationInfo.put("Regression ID", testFolderID);
										applicationInfo.put("Regression Name", parentFolderName);
										applicationInfo.put("Application ID*", applicationFolderID);
										applicationInfo.put("Application Name*", applicationName);
										applicationInfo.put("Release ID*", releaseFolderID);
										applicationInfo.put("Release Name*", releaseFolderName);
										details.put(details.size()+1, applicationInfo);
									}
								}
							} else {
								// An application folder without subfolders gets one row ending at
								// its application fields.
								folderInfo = new TreeMap<>();
								folderInfo.put("*Iteration", iteration);
								folderInfo.put("Regression ID", testFolderID);
								folderInfo.put("Regression Name", parentFolderName);
								folderInfo.put("Application ID*", applicationFolderID);
								folderInfo.put("Application Name*", applicationName);
								details.put(details.size()+1, folderInfo);
							}
						}
					} else {
						// A regression folder without application folders gets one row with only
						// iteration and regression fields.
						projectInfo = new TreeMap<>();
						projectInfo.put("*Iteration", iteration);
						projectInfo.put("Regression ID", testFolderID);
						projectInfo.put("Regression Name", parentFolderName);
						details.put(details.size()+1, projectInfo);
					}
				}
				if(details.size() > 0) {
					resultsInfo.put(testFolderID, details);
				}
			} catch (Exception e) {
				logger.error(className, "Error occurred while retrieving the regression details of test folder " + testFolderID + " : " + e);
			}
		}
		
		// The sheet is written only after every folder ID has been processed, from everything
		// collected in resultsInfo.
		generateResultsForTestSets(GlobalVariables.getFilePath("/references/testSets.xlsx"));
	}
	
	/**
	 * Deletes any existing report, because generateExcelSheetAndAddResults writes only when the
	 * file is absent; if the delete fails, nothing is written and no error is raised.
	 */
	private void generateResultsForTestSets(String reportFile) throws IOException {
		boolean success = false;
		File file = new File(reportFile);
		if(file.exists()) {
			success = file.delete();
		} else {
			success = true;
		}
		
		if(success) {
			generateExcelSheetAndAddResults(reportFile);
		}
	}
	
	/**
	 * Creates the file and a workbook chosen by suffix, HSSF for xls and XSSF for xlsx, with a
	 * single sheet named after GlobalVariables.releaseID. Row 0 holds the headers from
	 * reportColumns, and each folder's rows follow the last row written so far. Exceptions while
	 * building the workbook are printed rather than thrown.
	 */
	private boolean generateExcelSheetAndAddResults(String fileName) throws IOException {
		boolean success = false;
		File file = new File(fileName);
		if(!file.exists())  {
			file.createNewFile();
			FileOutputStream fileOut = null;
			
			try {
				boolean isXLS = false;
				HSSFSheet hssfSheet = null;
				XSSFSheet xssfSheet = null;
				HSSFWorkbook hssfWorkbook = null;
				XSSFWorkbook xssfWorkbook = null;
				fileOut = new FileOutputStream(fileName);
				
				// The xls test comes first; a name ending in xlsx does not end in xls, so it falls
				// to the second branch.
				if (fileName.endsWith("xls")) {
					isXLS = true;
					hssfWorkbook = new HSSFWorkbook();
				} else if (fileName.endsWith("xlsx")) {
					xssfWorkbook = new XSSFWorkbook();
				}
				
				if (isXLS) {
					hssfSheet = hssfWorkbook.createSheet(GlobalVariables.releaseID);
				} else {
					xssfSheet = xssfWorkbook.createSheet(GlobalVariables.releaseID);
				}
				
				Row row = null;
				if(hssfSheet != null) {
					row = hssfSheet.createRow(0);
				} else {
					row = xssfSheet.createRow(0);
				}
				
				// Each entry's value is the column index and its key the header text.
				for (Map.Entry<String, Integer> entry1 : reportColumns.entrySet()) {
					Cell cell = row.createCell(entry1.getValue());
					cell.setCellValue(entry1.getKey());
				}
				
				int lastRows = 0;
				if(isXLS) {
					lastRows = hssfSheet.getLastRowNum();
				} else {
					lastRows = xssfSheet.getLastRowNum();
				}
				
				Iterator<Map.Entry<String, Object>> iterator = resultsInfo.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, Object> entry = iterator.next();
					
					TreeMap<Integer, Object> contents = addContentsToTheSheetTestSetSpecific((TreeMap<Integer, Object>)entry.getValue());
					if(isXLS) {
						// lastRows is the index of the last row already written and content keys
						// start at 1, so rows follow directly: with only the header, a folder with
						// 3 rows fills rows 1 to 3, and the next folder starts at row 4.
						lastRows = hssfSheet.getLastRowNum();
					} else {
						lastRows = xssfSheet.getLastRowNum();
					}
					
					for (Map.Entry<Integer, Object> entry2 : contents.entrySet()) {
						Row rows = null;
	
						if(isXLS) {
							rows = hssfSheet.createRow(lastRows+entry2.getKey());
						} else {
							rows = xssfSheet.createRow(lastRows+entry2.getKey());
						}
						
						TreeMap<Integer, String> data = (TreeMap<Integer, String>)entry2.getValue();
						for (Map.Entry<Integer, String> info : data.entrySet()) {
							int key1 = info.getKey();
							Cell cells = rows.createCell(key1);
							cells.setCellValue(info.getValue());
						}
					}
				}
				
				if(isXLS) {
					hssfWorkbook.write(fileOut);
				} else {
					xssfWorkbook.write(fileOut);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileOut.close();
		}
		return success;
	}
	
	/**
	 * Turns one folder's rows from name-keyed maps into column-index maps through reportColumns,
	 * dropping fields without a column, and renumbers them 1 to n in the input's key order.
	 */
	private TreeMap<Integer, Object> addContentsToTheSheetTestSetSpecific(TreeMap<Integer, Object> testSetInfo) {
		TreeMap<Integer, Object> contents = new TreeMap<>();
		
		for (Map.Entry<Integer, Object> info : testSetInfo.entrySet()) {
			TreeMap<Integer, String> inputs = new TreeMap<>();
			TreeMap<String, String> details = (TreeMap<String, String>) info.getValue();
			for (Map.Entry<String, String> values : details.entrySet()) {
				if(reportColumns.containsKey(values.getKey())) {
					inputs.put(reportColumns.get(values.getKey()), values.getValue());
				}
			}
			contents.put(contents.size()+1, inputs);
		}
		return contents;
	}

	/*
	 * To run the regression report for the test folder IDs given as arguments
	 */
	public static void main(String[] args) throws Exception {
		// The property file is read from references under the working directory; backslashes
		// become forward slashes so the path uses one separator style.
		String path = System.getProperty("user.dir") + "/references/system.properties";
		path = path.replace("\\", "/");
		boolean readPropertySuccess = RetrievePropertyFileInfo.readPropertyFileData(path);
		if (readPropertySuccess) {
			// The Rally URL, API key, proxy setting, release and iteration all come from
			// GlobalVariables after the property file is read.
			RallyRestApi restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			// Each command-line argument is one test folder FormattedID; with no arguments, the
			// sheet holds only the header row.
			new GenerateRegressionResultsFromRally().getRegressionDetails(restApi, new ArrayList<String>(Arrays.asList(args)),
					GlobalVariables.releaseID, GlobalVariables.iteration);
			restApi.close();
		}
	}
}

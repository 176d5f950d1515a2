/*
 * Reads a spreadsheet of test case and test set IDs, links each test set to its test case through
 * the Rally REST API, and writes a results workbook with one extra status column. main loads the
 * property file, then the instance method reads row 0 as headers into headersList and collects
 * each later row's non-blank string cells by column index. Each row with values in columns 0 and 1
 * gets one Rally call, and the row's status lands at the column index equal to the header count.
 * The report writer deletes any old report, adds the status header to headersList and writes every
 * row at its original row number.
 */
package com.org.proj.application.Script;

import com.google.gson.JsonArray;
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

/**
 * This class helps to update Tests Sets in the corresponding Test Cases
 */
public class AddTestsSetsToTestCasesInRally
{
	static LogHandler logger = new LogHandler();
	static Class<?> className = AddTestsSetsToTestCasesInRally.class;
	
	/**
	 * Maps column index to header text from row 0 of the input sheet; its size is read to place
	 * each row's status before the report writer adds the status header at that same index.
	 */
	TreeMap<Integer, String> headersList = new TreeMap<Integer, String>();

	/**
	 * This method helps to retrieve the column headers from the excel sheet
	 * 
	 * @param sheet
	 * @param rowNumber
	 * @return
	 */
	private static TreeMap<Integer, String> getHeadersFromSheet(Sheet sheet, int rowNumber)
	{
		// The header row must exist; a sheet without row 0 leaves no row to iterate.
		Row row = sheet.getRow(rowNumber);
		TreeMap<Integer, String> headers = new TreeMap<Integer, String>();
		Iterator<Cell> cellIterator = row.cellIterator();
		while (cellIterator.hasNext())
		{
			Cell nextCell = cellIterator.next();
			try
			{
				int columnIndex = nextCell.getColumnIndex();
				// Non-string cells throw here and are skipped by the empty catch, so a numeric
				// header never enters the map.
				String cellVal = nextCell.getStringCellValue();
				headers.put(columnIndex, cellVal);
			}
			catch (Exception e)
			{
			}
		}

		return headers;
	}

	/**
	 * This method helps to add Test Sets in corresponding Test cases in Rally
	 * 
	 * @param testCaseID
	 * @param testSetID
	 * @return
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	private static String addTestSetstoTestCaseInRally(String testCaseID, String testSetID)
			throws URISyntaxException, IOException
	{
		// Both the test set and test case queries are scoped to this workspace reference.
		String workspaceRef = "/workspace/123526081290";
		// A new client is built for every row and closed in the finally block, so no connection
		// outlives one call.
		final RallyRestApi restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);

		if (GlobalVariables.setProxy)
		{
			restApi.setProxy(new URI(GlobalVariables.rallyProxy));
		}
		try
		{
			// Get Test Set Details
			QueryRequest tsRequest = new QueryRequest("TestSet");
			tsRequest.setWorkspace(workspaceRef);
			tsRequest.setQueryFilter(new QueryFilter("FormattedID", "=", testSetID));
			QueryResponse tsQueryResponse = restApi.query(tsRequest);

			// An unknown test set returns Failed before the test case is queried or changed.
			if (tsQueryResponse.getTotalResultCount() == 0)
			{
				logger.error(className, "Cannot find tag: " + testSetID);
				return "Failed";
			}

			// Only the first match is used when several records share the formatted ID.
			JsonObject tsJsonObject = tsQueryResponse.getResults().get(0).getAsJsonObject();

			// Get Test Case Details
			QueryRequest testCaseRequest = new QueryRequest("TestCase");
			testCaseRequest.setWorkspace(workspaceRef);
			// TestSets must be fetched so its collection reference can be queried next.
			testCaseRequest.setFetch(new Fetch("FormattedID", "Name", "TestSets"));
			testCaseRequest.setQueryFilter(new QueryFilter("FormattedID", "=", testCaseID));
			QueryResponse testCaseQueryResponse = restApi.query(testCaseRequest);

			if (testCaseQueryResponse.getTotalResultCount() == 0)
			{
				logger.error(className, "Cannot find test case : " + testCaseID);
				return "Failed";
			}

			JsonObject testCaseJsonObject = testCaseQueryResponse.getResults().get(0).getAsJsonObject();
			String testCaseRef = testCaseJsonObject.get("_ref").getAsString();
			// Reads the test case's current test sets from their collection reference.
			QueryRequest testsetCollectionRequest = new QueryRequest(testCaseJsonObject.getAsJsonObject("TestSets"));
			testsetCollectionRequest.setFetch(new Fetch("FormattedID"));
			JsonArray testSets = restApi.query(testsetCollectionRequest).getResults();

			// The update replaces the whole TestSets collection, so the new set is appended to the
			// existing ones; sending it alone would drop the earlier links.
			testSets.add(tsJsonObject);

			// Update Test Case with the retrieved Test Set
			JsonObject testCaseUpdate = new JsonObject();
			testCaseUpdate.add("TestSets", testSets);
			UpdateRequest updateTestCaseRequest = new UpdateRequest(testCaseRef, testCaseUpdate);
			UpdateResponse updateTestCaseResponse = restApi.update(updateTestCaseRequest);
			// A rejected update yields Failed; exceptions from the API still propagate after the
			// client is closed.
			if (!updateTestCaseResponse.wasSuccessful())
			{
				return "Failed";
			}

			logger.info(className, "Successfully updated : " + testCaseID);
		}
		finally
		{
			restApi.close();
		}
		return "Passed";
	}

	/**
	 * This method helps to retrieve test set from the excel file and updates the corresponding test case in Rally
	 * 
	 * @throws Exception
	 */
	public void addTestSetstoTestCaseInRally() throws Exception
	{
		// Keyed by input sheet row number; each value maps column index to cell text plus the
		// status column.
		TreeMap<Integer, TreeMap<Integer, String>> results = new TreeMap<Integer, TreeMap<Integer, String>>();

		if (!GlobalVariables.testCaseListFile.endsWith(".xls")
				&& !GlobalVariables.testCaseListFile.endsWith(".xlsx"))
		{
			logger.error(className,
					GlobalVariables.testCaseListFile + " is not valid. Only .xls and .xlsx formats were supported.");
			logger.info(className, "Execution terminated...........");

		}
		else
		{
			File file = new File(GlobalVariables.testCaseListFile);
			if (file.exists())
			{
				// read the .xls and .xlsx formats alike
				if (GlobalVariables.testCaseListFile.endsWith(".xls") || GlobalVariables.testCaseListFile.endsWith(".xlsx"))
				{
					FileInputStream inputStream = new FileInputStream(new File(GlobalVariables.testCaseListFile));
					// WorkbookFactory detects the format from the stream, so .xls and .xlsx share
					// one reading path.
					Workbook workbook = WorkbookFactory.create(inputStream);
					// The input must contain a sheet named exactly Sheet1.
					Sheet sheet = workbook.getSheet("Sheet1");
					headersList = getHeadersFromSheet(sheet, 0);
					TreeMap<Integer, TreeMap<Integer, String>> contents = new TreeMap<Integer, TreeMap<Integer, String>>();
					// Starts at 1 to skip the header row; getLastRowNum is the zero-based index of
					// the last row, hence the inclusive bound.
					for (int i = 1; i <= sheet.getLastRowNum(); ++i)
					{
						Row row = sheet.getRow(i);
						// skip a blank row
						if (row == null)
						{
							continue;
						}
						TreeMap<Integer, String> info = new TreeMap<Integer, String>();
						// collect the non-empty cell values of the row
						Iterator<Cell> cellIterator = row.cellIterator();
						while (cellIterator.hasNext())
						{
							Cell nextCell = cellIterator.next();
							try
							{
								int columnIndex = nextCell.getColumnIndex();
								String cellVal = nextCell.getStringCellValue();

								// Whitespace-only cells are dropped, so an empty ID cell reads as
								// missing.
								if (!(cellVal.trim().equals("")))
								{
									info.put(columnIndex, cellVal);
								}
							}
							catch (Exception e)
							{
							}
						}
						// A row with no string cells is still stored with an empty map, so it is
						// reported as Failed.
						contents.put(i, info);
					}
					// stream close
					workbook.close();
					inputStream.close();

					if (contents.size() > 0)
					{
						for (Map.Entry<Integer, TreeMap<Integer, String>> entry : contents.entrySet())
						{
							int key = entry.getKey();
							String testCaseID = "";
							String testSetID = "";
							TreeMap<Integer, String> inputs = entry.getValue();

							TreeMap<Integer, String> content = new TreeMap<Integer, String>();

							for (Map.Entry<Integer, String> entries : inputs.entrySet())
							{
								// Column 0 holds the test case ID and column 1 the test set ID;
								// other columns are only copied to the report.
								if (entries.getKey() == 0)
								{
									testCaseID = entries.getValue();
								}
								else
								{
									if (entries.getKey() == 1)
									{
										testSetID = entries.getValue();
									}
								}
							}

							// Both IDs are required; a row holding only column 0 keeps testSetID
							// empty and is marked Failed without any Rally call.
							if (!testCaseID.trim().equals("") && !testSetID.trim().equals(""))
							{
								content.putAll(inputs);
								// An exception from the Rally call propagates out of this method,
								// stopping the remaining rows and the report.
								String status = addTestSetstoTestCaseInRally(testCaseID, testSetID);
								// With headers in columns 0 and 1, headersList.size() is 2, so the
								// status goes to column 2, where the report later writes the
								// status header.
								content.put(headersList.size(), status);
							}
							else
							{
								content.putAll(inputs);
								content.put(headersList.size(), "Failed");
							}
							results.put(key, content);
						}

						// Generate results for execution status in excel
						String fileName = GlobalVariables.getFilePath("/references/Results.xlsx");
						generateResultsForTestSets(fileName, results);
						logger.info(className, "Execution completed successfully...........");
					}
				}
				else
				{
					logger.error(className, "Error retrieving test cases and test sets from the excel.");
				}
			}
			logger.info(className, "Execution completed successfully...........");
		}
	}

	/**
	 * This method helps to generate results for test sets execution in a separate excel file
	 * 
	 * @param reportFile
	 * @param results
	 * @throws IOException
	 */
	private void generateResultsForTestSets(String reportFile, TreeMap<Integer, TreeMap<Integer, String>> results)
			throws IOException
	{
		boolean success = false;
		// delete the excel if the file exist
		File file = new File(reportFile);
		// An existing report is deleted first; if deletion fails, no report is written.
		if (file.exists())
		{
			success = file.delete();
		}
		else
		{
			success = true;
		}
		// create the file if the old one was deleted successfully
		if (success)
		{
			generateExcelSheetAndAddResults(reportFile, results);
		}
	}

	/**
	 * This method helps to create excel file and perform write operations
	 * 
	 * @param fileName
	 * @param results
	 * @return
	 * @throws IOException
	 */
	private boolean generateExcelSheetAndAddResults(String fileName, TreeMap<Integer, TreeMap<Integer, String>> results)
			throws IOException
	{
		boolean success = false;

		File file = new File(fileName);
		// The workbook is only built when the file is absent, which the caller ensures by deleting
		// it beforehand.
		if (!file.exists())
		{
			file.createNewFile();
			FileOutputStream fileOut = null;
			try
			{
				boolean isXLS = false;
				HSSFSheet hssfSheet = null;
				XSSFSheet xssfSheet = null;
				HSSFWorkbook hssfWorkbook = null;
				XSSFWorkbook xssfWorkbook = null;
				fileOut = new FileOutputStream(fileName);

				// The file name suffix selects the HSSF (.xls) or XSSF (.xlsx) workbook type.
				if (fileName.endsWith("xls"))
				{
					isXLS = true;
					hssfWorkbook = new HSSFWorkbook();
				}
				else
				{
					if (fileName.endsWith("xlsx"))
					{
						xssfWorkbook = new XSSFWorkbook();
					}
				}

				// append the status column header
				headersList.put(headersList.size(), "Rally Update Status");

				Row row = null;
				int lastRows = 0;
				if (isXLS)
				{
					hssfSheet = hssfWorkbook.createSheet("Sheet1");
					row = hssfSheet.createRow(0);
					// After creating only row 0, getLastRowNum is 0, so each data row is written
					// at its input row number: input row 3 becomes report row 3.
					lastRows = hssfSheet.getLastRowNum();
				}
				else
				{
					xssfSheet = xssfWorkbook.createSheet("Sheet1");
					row = xssfSheet.createRow(0);
					lastRows = xssfSheet.getLastRowNum();
				}

				// write the header row
				for (Map.Entry<Integer, String> entry1 : headersList.entrySet())
				{
					Cell cell = row.createCell(entry1.getKey());
					cell.setCellValue(entry1.getValue());
				}

				// write other details
				for (Map.Entry<Integer, TreeMap<Integer, String>> entry : results.entrySet())
				{
					int key = entry.getKey();
					TreeMap<Integer, String> contents = entry.getValue();
					if (isXLS)
					{
						row = hssfSheet.createRow(lastRows + key);
					}
					else
					{
						row = xssfSheet.createRow(lastRows + key);
					}

					for (Map.Entry<Integer, String> entry2 : contents.entrySet())
					{
						int key1 = entry2.getKey();
						// Cells keep their input column indexes, so gaps left by blank cells stay
						// as gaps in the report.
						Cell cells = row.createCell(key1);
						cells.setCellValue(entry2.getValue());
					}
				}

				if (isXLS)
				{
					hssfWorkbook.write(fileOut);
				}
				else
				{
					xssfWorkbook.write(fileOut);
				}
			}
			catch (Exception e)
			{
				// Errors while building or writing the workbook are printed and not rethrown to
				// the caller.
				e.printStackTrace();
			}

			// stream closed
			fileOut.close();
		}
		return success;
	}

	/**
	 * This program helps to add Tests Sets in Test cases.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		// The property file is resolved against the working directory, with backslashes turned
		// into forward slashes.
		String path = System.getProperty("user.dir") + "/references/system.properties";
		path = path.replace("\\", "/");

		// The spreadsheet is processed only when reading the property file reports success.
		boolean readPropertySuccess = RetrievePropertyFileInfo.readPropertyFileData(path);
		if (readPropertySuccess)
		{
			AddTestsSetsToTestCasesInRally addSetsToTestCases = new AddTestsSetsToTestCasesInRally();
			addSetsToTestCases.addTestSetstoTestCaseInRally();
		}
	}
}

/*
 * Runs the test set and test folder list jobs on workDir/stubs/List.xls, which each test writes
 * just before its job: a header, a row, a blank row, then a row. Both tests overwrite the same
 * file.
 */
package com.org.proj.application.Script;

import static com.org.proj.application.Script.RallyTestSupport.collection;
import static com.org.proj.application.Script.RallyTestSupport.statuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * Jobs 2 and 3 with an .xls list that has a blank row between its rows
 */
class XlsListsTest {

	@BeforeAll
	static void start() throws Exception {
		// The list file is created by writeList in each test, not here.
		RallyTestSupport.start("testCaseListFile=stubs/List.xls");
	}

	@AfterAll
	static void stop() {
		RallyTestSupport.stop();
	}

	/*
	 * Sheet1 of the list: a header, then two rows with a blank row between them
	 */
	static void writeList(String... cells) throws Exception {
		try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(RallyTestSupport.file("stubs/List.xls"))) {
			Sheet sheet = workbook.createSheet("Sheet1");
			// Cells go in pairs, one row each: the pairs at i = 0 and 2 fill rows 0 and 1, and the
			// pair at i = 4 goes to row 3, so row 2 is never created.
			for (int i = 0; i < cells.length; i += 2) {
				Row row = sheet.createRow(i == 4 ? 3 : i / 2);
				row.createCell(0).setCellValue(cells[i]);
				row.createCell(1).setCellValue(cells[i + 1]);
			}
			workbook.write(out);
		}
	}

	@Test
	void testSetListInXlsPassesOverTheBlankRow() throws Exception {
		writeList("Test Case ID", "Test Set ID", "TC402", "TS602", "TC404", "TS601");
		AddTestsSetsToTestCasesInRally.main(new String[0]);
		// Two statuses for two rows: the blank row gives none.
		assertEquals(List.of("Passed", "Passed"), statuses());
		assertTrue(collection("TestCase", "TC404", "TestSets").contains("TS601"));
	}

	@Test
	void testFolderListInXlsFailsAnUnknownFolderAndLeavesTheTestCaseInItsFolder() throws Exception {
		writeList("Test Case ID", "Test Folder ID", "TC402", "TF5569", "TC404", "TF9999");
		AddTestsFolderToTestCasesInRally.main(new String[0]);
		// The second row, TC404 to TF9999, is expected to fail, leaving TC404 in TF5576.
		assertEquals(List.of("Passed", "Failed"), statuses());
		assertTrue(collection("TestFolder", "TF5569", "TestCases").contains("TC402"));
		assertTrue(collection("TestFolder", "TF5576", "TestCases").contains("TC404"));
	}
}

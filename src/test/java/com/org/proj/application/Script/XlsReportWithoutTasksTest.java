/*
 * Runs the release job with an .xls report and with retrieveTasks and includeDefectsByCreatedDate
 * off, then checks the file's sheets and defects.
 */
package com.org.proj.application.Script;

import static com.org.proj.application.Script.RallyTestSupport.column;
import static com.org.proj.application.Script.RallyTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

/*
 * Job 1 with an .xls report, retrieveTasks and includeDefectsByCreatedDate off
 */
class XlsReportWithoutTasksTest {

	@BeforeAll
	static void start() throws Exception {
		RallyTestSupport.start("reportFile=references/RallyReport.xls", "retrieveTasks=false", "includeDefectsByCreatedDate=false");
	}

	@AfterAll
	static void stop() {
		RallyTestSupport.stop();
	}

	@Test
	void xlsReportHasNoTasksSheetAndOnlyTheDefectsOfStories() throws Exception {
		RetrieveRallyDataForAHMProject.main(new String[0]);
		// HSSFWorkbook opens only the binary .xls format, so this also checks the file type;
		// getSheet gives null for a missing sheet.
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(RallyTestSupport.file("references/RallyReport.xls")))) {
			assertNull(workbook.getSheet("Tasks"));
		}
		List<Map<String, String>> report = rows("references/RallyReport.xls", "Release 2026.1");
		assertTrue(column(report, "*User Story ID").contains("US301"));
		// Compared with ReleaseReportTest, DE503 is gone; List.copyOf keeps the sorted order, so
		// this is an exact ordered match.
		assertEquals(List.of("DE501", "DE502", "DE505"), List.copyOf(column(report, "Defect ID")));
	}
}

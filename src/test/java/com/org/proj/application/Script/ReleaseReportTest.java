/*
 * Runs the release job once before all tests on the shipped seed and keeps the rows of its release
 * sheet in report, so each test checks one part of that single report instead of rerunning the
 * job.
 */
package com.org.proj.application.Script;

import static com.org.proj.application.Script.RallyTestSupport.column;
import static com.org.proj.application.Script.RallyTestSupport.row;
import static com.org.proj.application.Script.RallyTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * Job 1: the release hierarchy report, run once through main with the shipped settings
 */
class ReleaseReportTest {

	static List<Map<String, String>> report;

	@BeforeAll
	static void runReport() throws Exception {
		RallyTestSupport.start();
		RetrieveRallyDataForAHMProject.main(new String[0]);
		report = rows("references/RallyReport.xlsx", "Release 2026.1");
	}

	@AfterAll
	static void stop() {
		RallyTestSupport.stop();
	}

	@Test
	void reportHoldsTheReleaseHierarchyIndependentStoriesAndNewDefects() {
		// Exact set, so a missing or extra story in the report fails.
		assertEquals(new TreeSet<String>(List.of("US301", "US302", "US305", "US306", "US307", "US308")), column(report, "*User Story ID"));
		// The row of TC401 carries its chain from initiative, feature and story down to test
		// verdict and defect, compared field by field in this order.
		Map<String, String> story = row(report, "Test Case ID", "TC401");
		assertEquals(List.of("I101", "Medicare", "F201", "US301", "AHM Portal Team", "Portal,Mobile", "5", "Pass", "DE501"),
				List.of(story.get("Initiative ID"), story.get("Product Line"), story.get("Feature ID"), story.get("*User Story ID"),
						story.get("Team Name"), story.get("Impacted Application(s)"), story.get("*Plan Estimate"),
						story.get("Last Verdict"), story.get("Defect ID")));
		// The deployment date is expected as year/month/day text.
		assertEquals("2026/03/15", row(report, "*User Story ID", "US302").get("*Deployment Date"));
		// A story is expected to show Others as product line, while the defect DE503 below shows
		// N/A.
		assertEquals("Others", row(report, "*User Story ID", "US306").get("Product Line"));
		assertEquals("Plan Compare", row(report, "Feature ID", "F202").get("Feature Name"));
		assertEquals("Yes", row(report, "*User Story ID", "US307").get("Release Independent"));
		// Exact: the report holds these four defects and no others.
		assertEquals(new TreeSet<String>(List.of("DE501", "DE502", "DE503", "DE505")), column(report, "Defect ID"));
		assertEquals("N/A", row(report, "Defect ID", "DE503").get("Product Line"));
	}

	@Test
	void defectAgeingAddsTheDaysUntilEachMoveToInTest() {
		// Ageing is compared as cell text; the 0 of DE502 must be written, as a missing cell would
		// read null.
		assertEquals("8", row(report, "Defect ID", "DE501").get("Defect Ageing(in days)"));
		assertEquals("2", row(report, "Defect ID", "DE503").get("Defect Ageing(in days)"));
		assertEquals("0", row(report, "Defect ID", "DE502").get("Defect Ageing(in days)"));
	}

	@Test
	void tasksSheetListsTheReleaseTasksWithTheirTypeFromTheName() throws Exception {
		List<Map<String, String>> tasks = rows("references/RallyReport.xlsx", "Tasks");
		// Exact set of four tasks; per the method name, their types below come from the task
		// names.
		assertEquals(new TreeSet<String>(List.of("TA901", "TA902", "TA903", "TA905")), column(tasks, "Task ID"));
		assertEquals("DEV", row(tasks, "Task ID", "TA901").get("Task Type"));
		assertEquals("BA", row(tasks, "Task ID", "TA902").get("Task Type"));
		assertEquals("QA", row(tasks, "Task ID", "TA903").get("Task Type"));
		assertEquals("US306", row(tasks, "Task ID", "TA905").get("*User Story ID"));
	}
}

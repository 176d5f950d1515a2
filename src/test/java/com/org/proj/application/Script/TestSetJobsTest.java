/*
 * Runs the test set jobs with executeOnlyFor=testSets in a fixed order that the tests rely on.
 * Order 1 builds the consolidated report from the unchanged seed, Order 2 runs the test set list,
 * which adds test cases to sets on the server, and Order 3 deletes the Results.xlsx that Order 2
 * wrote before running the release job's main.
 */
package com.org.proj.application.Script;

import static com.org.proj.application.Script.RallyTestSupport.collection;
import static com.org.proj.application.Script.RallyTestSupport.column;
import static com.org.proj.application.Script.RallyTestSupport.row;
import static com.org.proj.application.Script.RallyTestSupport.rows;
import static com.org.proj.application.Script.RallyTestSupport.statuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.org.proj.application.helper.RetrievePropertyFileInfo;

/*
 * executeOnlyFor=testSets: job 6 (test-set consolidated report) on the seed data, then job 2 (test set list)
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TestSetJobsTest {

	@BeforeAll
	static void start() throws Exception {
		RallyTestSupport.start("executeOnlyFor=testSets", "testCaseListFile=stubs/TestSetList.xlsx");
	}

	@AfterAll
	static void stop() {
		RallyTestSupport.stop();
	}

	@Test
	@Order(1)
	void consolidatedReportListsTheTestSetsOfTheProjectAndItsSubProjects() throws Exception {
		// Called on an instance, not through main, so the settings are loaded from workDir first.
		RetrievePropertyFileInfo.readPropertyFileData(RallyTestSupport.file("references/system.properties").getPath());
		new RetrieveRallyDataForAHMProject().generateParentHierarchyOfUserStories();
		List<Map<String, String>> report = rows("references/testSets.xlsx", "Release 2026.1");
		assertEquals(new TreeSet<String>(List.of("TS601", "TS602", "TS603")), column(report, "*Test Set ID"));
		// Four rows but three test set IDs, so one set ID fills two rows.
		assertEquals(4, report.size());
		Map<String, String> testCase = row(report, "Test Case ID", "TC405");
		assertEquals(List.of("TS601", "Pass", "Member Portal", "Release 2026.1", "Regression testing", "Regression"), List.of(testCase.get("*Test Set ID"),
				testCase.get("Last Verdict"), testCase.get("Application Name"), testCase.get("Release Name"), testCase.get("Execution Type"), testCase.get("Type")));
		// Project Name is taken per row, here a different project from the shipped one.
		assertEquals("AHM Portal QA", row(report, "Test Case ID", "TC407").get("Project Name"));
	}

	@Test
	@Order(2)
	void testSetListAddsEachTestSetToItsTestCase() throws Exception {
		AddTestsSetsToTestCasesInRally.main(new String[0]);
		assertEquals(List.of("Passed", "Passed", "Failed"), statuses());
		assertTrue(collection("TestSet", "TS601", "TestCases").contains("TC408"));
		// Exact set: TC402 is expected in TS603 alone.
		assertEquals(new TreeSet<String>(List.of("TS603")), collection("TestCase", "TC402", "TestSets"));
	}

	@Test
	@Order(3)
	void releaseReportStartRunsTheTestSetListWhenExecuteOnlyForIsTestSets() throws Exception {
		// Without this delete, the statuses written in Order 2 would still be there to read.
		RallyTestSupport.file("references/Results.xlsx").delete();
		RetrieveRallyDataForAHMProject.main(new String[0]);
		// Finding the failed row of TS999 shows main ran the test set list job.
		assertEquals("TS999", row(rows("references/Results.xlsx", "Sheet1"), "Rally Update Status", "Failed").get("Test Set ID"));
	}
}

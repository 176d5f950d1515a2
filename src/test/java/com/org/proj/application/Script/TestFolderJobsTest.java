/*
 * Runs the three test folder jobs against one server and workDir started before all tests, with
 * testCaseListFile set to the copied folder list. No test order is set and each job changes the
 * shared server data, so each test must hold after whatever ran before it.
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
import org.junit.jupiter.api.Test;

import com.org.proj.application.helper.RetrievePropertyFileInfo;
import com.rallydev.rest.util.QueryFilter;

/*
 * Jobs on test folders: the folder list (3), the fixed folder move (4) and the regression report (5)
 */
class TestFolderJobsTest {

	@BeforeAll
	static void start() throws Exception {
		RallyTestSupport.start("testCaseListFile=stubs/TestFolderList.xlsx");
	}

	@AfterAll
	static void stop() {
		RallyTestSupport.stop();
	}

	/**
	 * Returns the _refObjectName of the test case's Project, which the server fills from the
	 * project's Name.
	 */
	static String projectOf(String testCaseID) throws Exception {
		return RallyTestSupport.query("TestCase", new QueryFilter("FormattedID", "=", testCaseID), "Project")
				.get(0).getAsJsonObject().getAsJsonObject("Project").get("_refObjectName").getAsString();
	}

	@Test
	void testFolderListMovesEachTestCaseToItsFolderInProjectAhmIT() throws Exception {
		AddTestsFolderToTestCasesInRally.main(new String[0]);
		// One status per list row, in list order; the third row is expected to fail.
		assertEquals(List.of("Passed", "Passed", "Failed"), statuses());
		assertTrue(collection("TestFolder", "TF5576", "TestCases").contains("TC408"));
		assertTrue(collection("TestFolder", "TF5569", "TestCases").contains("TC402"));
		// The moved test case's project is checked as well as its folder.
		assertEquals("AHM IT", projectOf("TC402"));
	}

	@Test
	void moveEmptiesFoldersTF5568AndTF5569IntoTF5576() throws Exception {
		// Called on an instance, not through main, so the settings are first loaded from workDir.
		RetrievePropertyFileInfo.readPropertyFileData(RallyTestSupport.file("references/system.properties").getPath());
		new AddTestsFolderToTestCasesInRally().moveTestCasesFromOneFolderToAnother();
		// Both source folders must end empty, their former test cases now in TF5576.
		assertEquals(new TreeSet<String>(), collection("TestFolder", "TF5568", "TestCases"));
		assertEquals(new TreeSet<String>(), collection("TestFolder", "TF5569", "TestCases"));
		assertTrue(collection("TestFolder", "TF5576", "TestCases").containsAll(List.of("TC401", "TC402", "TC403")));
		assertEquals("AHM IT", projectOf("TC403"));
	}

	@Test
	void regressionReportHasOneRowPerTestCaseOfEachReleaseFolder() throws Exception {
		// Two folder IDs are passed; four rows over three distinct test cases means one test case
		// fills two rows.
		GenerateRegressionResultsFromRally.main(new String[] { "TF5510", "TF9999" });
		List<Map<String, String>> report = rows("references/testSets.xlsx", "Release 2026.1");
		assertEquals(4, report.size());
		assertEquals(new TreeSet<String>(List.of("TC405", "TC406", "TC407")), column(report, "Test Case ID"));
		Map<String, String> testCase = row(report, "Test Case ID", "TC405");
		assertEquals(List.of("Member Portal", "TF5512", "TS601", "Pass", "2026/03/10"), List.of(testCase.get("Application Name*"),
				testCase.get("Release ID*"), testCase.get("*Test Set ID"), testCase.get("Last Verdict"), testCase.get("Last Run")));
		// getOrDefault because a blank test set cell is absent from the row map.
		assertEquals("", row(report, "Test Case ID", "TC406").getOrDefault("*Test Set ID", ""));
		assertEquals("Fail", row(report, "Test Case ID", "TC407").get("Last Verdict"));
		// Rows from TF5523 are expected to carry that folder's own release name.
		assertEquals("Release 2025.4", row(report, "Release ID*", "TF5523").get("Release Name*"));
	}
}

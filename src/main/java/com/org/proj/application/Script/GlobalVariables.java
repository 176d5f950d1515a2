/*
 * Holds the program's shared settings and spreadsheet column layouts as static constants, built
 * once when the class is first initialised. Settings are read by key from
 * RetrievePropertyFileInfo.getProperties and trimmed, then parsed to boolean, int or long where
 * needed, and the two file settings are made into absolute, forward-slash paths by getFilePath.
 * Four builder methods each map column header names to zero-based column indices, one map per
 * report layout, using the header constants declared below. Static fields initialise in textual
 * order, so the four maps are built before any property is read; the header strings are
 * compile-time constants and are already set when the builders run.
 */
package com.org.proj.application.Script;

import com.org.proj.application.helper.RetrievePropertyFileInfo;

import java.util.TreeMap;

/**
 * Every member is static, so values are reached through the class name.
 */
public class GlobalVariables {
	
	/**
	 * Each map is built once here and shared. TreeMap iterates keys in String order (so
	 * "*"-prefixed headers come first), not in column order, so a header's position must be taken
	 * from its value.
	 */
	public static final TreeMap<String, Integer> reportColumns=getReportColumns();
	public static final TreeMap<String, Integer> reportRegressionColumns=getRegressionConsolidatedReportColumns();
	public static final TreeMap<String, Integer> reportTaskColumns=getReportTaskColumns();
	public static final TreeMap<String, Integer> reportTestSetConsolidatedColumns=getTestSetConsolidatedReportColumns();
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; any other text, such as
	 * "yes" or "1", yields false.
	 */
	public static final boolean setProxy = (Boolean.parseBoolean(RetrievePropertyFileInfo.getProperties.get("setProxy").trim()));
	public static final boolean retrieveTasks = (Boolean.parseBoolean(RetrievePropertyFileInfo.getProperties.get("retrieveTasks").trim()));
	/**
	 * Integer.parseInt throws on non-numeric text, which aborts initialisation of the whole class,
	 * so every later use of GlobalVariables then fails as well.
	 */
	public static final int searchQueryLimit = (Integer.parseInt(RetrievePropertyFileInfo.getProperties.get("searchQueryLimit").trim()));
	
	public static final String rallyUrl = (RetrievePropertyFileInfo.getProperties.get("rallyUrl").trim());
	public static final String releaseID = (RetrievePropertyFileInfo.getProperties.get("releaseID").trim());
	public static final String rallyProxy = (RetrievePropertyFileInfo.getProperties.get("rallyProxy").trim());
	public static final String rallyApiKey = (RetrievePropertyFileInfo.getProperties.get("rallyApiKey").trim());
	public static final String projectName = (RetrievePropertyFileInfo.getProperties.get("projectName").trim());
	/**
	 * getFilePath runs during static initialisation, so the path is fixed against the working
	 * directory in effect when the class is first loaded.
	 */
	public static final String reportFile = getFilePath((RetrievePropertyFileInfo.getProperties.get("reportFile").trim()));
	public static final String iteration = (RetrievePropertyFileInfo.getProperties.get("iteration").trim());
	public static final String defectsCreatedFromDate = (RetrievePropertyFileInfo.getProperties.get("defectsCreatedFromDate").trim());
	public static final boolean includeDefectsByCreatedDate = (Boolean.parseBoolean((RetrievePropertyFileInfo.getProperties.get("includeDefectsByCreatedDate").trim())));
	public static final String executeOnlyFor=RetrievePropertyFileInfo.getProperties.get("executeOnlyFor").trim();
	public static final String testCaseListFile = getFilePath(RetrievePropertyFileInfo.getProperties.get("testCaseListFile").trim());
	public static final int retryProxyAttempts=(Integer.parseInt(RetrievePropertyFileInfo.getProperties.get("retryProxyAttempts").trim()));
	/**
	 * Converts minutes to milliseconds: a setting of 5 gives 5*60*1000 = 300000.
	 */
	public static final long timeDurationBetweenRetry=(Integer.parseInt(RetrievePropertyFileInfo.getProperties.get("timeDurationBetweenRetryInMinutes").trim())*60*1000);

	/**
	 * Header texts used as map keys; a header's column comes from the maps built below. Constants
	 * with equal text, such as subProjectNameColumn and userStoryProjectNameColumn ("Team Name"),
	 * name the same key and are interchangeable in lookups.
	 */
	public static final String projectNameColumn="Project Name";
	public static final String initiativeIDColumn="Initiative ID";
	public static final String initiativeNameColumn="Initiative Name";
	public static final String productLineColumn="Product Line";
	public static final String featureIDColumn="Feature ID";
	public static final String subProjectNameColumn="Team Name";
	public static final String featureNameColumn="Feature Name";
	
	/**
	 * The leading "*" keeps story headers distinct from same-named test case headers, so "*Owner"
	 * and "Owner" can sit in one map as separate columns.
	 */
	public static final String userStoryIDColumn="*User Story ID";
	public static final String userStoryNameColumn="*User Story Name";
	public static final String userStoryOwnerColumn="*Owner";
	public static final String userStoryCreationDateColumn="*Creation Date";
	public static final String userStoryLastUpdatedDateColumn="*Last Updated Date";
	public static final String userStoryDeploymentDateColumn="*Deployment Date";
	public static final String userStoryIterationColumn="*Iteration";
	public static final String userStoryPlanEstimateColumn="*Plan Estimate";
	public static final String userStoryActualColumn="*Actual";
	public static final String userStoryTaskEstimateTotalColumn="*Task Estimate";
	public static final String userStoryTaskRemainingTotalColumn="*To Do";
	public static final String userStoryStatusColumn="*Status";
	public static final String userStoryUnitTestingEndDateColumn="*Unit Testing End Date";
	public static final String userStoryProjectNameColumn="Team Name";
	public static final String userStoryReleaseIndependentColumn="Release Independent";
	public static final String userStoryImpactedApplicationNameColumn="Impacted Application(s)";
	
	public static final String testCaseIDColumn="Test Case ID";
	public static final String testCaseNameColumn="Test Case Name";
	public static final String testCaseCreationDateColumn="Creation Date";
	public static final String testCaseLastUpdatedDateColumn="Last Updated Date";
	public static final String testCaseOwnerColumn="Owner";
	public static final String testCaseLastVerdictColumn="Last Verdict";
	public static final String testCaseLastRunColumn="Last Run";
	public static final String testCaseTypeColumn="Type";
	public static final String testCasePriorityColumn="*Priority";
	
	public static final String defectIDColumn="Defect ID";
	public static final String defectNameColumn="Defect Name";
	public static final String defectSeverityColumn="Severity";
	public static final String defectPriorityColumn="Priority";
	public static final String defectStateColumn="State";
	public static final String defectSubmittedByColumn="SubmittedBy";
	public static final String defectAgeColumn="Defect Ageing(in days)";
	public static final String defectCreatedDateColumn="Created Date";
	public static final String defectClosedDateColumn="Closed Date";
	public static final String defectEnvironmentColumn="Environment";
	
	/**
	 * Task headers share text with several test case headers ("Creation Date", "Owner", "Last
	 * Updated Date"), but they appear only in the map from getReportTaskColumns, which holds no
	 * test case keys.
	 */
	public static final String taskIDColumn="Task ID";
	public static final String taskNameColumn="Task Name";
	public static final String taskCreationDateColumn="Creation Date";
	public static final String taskLastUpdatedDateColumn="Last Updated Date";
	public static final String taskOwnerColumn="Owner";
	public static final String taskStateColumn="State";
	public static final String taskEstimateColumn="Estimate";
	public static final String taskToDoColumn="ToDo";
	public static final String taskTypeColumn="Task Type";
	public static final String taskActualsColumn="Actuals";
	
	public static final String testCaseMethodColumn="Method";
	
	/**
	 * Test set headers also start with "*"; testSetIterationColumn, testSetOwnerColumn,
	 * testSetPlanEstimateColumn and testSetToDoColumn have the same text as story constants, so
	 * they select the same key.
	 */
	public static final String testSetIDColumn="*Test Set ID";
	public static final String testSetNameColumn="*Test Set Name";
	public static final String testSetIterationColumn="*Iteration";
	public static final String testSetToDoColumn="*To Do";
	public static final String testSetBlockedColumn="*Blocked";
	public static final String testSetLastBuildColumn="*Last Build";
	public static final String testSetLastRunColumn="*Last Run";
	public static final String testSetScheduledStateColumn="*Scheduled State";
	public static final String testSetOwnerColumn="*Owner";
	public static final String testSetPlanEstimateColumn="*Plan Estimate";
	public static final String testSetTaskEstimateTotalColumn="*Task Estimate Total";
	
	public static final String testCaseCountsColumn="Test Case Counts";
	public static final String testCaseFolderColumn="Test Folder";
	public static final String testCaseApplicationColumn="Application Name";
	public static final String testCaseReleaseColumn="Release Name";
	public static final String testCaseExecutionTypeColumn="Execution Type";
	
	/**
	 * The trailing "*" on the application and release headers keeps them distinct from
	 * testCaseApplicationColumn and testCaseReleaseColumn ("Application Name", "Release Name").
	 */
	public static final String regressionFolderIDColumn="Regression ID";
	public static final String regressionFolderNameColumn="Regression Name";
	public static final String applicationNameColumn="Application Name*";
	public static final String applicationIDColumn="Application ID*";
	public static final String releaseNameColumn="Release Name*";
	public static final String releaseIDColumn="Release ID*";

	/**
	 * Lays out 19 columns at indices 0 to 18 in the order of the put calls; each call
	 * post-increments the counter, so the first key gets 0. No key repeats, so no put overwrites
	 * an earlier index.
	 */
	public static TreeMap<String,Integer> getRegressionConsolidatedReportColumns(){
		TreeMap<String,Integer> reportColumns=new TreeMap<String,Integer>();

		int storyColumnNumber=0;
		reportColumns.put(regressionFolderIDColumn, storyColumnNumber++);
		reportColumns.put(regressionFolderNameColumn, storyColumnNumber++);
		reportColumns.put(applicationNameColumn, storyColumnNumber++);
		reportColumns.put(applicationIDColumn, storyColumnNumber++);
		reportColumns.put(releaseNameColumn, storyColumnNumber++);
		reportColumns.put(releaseIDColumn, storyColumnNumber++);
		// These literals equal testSetIDColumn, testSetNameColumn and testSetIterationColumn, and
		// the two test case literals below equal testCaseIDColumn and testCaseNameColumn, so
		// lookups by those constants find these entries.
		reportColumns.put("*Test Set ID", storyColumnNumber++);
		reportColumns.put("*Test Set Name", storyColumnNumber++);
		reportColumns.put("*Iteration", storyColumnNumber++);		
		reportColumns.put("Test Case ID", storyColumnNumber++);
		reportColumns.put("Test Case Name", storyColumnNumber++);	
		reportColumns.put(testCasePriorityColumn,storyColumnNumber++);
		reportColumns.put(testCaseCreationDateColumn,storyColumnNumber++);
		reportColumns.put(testCaseLastUpdatedDateColumn,storyColumnNumber++);
		reportColumns.put(testCaseLastRunColumn,storyColumnNumber++);
		reportColumns.put(testCaseLastVerdictColumn, storyColumnNumber++);
		reportColumns.put(testCaseOwnerColumn, storyColumnNumber++);
		reportColumns.put(testCaseMethodColumn, storyColumnNumber++);		
		reportColumns.put(testCaseTypeColumn, storyColumnNumber++);
		return reportColumns;
	}
	
	/**
	 * Builds the test set layout: 19 distinct keys at indices 0 to 18, with test set headers
	 * first, then test case details, and "Team Name" last at 18.
	 */
	public static TreeMap<String,Integer> getTestSetConsolidatedReportColumns(){
		TreeMap<String,Integer> reportColumns=new TreeMap<String,Integer>();

		int storyColumnNumber=0;
		reportColumns.put(testSetIDColumn, storyColumnNumber++);
		reportColumns.put(testSetNameColumn, storyColumnNumber++);
		reportColumns.put(testSetIterationColumn, storyColumnNumber++);
		reportColumns.put(testSetScheduledStateColumn, storyColumnNumber++);
		reportColumns.put(testSetBlockedColumn, storyColumnNumber++);		
		reportColumns.put(projectNameColumn, storyColumnNumber++);
		reportColumns.put(testSetLastBuildColumn, storyColumnNumber++);
		reportColumns.put(testSetLastRunColumn, storyColumnNumber++);
		reportColumns.put(testSetOwnerColumn, storyColumnNumber++);		
		reportColumns.put("Test Case ID", storyColumnNumber++);
		reportColumns.put(testCaseLastVerdictColumn,storyColumnNumber++);
		reportColumns.put(testCaseOwnerColumn,storyColumnNumber++);
		reportColumns.put(testCaseTypeColumn,storyColumnNumber++);
		reportColumns.put(testCaseMethodColumn,storyColumnNumber++);
		reportColumns.put(testCaseFolderColumn,storyColumnNumber++);
		reportColumns.put(testCaseApplicationColumn, storyColumnNumber++);		
		reportColumns.put(testCaseReleaseColumn, storyColumnNumber++);
		reportColumns.put(testCaseExecutionTypeColumn, storyColumnNumber++);
		reportColumns.put(userStoryProjectNameColumn, storyColumnNumber++);		

		return reportColumns;
	}
	
	/**
	 * Builds the main layout of 42 columns: hierarchy fields at 0 to 5 and team at 6, story fields
	 * at 7 to 21, test case fields at 22 to 31 and defect fields at 32 to 41.
	 */
	public static TreeMap<String,Integer> getReportColumns(){
		TreeMap<String,Integer> reportColumns=new TreeMap<String,Integer>();

		int storyColumnNumber=0;
		
		reportColumns.put("Project Name", storyColumnNumber++);
		reportColumns.put("Initiative ID", storyColumnNumber++);
		reportColumns.put("Initiative Name", storyColumnNumber++);
		reportColumns.put("Product Line", storyColumnNumber++);
		reportColumns.put("Feature ID", storyColumnNumber++);
		reportColumns.put("Feature Name", storyColumnNumber++);
		// userStoryProjectNameColumn and subProjectNameColumn are both "Team Name", so this single
		// entry serves either constant.
		reportColumns.put(userStoryProjectNameColumn, storyColumnNumber++);

		reportColumns.put(userStoryIDColumn, storyColumnNumber++);
		reportColumns.put(userStoryNameColumn, storyColumnNumber++);
		reportColumns.put(userStoryOwnerColumn, storyColumnNumber++);
		reportColumns.put(userStoryCreationDateColumn, storyColumnNumber++);
		reportColumns.put(userStoryLastUpdatedDateColumn, storyColumnNumber++);
		reportColumns.put(userStoryDeploymentDateColumn, storyColumnNumber++);
		reportColumns.put(userStoryIterationColumn, storyColumnNumber++);
		reportColumns.put(userStoryPlanEstimateColumn, storyColumnNumber++);
		reportColumns.put(userStoryTaskEstimateTotalColumn, storyColumnNumber++);
		reportColumns.put(userStoryTaskRemainingTotalColumn, storyColumnNumber++);
		reportColumns.put(userStoryActualColumn, storyColumnNumber++);
		reportColumns.put(userStoryStatusColumn, storyColumnNumber++);
		reportColumns.put(userStoryUnitTestingEndDateColumn, storyColumnNumber++);
		reportColumns.put(userStoryImpactedApplicationNameColumn, storyColumnNumber++);
		reportColumns.put(userStoryReleaseIndependentColumn, storyColumnNumber++);
		reportColumns.put(testCaseIDColumn,storyColumnNumber++);
		reportColumns.put(testCaseNameColumn,storyColumnNumber++);
		reportColumns.put(testCaseCreationDateColumn,storyColumnNumber++);
		reportColumns.put(testCaseLastUpdatedDateColumn,storyColumnNumber++);
		reportColumns.put(testCaseOwnerColumn,storyColumnNumber++);
		reportColumns.put(testCaseLastVerdictColumn,storyColumnNumber++);
		reportColumns.put(testCaseLastRunColumn,storyColumnNumber++);
		reportColumns.put(testCaseTypeColumn,storyColumnNumber++);	
		reportColumns.put(testCaseMethodColumn,storyColumnNumber++);
		reportColumns.put(testCasePriorityColumn,storyColumnNumber++);
		
		reportColumns.put(defectIDColumn, storyColumnNumber++);
		reportColumns.put(defectNameColumn, storyColumnNumber++);
		reportColumns.put(defectSeverityColumn, storyColumnNumber++);
		reportColumns.put(defectPriorityColumn, storyColumnNumber++);
		reportColumns.put(defectStateColumn, storyColumnNumber++);
		reportColumns.put(defectSubmittedByColumn, storyColumnNumber++);
		reportColumns.put(defectCreatedDateColumn, storyColumnNumber++);
		reportColumns.put(defectClosedDateColumn, storyColumnNumber++);
		reportColumns.put(defectAgeColumn, storyColumnNumber++);
		reportColumns.put(defectEnvironmentColumn, storyColumnNumber++);
		return reportColumns;
	}
	
	/**
	 * Holds only task headers, numbered from 22 rather than 0.
	 */
	public static TreeMap<String,Integer> getReportTaskColumns(){
		TreeMap<String,Integer> reportColumns=new TreeMap<String,Integer>();
		
		// Starting at 22 places the ten task columns at indices 22 to 31, directly after the 22
		// hierarchy and story columns (0 to 21) of getReportColumns, the same indices its test
		// case columns use there.
		int storyColumnNumber=22;
		
		reportColumns.put(taskIDColumn, storyColumnNumber++);
		reportColumns.put(taskNameColumn, storyColumnNumber++);
		reportColumns.put(taskTypeColumn, storyColumnNumber++);
		reportColumns.put(taskCreationDateColumn, storyColumnNumber++);
		reportColumns.put(taskLastUpdatedDateColumn, storyColumnNumber++);
		reportColumns.put(taskOwnerColumn, storyColumnNumber++);
		reportColumns.put(taskStateColumn, storyColumnNumber++);
		reportColumns.put(taskEstimateColumn, storyColumnNumber++);
		reportColumns.put(taskToDoColumn, storyColumnNumber++);
		reportColumns.put(taskActualsColumn, storyColumnNumber++);		

		return reportColumns;
	}
	
	// Relative paths are resolved against the working directory.
	public static String getFilePath(String fileName){
		// Backslashes are normalised first so the ':' and '/' checks below see one separator
		// style. A null name throws NullPointerException at this first contains call.
		if(fileName.contains("\\"))
			fileName=fileName.replace("\\", "/");
		// Any name containing ':' gets slash normalisation only, e.g. "D:\data\list.txt" becomes
		// "D:/data/list.txt". A name starting with '/' has no ':' and still gets the working
		// directory prepended: "/tmp/x" under "/home/u" gives "/home/u/tmp/x".
		if(!fileName.contains(":")){
			if(!fileName.startsWith("/"))
				fileName="/"+fileName.trim();
			// Worked case: "reports\out.xlsx" with user.dir "C:\work" becomes "/reports/out.xlsx",
			// then "C:\work/reports/out.xlsx", and this replace gives "C:/work/reports/out.xlsx".
			fileName=(System.getProperty("user.dir")+fileName).replace("\\", "/");
		}
		return fileName;
	}
}

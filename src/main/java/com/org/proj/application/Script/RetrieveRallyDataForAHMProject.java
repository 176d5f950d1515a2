/*
 * Pulls work-item data from Rally through its REST client and writes it into an .xls or .xlsx
 * workbook with Apache POI. main loads the properties file. retrieveRequiredDataFromRallyViaAPIs
 * then either hands off to AddTestsSetsToTestCasesInRally or runs
 * generateParentHierarchyOfUserStories, which fills projectNamesList with the configured project
 * and two levels of its children and then walks initiatives, features and user stories together
 * with their test cases, defects and optional tasks. Release stories that this walk does not reach
 * are gathered next, and the nested TreeMaps are flattened into numbered rows keyed by column
 * index before they are written. Many query methods rebuild the shared restApi client, the
 * retrying methods share reTryCount, and defectIDs and userStories record what has already been
 * collected so that later passes can skip it.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RetrieveRallyDataForAHMProject {

	/**
	 * Shared by every method that retries. Each retry after a 407 proxy response increments it,
	 * and once it reaches GlobalVariables.retryProxyAttempts no method retries a 407 again,
	 * because no method here resets it.
	 */
	int reTryCount = 0;
	/**
	 * Client used for every query. Many methods replace it with a fresh one built from the
	 * configured URL, API key and optional proxy. Methods that do not rebuild it use whichever
	 * client was built last, so retrieveRequiredDataFromRallyViaAPIs must create one before
	 * anything else runs.
	 */
	RallyRestApi restApi;
	/**
	 * Serial number for the per-initiative timing table in the log. It keeps counting when
	 * getFeaturesMappingsForInitiativesByProjectName restarts after a retry.
	 */
	int initiativeCount = 0;
	LogHandler logger = new LogHandler();
	Class<?> className = RetrieveRallyDataForAHMProject.class;
	/**
	 * Holds the configured project followed by its children and grandchildren. Membership in this
	 * list decides which features, user stories, test sets and created-date defects belong in the
	 * report.
	 */
	ArrayList<String> projectNamesList = new ArrayList<String>();
	/**
	 * Defect IDs already collected under the hierarchy, keyed 1, 2, 3 in insertion order.
	 * getDefectsByCreatedDate scans its values so that no defect is reported twice.
	 */
	TreeMap<Integer, String> defectIDs = new TreeMap<Integer, String>();
	/**
	 * In hierarchy mode, maps each project name to its initiative, feature and work-item counts,
	 * plus the row maps under "contents" and "tasks". In test set mode, maps each test set ID to
	 * its test cases keyed by test case ID.
	 */
	TreeMap<String, Object> resultsInfo = new TreeMap<String, Object>();
	/**
	 * Every user story ID visited, keyed in insertion order. getUserStoriesByReleaseName compares
	 * the release's stories against its values to find the ones the initiative walk missed.
	 */
	TreeMap<Integer, String> userStories = new TreeMap<Integer, String>();
	/**
	 * Maps a report header to its column index. The row builders look every field name up here, so
	 * a name missing from this map yields a null key and makes TreeMap.put throw.
	 */
	TreeMap<String, Integer> reportColumns = new TreeMap<String, Integer>();
	TreeMap<String, String> missingDefectIDs = new TreeMap<String, String>();
	/**
	 * Maps each user story ID to its team name, for stories of the release that the initiative
	 * walk never visited.
	 */
	TreeMap<String, String> missingUserStories = new TreeMap<String, String>();
	/**
	 * Maps each header of the separate Tasks sheet to its column index. It places task fields and
	 * decides which task columns are numeric.
	 */
	TreeMap<String, Integer> reportTaskColumns = new TreeMap<String, Integer>();

	public static void main(String[] args) throws Exception {
		// The properties file is expected at references/system.properties under the working
		// directory.
		String path = System.getProperty("user.dir") + "/references/system.properties";
		// Backslashes become forward slashes, so a Windows working directory still yields a usable
		// path string.
		path = path.replace("\\", "/");
		boolean readPropertySuccess = RetrievePropertyFileInfo.readPropertyFileData(path);
		// When the properties cannot be read nothing else runs, since every later step depends on
		// values in GlobalVariables.
		if (readPropertySuccess) {
			RetrieveRallyDataForAHMProject rallyData = new RetrieveRallyDataForAHMProject();
			rallyData.retrieveRequiredDataFromRallyViaAPIs();
		}
	}

	/**
	 * This method is to pause execution during retry.
	 */
	private void pauseExecutionDuringRetry() {
		// Thread.sleep takes milliseconds, so timeDurationBetweenRetry is the pause length in
		// milliseconds. An interrupt only ends the pause early; the caller still goes on to retry.
		try {
			Thread.sleep(GlobalVariables.timeDurationBetweenRetry);
		} catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * This method is used to collect the configured project name along with
	 * the names of its sub projects.
	 * 
	 * @return
	 */
	private TreeMap<String, Object> getProjectDetails() {
		// Added first, so the configured project is in the list even when the queries below fail.
		// Each retry adds it again, which leaves duplicates that do not affect the contains checks
		// made against the list.
		projectNamesList.add(GlobalVariables.projectName);
		String workspaceRef = "/workspace/123526081290";
		TreeMap<String, Object> initiatives = new TreeMap<String, Object>();
		try {
			// Finds the configured project by exact name in a fixed workspace. Project scoping is
			// off in both directions, and only its Children collection is fetched.
			QueryRequest portfolioRequest = new QueryRequest("Project");
			portfolioRequest.setLimit(50);
			portfolioRequest.setScopedUp(false);
			portfolioRequest.setScopedDown(false);
			portfolioRequest.setWorkspace(workspaceRef);
			portfolioRequest.setFetch(new Fetch("Children"));
			portfolioRequest.setQueryFilter(new QueryFilter("Name", "=", GlobalVariables.projectName));
			// The client is built here because this is the first query method that the hierarchy
			// path calls.
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			// The first match is used. When no project has that name, get(0) throws and the catch
			// below prints the error, leaving only the configured name in the list.
			JsonObject portfolioJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
			// A Children collection reference is turned into a query of its own, which returns the
			// child projects.
			QueryRequest childrenRequest = new QueryRequest(portfolioJsonObject.getAsJsonObject("Children"));
			childrenRequest.setFetch(new Fetch("Name", "Children"));
			QueryResponse childrenResponse = restApi.query(childrenRequest);
			// Only two levels are walked: each child's name is added, then the names of that
			// child's own children. Deeper descendants are not included.
			for (int ix = 0; ix < childrenResponse.getResults().size(); ix++) {
				JsonObject featureJsonObject = childrenResponse.getResults().get(ix).getAsJsonObject();
				String children = getDetails(featureJsonObject, "Name", "");
				projectNamesList.add(children);
				QueryRequest subChildrenRequest = new QueryRequest(featureJsonObject.getAsJsonObject("Children"));
				subChildrenRequest.setFetch(new Fetch("Name"));
				QueryResponse subChildrenResponse = restApi.query(subChildrenRequest);
				for (int iy = 0; iy < subChildrenResponse.getResults().size(); iy++) {
					JsonObject childrenJsonObject = subChildrenResponse.getResults().get(iy).getAsJsonObject();
					String subChildren = getDetails(childrenJsonObject, "Name", "");
					projectNamesList.add(subChildren);
				}
			}
			// The results go into projectNamesList. The returned map stays empty, and the caller
			// ignores it.
			return initiatives;
		} catch (Exception e) {
			// Errors are told apart by the exception text. A 407 proxy response is retried after a
			// pause while the shared reTryCount is under retryProxyAttempts; once that is used up,
			// the method falls through with whatever names were added so far.
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getProjectDetails();
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getProjectDetails();
			} else {
				System.out.println("---e----" + e);
			}
		}
		return initiatives;
	}

	/**
	 * This method is to get the user stories count by release name.
	 * 
	 * @param releaseName
	 * @return
	 */
	private int getLimitForUserStories(String releaseName) {
		// Returns how many user stories have the given release name, which callers use as the page
		// limit for their own queries. It returns -1 when an error is not retried or the retries
		// run out.
		try {
			QueryRequest portfolioRequest = new QueryRequest("HierarchicalRequirement");
			portfolioRequest.setScopedUp(false);
			portfolioRequest.setScopedDown(false);
			portfolioRequest.setFetch(new Fetch("FormattedID", "Release", "Project"));
			// This query runs on the existing client before any filter is set. Its response is
			// replaced below, so only the filtered count is returned.
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			// Filters on the release name; for a release named R1 the count covers every story
			// whose Release.Name is R1.
			portfolioRequest.setQueryFilter(new QueryFilter("Release.Name", "=", releaseName));
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			portfolioResponse = restApi.query(portfolioRequest);
			// getTotalResultCount is the server-side total of matches, not the size of the page
			// returned.
			return portfolioResponse.getTotalResultCount();
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getLimitForUserStories(releaseName);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getLimitForUserStories(releaseName);
			} else {
				System.out.println("---e----" + e);
			}
			return -1;
		}
	}

	/**
	 * This method is to retrieve the defects of a project created after the
	 * given date that were not already collected.
	 * 
	 * @param createdDate
	 * @param projectName
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private TreeMap<String, Object> getDefectsByCreatedDate(String createdDate, String projectName)
			throws IOException, URISyntaxException {
		String workspaceRef = "/workspace/1235260856798";
		// Turns a date such as 2021-03-01 into 2021-03-01T00:00:00.000Z, so the filter below keeps
		// defects created after midnight UTC of that day.
		String timeStamp = createdDate + "T00:00:00.000Z";
		QueryRequest defectRequest = new QueryRequest("defect");
		// At most 1000 defects per team are read; any beyond that are not reported.
		defectRequest.setLimit(1000);
		defectRequest.setScopedUp(false);
		defectRequest.setScopedDown(false);
		defectRequest.setWorkspace(workspaceRef);
		defectRequest.setFetch(new Fetch("FormattedID", "Name", "Severity", "Priority", "State", "SubmittedBy",
				"RevisionHistory", "Revisions", "CreationDate", "ClosedDate", "Environment"));
		// Both conditions must hold: created after the timestamp and owned by exactly this team.
		// That is why the caller runs this once per name in projectNamesList.
		defectRequest.setQueryFilter(new QueryFilter("CreationDate", ">", timeStamp)
				.and(new QueryFilter("Project.Name", "=", projectName)));
		restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
		if (GlobalVariables.setProxy) {
			restApi.setProxy(new URI(GlobalVariables.rallyProxy));
		}
		// This method has no retry handler. A query failure propagates to
		// generateExcelSheetAndAddResults, whose catch skips the rest of the workbook write.
		QueryResponse projectDefects = restApi.query(defectRequest);
		TreeMap<String, Object> defectDetails = new TreeMap<String, Object>();
		for (int i = 0; i < projectDefects.getResults().size(); i++) {
			TreeMap<String, String> info = new TreeMap<String, String>();
			JsonObject defectJsonObject = projectDefects.getResults().get(i).getAsJsonObject();
			String defectId = defectJsonObject.get("FormattedID").getAsString();
			// Defects already collected under a user story are skipped. containsValue scans every
			// recorded ID, so each check grows with the number of defects seen.
			if (!defectIDs.containsValue(defectId)) {
				// Ageing needs the defect's revision history, so each new defect costs one more
				// query.
				info.put("Defect Ageing(in days)", getDefectsAgeingHistory(defectJsonObject));
				info.put("Created Date", getDetails(defectJsonObject, "CreationDate", ""));
				info.put("Closed Date", getDetails(defectJsonObject, "ClosedDate", ""));
				info.put("Defect Name", getDetails(defectJsonObject, "Name", ""));
				info.put("Severity", getDetails(defectJsonObject, "Severity", ""));
				info.put("Priority", getDetails(defectJsonObject, "Priority", ""));
				info.put("State", getDetails(defectJsonObject, "State", ""));
				info.put("SubmittedBy", getDetails(defectJsonObject, "SubmittedBy", "_refObjectName"));
				info.put("Environment", getDetails(defectJsonObject, "Environment", ""));
				// Team Name is set from the queried project because these defects are not attached
				// to any user story row.
				info.put("Team Name", projectName);
				defectDetails.put(defectId, info);
				// Recording the ID stops a later call from adding the same defect again.
				defectIDs.put(defectIDs.size() + 1, defectId);
			}
		}
		return defectDetails;
	}

	/**
	 * This method is to get all the user stories by release name.
	 * 
	 * @param releaseName
	 */
	private void getUserStoriesByReleaseName(String releaseName) {
		String workspaceRef = "/workspace/123526081290";
		try {
			QueryRequest portfolioRequest = new QueryRequest("HierarchicalRequirement");
			// The limit comes from a separate count query, so one page holds every story of the
			// release.
			portfolioRequest.setLimit(getLimitForUserStories(releaseName));
			portfolioRequest.setScopedUp(false);
			portfolioRequest.setScopedDown(false);
			portfolioRequest.setWorkspace(workspaceRef);
			portfolioRequest.setFetch(new Fetch("FormattedID", "Release", "Project"));
			portfolioRequest.setQueryFilter(new QueryFilter("Release.Name", "=", releaseName));
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			// The log text prints GlobalVariables.releaseID, which is the value the caller passes
			// as releaseName.
			System.out.println("Total user stories with Release ID as " + GlobalVariables.releaseID + " : "
					+ portfolioResponse.getTotalResultCount());
			for (int i = 0; i < portfolioResponse.getResults().size(); i++) {
				JsonObject portfolioJsonObject = portfolioResponse.getResults().get(i).getAsJsonObject();
				String formattedID = getDetails(portfolioJsonObject, "FormattedID", "");
				String projectName = getDetails(portfolioJsonObject, "Project", "_refObjectName");
				String releaseId = getDetails(portfolioJsonObject, "Release", "_refObjectName");
				// The Release.Name filter already limits the query. This check also requires the
				// release's reference name to equal releaseID and the project to be one of the
				// collected names.
				if (projectNamesList.contains(projectName) && releaseId.equals(GlobalVariables.releaseID)) {
					// A story not seen during the initiative walk is recorded with its team, so
					// that getIndependentUserStoryDetails can fetch it. Putting the same ID again
					// on a retry just overwrites the entry.
					if (!userStories.containsValue(formattedID)) {
						missingUserStories.put(formattedID, projectName);
					}
				}
			}
		} catch (Exception e) {
			// Same retry rules as the other query methods. The retried call fills
			// missingUserStories itself, since this method returns nothing.
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					getUserStoriesByReleaseName(releaseName);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				getUserStoriesByReleaseName(releaseName);
			} else {
				System.out.println("---e----" + e);
			}
		}
	}

	/**
	 * This method is used to retrieve the feature info by User story ID
	 * 
	 * @param userStoryID
	 * @return
	 */
	public TreeMap<String, String> getFeatureDetailsForUserStory(String userStoryID) {
		// Returns featureName and featureID only when the story exists and both values are
		// non-empty. Otherwise the map is empty, which tells the caller the story has no feature.
		TreeMap<String, String> info = new TreeMap<String, String>();
		try {
			QueryRequest userStoryRequest = new QueryRequest("HierarchicalRequirement");
			userStoryRequest.setFetch(new Fetch("Feature", "c_ProductLine", "FormattedID", "Name"));
			// Looks the story up by its formatted ID; only the first match is read.
			userStoryRequest.setQueryFilter(new QueryFilter("FormattedID", "=", userStoryID));
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			QueryResponse storyQueryResponse = restApi.query(userStoryRequest);
			if (storyQueryResponse.getResults().size() > 0) {
				JsonObject storyJsonObject = storyQueryResponse.getResults().get(0).getAsJsonObject();
				// getDetails returns "" when the story has no Feature or the field is absent, so a
				// missing feature shows up as empty strings rather than as an exception.
				String featureID = getDetails(storyJsonObject, "Feature", "FormattedID");
				String featureName = getDetails(storyJsonObject, "Feature", "Name");
				if (!featureID.equals("") && !featureName.equals("")) {
					info.put("featureName", featureName);
					info.put("featureID", featureID);
				}
			}
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getFeatureDetailsForUserStory(userStoryID);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getFeatureDetailsForUserStory(userStoryID);
			} else {
				System.out.println("---e----" + e);
			}
		}
		return info;
	}

	/**
	 * This method is used to retrieve the details of the user stories of the
	 * release that were not found under any initiative, grouped by feature.
	 * 
	 * @return
	 * @throws Exception
	 */
	public TreeMap<String, Object> getIndependentUserStoryDetails() throws Exception {
		// Wraps every story missed by the initiative walk into one pseudo initiative keyed
		// "00001". It has the same shape as the entries built by
		// getFeaturesMappingsForInitiativesByProjectName, so addContentsToTheSheet flattens both
		// the same way.
		TreeMap<String, Object> featureInfo = new TreeMap<String, Object>();
		TreeMap<String, Object> initiativeInfo = new TreeMap<String, Object>();
		if (missingUserStories.size() > 0) {
			int count = 1;
			for (Map.Entry<String, String> entry : missingUserStories.entrySet()) {
				TreeMap<String, Object> info = new TreeMap<String, Object>();
				TreeMap<String, Object> details = new TreeMap<String, Object>();
				// Fetches the story and, recursively, all of its children, so one entry here can
				// add several story keys to the feature.
				details = getTestScriptsFromUserStory(entry.getKey(), GlobalVariables.releaseID, details);
				info.putAll(details);
				// Team Name and Feature Name sit beside the story keys. addContentsToTheSheet
				// removes both before it reads the remaining keys as stories.
				info.put("Team Name", entry.getValue());
				TreeMap<String, String> featureDetails = getFeatureDetailsForUserStory(entry.getKey());
				if (featureDetails.size() > 0) {
					info.put("Feature Name", featureDetails.get("featureName"));
					// Stories that share a feature are merged into one feature map, and putAll
					// lets the later story's Team Name replace the earlier one.
					if (featureInfo.containsKey(featureDetails.get("featureID"))) {
						TreeMap<String, Object> inputs = (TreeMap<String, Object>) featureInfo
								.get(featureDetails.get("featureID"));
						inputs.putAll(info);
						featureInfo.put(featureDetails.get("featureID"), inputs);
					} else {
						featureInfo.put(featureDetails.get("featureID"), info);
					}
				} else {
					info.put("Feature Name", "");
					// Stories without a feature get keys "00001", "00002" and so on; count 12
					// gives "000012". The "0000" prefix makes addContentsToTheSheet print an empty
					// Feature ID for them.
					featureInfo.put("0000" + (count++), info);
				}
			}
		}
		// Added even when no stories were missing, so the pseudo initiative always exists. With no
		// features left after these keys are removed, addContentsToTheSheet writes no row for it.
		featureInfo.put("Project Name", GlobalVariables.projectName);
		featureInfo.put("Initiative Name", "");
		// The "0000" prefix of this key makes the report show an empty Initiative ID for these
		// stories.
		initiativeInfo.put("00001", featureInfo);
		return initiativeInfo;
	}

	/**
	 * This method is used to get the count of the child instances of the
	 * associated JSON object.
	 * 
	 * @param response
	 * @param parameter
	 * @return
	 * @throws IOException
	 */
	private int getSizeOfJsonResponse(QueryResponse response, String parameter) throws IOException {
		// Reads the named collection of the first result and returns its total size. Any failure,
		// including an empty response, returns 0 instead of throwing.
		try {
			JsonObject jsonObject = response.getResults().get(0).getAsJsonObject();
			QueryRequest request = new QueryRequest(jsonObject.getAsJsonObject(parameter));
			// Rebuilding the client here also replaces the client that getTestCasesForTestSets
			// uses for its following queries.
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			QueryResponse response1 = restApi.query(request);
			return response1.getTotalResultCount();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * This method is to retrieve the relative reference of the project used
	 * for updating test cases.
	 * 
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private String getProjectReference() throws IOException, URISyntaxException {
		// Returns "" when no project matches, which updateTestSets treats as a reason to stop.
		String reference = "";
		String workspaceRef = "/workspace/12352602121312";
		QueryRequest portfolioRequest = new QueryRequest("Project");
		portfolioRequest.setLimit(500);
		portfolioRequest.setScopedUp(false);
		portfolioRequest.setScopedDown(false);
		portfolioRequest.setWorkspace(workspaceRef);
		restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
		if (GlobalVariables.setProxy) {
			restApi.setProxy(new URI(GlobalVariables.rallyProxy));
		}
		// Matches a fixed project name rather than the configured one.
		portfolioRequest.setQueryFilter(new QueryFilter("Name", "=", "AHM IT"));
		QueryResponse portfolioResponse = restApi.query(portfolioRequest);
		if (portfolioResponse.getResults().size() > 0) {
			JsonObject projectJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
			reference = getDetails(projectJsonObject, "_ref", "");
			// Keeps only the relative part of the ref, so a ref of the form <base>/project/42
			// becomes /project/42. If "/project" is absent, indexOf gives -1 and substring throws
			// to the caller.
			reference = reference.substring(reference.indexOf("/project"), reference.length());
		}
		return reference;
	}

	/**
	 * This method is to retrieve the relative reference of the regression
	 * testing test folder.
	 * 
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private String getTestFolderReference() throws IOException, URISyntaxException {
		// Returns "" when no test folder has the fixed name.
		String reference = "";
		String workspaceRef = "/workspace/1235260212132323";
		QueryRequest portfolioRequest = new QueryRequest("TestFolder");
		portfolioRequest.setLimit(500);
		portfolioRequest.setScopedUp(false);
		portfolioRequest.setScopedDown(false);
		portfolioRequest.setWorkspace(workspaceRef);
		portfolioRequest.setQueryFilter(new QueryFilter("Name", "=", "Regression testing"));
		restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
		if (GlobalVariables.setProxy) {
			restApi.setProxy(new URI(GlobalVariables.rallyProxy));
		}
		QueryResponse portfolioResponse = restApi.query(portfolioRequest);
		if (portfolioResponse.getResults().size() > 0) {
			JsonObject testFolderJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
			reference = getDetails(testFolderJsonObject, "_ref", "");
			// Same trimming as getProjectReference, keeping the part from /testfolder onward.
			reference = reference.substring(reference.indexOf("/testfolder"), reference.length());
		}
		return reference;
	}

	/**
	 * This method is to retrieve the relative reference of a test folder by its
	 * formatted ID.
	 * 
	 * @param testFolderID
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private String getTestFolderReferenceByID(String testFolderID) throws IOException, URISyntaxException {
		// Same lookup and trimming as getTestFolderReference, but by formatted ID instead of by
		// name.
		String reference = "";
		String workspaceRef = "/workspace/1235260212132323";
		QueryRequest portfolioRequest = new QueryRequest("TestFolder");
		portfolioRequest.setLimit(500);
		portfolioRequest.setScopedUp(false);
		portfolioRequest.setScopedDown(false);
		portfolioRequest.setWorkspace(workspaceRef);
		portfolioRequest.setQueryFilter(new QueryFilter("FormattedID", "=", testFolderID));
		restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
		if (GlobalVariables.setProxy) {
			restApi.setProxy(new URI(GlobalVariables.rallyProxy));
		}
		QueryResponse portfolioResponse = restApi.query(portfolioRequest);
		if (portfolioResponse.getResults().size() > 0) {
			JsonObject testFolderJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
			reference = getDetails(testFolderJsonObject, "_ref", "");
			reference = reference.substring(reference.indexOf("/testfolder"), reference.length());
		}
		return reference;
	}

	private void updateTestFolders() throws IOException, URISyntaxException {
		getTestFolderReferenceByID("TF5535");
	}

	/**
	 * This method is to move the test cases of a test set to the configured
	 * project and test folder.
	 * 
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private boolean updateTestSets() throws IOException, URISyntaxException {
		// Moves every test case of one fixed test set into the project and test folder found by
		// the two lookups, sending one update request per test case.
		boolean success = false;
		String workspaceRef = "/workspace/123526081290";
		// Both lookups run before the try, so their exceptions propagate to the caller instead of
		// being printed.
		String projectReference = getProjectReference();
		String testFolder = getTestFolderReference();
		// Without both references the update body would be incomplete, so the method logs and
		// stops before any change is sent.
		if (projectReference.equals("") || testFolder.equals("")) {
			logger.error(className, "Cannot find test folder or project : Regression testing, AHM IT");
			return success;
		}
		try {
			QueryRequest portfolioRequest = new QueryRequest("TestSet");
			portfolioRequest.setLimit(500);
			portfolioRequest.setScopedUp(false);
			portfolioRequest.setScopedDown(false);
			portfolioRequest.setWorkspace(workspaceRef);
			portfolioRequest.setQueryFilter(new QueryFilter("FormattedID", "=", "TS9992"));
			// No client is built here; the query uses the one that getTestFolderReference just
			// created.
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			if (portfolioResponse.getResults().size() > 0) {
				JsonObject testSetJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
				QueryRequest testCaseRequest = new QueryRequest(testSetJsonObject.getAsJsonObject("TestCases"));
				testCaseRequest
						.setFetch(new Fetch("FormattedID", "Testcase", "TestFolder", "Parent", "Project", "Name"));
				// Up to 3000 test cases of the set are read in one query.
				testCaseRequest.setLimit(3000);
				QueryResponse testCaseResponse = restApi.query(testCaseRequest);
				for (int i = 0; i < testCaseResponse.getResults().size(); i++) {
					JsonObject testCaseJsonObject = testCaseResponse.getResults().get(i).getAsJsonObject();
					String formattedID = getDetails(testCaseJsonObject, "FormattedID", "");
					String testCaseRef = testCaseJsonObject.get("_ref").getAsString();
					// Each update is addressed by its relative ref, trimmed the same way as the
					// project and folder refs.
					testCaseRef = testCaseRef.substring(testCaseRef.indexOf("/testcase"), testCaseRef.length());
					// Only Project and TestFolder are sent, so the other fields of the test case
					// are left as they are.
					JsonObject tcUpdate = new JsonObject();
					tcUpdate.addProperty("Project", projectReference);
					tcUpdate.addProperty("TestFolder", testFolder);
					UpdateRequest updateRequest = new UpdateRequest(testCaseRef, tcUpdate);
					UpdateResponse updateResponse = restApi.update(updateRequest);
					// A failed update is reported and the loop moves on. An exception instead ends
					// all remaining updates, because the catch sits outside the loop.
					if (updateResponse.wasSuccessful()) {
						logger.info(className,
								i + " Successfully updated test case: " + formattedID);
						System.out.println(i + "Successfully updated test case: " + formattedID);
					} else {
						System.out.println("Error");
					}
				}
			}
		} catch (Exception e) {
			System.out.println("---e--------" + e);
		}
		return success;
	}

	/**
	 * This method is to retrieve the Test Sets based on the release id.
	 * 
	 * @param releaseName
	 * @return
	 */
	private ArrayList<String> getTestSetsByReleaseName(String releaseName) {
		// Returns the formatted IDs of test sets in the release that belong to a collected
		// project. The list is empty when the query fails.
		ArrayList<String> testSets = new ArrayList<String>();
		String workspaceRef = "/workspace/123526081290";
		try {
			QueryRequest portfolioRequest = new QueryRequest("TestSet");
			// The limit reuses the release's user story count, not a count of test sets.
			portfolioRequest.setLimit(getLimitForUserStories(releaseName));
			portfolioRequest.setScopedUp(false);
			portfolioRequest.setScopedDown(false);
			portfolioRequest.setWorkspace(workspaceRef);
			portfolioRequest.setFetch(new Fetch("FormattedID", "Release", "Project"));
			portfolioRequest.setQueryFilter(new QueryFilter("Release.Name", "=", releaseName));
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			System.out.println("---portfolioResponse.getTotalResultCount()---" + portfolioResponse.getTotalResultCount());
			for (int i = 0; i < portfolioResponse.getResults().size(); i++) {
				JsonObject portfolioJsonObject = portfolioResponse.getResults().get(i).getAsJsonObject();
				String formattedID = getDetails(portfolioJsonObject, "FormattedID", "");
				String projectName = getDetails(portfolioJsonObject, "Project", "_refObjectName");
				String releaseId = getDetails(portfolioJsonObject, "Release", "_refObjectName");
				// Same double check as for user stories: the project must be a collected one and
				// the release's reference name must equal releaseID.
				if (projectNamesList.contains(projectName) && releaseId.equals(GlobalVariables.releaseID)) {
					testSets.add(formattedID);
				}
			}
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					getTestSetsByReleaseName(releaseName);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				getTestSetsByReleaseName(releaseName);
			} else {
				System.out.println("---e----" + e);
			}
		}
		System.out.println("---testSets--------" + testSets);
		return testSets;
	}

	/**
	 * This method is to retrieve the test cases for test sets.
	 * 
	 * @param details
	 * @param testSetID
	 * @return
	 */
	private TreeMap<String, Object> getTestCasesForTestSets(TreeMap<String, Object> details, String testSetID) {
		// Adds one entry per test case of the given set to details, keyed by test case ID. Keys
		// starting with "*" describe the set and the rest describe the test case. Every key must
		// be a column in reportColumns, because addContentsToTheSheetTestSetSpecific looks each
		// one up.
		TreeMap<String, String> setInfo = new TreeMap<String, String>();
		try {
			QueryRequest portfolioRequest = new QueryRequest("TestSet");
			portfolioRequest.setScopedUp(false);
			portfolioRequest.setScopedDown(false);
			portfolioRequest.setQueryFilter(new QueryFilter("FormattedID", "=", testSetID));
			// Runs on the client left by earlier calls. getSizeOfJsonResponse then builds a new
			// client, which the test case query below uses.
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			int testCasesCount = getSizeOfJsonResponse(portfolioResponse, "TestCases");
			System.out.println("testSetID : " + testSetID + "   : testCasesCount  : " + testCasesCount);
			setInfo.put("Test Case Counts", String.valueOf(testCasesCount));
			if (portfolioResponse.getResults().size() > 0) {
				JsonObject testSetJsonObject = portfolioResponse.getResults().get(0).getAsJsonObject();
				QueryRequest testCaseRequest = new QueryRequest(testSetJsonObject.getAsJsonObject("TestCases"));
				testCaseRequest.setFetch(new Fetch("FormattedID", "Testcase", "LastVerdict", "Owner", "Project",
						"Method", "LastRun", "LastBuild", "Type", "TestFolder", "Parent"));
				// The collection count becomes the limit, so one page holds every test case of the
				// set.
				testCaseRequest.setLimit(testCasesCount);
				QueryResponse testCaseResponse = restApi.query(testCaseRequest);
				for (int i = 0; i < testCaseResponse.getResults().size(); i++) {
					JsonObject testCaseJsonObject = testCaseResponse.getResults().get(i).getAsJsonObject();
					TreeMap<String, String> info = new TreeMap<String, String>();
					String formattedID = getDetails(testCaseJsonObject, "FormattedID", "");
					info.put("*Test Set ID", testSetID);
					info.put("Test Case ID", formattedID);
					info.put("*Test Set Name", getDetails(testSetJsonObject, "Name", ""));
					info.put("*Iteration", getDetails(testSetJsonObject, "Iteration", "_refObjectName"));
					info.put("*Scheduled State", getDetails(testSetJsonObject, "ScheduleState", ""));
					info.put("*Blocked", getDetails(testSetJsonObject, "Blocked", ""));
					info.put("Project Name", getDetails(testSetJsonObject, "Project", "_refObjectName"));
					info.put("*Owner", getDetails(testSetJsonObject, "Owner", "_refObjectName"));
					info.put("*Last Run", getDetails(testSetJsonObject, "LastRun", ""));
					info.put("*Last Build", getDetails(testSetJsonObject, "LastBuild", ""));
					info.put("Last Verdict", getDetails(testCaseJsonObject, "LastVerdict", ""));
					info.put("Owner", getDetails(testCaseJsonObject, "Owner", "_refObjectName"));
					info.put("Type", getDetails(testCaseJsonObject, "Type", ""));
					info.put("Method", getDetails(testCaseJsonObject, "Method", ""));
					info.put("Test Folder", getDetails(testCaseJsonObject, "TestFolder", "_refObjectName"));
					info.put("Team Name", getDetails(testCaseJsonObject, "Project", "_refObjectName"));
					// Adds Application Name, Release Name and Execution Type, taken from the test
					// folder tree.
					TreeMap<String, String> contents = getTestCasesDetails(testCaseJsonObject);
					info.putAll(contents);
					details.put(formattedID, info);
				}
				// When the set is not found nothing is added, and the caller logs the set as
				// missing.
				return details;
			}
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getTestCasesForTestSets(details, testSetID);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getTestCasesForTestSets(details, testSetID);
			} else {
				System.out.println("---e----" + e);
			}
		}
		return details;
	}

	/**
	 * This method is to retrieve the test folder hierarchy of a test case.
	 * 
	 * @param testCaseJsonObject
	 * @return
	 */
	private TreeMap<String, String> getTestCasesDetails(JsonObject testCaseJsonObject) {
		// Reads three folder levels above a test case. Its folder becomes Release Name, that
		// folder's parent becomes Application Name, and the grandparent, fetched with one extra
		// query, becomes Execution Type. For a tree Smoke > Billing > R1 holding the test case,
		// the values are Billing, R1 and Smoke.
		TreeMap<String, String> info = new TreeMap<String, String>();
		try {
			String parent = "";
			String child2 = "";
			String parentID = "";
			String childID2 = "";
			String child1 = getDetails(testCaseJsonObject, "TestFolder", "Parent", "_refObjectName");
			String childID1 = getDetails(testCaseJsonObject, "TestFolder", "Parent", "FormattedID");
			// When the parent folder has no formatted ID, Release Name and Execution Type stay
			// empty and no extra query is sent.
			if (!childID1.equals("")) {
				child2 = getDetails(testCaseJsonObject, "TestFolder", "_refObjectName");
				childID2 = getDetails(testCaseJsonObject, "TestFolder", "FormattedID");
				QueryRequest request = new QueryRequest("TestFolder");
				// The parent folder is queried by its ID to read that folder's own Parent.
				request.setQueryFilter(new QueryFilter("FormattedID", "=", childID1));
				request.setFetch(new Fetch("Parent", "FormattedID"));
				QueryResponse response = restApi.query(request);
				if (response.getResults().size() > 0) {
					JsonObject jsonObject = response.getResults().get(0).getAsJsonObject();
					parent = getDetails(jsonObject, "Parent", "_refObjectName");
					parentID = getDetails(jsonObject, "Parent", "FormattedID");
				}
			}
			info.put("Application Name", child1);
			info.put("Release Name", child2);
			info.put("Execution Type", parent);
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getTestCasesDetails(testCaseJsonObject);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getTestCasesDetails(testCaseJsonObject);
			} else {
				System.out.println("---e----" + e);
			}
		}
		return info;
	}

	/**
	 * This method is used to retrieve the required data from Rally via REST
	 * APIs.
	 * 
	 * @throws Exception
	 */
	public void retrieveRequiredDataFromRallyViaAPIs() throws Exception {
		// Created first, so methods that query without building their own client have one to use.
		restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
		if (GlobalVariables.setProxy) {
			restApi.setProxy(new URI(GlobalVariables.rallyProxy));
		}
		logger.info(className, "Rally URL : " + GlobalVariables.rallyUrl);
		logger.info(className, "Rally proxy : " + GlobalVariables.rallyProxy);
		if (!GlobalVariables.setProxy) {
			logger.info(className, "Note : Rally proxy set up is currently disabled.");
		}
		// The test set mode is matched ignoring case and is handled entirely by
		// AddTestsSetsToTestCasesInRally. Any other value runs the hierarchy report.
		if (GlobalVariables.executeOnlyFor.equalsIgnoreCase("testSets")) {
			AddTestsSetsToTestCasesInRally addTestSets = new AddTestsSetsToTestCasesInRally();
			addTestSets.addTestSetstoTestCaseInRally();
		} else {
			generateParentHierarchyOfUserStories();
		}
		// Closes whichever client is current at the end of the run.
		restApi.close();
	}

	/**
	 * This method is used to generate the parent hierarchy for user stories
	 * and write the report.
	 * 
	 * @throws Exception
	 */
	public void generateParentHierarchyOfUserStories() throws Exception {
		// Must run first: every later filter checks projectNamesList, and this call also builds
		// the client that the next steps start from.
		getProjectDetails();
		// Builds the test set report. Each test set of the release becomes one entry of
		// resultsInfo holding its test cases; sets that cannot be found are only logged.
		if (GlobalVariables.executeOnlyFor.equals("testSets")) {
			reportColumns = GlobalVariables.reportTestSetConsolidatedColumns;
			ArrayList<String> testSetIDs = getTestSetsByReleaseName(GlobalVariables.releaseID);
			Iterator<String> itr = testSetIDs.iterator();
			while (itr.hasNext()) {
				String id = itr.next();
				TreeMap<String, Object> details = new TreeMap<String, Object>();
				details = getTestCasesForTestSets(details, id);
				if (details.size() > 0) {
					resultsInfo.put(id, details);
				} else {
					logger.info(className, "Test Set : " + id + " doesn't exist in Rally.");
				}
			}
			if (resultsInfo.size() > 0) {
				// The test set report goes to a fixed file under references rather than to
				// GlobalVariables.reportFile.
				String fileName = GlobalVariables.getFilePath("/references/testSets.xlsx");
				generateResultsForTestSets(fileName);
				logger.info(className, "Execution completed successfully...........");
			} else {
				logger.info(className, "Couldn't retrieve the specified test set(s) from Rally.");
				logger.info(className, "Execution completed successfully...........");
			}
		} else if (!GlobalVariables.reportFile.endsWith(".xls") && !GlobalVariables.reportFile.endsWith(".xlsx")) {
			logger.error(className,
					GlobalVariables.reportFile + " is not valid. Only .xls and .xlsx formats were supported.");
			logger.info(className, "Execution terminated...........");
		} else {
			reportColumns = GlobalVariables.reportColumns;
			reportTaskColumns = GlobalVariables.reportTaskColumns;
			// Start and end times are formatted with seconds and a time zone, so getExecutionTime
			// can parse them back with the same pattern.
			String startedAt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z")
					.format(Calendar.getInstance().getTime());
			logger.info(className, "Retrieving all the User stories listed under Initiatives...........");
			// The initiatives must be walked first, because that walk fills userStories.
			// getUserStoriesByReleaseName treats any release story not in userStories as missing,
			// so in the reverse order every story would count as missing.
			TreeMap<String, Object> initiatives = getFeaturesMappingsForInitiativesByProjectName(
					GlobalVariables.projectName);
			getUserStoriesByReleaseName(GlobalVariables.releaseID);
			logger.info(className, "Retrieving all the independent User stories...........");
			TreeMap<String, Object> missing = getIndependentUserStoryDetails();
			String endedAt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z").format(Calendar.getInstance().getTime());
			String executionTime = getExecutionTime(startedAt, endedAt);
			// The pseudo initiative "00001" is merged beside the real initiatives, so one
			// flattening pass covers both.
			initiatives.putAll(missing);
			logger.info(className, "Hierarchical extract of User stories from Rally for release " + GlobalVariables.releaseID + " completed in : " + executionTime);
			logger.info(className, "Report generation for Rally extract is currently in progress. Please wait...........");
			if (initiatives.size() > 0) {
				generateResults(GlobalVariables.reportFile, initiatives, GlobalVariables.projectName);
			}
			logger.info(className, "Execution completed successfully...........");
		}
	}

	/**
	 * This method is to retrieve the value of specified parameter using main
	 * JSON object and its child.
	 * 
	 * @param jsonObj
	 * @param field
	 * @param subField
	 * @return value
	 */
	private String getDetails(JsonObject jsonObj, String field, String subField) {
		// Any failure, such as a missing field, a JSON null or a nested object where a string is
		// expected, returns "" instead of throwing. Callers therefore test for "" rather than
		// catching exceptions.
		try {
			String val = "";
			if (subField.equals("")) {
				val = jsonObj.get(field).getAsString();
			} else {
				val = jsonObj.get(field).getAsJsonObject().get(subField).getAsString();
			}
			// Timestamps of fields whose names end in Date, and of LastRun, are cut to the day and
			// given slashes. For example, 2021-03-04T10:11:12.000Z becomes 2021/03/04, the form
			// that getDefectsAgeingHistory parses with yyyy/MM/dd.
			if ((field.endsWith("Date") || field.equals("LastRun")) && val.contains("T")) {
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

	/**
	 * This method is to retrieve the value of specified parameter using main
	 * JSON object and two levels of its children.
	 * 
	 * @param jsonObj
	 * @param field
	 * @param subField
	 * @param subSubField
	 * @return value
	 */
	private String getDetails(JsonObject jsonObj, String field, String subField, String subSubField) {
		// With an empty third name it falls back to the two-level form, which also applies the
		// date trimming. The three-level path returns the raw string.
		if (subSubField.equals("")) {
			return getDetails(jsonObj, field, subField);
		} else {
			// Reads field.subField.subSubField; TestFolder, Parent, FormattedID gives the ID of a
			// test case's parent folder. Any failure returns "".
			try {
				return jsonObj.get(field).getAsJsonObject().get(subField).getAsJsonObject().get(subSubField)
						.getAsString();
			} catch (Exception e) {
				return "";
			}
		}
	}

	/**
	 * This method is to add the contents to the TreeMap.
	 * 
	 * @param info
	 * @return
	 */
	private TreeMap<Integer, String> retrieveContentsForGenericColumns(TreeMap<String, Object> info) {
		// Turns a story's "details" map into a map from column index to value. A story without
		// "details" yields an empty map.
		TreeMap<Integer, String> contents = new TreeMap<Integer, String>();
		if (info.containsKey("details")) {
			TreeMap<String, String> details = (TreeMap<String, String>) info.get("details");
			for (Map.Entry<String, String> entry : details.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// releaseName, added by the two-argument retrieveUserStoryGenericInfo for
				// filtering, has no report column, so it is skipped instead of being looked up.
				if (!key.equals("releaseName")) {
					contents.put(reportColumns.get(key), value);
				}
			}
			return contents;
		} else {
			return contents;
		}
	}

	/**
	 * This method is to add the contents to the TreeMap for test set specific
	 * report.
	 * 
	 * @param testSetInfo
	 * @return
	 */
	private TreeMap<Integer, Object> addContentsToTheSheetTestSetSpecific(TreeMap<String, Object> testSetInfo) {
		// Turns the test-case-ID-to-fields map into rows numbered from 1 in test case ID order.
		// The ID itself goes into the Test Case ID column.
		TreeMap<Integer, Object> contents = new TreeMap<Integer, Object>();
		for (Map.Entry<String, Object> info : testSetInfo.entrySet()) {
			String key = info.getKey();
			TreeMap<Integer, String> inputs = new TreeMap<Integer, String>();
			TreeMap<String, String> value = (TreeMap<String, String>) info.getValue();
			inputs.put(reportColumns.get("Test Case ID"), key);
			for (Map.Entry<String, String> entry : value.entrySet()) {
				inputs.put(reportColumns.get(entry.getKey()), entry.getValue());
			}
			contents.put(contents.size() + 1, inputs);
		}
		return contents;
	}

	/**
	 * This method is to add the contents to the TreeMap.
	 * 
	 * @param initiatives
	 * @return
	 */
	private TreeMap<String, Object> addContentsToTheSheet(TreeMap<String, Object> initiatives) {
		// Flattens the initiative, feature, story and work-item maps into rows: report rows go
		// into contents and, when tasks are retrieved, task rows go into taskContents. Both are
		// keyed 1, 2, 3, so a key doubles as the row offset under the header. The input maps are
		// changed in place, because naming keys are removed as they are read.
		TreeMap<Integer, Object> contents = new TreeMap<Integer, Object>();
		TreeMap<Integer, Object> taskContents = new TreeMap<Integer, Object>();
		for (Map.Entry<String, Object> entry : initiatives.entrySet()) {
			String productLine = "";
			// Keys starting with "0000" come from getIndependentUserStoryDetails and are printed
			// as empty IDs.
			String key = entry.getKey();
			TreeMap<String, Object> initiativeDetails = new TreeMap<String, Object>();
			TreeMap<Integer, String> initiativeInfo = new TreeMap<Integer, String>();
			TreeMap<String, Object> features = (TreeMap<String, Object>) entry.getValue();
			String projectName = features.get("Project Name").toString();
			String initiativeName = features.get("Initiative Name").toString();
			if (key.startsWith("0000")) {
				key = "";
			}
			// initiativeInfo carries the initiative-level columns; only the first feature row of
			// the initiative receives a copy.
			initiativeInfo.put(reportColumns.get("Initiative ID"), key);
			initiativeInfo.put(reportColumns.get("Project Name"), projectName);
			initiativeInfo.put(reportColumns.get("Initiative Name"), initiativeName);
			// The naming keys are removed so that only feature IDs remain when the features are
			// iterated.
			features.remove("Project Name");
			features.remove("Initiative Name");
			if (features.containsKey("Product Line")) {
				productLine = features.get("Product Line").toString();
				features.remove("Product Line");
			} else {
				// Initiatives without a product line entry, which getProductLineDetails leaves out
				// when c_ProductLine has no values, are shown as Others.
				productLine = "Others";
			}
			initiativeInfo.put(reportColumns.get("Product Line"), productLine);
			// An initiative with no features left after these removals produces no row at all.
			if (features.size() > 0) {
				int count = 1;
				for (Map.Entry<String, Object> entry1 : features.entrySet()) {
					String key1 = entry1.getKey();
					TreeMap<String, Object> featureDetails = new TreeMap<String, Object>();
					TreeMap<Integer, String> featureInfo = new TreeMap<Integer, String>();
					TreeMap<String, Object> userStories = (TreeMap<String, Object>) entry1.getValue();
					String featureName = userStories.get("Feature Name").toString();
					// Feature Name and Team Name are removed so that every remaining key is a
					// story ID.
					userStories.remove("Feature Name");
					if (userStories.containsKey("Team Name")) {
						userStories.remove("Team Name");
					}
					if (key1.startsWith("0000")) {
						key1 = "";
					}
					featureInfo.put(reportColumns.get("Feature ID"), key1);
					featureInfo.put(reportColumns.get("Feature Name"), featureName);
					featureInfo.put(reportColumns.get("Product Line"), productLine);
					featureInfo.put(reportColumns.get("Initiative ID"), key);
					featureInfo.put(reportColumns.get("Initiative Name"), initiativeName);
					// Only the first feature of an initiative carries the initiative's Project
					// Name column.
					if (count == 1) {
						featureInfo.putAll(initiativeInfo);
					}
					// The first story row of a feature also takes the feature row's columns, which
					// brings Project Name along for an initiative's first feature.
					int userStoryCount = 1;
					if (userStories.size() > 0) {
						TreeMap<String, Object> userStoryDataCounts = new TreeMap<String, Object>();
						for (Map.Entry<String, Object> entry2 : userStories.entrySet()) {
							String iteration = "";
							String releaseIndependent = "";
							String subProjectName = "";
							String key2 = entry2.getKey();
							TreeMap<String, Object> userStory = (TreeMap<String, Object>) entry2.getValue();
							// The feature and initiative columns below are set on every story row,
							// so each story row shows its feature and initiative.
							TreeMap<Integer, String> userStoryInfo = retrieveContentsForGenericColumns(userStory);
							// Iteration, Release Independent and Team Name are read back from the
							// story's own columns, so they can be repeated on each test case,
							// defect and task row of the story.
							if (userStoryInfo.containsKey(reportColumns.get("*Iteration"))) {
								iteration = userStoryInfo.get(reportColumns.get("*Iteration"));
							}
							if (userStoryInfo.containsKey(reportColumns.get("Release Independent"))) {
								releaseIndependent = userStoryInfo.get(reportColumns.get("Release Independent"));
							}
							userStoryInfo.put(reportColumns.get("*User Story ID"), key2);
							if (userStoryInfo.containsKey(reportColumns.get("Team Name"))) {
								subProjectName = userStoryInfo.get(reportColumns.get("Team Name"));
							}
							userStoryInfo.put(reportColumns.get("Feature ID"), key1);
							userStoryInfo.put(reportColumns.get("Feature Name"), featureName);
							userStoryInfo.put(reportColumns.get("Product Line"), productLine);
							userStoryInfo.put(reportColumns.get("Initiative ID"), key);
							userStoryInfo.put(reportColumns.get("Initiative Name"), initiativeName);
							// Once the details entry is removed, the remaining keys are work-item
							// IDs whose prefix tells their kind: DE for defects, TC for test
							// cases, TA for tasks.
							userStory.remove("details");
							if (userStoryCount == 1) {
								userStoryInfo.putAll(featureInfo);
							}
							if (userStory.size() > 0) {
								TreeMap<Integer, String> detailsInfo = new TreeMap<Integer, String>();
								TreeMap<Integer, Object> defects = new TreeMap<Integer, Object>();
								TreeMap<Integer, Object> testCases = new TreeMap<Integer, Object>();
								TreeMap<Integer, Object> tasks = new TreeMap<Integer, Object>();
								int countNxt = 1;
								for (Map.Entry<String, Object> entry3 : userStory.entrySet()) {
									// detailsInfo receives the story columns once, before the
									// first work item. The row builders then put it on the first
									// row only.
									if (countNxt == 1) {
										detailsInfo.putAll(userStoryInfo);
									}
									String formattedID = entry3.getKey();
									TreeMap<String, Object> inputs = new TreeMap<String, Object>();
									inputs.put(formattedID, entry3.getValue());
									// Each item is wrapped in a one-entry map and numbered from 1
									// within its kind. The i-th defect and the i-th test case
									// therefore share key i, which lets getDetails pair them.
									if (formattedID.startsWith("DE")) {
										defects.put(defects.size() + 1, inputs);
									} else if (formattedID.startsWith("TC")) {
										testCases.put(testCases.size() + 1, inputs);
									} else if (formattedID.startsWith("TA")) {
										tasks.put(tasks.size() + 1, inputs);
									}
									countNxt++;
								}
								// Per-story counts of defects, test cases and, when enabled, tasks
								// are kept in resultsInfo under the project.
								TreeMap<String, Integer> dataCounts = new TreeMap<String, Integer>();
								if (GlobalVariables.retrieveTasks) {
									dataCounts.put("TA", tasks.size());
								}
								dataCounts.put("DE", defects.size());
								dataCounts.put("TC", testCases.size());
								userStoryDataCounts.put(key2, dataCounts);
								// With neither test cases nor defects, the story gets one row of
								// its own columns. Otherwise rows are built from the longer list,
								// which is passed first so every item gets a row; with 1 defect
								// and 3 test cases there are 3 rows, and the defect shares the
								// first one.
								if (defects.size() == testCases.size() && testCases.size() == 0) {
									getDetailsNoTestCases(contents, detailsInfo);
								} else if (defects.size() > testCases.size()) {
									contents.putAll(getDetails(contents, detailsInfo, defects, testCases, "Defect ID",
											"Test Case ID", productLine, iteration, key, initiativeName, subProjectName,
											key2, key1, releaseIndependent, featureName));
								} else {
									contents.putAll(getDetails(contents, detailsInfo, testCases, defects,
											"Test Case ID", "Defect ID", productLine, iteration, key, initiativeName,
											subProjectName, key2, key1, releaseIndependent, featureName));
								}
								// Tasks go to separate rows of the Tasks sheet and are never
								// paired with test cases or defects.
								if (GlobalVariables.retrieveTasks) {
									taskContents.putAll(getTaskDetails(taskContents, detailsInfo, tasks, productLine,
											iteration, key, initiativeName, subProjectName, key2, key1,
											releaseIndependent, featureName));
								}
								userStoryDataCounts.put(key2, dataCounts);
							} else {
								// A story with no work items still produces one row, and also one
								// Tasks-sheet row when tasks are enabled.
								userStoryDataCounts.put(key2, null);
								contents.put(contents.size() + 1, userStoryInfo);
								if (GlobalVariables.retrieveTasks) {
									taskContents.put(taskContents.size() + 1, userStoryInfo);
								}
							}
							userStoryCount++;
						}
						featureDetails.put(key1, userStoryDataCounts);
					} else {
						// A feature with no stories likewise produces one row, carrying its
						// feature and initiative columns.
						featureDetails.put(key1, null);
						contents.put(contents.size() + 1, featureInfo);
						if (GlobalVariables.retrieveTasks) {
							taskContents.put(taskContents.size() + 1, featureInfo);
						}
					}
					count++;
					initiativeDetails.put(key, featureDetails);
					// The counts of each initiative are merged per project, so several initiatives
					// of one project share one entry.
					if (!resultsInfo.containsKey(projectName)) {
						resultsInfo.put(projectName, initiativeDetails);
					} else {
						TreeMap<String, Object> details = (TreeMap<String, Object>) resultsInfo.get(projectName);
						details.putAll(initiativeDetails);
						resultsInfo.put(projectName, details);
					}
				}
			}
		}
		// The row maps are stored under fixed keys beside the project entries.
		// generateExcelSheetAndAddResults reads only these two keys.
		if (contents.size() > 0) {
			resultsInfo.put("contents", contents);
		}
		if (GlobalVariables.retrieveTasks && taskContents.size() > 0) {
			resultsInfo.put("tasks", taskContents);
		}
		return resultsInfo;
	}

	/**
	 * This method is to add the task rows of a user story to the task contents.
	 * 
	 * @param taskContents
	 * @param details
	 * @param inputs
	 * @param productLine
	 * @param iteration
	 * @param initiativeID
	 * @param initiativeName
	 * @param subProjectName
	 * @param userStoryID
	 * @param featureID
	 * @param releaseIndependent
	 * @param featureName
	 * @return
	 */
	private TreeMap<Integer, Object> getTaskDetails(TreeMap<Integer, Object> taskContents, TreeMap<Integer, String> details,
			TreeMap<Integer, Object> inputs, String productLine, String iteration, String initiativeID,
			String initiativeName, String subProjectName, String userStoryID, String featureID,
			String releaseIndependent, String featureName) {
		// Writes one row per task, numbered after the rows already in taskContents, and the first
		// also carries the story's columns. Task fields are placed through reportTaskColumns, so
		// every task field name must exist there; context fields go through reportColumns.
		if (inputs.size() > 0) {
			int count = 1;
			for (Map.Entry<Integer, Object> entry4 : inputs.entrySet()) {
				TreeMap<Integer, String> taskInfo = new TreeMap<Integer, String>();
				if (count == 1) {
					taskInfo.putAll(details);
				}
				TreeMap<String, Object> value = (TreeMap<String, Object>) entry4.getValue();
				for (Map.Entry<String, Object> entry5 : value.entrySet()) {
					String taskID = entry5.getKey();
					taskInfo.put(reportTaskColumns.get("Task ID"), taskID);
					TreeMap<String, String> info = (TreeMap<String, String>) entry5.getValue();
					for (Map.Entry<String, String> entry6 : info.entrySet()) {
						String keyTC = entry6.getKey();
						String valueTC = entry6.getValue();
						taskInfo.put(reportTaskColumns.get(keyTC), valueTC);
					}
					taskInfo.put(reportColumns.get("Initiative ID"), initiativeID);
					taskInfo.put(reportColumns.get("Initiative Name"), initiativeName);
					taskInfo.put(reportColumns.get("Product Line"), productLine);
					taskInfo.put(reportColumns.get("*Iteration"), iteration);
					taskInfo.put(reportColumns.get("Team Name"), subProjectName);
					taskInfo.put(reportColumns.get("*User Story ID"), userStoryID);
					taskInfo.put(reportColumns.get("Feature ID"), featureID);
					taskInfo.put(reportColumns.get("Feature Name"), featureName);
					taskInfo.put(reportColumns.get("Release Independent"), releaseIndependent);
					taskContents.put(taskContents.size() + 1, taskInfo);
				}
				count++;
			}
			return taskContents;
		} else {
			// A story with no tasks still gets one Tasks-sheet row with its own columns.
			taskContents.put(taskContents.size() + 1, details);
			return taskContents;
		}
	}

	/**
	 * This method is to add the details to the content TreeMap when there were
	 * no test cases or defects under user stories.
	 * 
	 * @param contents
	 * @param details
	 * @return
	 */
	private TreeMap<Integer, Object> getDetailsNoTestCases(TreeMap<Integer, Object> contents,
			TreeMap<Integer, String> details) {
		// Appends the row after the current last key, so row numbers stay consecutive.
		contents.put(contents.size() + 1, details);
		return contents;
	}

	/**
	 * This method is to retrieve all the Test case and defect details.
	 * 
	 * @param contents
	 * @param details
	 * @param testCases
	 * @param defects
	 * @param id1
	 * @param id2
	 * @param productLine
	 * @param iteration
	 * @param initiativeID
	 * @param initiativeName
	 * @param subProjectName
	 * @param userStoryID
	 * @param featureID
	 * @param releaseIndependent
	 * @param featureName
	 * @return
	 */
	private TreeMap<Integer, Object> getDetails(TreeMap<Integer, Object> contents, TreeMap<Integer, String> details,
			TreeMap<Integer, Object> testCases, TreeMap<Integer, Object> defects, String id1, String id2,
			String productLine, String iteration, String initiativeID, String initiativeName, String subProjectName,
			String userStoryID, String featureID, String releaseIndependent, String featureName) {
		// testCases here is whichever list the caller found longer, and id1 and id2 name the ID
		// column each list fills. The swap lets the same code lead with defects when a story has
		// more defects.
		if (testCases.size() >= defects.size()) {
			int count = 1;
			// One row per entry of the longer list; the entry with the same position key in the
			// shorter list is added to that row.
			for (Map.Entry<Integer, Object> entry4 : testCases.entrySet()) {
				int keyInfo = entry4.getKey();
				TreeMap<Integer, String> testCaseInfo = new TreeMap<Integer, String>();
				// Only the first row carries the story's own columns.
				if (count == 1) {
					testCaseInfo.putAll(details);
				}
				TreeMap<String, Object> value = (TreeMap<String, Object>) entry4.getValue();
				for (Map.Entry<String, Object> entry5 : value.entrySet()) {
					String testCaseID = entry5.getKey();
					testCaseInfo.put(reportColumns.get(id1), testCaseID);
					TreeMap<String, String> info = (TreeMap<String, String>) entry5.getValue();
					for (Map.Entry<String, String> entry6 : info.entrySet()) {
						String keyTC = entry6.getKey();
						String valueTC = entry6.getValue();
						testCaseInfo.put(reportColumns.get(keyTC), valueTC);
					}
					testCaseInfo.put(reportColumns.get("Initiative ID"), initiativeID);
					testCaseInfo.put(reportColumns.get("Initiative Name"), initiativeName);
					testCaseInfo.put(reportColumns.get("Product Line"), productLine);
					testCaseInfo.put(reportColumns.get("*Iteration"), iteration);
					testCaseInfo.put(reportColumns.get("Team Name"), subProjectName);
					testCaseInfo.put(reportColumns.get("*User Story ID"), userStoryID);
					testCaseInfo.put(reportColumns.get("Feature ID"), featureID);
					testCaseInfo.put(reportColumns.get("Feature Name"), featureName);
					testCaseInfo.put(reportColumns.get("Release Independent"), releaseIndependent);
				}
				// Test case and defect fields use different keys, such as Creation Date for a test
				// case and Created Date for a defect. Pairing them on one row therefore overwrites
				// neither.
				if (defects.containsKey(keyInfo)) {
					TreeMap<String, Object> info1 = (TreeMap<String, Object>) defects.get(keyInfo);
					for (Map.Entry<String, Object> entry5 : info1.entrySet()) {
						String testCaseID = entry5.getKey();
						testCaseInfo.put(reportColumns.get(id2), testCaseID);
						TreeMap<String, String> info = (TreeMap<String, String>) entry5.getValue();
						for (Map.Entry<String, String> entry6 : info.entrySet()) {
							String keyTC = entry6.getKey();
							String valueTC = entry6.getValue();
							testCaseInfo.put(reportColumns.get(keyTC), valueTC);
						}
						testCaseInfo.put(reportColumns.get("Initiative ID"), initiativeID);
						testCaseInfo.put(reportColumns.get("Initiative Name"), initiativeName);
						testCaseInfo.put(reportColumns.get("Product Line"), productLine);
						testCaseInfo.put(reportColumns.get("*Iteration"), iteration);
						testCaseInfo.put(reportColumns.get("Team Name"), subProjectName);
						testCaseInfo.put(reportColumns.get("*User Story ID"), userStoryID);
						testCaseInfo.put(reportColumns.get("Feature ID"), featureID);
						testCaseInfo.put(reportColumns.get("Feature Name"), featureName);
						testCaseInfo.put(reportColumns.get("Release Independent"), releaseIndependent);
					}
				}
				// Rows are appended after the current last key of contents, so numbering continues
				// across stories.
				contents.put(contents.size() + 1, testCaseInfo);
				count++;
			}
			return contents;
		} else {
			return contents;
		}
	}

	/**
	 * This method is to generate the excel sheet and add results.
	 * 
	 * @param fileName
	 * @param initiatives
	 * @param projectName
	 * @throws IOException
	 */
	private boolean generateExcelSheetAndAddResults(String fileName, TreeMap<String, Object> initiatives,
			String projectName) throws IOException {
		// Builds the rows with addContentsToTheSheet and writes them to a new workbook at
		// fileName. Nothing is written when the file already exists, which is why the caller
		// deletes any existing file first.
		boolean success = false;
		// The local name shadows the field, but addContentsToTheSheet returns the field's own map.
		TreeMap<String, Object> resultsInfo = addContentsToTheSheet(initiatives);
		if (resultsInfo.size() > 0) {
			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();
				try {
					boolean isXLS = false;
					HSSFSheet hssfSheet = null;
					XSSFSheet xssfSheet = null;
					HSSFWorkbook hssfWorkbook = null;
					XSSFWorkbook xssfWorkbook = null;
					FileOutputStream fileOut = new FileOutputStream(fileName);
					// The suffix picks the workbook type: xls gives an HSSF workbook and xlsx an
					// XSSF one. ".xlsx" does not end with "xls", so the two tests do not overlap.
					if (fileName.endsWith("xls")) {
						isXLS = true;
						hssfWorkbook = new HSSFWorkbook();
						// The sheet is named after the release ID.
						hssfSheet = hssfWorkbook.createSheet(GlobalVariables.releaseID);
					} else if (fileName.endsWith("xlsx")) {
						xssfWorkbook = new XSSFWorkbook();
						xssfSheet = xssfWorkbook.createSheet(GlobalVariables.releaseID);
					}
					if (resultsInfo.containsKey("contents")) {
						int lastRows = 0;
						Row row = null;
						if (hssfSheet != null) {
							row = hssfSheet.createRow(0);
						} else {
							row = xssfSheet.createRow(0);
						}
						// Row 0 is the header, with one cell per entry of reportColumns placed at
						// its column index.
						for (Map.Entry<String, Integer> entry : reportColumns.entrySet()) {
							Cell cell = row.createCell(entry.getValue());
							cell.setCellValue(entry.getKey());
						}
						// After the header the last row number is 0, so a contents key k lands on
						// sheet row k.
						if (isXLS) {
							lastRows = hssfSheet.getLastRowNum();
						} else {
							lastRows = xssfSheet.getLastRowNum();
						}
						TreeMap<Integer, Object> contents = (TreeMap<Integer, Object>) resultsInfo.get("contents");
						for (Map.Entry<Integer, Object> entry : contents.entrySet()) {
							Row rows = null;
							TreeMap<Integer, String> data = (TreeMap<Integer, String>) entry.getValue();
							if (isXLS) {
								rows = hssfSheet.createRow(lastRows + entry.getKey());
							} else {
								rows = xssfSheet.createRow(lastRows + entry.getKey());
							}
							for (Map.Entry<Integer, String> info : data.entrySet()) {
								int key = info.getKey();
								Cell cells = rows.createCell(key);
								// These columns hold numbers as text and are written as numeric
								// cells; a value that does not parse, such as "", leaves the cell
								// empty. Each of these names must exist in reportColumns, because
								// a missing one would throw when its null is unboxed for the
								// comparison.
								if (key == reportColumns.get("*Plan Estimate")
										|| key == reportColumns.get("*Task Estimate") || key == reportColumns.get("*To Do")
										|| key == reportColumns.get("*Actual")
										|| key == reportColumns.get("Defect Ageing(in days)")) {
									try {
										cells.setCellValue(new Double(info.getValue()));
									} catch (Exception e) {
										cells.setCellValue("");
									}
								} else {
									cells.setCellValue(info.getValue());
								}
							}
						}
					}
					// Defects created after the configured date that were not reached through the
					// hierarchy are appended team by team below the last written row. Their
					// Product Line is set to N/A.
					if (GlobalVariables.includeDefectsByCreatedDate) {
						logger.info(className, "Retrieving all the defects created from Release Planning Start date " + GlobalVariables.defectsCreatedFromDate
								+ " that were not extracted under hierarchy. Please wait...........");
						int count = 0;
						Iterator<String> itr = projectNamesList.iterator();
						while (itr.hasNext()) {
							String name = itr.next();
							int lastRowIs = 0;
							// Read before each team, so that team's defects start on the row after
							// everything written so far.
							if (isXLS) {
								lastRowIs = hssfSheet.getLastRowNum();
							} else {
								lastRowIs = xssfSheet.getLastRowNum();
							}
							Row row = null;
							TreeMap<String, Object> defectContents = getDefectsByCreatedDate(
									GlobalVariables.defectsCreatedFromDate, name);
							if (defectContents.size() > 0) {
								int counts = 0;
								for (Map.Entry<String, Object> entry : defectContents.entrySet()) {
									String key = entry.getKey();
									counts++;
									count++;
									TreeMap<String, String> value = (TreeMap<String, String>) entry.getValue();
									if (isXLS) {
										row = hssfSheet.createRow(lastRowIs + counts);
									} else {
										row = xssfSheet.createRow(lastRowIs + counts);
									}
									Cell cells1 = row.createCell(reportColumns.get("Defect ID"));
									cells1.setCellValue(key);
									Cell cells2 = row.createCell(reportColumns.get("Product Line"));
									cells2.setCellValue("N/A");
									for (Map.Entry<String, String> entry1 : value.entrySet()) {
										String key1 = entry1.getKey();
										// Every key in the defect map, including Team Name, must
										// be a report column.
										int rowNum = reportColumns.get(key1);
										Cell cells = row.createCell(rowNum);
										if (rowNum == reportColumns.get("Defect Ageing(in days)")) {
											try {
												cells.setCellValue(new Double(entry1.getValue()));
											} catch (Exception e) {
												cells.setCellValue("");
											}
										} else {
											cells.setCellValue(entry1.getValue());
										}
									}
								}
							}
						}
						// count is the total across all teams, while counts restarts for each
						// team.
						logger.info(className, "Defects retrieved and included in the report : " + count);
					}
					// The Tasks sheet replaces the working sheet reference, so everything after
					// this point writes to Tasks.
					if (GlobalVariables.retrieveTasks && resultsInfo.containsKey("tasks")) {
						Row row1 = null;
						int lastRows = 0;
						// Tracks the rightmost task column, so report headers are copied only to
						// columns left of it.
						int taskColumnLastCount = -1;
						if (isXLS) {
							hssfSheet = hssfWorkbook.createSheet("Tasks");
							row1 = hssfSheet.createRow(0);
						} else {
							xssfSheet = xssfWorkbook.createSheet("Tasks");
							row1 = xssfSheet.createRow(0);
						}
						for (Map.Entry<String, Integer> entry : reportTaskColumns.entrySet()) {
							int column = entry.getValue();
							if (column > taskColumnLastCount) {
								taskColumnLastCount = column;
							}
							Cell cell = row1.createCell(column);
							cell.setCellValue(entry.getKey());
						}
						// A report column left of the last task column that no task column uses
						// also gets its header. For example, with task columns up to 20, report
						// column 3 is labelled unless a task column is 3.
						for (Map.Entry<String, Integer> entry : reportColumns.entrySet()) {
							int column = entry.getValue();
							if (column < taskColumnLastCount && !reportTaskColumns.containsValue(column)) {
								Cell cell = row1.createCell(column);
								cell.setCellValue(entry.getKey());
							}
						}
						TreeMap<Integer, Object> tasksInfo = (TreeMap<Integer, Object>) resultsInfo.get("tasks");
						if (isXLS) {
							lastRows = hssfSheet.getLastRowNum();
						} else {
							lastRows = xssfSheet.getLastRowNum();
						}
						for (Map.Entry<Integer, Object> entry : tasksInfo.entrySet()) {
							Row rows = null;
							TreeMap<Integer, String> data = (TreeMap<Integer, String>) entry.getValue();
							if (isXLS) {
								rows = hssfSheet.createRow(lastRows + entry.getKey());
							} else {
								rows = xssfSheet.createRow(lastRows + entry.getKey());
							}
							for (Map.Entry<Integer, String> info : data.entrySet()) {
								int key = info.getKey();
								Cell cells = rows.createCell(key);
								if (key == reportColumns.get("*Plan Estimate") || key == reportColumns.get("*Task Estimate")
										|| key == reportColumns.get("*To Do") || key == reportColumns.get("*Actual")
										|| key == reportTaskColumns.get("Estimate")
										|| key == reportTaskColumns.get("ToDo")
										|| key == reportTaskColumns.get("Actuals")) {
									try {
										cells.setCellValue(new Double(info.getValue()));
									} catch (Exception e) {
										cells.setCellValue("");
									}
								} else {
									cells.setCellValue(info.getValue());
								}
							}
						}
					}
					// The workbook is written only at the end. An exception anywhere above leaves
					// the newly created file empty, with only the stack trace printed.
					if (isXLS) {
						hssfWorkbook.write(fileOut);
					} else {
						xssfWorkbook.write(fileOut);
					}
					fileOut.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * This method is to generate the excel sheet and add results.
	 * 
	 * @param fileName
	 * @throws IOException
	 */
	private boolean generateExcelSheetAndAddResults(String fileName) throws IOException {
		// Writes the test set report from resultsInfo onto one sheet named after the release, with
		// every value written as text.
		boolean success = false;
		File file = new File(fileName);
		if (!file.exists()) {
			file.createNewFile();
			FileOutputStream fileOut = null;
			try {
				boolean isXLS = false;
				HSSFSheet hssfSheet = null;
				XSSFSheet xssfSheet = null;
				HSSFWorkbook hssfWorkbook = null;
				XSSFWorkbook xssfWorkbook = null;
				fileOut = new FileOutputStream(fileName);
				if (fileName.endsWith("xls")) {
					isXLS = true;
					hssfWorkbook = new HSSFWorkbook();
				} else if (fileName.endsWith("xlsx")) {
					xssfWorkbook = new XSSFWorkbook();
				}
				// Any name that does not end with xls gets an XSSF workbook.
				if (isXLS) {
					hssfSheet = hssfWorkbook.createSheet(GlobalVariables.releaseID);
				} else {
					xssfSheet = xssfWorkbook.createSheet(GlobalVariables.releaseID);
				}
				Row row = null;
				if (hssfSheet != null) {
					row = hssfSheet.createRow(0);
				} else {
					row = xssfSheet.createRow(0);
				}
				for (Map.Entry<String, Integer> entry1 : reportColumns.entrySet()) {
					Cell cell = row.createCell(entry1.getValue());
					cell.setCellValue(entry1.getKey());
				}
				int lastRows = 0;
				if (isXLS) {
					lastRows = hssfSheet.getLastRowNum();
				} else {
					lastRows = xssfSheet.getLastRowNum();
				}
				// Each test set's rows follow the last row written so far. If the first set's
				// three test cases fill rows 1 to 3, the next set starts at row 4.
				for (Map.Entry<String, Object> entry : resultsInfo.entrySet()) {
					TreeMap<String, Object> info = (TreeMap<String, Object>) entry.getValue();
					TreeMap<Integer, Object> contents = addContentsToTheSheetTestSetSpecific(info);
					if (isXLS) {
						lastRows = hssfSheet.getLastRowNum();
					} else {
						lastRows = xssfSheet.getLastRowNum();
					}
					for (Map.Entry<Integer, Object> entry2 : contents.entrySet()) {
						Row rows = null;
						if (isXLS) {
							rows = hssfSheet.createRow(lastRows + entry2.getKey());
						} else {
							rows = xssfSheet.createRow(lastRows + entry2.getKey());
						}
						TreeMap<Integer, String> data = (TreeMap<Integer, String>) entry2.getValue();
						for (Map.Entry<Integer, String> info1 : data.entrySet()) {
							int key1 = info1.getKey();
							Cell cells = rows.createCell(key1);
							cells.setCellValue(info1.getValue());
						}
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
			fileOut.close();
		}
		return success;
	}

	/**
	 * This method is to generate results sheet for test sets.
	 * 
	 * @param reportFile
	 * @throws IOException
	 */
	private void generateResultsForTestSets(String reportFile) throws IOException {
		// The old report is deleted first, because the writer only writes to a file that does not
		// yet exist. If the deletion fails, nothing is written.
		boolean success = false;
		File file = new File(reportFile);
		if (file.exists()) {
			success = file.delete();
		} else {
			success = true;
		}
		if (success) {
			generateExcelSheetAndAddResults(reportFile);
		}
	}

	/**
	 * This method is to generate results sheet.
	 * 
	 * @param reportFile
	 * @param initiatives
	 * @param projectName
	 * @throws IOException
	 */
	private void generateResults(String reportFile, TreeMap<String, Object> initiatives, String projectName)
			throws IOException {
		// Same delete-then-write order as generateResultsForTestSets, plus a message when the old
		// file cannot be deleted.
		boolean success = false;
		if (initiatives.size() > 0) {
			File file = new File(reportFile);
			if (file.exists()) {
				success = file.delete();
			} else {
				success = true;
			}
			if (success) {
				generateExcelSheetAndAddResults(reportFile, initiatives, projectName);
			} else {
				System.out.println("---Error-deleting existing file---------");
			}
		}
	}

	/**
	 * This method is to fetch the total count of user stories
	 * 
	 * @param childrenRequest
	 * @return
	 * @throws IOException
	 */
	private int fetchCountOfUserStories(QueryRequest childrenRequest) throws IOException {
		// Narrows the fetch to FormattedID so the count query stays small, and the caller sets its
		// full fetch list afterwards. Returns -1 on any error except a 407 that can still be
		// retried.
		try {
			childrenRequest.setFetch(new Fetch("FormattedID"));
			QueryResponse childrenResponse = restApi.query(childrenRequest);
			// The total covers all pages, not just the first one.
			return childrenResponse.getTotalResultCount();
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return fetchCountOfUserStories(childrenRequest);
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		}
	}

	/**
	 * This method is used to collect the generic information of a user story.
	 * 
	 * @param storyJsonObject
	 * @return
	 * @throws URISyntaxException
	 */
	private TreeMap<String, Object> retrieveUserStoryGenericInfo(JsonObject storyJsonObject) throws URISyntaxException {
		// Collects a story's report columns into a map stored under the key "details", the form
		// retrieveContentsForGenericColumns expects. Every key must therefore be a report column.
		String impactedApplications = "";
		TreeMap<String, Object> info = new TreeMap<String, Object>();
		TreeMap<String, Object> details = new TreeMap<String, Object>();
		// Name is read directly, so a story without a name throws to the caller.
		info.put("*User Story Name", storyJsonObject.get("Name").getAsString());
		String deploymentStatus = getDetails(storyJsonObject, "c_DeploymentStatus", "");
		try {
			QueryRequest impactedApplicationRequest = new QueryRequest(
					storyJsonObject.getAsJsonObject("c_ImpactedApplications"));
			// Up to 100 impacted applications are read from the custom multi-value field.
			impactedApplicationRequest.setLimit(100);
			impactedApplicationRequest.setFetch(new Fetch("StringValue"));
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			QueryResponse impactedResponse = restApi.query(impactedApplicationRequest);
			// Names are joined with a leading comma: A and B give ",A,B", which the trim below
			// turns into "A,B".
			if (impactedResponse.getTotalResultCount() > 0) {
				for (int ix = 0; ix < impactedResponse.getResults().size(); ix++) {
					JsonObject jsonObject = impactedResponse.getResults().get(ix).getAsJsonObject();
					String appName = getDetails(jsonObject, "StringValue", "");
					if (!appName.equals("")) {
						impactedApplications += "," + appName;
					}
				}
			}
		} catch (IOException e) {
			// Only IOException is handled here; other failures of this query reach the caller.
			e.printStackTrace();
		}
		if (impactedApplications.startsWith(",")) {
			impactedApplications = impactedApplications.substring(1, impactedApplications.length());
		}
		info.put("Impacted Application(s)", impactedApplications);
		// A deployment date is added only when the status is Deployed and the revision history
		// holds the matching entry.
		if (deploymentStatus.equals("Deployed")) {
			String completedDate = getCompletedDateAtUserStoryLevel(storyJsonObject);
			if (!completedDate.equals("")) {
				info.put("*Deployment Date", completedDate);
			}
		}
		// The custom flag becomes Yes only for the text true, in any case; a missing flag or any
		// other value becomes No.
		String releaseIndependent = getDetails(storyJsonObject, "c_ReleaseIndependant", "");
		if (releaseIndependent.equalsIgnoreCase("true")) {
			releaseIndependent = "Yes";
		} else {
			releaseIndependent = "No";
		}
		info.put("Release Independent", releaseIndependent);
		// The team comes from the story's own project here, unlike the two-argument form, which
		// takes it as a parameter.
		info.put("Team Name", getDetails(storyJsonObject, "Project", "Name"));
		info.put("*Creation Date", getDetails(storyJsonObject, "CreationDate", ""));
		info.put("*Last Updated Date", getDetails(storyJsonObject, "LastUpdateDate", ""));
		info.put("*Owner", getDetails(storyJsonObject, "Owner", "_refObjectName"));
		info.put("*Iteration", getDetails(storyJsonObject, "Iteration", "Name"));
		info.put("*Plan Estimate", getDetails(storyJsonObject, "PlanEstimate", ""));
		info.put("*Actual", getDetails(storyJsonObject, "TaskActualTotal", ""));
		info.put("*Task Estimate", getDetails(storyJsonObject, "TaskEstimateTotal", ""));
		info.put("*To Do", getDetails(storyJsonObject, "TaskRemainingTotal", ""));
		info.put("*Status", getDetails(storyJsonObject, "ScheduleState", ""));
		info.put("*Unit Testing End Date", getDetails(storyJsonObject, "c_UnitTestingEndDate", ""));
		details.put("details", info);
		return details;
	}

	/**
	 * This method is used to collect the generic information of a user story
	 * for the given team, including its release name.
	 * 
	 * @param storyJsonObject
	 * @param projectName
	 * @return
	 */
	private TreeMap<String, Object> retrieveUserStoryGenericInfo(JsonObject storyJsonObject, String projectName) {
		// Same columns as the one-argument form, plus releaseName inside "details". The story walk
		// reads releaseName to keep only the children of the configured release.
		String impactedApplications = "";
		TreeMap<String, Object> info = new TreeMap<String, Object>();
		TreeMap<String, Object> details = new TreeMap<String, Object>();
		info.put("*User Story Name", storyJsonObject.get("Name").getAsString());
		String deploymentStatus = getDetails(storyJsonObject, "c_DeploymentStatus", "");
		if (deploymentStatus.equals("Deployed")) {
			String completedDate = getCompletedDateAtUserStoryLevel(storyJsonObject);
			if (!completedDate.equals("")) {
				info.put("*Deployment Date", completedDate);
			}
		}
		String releaseIndependent = getDetails(storyJsonObject, "c_ReleaseIndependant", "");
		if (releaseIndependent.equalsIgnoreCase("true")) {
			releaseIndependent = "Yes";
		} else {
			releaseIndependent = "No";
		}
		info.put("Release Independent", releaseIndependent);
		try {
			QueryRequest impactedApplicationRequest = new QueryRequest(
					storyJsonObject.getAsJsonObject("c_ImpactedApplications"));
			impactedApplicationRequest.setLimit(100);
			impactedApplicationRequest.setFetch(new Fetch("StringValue"));
			// Queries on the current client without rebuilding it.
			QueryResponse impactedResponse = restApi.query(impactedApplicationRequest);
			if (impactedResponse.getTotalResultCount() > 0) {
				for (int ix = 0; ix < impactedResponse.getResults().size(); ix++) {
					JsonObject jsonObject = impactedResponse.getResults().get(ix).getAsJsonObject();
					String appName = getDetails(jsonObject, "StringValue", "");
					if (!appName.equals("")) {
						impactedApplications += "," + appName;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (impactedApplications.startsWith(",")) {
			impactedApplications = impactedApplications.substring(1, impactedApplications.length());
		}
		info.put("Impacted Application(s)", impactedApplications);
		info.put("Team Name", projectName);
		info.put("*Creation Date", getDetails(storyJsonObject, "CreationDate", ""));
		info.put("*Last Updated Date", getDetails(storyJsonObject, "LastUpdateDate", ""));
		info.put("*Owner", getDetails(storyJsonObject, "Owner", "_refObjectName"));
		info.put("*Iteration", getDetails(storyJsonObject, "Iteration", "Name"));
		info.put("*Plan Estimate", getDetails(storyJsonObject, "PlanEstimate", ""));
		info.put("*Actual", getDetails(storyJsonObject, "TaskActualTotal", ""));
		info.put("*Task Estimate", getDetails(storyJsonObject, "TaskEstimateTotal", ""));
		info.put("*To Do", getDetails(storyJsonObject, "TaskRemainingTotal", ""));
		info.put("*Status", getDetails(storyJsonObject, "ScheduleState", ""));
		info.put("*Unit Testing End Date", getDetails(storyJsonObject, "c_UnitTestingEndDate", ""));
		info.put("releaseName", getDetails(storyJsonObject, "Release", "Name"));
		details.put("details", info);
		return details;
	}

	/**
	 * This method is used to get a list of user stories under Feature ID.
	 * 
	 * @param childrenRequest
	 * @return
	 * @throws Exception
	 */
	private TreeMap<String, Object> getUserStoriesByFeatureID(QueryRequest childrenRequest) throws Exception {
		// Reads a collection of user stories, either a feature's stories or a story's children,
		// and feeds each one to getTestScriptsFromUserStory. That call adds the story and its
		// in-release descendants to the single details map.
		TreeMap<String, Object> details = new TreeMap<String, Object>();
		try {
			// The limit is the collection's total, so every story fits in one page.
			// fetchCountOfUserStories also changes the fetch, so the full field list must be set
			// after it.
			childrenRequest.setLimit(fetchCountOfUserStories(childrenRequest));
			childrenRequest.setFetch(new Fetch("FormattedID", "Name", "UserStories", "Project", "Release", "Feature",
					"TestCases", "CreationDate", "LastUpdateDate", "Owner", "Iteration", "PlanEstimate",
					"TaskActualTotal", "TaskEstimateTotal", "TaskRemainingTotal", "ScheduleState",
					"c_UnitTestingEndDate", "Tasks", "Children", "Defects", "RevisionHistory", "Revisions",
					"c_DeploymentStatus", "c_ImpactedApplications", "c_ReleaseIndependant"));
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			QueryResponse childrenResponse = restApi.query(childrenRequest);
			// An empty collection returns an empty map.
			if (childrenResponse.getTotalResultCount() > 0) {
				for (int ix = 0; ix < childrenResponse.getResults().size(); ix++) {
					JsonObject storyJsonObject = childrenResponse.getResults().get(ix).getAsJsonObject();
					details = getTestScriptsFromUserStory(storyJsonObject, details);
				}
				return details;
			}
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getUserStoriesByFeatureID(childrenRequest);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getUserStoriesByFeatureID(childrenRequest);
			} else {
				System.out.println("---e----" + e);
			}
		}
		return details;
	}

	/**
	 * This method is to retrieve the deployed date details at user story level.
	 * 
	 * @param storyJsonObject
	 * @return
	 */
	private String getCompletedDateAtUserStoryLevel(JsonObject storyJsonObject) {
		// Scans the story's revisions for a deployment status change to Deployed and returns that
		// revision's date as yyyy/MM/dd, or "" when none is found.
		String completedDate = "";
		try {
			JsonObject revHistoryObject = storyJsonObject.get("RevisionHistory").getAsJsonObject();
			JsonObject revisionsCollection = revHistoryObject.get("Revisions").getAsJsonObject();
			QueryRequest revisionsQuery = new QueryRequest(revisionsCollection);
			revisionsQuery.setFetch(new Fetch("Description", "CreationDate"));
			revisionsQuery.setLimit(1000);
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			JsonArray revisionsOfStory = restApi.query(revisionsQuery).getResults();
			for (int j = 0; j < revisionsOfStory.size(); j++) {
				String description = getDetails(revisionsOfStory.get(j).getAsJsonObject(), "Description", "");
				// When several revisions match, the one read last in the returned order wins.
				if (description.startsWith("DEPLOYMENT STATUS") && description.endsWith("[Deployed]")) {
					completedDate = getDetails(revisionsOfStory.get(j).getAsJsonObject(), "CreationDate", "");
				}
			}
			return completedDate;
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getCompletedDateAtUserStoryLevel(storyJsonObject);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getCompletedDateAtUserStoryLevel(storyJsonObject);
			} else {
				System.out.println("---e----" + e);
			}
		}
		return completedDate;
	}

	/**
	 * This method is used to fetch the defects ageing history.
	 * 
	 * @param defectJsonObject
	 * @return
	 */
	private String getDefectsAgeingHistory(JsonObject defectJsonObject) {
		// Measures in days how long a defect took to reach In-Test, from its revision history.
		// Revision 0 gives the creation date, and each later move to In-Test on a new date adds
		// the gap since the previous one, so the sum comes to the last move date minus the
		// creation date. Created 2021/01/01 and moved on 2021/01/05 and 2021/01/12 gives gaps of 4
		// and 7, so the result is "11".
		int days = 0;
		String createdDate = "";
		try {
			int count = 0;
			int dayCounts = 0;
			String referenceDate = "";
			String qaMoved = "";
			JsonObject revHistoryObject = defectJsonObject.get("RevisionHistory").getAsJsonObject();
			JsonObject revisionsCollection = revHistoryObject.get("Revisions").getAsJsonObject();
			QueryRequest revisionsQuery = new QueryRequest(revisionsCollection);
			revisionsQuery.setFetch(new Fetch("Description", "RevisionNumber", "CreationDate"));
			revisionsQuery.setLimit(500);
			// Uses the current client and reads up to 500 revisions.
			JsonArray revisionsOfStory = restApi.query(revisionsQuery).getResults();
			for (int j = 0; j < revisionsOfStory.size(); j++) {
				String description = getDetails(revisionsOfStory.get(j).getAsJsonObject(), "Description", "");
				String revisionNumber = getDetails(revisionsOfStory.get(j).getAsJsonObject(), "RevisionNumber", "");
				String creationDate = getDetails(revisionsOfStory.get(j).getAsJsonObject(), "CreationDate", "");
				// Needs revision 0 to come before the first move in the returned order. Otherwise
				// createdDate is still empty, parsing fails, the error is printed and the days
				// counted so far are returned.
				if (revisionNumber.equals("0")) {
					createdDate = creationDate;
				}

				// Three text patterns count as a move into In-Test. Once set, qaMoved keeps its
				// value for the later revisions.
				if (description.startsWith("STATE changed from") && description.endsWith(" to [In-Test ]")) {
					qaMoved = creationDate;
				} else if (description.contains("STATE changed from [Medicity - Fixed - code in DEV] to [In-Test ]")) {
					qaMoved = creationDate;
				} else if (description.contains("STATE changed from [New] to [In-Test ]")) {
					qaMoved = creationDate;
				}
				if (!qaMoved.equals("")) {
					// The first move is measured from creation and later ones from the previous
					// move; a repeat of the same date adds nothing.
					if (count == 0) {
						Date createdDateIs = new SimpleDateFormat("yyyy/MM/dd").parse(createdDate);
						Date movedToQAIs = new SimpleDateFormat("yyyy/MM/dd").parse(qaMoved);
						long diff = (movedToQAIs.getTime() - createdDateIs.getTime());
						// Integer division of the milliseconds by one day's length drops any
						// partial day.
						dayCounts = (int) (diff / (24 * 60 * 60 * 1000));
						count++;
						referenceDate = qaMoved;
						days += dayCounts;
					} else if (!qaMoved.equals(referenceDate)) {
						Date createdDateIs = new SimpleDateFormat("yyyy/MM/dd").parse(referenceDate);
						Date movedToQAIs = new SimpleDateFormat("yyyy/MM/dd").parse(qaMoved);
						long diff = (movedToQAIs.getTime() - createdDateIs.getTime());
						dayCounts = (int) (diff / (24 * 60 * 60 * 1000));
						count++;
						referenceDate = qaMoved;
						days += dayCounts;
					}
				}
			}
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getDefectsAgeingHistory(defectJsonObject);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getDefectsAgeingHistory(defectJsonObject);
			} else {
				System.out.println("---e----" + e);
			}
		}
		// A defect that never reached In-Test scores "0".
		return String.valueOf(days);
	}

	/**
	 * This method is used to fetch all the Defects details associated with User
	 * story.
	 * 
	 * @param storyJsonObject
	 * @return
	 */
	private TreeMap<String, Object> getDefectsInfoAtUserStoryLevel(JsonObject storyJsonObject) {
		TreeMap<String, Object> defectDetails = new TreeMap<String, Object>();
		// Count is read before the try, so a story fetched without Defects throws to the caller.
		if (Integer.parseInt(storyJsonObject.getAsJsonObject("Defects").get("Count").toString()) > 0) {
			try {
				QueryRequest defectRequest = new QueryRequest(storyJsonObject.getAsJsonObject("Defects"));
				// GlobalVariables.searchQueryLimit caps how many defects of one story are read.
				defectRequest.setLimit(GlobalVariables.searchQueryLimit);
				defectRequest.setFetch(new Fetch("FormattedID", "Name", "Severity", "Priority", "State", "SubmittedBy",
						"RevisionHistory", "Revisions", "CreationDate", "ClosedDate", "Environment"));
				restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
				if (GlobalVariables.setProxy) {
					restApi.setProxy(new URI(GlobalVariables.rallyProxy));
				}
				JsonArray defects = restApi.query(defectRequest).getResults();
				for (int j = 0; j < defects.size(); j++) {
					TreeMap<String, String> info = new TreeMap<String, String>();
					JsonObject defectJsonObject = defects.get(j).getAsJsonObject();
					String defectId = defectJsonObject.get("FormattedID").getAsString();
					info.put("Defect Ageing(in days)", getDefectsAgeingHistory(defectJsonObject));
					info.put("Created Date", getDetails(defectJsonObject, "CreationDate", ""));
					info.put("Closed Date", getDetails(defectJsonObject, "ClosedDate", ""));
					info.put("Defect Name", getDetails(defectJsonObject, "Name", ""));
					info.put("Severity", getDetails(defectJsonObject, "Severity", ""));
					info.put("Priority", getDetails(defectJsonObject, "Priority", ""));
					info.put("State", getDetails(defectJsonObject, "State", ""));
					info.put("SubmittedBy", getDetails(defectJsonObject, "SubmittedBy", "_refObjectName"));
					info.put("Environment", getDetails(defectJsonObject, "Environment", ""));
					defectDetails.put(defectId, info);
					// Recording the ID here lets getDefectsByCreatedDate skip this defect later.
					defectIDs.put(defectIDs.size() + 1, defectId);
				}
				return defectDetails;
			} catch (Exception e) {
				if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
					if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
						System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
						pauseExecutionDuringRetry();
						return getDefectsInfoAtUserStoryLevel(storyJsonObject);
					}
				} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
					return getDefectsInfoAtUserStoryLevel(storyJsonObject);
				} else {
					System.out.println("---e----" + e);
				}
			}
		}
		return defectDetails;
	}

	/**
	 * This method is used to fetch all the Test cases details associated with
	 * User story.
	 * 
	 * @param storyJsonObject
	 * @return
	 */
	private TreeMap<String, Object> getTestCasesFromUserStory(JsonObject storyJsonObject) {
		// Returns a map from test case ID to its fields for the story, empty when the story has
		// none. Every field key must be a report column.
		TreeMap<String, Object> testCases = new TreeMap<String, Object>();
		if (Integer.parseInt(storyJsonObject.getAsJsonObject("TestCases").get("Count").toString()) > 0) {
			try {
				QueryRequest testCaseRequest = new QueryRequest(storyJsonObject.getAsJsonObject("TestCases"));
				testCaseRequest.setLimit(GlobalVariables.searchQueryLimit);
				testCaseRequest.setFetch(new Fetch("Name", "FormattedID", "CreationDate", "LastUpdateDate", "Owner",
						"LastVerdict", "LastRun", "Type", "Method", "Priority"));
				restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
				if (GlobalVariables.setProxy) {
					restApi.setProxy(new URI(GlobalVariables.rallyProxy));
				}
				JsonArray testCasesArr = restApi.query(testCaseRequest).getResults();
				for (int j = 0; j < testCasesArr.size(); j++) {
					TreeMap<String, String> info = new TreeMap<String, String>();
					JsonObject testCaseJsonObject = testCasesArr.get(j).getAsJsonObject();
					info.put("Method", getDetails(testCaseJsonObject, "Method", ""));
					info.put("Test Case Name", getDetails(testCaseJsonObject, "Name", ""));
					info.put("Creation Date", getDetails(testCaseJsonObject, "CreationDate", ""));
					info.put("Last Updated Date", getDetails(testCaseJsonObject, "LastUpdateDate", ""));
					info.put("Owner", getDetails(testCaseJsonObject, "Owner", "_refObjectName"));
					info.put("Last Verdict", getDetails(testCaseJsonObject, "LastVerdict", ""));
					info.put("Last Run", getDetails(testCaseJsonObject, "LastRun", ""));
					info.put("Type", getDetails(testCaseJsonObject, "Type", ""));
					// *Priority stays distinct from the defect column Priority, so paired rows do
					// not overwrite each other.
					info.put("*Priority", getDetails(testCaseJsonObject, "Priority", ""));
					testCases.put(testCaseJsonObject.get("FormattedID").getAsString(), info);
				}
				return testCases;
			} catch (Exception e) {
				if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
					if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
						System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
						pauseExecutionDuringRetry();
						return getTestCasesFromUserStory(storyJsonObject);
					}
				} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
					return getTestCasesFromUserStory(storyJsonObject);
				} else {
					System.out.println("---e----" + e);
				}
			}
		}
		return testCases;
	}

	/**
	 * This method is used to fetch all the Tasks details associated with User
	 * story.
	 * 
	 * @param storyJsonObject
	 * @param releaseID
	 * @return
	 */
	private TreeMap<String, Object> getTasksFromUserStory(JsonObject storyJsonObject, String releaseID) {
		// Returns the story's tasks that belong to the given release, keyed by task ID; tasks of
		// other releases are skipped.
		TreeMap<String, Object> tasks = new TreeMap<String, Object>();
		try {
			if (Integer.parseInt(storyJsonObject.getAsJsonObject("Tasks").get("Count").toString()) > 0) {
				QueryRequest tasksRequest = new QueryRequest(storyJsonObject.getAsJsonObject("Tasks"));
				tasksRequest.setLimit(GlobalVariables.searchQueryLimit);
				tasksRequest.setFetch(new Fetch("Name", "FormattedID", "CreationDate", "LastUpdateDate", "Children",
						"Owner", "Release", "Estimate", "ToDo", "State", "Actuals"));
				JsonArray tasksArr = restApi.query(tasksRequest).getResults();
				for (int j = 0; j < tasksArr.size(); j++) {
					String releaseName = getDetails(tasksArr.get(j).getAsJsonObject(), "Release", "_refObjectName");
					if (releaseName.equals(releaseID)) {
						TreeMap<String, String> info = new TreeMap<String, String>();
						JsonObject taskJsonObject = tasksArr.get(j).getAsJsonObject();
						String taskName = getDetails(taskJsonObject, "Name", "");
						String type = "QA";
						// The type comes from the task name with case folded and whitespace
						// removed. "Dev - login" becomes "DEV-LOGIN" and counts as DEV, a BA-
						// prefix gives BA, and anything else is QA.
						String taskType = getDetails(taskJsonObject, "Name", "").toUpperCase().replaceAll("\\s", "");
						if (taskType.startsWith("DEV-")) {
							type = "DEV";
						} else if (taskType.startsWith("BA-")) {
							type = "BA";
						}
						info.put("Task Type", type);
						info.put("Task Name", taskName);
						info.put("Owner", getDetails(taskJsonObject, "Owner", "_refObjectName"));
						info.put("Creation Date", getDetails(taskJsonObject, "CreationDate", ""));
						info.put("Last Updated Date", getDetails(taskJsonObject, "LastUpdateDate", ""));
						info.put("Estimate", getDetails(taskJsonObject, "Estimate", ""));
						info.put("ToDo", getDetails(taskJsonObject, "ToDo", ""));
						info.put("State", getDetails(taskJsonObject, "State", ""));
						info.put("Actuals", getDetails(taskJsonObject, "Actuals", ""));
						tasks.put(tasksArr.get(j).getAsJsonObject().get("FormattedID").getAsString(), info);
					}
				}
				return tasks;
			}
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getTasksFromUserStory(storyJsonObject, releaseID);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getTasksFromUserStory(storyJsonObject, releaseID);
			} else {
				System.out.println("-e----------" + e);
			}
		}
		return tasks;
	}

	/**
	 * This method is used to retrieve all the Test cases details from child
	 * user stories.
	 * 
	 * @param userStoryID
	 * @param releaseID
	 * @param details
	 * @return
	 * @throws Exception
	 */
	private TreeMap<String, Object> getTestScriptsFromUserStory(String userStoryID, String releaseID,
			TreeMap<String, Object> details) throws Exception {
		// Fetches one story by ID with its test cases, defects, tasks and report columns, then
		// does the same for every child by ID, whatever the child's release or project. Each
		// result goes into details under its story ID.
		try {
			QueryRequest userStoryRequest = new QueryRequest("HierarchicalRequirement");
			userStoryRequest.setFetch(new Fetch("Name", "FormattedID", "CreationDate", "LastUpdateDate", "Iteration",
					"Owner", "testcases", "Children", "Defects", "RevisionHistory", "Revisions", "PlanEstimate",
					"TaskActualTotal", "TaskEstimateTotal", "TaskRemainingTotal", "ScheduleState",
					"c_UnitTestingEndDate", "Tasks", "c_DeploymentStatus", "Project", "c_ImpactedApplications",
					"c_ReleaseIndependant"));
			userStoryRequest.setQueryFilter(new QueryFilter("FormattedID", "=", userStoryID));
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			QueryResponse storyQueryResponse = restApi.query(userStoryRequest);
			// The ID is recorded as visited before the results are read, even when the query finds
			// nothing.
			userStories.put(userStories.size() + 1, userStoryID);
			for (int i = 0; i < storyQueryResponse.getResults().size(); i++) {
				JsonObject storyJsonObject = storyQueryResponse.getResults().get(i).getAsJsonObject();
				TreeMap<String, Object> testCases = getTestCasesFromUserStory(storyJsonObject);
				TreeMap<String, Object> defectInfo = getDefectsInfoAtUserStoryLevel(storyJsonObject);
				TreeMap<String, Object> userStoryInfo = retrieveUserStoryGenericInfo(storyJsonObject);
				// Tasks, test cases and defects use distinct ID prefixes, so merging them into the
				// story map keeps all of them beside "details".
				if (GlobalVariables.retrieveTasks) {
					TreeMap<String, Object> tasks = getTasksFromUserStory(storyJsonObject, GlobalVariables.releaseID);
					if (tasks.size() > 0) {
						userStoryInfo.putAll(tasks);
					}
				}
				if (testCases.size() > 0) {
					userStoryInfo.putAll(testCases);
				}
				if (defectInfo.size() > 0) {
					userStoryInfo.putAll(defectInfo);
				}
				details.put(userStoryID, userStoryInfo);
				if (Integer.parseInt(storyJsonObject.getAsJsonObject("Children").get("Count").toString()) > 0) {
					QueryRequest childStoryRequest = new QueryRequest(storyJsonObject.getAsJsonObject("Children"));
					childStoryRequest.setFetch(new Fetch("Name", "FormattedID"));
					JsonArray storyArr = restApi.query(childStoryRequest).getResults();
					for (int j = 0; j < storyArr.size(); j++) {
						String formattedID = getDetails(storyArr.get(j).getAsJsonObject(), "FormattedID", "");
						TreeMap<String, Object> details1 = new TreeMap<String, Object>();
						// Each child starts from a fresh map that is merged back, so a deep tree
						// is flattened into a single level of story keys.
						details1 = getTestScriptsFromUserStory(formattedID, releaseID, details1);
						details.putAll(details1);
					}
				}
			}
			return details;
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getTestScriptsFromUserStory(userStoryID, releaseID, details);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getTestScriptsFromUserStory(userStoryID, releaseID, details);
			} else {
				System.out.println("-e----------" + e);
			}
		}
		return details;
	}

	/**
	 * This method is used to retrieve the details of a user story and its
	 * child user stories belonging to the configured release.
	 * 
	 * @param storyJsonObject
	 * @param details
	 * @return
	 * @throws Exception
	 */
	private TreeMap<String, Object> getTestScriptsFromUserStory(JsonObject storyJsonObject,
			TreeMap<String, Object> details) throws Exception {
		// Decides whether a story reached through a feature belongs in the report and adds it,
		// with its descendants, to details. Stories of other projects are skipped. Stories of the
		// configured release are added with their children; for a story of another release, only
		// its children of the configured release are kept.
		try {
			// The release may come back only as a reference name, so the lookup falls back to
			// _refObjectName.
			String releaseName = getDetails(storyJsonObject, "Release", "Name");
			if (releaseName.equals("")) {
				releaseName = getDetails(storyJsonObject, "Release", "_refObjectName");
			}
			String projectName = getDetails(storyJsonObject, "Project", "Name");
			String userStoryID = getDetails(storyJsonObject, "FormattedID", "");
			// Every story passed in is marked as visited, even one that is then skipped.
			userStories.put(userStories.size() + 1, userStoryID);
			if (projectNamesList.contains(projectName)) {
				if (releaseName.equals(GlobalVariables.releaseID)) {
					// Team Name goes into the feature-level map; addContentsToTheSheet removes it
					// before reading the story keys.
					details.put("Team Name", projectName);
					TreeMap<String, Object> testCases = getTestCasesFromUserStory(storyJsonObject);
					TreeMap<String, Object> defectInfo = getDefectsInfoAtUserStoryLevel(storyJsonObject);
					TreeMap<String, Object> userStoryInfo = retrieveUserStoryGenericInfo(storyJsonObject, projectName);
					if (userStoryInfo.containsKey("releaseName")) {
						userStoryInfo.remove("releaseName");
					}
					if (testCases.size() > 0) {
						userStoryInfo.putAll(testCases);
					}
					if (defectInfo.size() > 0) {
						userStoryInfo.putAll(defectInfo);
					}
					if (GlobalVariables.retrieveTasks) {
						TreeMap<String, Object> tasks = getTasksFromUserStory(storyJsonObject,
								GlobalVariables.releaseID);
						if (tasks.size() > 0) {
							userStoryInfo.putAll(tasks);
						}
					}
					details.put(userStoryID, userStoryInfo);
					if (Integer.parseInt(storyJsonObject.getAsJsonObject("Children").get("Count").toString()) > 0) {
						QueryRequest childStoryRequest = new QueryRequest(
								storyJsonObject.getAsJsonObject("Children"));
						// getUserStoriesByFeatureID calls back into this method for each child, so
						// the walk reaches any depth.
						TreeMap<String, Object> details1 = getUserStoriesByFeatureID(childStoryRequest);
						details.putAll(details1);
					}
				} else {
					if (Integer.parseInt(storyJsonObject.getAsJsonObject("Children").get("Count").toString()) > 0) {
						QueryRequest childStoryRequest = new QueryRequest(
								storyJsonObject.getAsJsonObject("Children"));
						TreeMap<String, Object> details1 = getUserStoriesByFeatureID(childStoryRequest);
						if (details1.size() > 0) {
							for (Map.Entry<String, Object> entry : details1.entrySet()) {
								String releaseIs = "";
								String key = entry.getKey();
								try {
									// A child's release is read from its "details" map, where the
									// two-argument retrieveUserStoryGenericInfo stored
									// releaseName. Entries that are not story maps, such as Team
									// Name, fail the cast and are skipped by the empty catch.
									TreeMap<String, Object> info = (TreeMap<String, Object>) entry.getValue();
									TreeMap<String, String> contents = (TreeMap<String, String>) info.get("details");
									if (contents.containsKey("releaseName")) {
										releaseIs = contents.get("releaseName");
									}
								} catch (Exception e) {
								}
								if (releaseIs.equals(GlobalVariables.releaseID)) {
									if (!details.containsKey("Team Name"))
										details.put("Team Name", projectName);
									details.put(key, entry.getValue());
								}
							}
							// Returns early with only the matching children.
							return details;
						}
					} else {
						// A childless story of another release adds the "include" marker when its
						// feature's release is the configured one. getFeaturesInfoForInitiatives
						// removes the marker but keeps the feature as a row without stories.
						String releaseIds = getDetails(storyJsonObject, "Feature", "Release", "_refObjectName");
						if (releaseIds.equals(GlobalVariables.releaseID)) {
							details.put("include", null);
						}
					}
				}
			}
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getTestScriptsFromUserStory(storyJsonObject, details);
				}
			} else {
				System.out.println("---e----" + e);
			}
		}
		return details;
	}

	/**
	 * This method is used to retrieve the product line details based on the
	 * initiative ID.
	 * 
	 * @param productLineInfo
	 * @param portfolioJsonObject
	 * @param initiativeID
	 * @return
	 */
	private TreeMap<String, String> getProductLineDetails(TreeMap<String, String> productLineInfo,
			JsonObject portfolioJsonObject, String initiativeID) {
		// Adds the initiative's product line to productLineInfo once; when several values exist,
		// the last one returned is kept. An initiative with no product line values gets no entry,
		// which addContentsToTheSheet later shows as Others.
		if (!productLineInfo.containsKey(initiativeID)) {
			// Read outside the try, so a missing c_ProductLine reaches the caller's handler.
			if (Integer.parseInt(portfolioJsonObject.getAsJsonObject("c_ProductLine").get("Count").getAsString()) > 0) {
				try {
					String productLine = "";
					QueryRequest productLineRequest = new QueryRequest(
							portfolioJsonObject.getAsJsonObject("c_ProductLine"));
					productLineRequest.setFetch(new Fetch("StringValue"));
					restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
					if (GlobalVariables.setProxy) {
						restApi.setProxy(new URI(GlobalVariables.rallyProxy));
					}
					QueryResponse productLineResponse = restApi.query(productLineRequest);
					for (int iy = 0; iy < productLineResponse.getResults().size(); iy++) {
						JsonObject productLineJsonObject = productLineResponse.getResults().get(iy).getAsJsonObject();
						productLine = productLineJsonObject.get("StringValue").getAsString();
					}
					productLineInfo.put(initiativeID, productLine);
					return productLineInfo;
				} catch (Exception e) {
					// Unlike the other handlers, this one retries any exception, still bounded by
					// the shared reTryCount.
					if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
						System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
						pauseExecutionDuringRetry();
						return getProductLineDetails(productLineInfo, portfolioJsonObject, initiativeID);
					}
				}
			}
		}
		return productLineInfo;
	}

	/**
	 * This method is used to retrieve the feature details for initiative(s).
	 * 
	 * @param info
	 * @param productLineInfo
	 * @param portfolioJsonObject
	 * @param initiativeID
	 * @param projectNameAtInitiative
	 * @return
	 */
	private TreeMap<String, Object> getFeaturesInfoForInitiatives(TreeMap<String, Object> info,
			TreeMap<String, String> productLineInfo, JsonObject portfolioJsonObject, String initiativeID,
			String projectNameAtInitiative) {
		// Fills info for one initiative: its naming keys, plus one entry for each feature of a
		// collected project that either has stories to report or belongs to the configured
		// release.
		try {
			// An initiative without child features leaves info empty, so the caller drops it.
			if (Integer.parseInt(portfolioJsonObject.get("DirectChildrenCount").toString()) > 0) {
				QueryRequest childrenRequest = new QueryRequest(portfolioJsonObject.getAsJsonObject("Children"));
				childrenRequest.setFetch(new Fetch("FormattedID", "Name", "DirectChildrenCount", "Children", "Project",
						"Release", "c_ProductLine", "UserStories"));
				restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
				if (GlobalVariables.setProxy) {
					restApi.setProxy(new URI(GlobalVariables.rallyProxy));
				}
				QueryResponse childrenResponse = restApi.query(childrenRequest);
				for (int ix = 0; ix < childrenResponse.getResults().size(); ix++) {
					JsonObject featureJsonObject = childrenResponse.getResults().get(ix).getAsJsonObject();
					String releaseId = getDetails(featureJsonObject, "Release", "_refObjectName");
					TreeMap<String, Object> details = new TreeMap<String, Object>();
					String featureID = getDetails(featureJsonObject, "FormattedID", "");
					String featureName = getDetails(featureJsonObject, "Name", "");
					String projectName = getDetails(featureJsonObject, "Project", "Name");
					if (projectNamesList.contains(projectName)) {
						// The naming keys are set as soon as one feature's project matches, even
						// if that feature is then dropped. An initiative can therefore be kept
						// with no features, and addContentsToTheSheet writes no row for it.
						info.put("Project Name", projectNameAtInitiative);
						info.put("Initiative Name", getDetails(portfolioJsonObject, "Name", ""));
						if (productLineInfo.containsKey(initiativeID)) {
							info.put("Product Line", productLineInfo.get(initiativeID));
						}
						// For a feature, the direct children are its user stories, which are read
						// through the UserStories collection.
						if (Integer.parseInt(featureJsonObject.get("DirectChildrenCount").toString()) > 0) {
							QueryRequest childrenRequest1 = new QueryRequest(
									featureJsonObject.getAsJsonObject("UserStories"));
							TreeMap<String, Object> info1 = getUserStoriesByFeatureID(childrenRequest1);
							if (info1.size() > 0) {
								if (info1.containsKey("include")) {
									info1.remove("include");
								}
								info1.put("Feature Name", featureName);
								details.put(featureID, info1);
							}
						}
						if (details.size() > 0) {
							info.putAll(details);
						} else {
							// A feature of the configured release with no stories to report still
							// gets an entry holding only its name, which becomes a feature row.
							if (releaseId.equals(GlobalVariables.releaseID)) {
								TreeMap<String, Object> data = new TreeMap<String, Object>();
								data.put("Feature Name", featureName);
								details.put(featureID, data);
								info.putAll(details);
							}
						}
					}
				}
				return info;
			}
		} catch (Exception e) {
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getFeaturesInfoForInitiatives(info, productLineInfo, portfolioJsonObject, initiativeID,
							projectNameAtInitiative);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getFeaturesInfoForInitiatives(info, productLineInfo, portfolioJsonObject, initiativeID,
						projectNameAtInitiative);
			} else {
				System.out.println("-e----------" + e);
			}
		}
		return info;
	}

	/**
	 * This method is to get execution time.
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws ParseException
	 */
	public static String getExecutionTime(String startDate, String endDate) throws ParseException {
		// Parses both timestamps with the pattern they were formatted with and spells the gap as
		// days, hours, minutes and seconds, skipping zero parts. A gap of 3725 seconds gives "1h
		// 2m 5s", and less than one second gives "0s".
		String dateFormat = "";
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z");
		Date fromDate = sdf.parse(startDate);
		Date toDate = sdf.parse(endDate);
		long diff = (toDate.getTime() - fromDate.getTime());
		int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
		if (diffDays > 0) {
			dateFormat += diffDays + "d ";
		}
		diff -= (diffDays * 24 * 60 * 60 * 1000);
		int diffhours = (int) (diff / (60 * 60 * 1000));
		if (diffhours > 0) {
			dateFormat += diffhours + "h ";
		}
		diff -= (diffhours * 60 * 60 * 1000);
		int diffmin = (int) (diff / (60 * 1000));
		if (diffmin > 0) {
			dateFormat += diffmin + "m ";
		}
		diff -= (diffmin * 60 * 1000);
		int diffsec = (int) (diff / (1000));
		if (diffsec > 0) {
			dateFormat += diffsec + "s";
		}
		if (dateFormat.equals("")) {
			dateFormat = "0s";
		}
		return dateFormat;
	}

	/**
	 * This method is used to retrieve the Feature and User Story details of
	 * the initiatives of the given project name.
	 * 
	 * @param projectName
	 * @return
	 */
	private TreeMap<String, Object> getFeaturesMappingsForInitiativesByProjectName(String projectName) {
		// Returns a map from initiative ID to initiative data for up to 200 initiatives of the
		// given project, leaving out those with nothing to report. Each initiative's timing is
		// printed and logged.
		String workspaceRef = "/workspace/123526081290";
		TreeMap<String, Object> initiatives = new TreeMap<String, Object>();
		try {
			QueryRequest portfolioRequest = new QueryRequest("PortfolioItem/Initiative");
			portfolioRequest.setLimit(200);
			portfolioRequest.setScopedUp(false);
			portfolioRequest.setScopedDown(false);
			portfolioRequest.setWorkspace(workspaceRef);
			portfolioRequest.setFetch(
					new Fetch("FormattedID", "Name", "Project", "DirectChildrenCount", "Children", "c_ProductLine"));
			portfolioRequest.setQueryFilter(new QueryFilter("Project.Name", "=", projectName));
			restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), GlobalVariables.rallyApiKey);
			if (GlobalVariables.setProxy) {
				restApi.setProxy(new URI(GlobalVariables.rallyProxy));
			}
			QueryResponse portfolioResponse = restApi.query(portfolioRequest);
			TreeMap<String, String> productLineInfo = new TreeMap<String, String>();
			logger.info(className,
					"-------------------------------------------------------------------------------------------------------");
			logger.info(className,
					"Sl.No | Initiative ID | Project Name | Started At                 | Ended At                | Time Taken");
			logger.info(className,
					"--------------------------------------------------------------------------------------------------------");
			for (int i = 0; i < portfolioResponse.getResults().size(); i++) {
				initiativeCount++;
				String startedAt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z")
						.format(Calendar.getInstance().getTime());
				TreeMap<String, Object> info = new TreeMap<String, Object>();
				JsonObject portfolioJsonObject = portfolioResponse.getResults().get(i).getAsJsonObject();
				String initiativeID = getDetails(portfolioJsonObject, "FormattedID", "");
				// The product line is looked up before the features, so
				// getFeaturesInfoForInitiatives can copy it into the initiative map.
				productLineInfo = getProductLineDetails(productLineInfo, portfolioJsonObject, initiativeID);
				info = getFeaturesInfoForInitiatives(info, productLineInfo, portfolioJsonObject, initiativeID,
						projectName);
				if (info.size() > 0) {
					initiatives.put(initiativeID, info);
				}
				String endedAt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z")
						.format(Calendar.getInstance().getTime());
				String executionTime = getExecutionTime(startedAt, endedAt);
				System.out.println(initiativeCount + " : " + initiativeID + " : " + projectName + " : " + startedAt
						+ " : " + endedAt + " : " + executionTime);
				// Fewer padding spaces as the serial number gets wider
				if (initiativeCount > 99) {
					logger.info(className,
							initiativeCount + "     " + initiativeID + "            " + projectName + "         "
									+ startedAt + "      " + endedAt + "      " + executionTime);
				} else {
					if (initiativeCount > 9) {
						logger.info(className,
								initiativeCount + "      " + initiativeID + "            " + projectName + "         "
										+ startedAt + "      " + endedAt + "      " + executionTime);
					} else {
						logger.info(className,
								initiativeCount + "       " + initiativeID + "            " + projectName
										+ "         " + startedAt + "      " + endedAt + "      " + executionTime);
					}
				}
			}
			logger.info(className,
					"-------------------------------------------------------------------------------------------------------");
			return initiatives;
		} catch (Exception e) {
			// A retry restarts the whole loop, so initiatives logged before the failure appear
			// again with new serial numbers.
			if (e.toString().contains("java.io.IOException: HTTP/1.1 407 Proxy Authentication Required")) {
				if (reTryCount++ < GlobalVariables.retryProxyAttempts) {
					System.out.println("Unable to connect with Rally. Retrying an attempt of : " + reTryCount);
					pauseExecutionDuringRetry();
					return getFeaturesMappingsForInitiativesByProjectName(projectName);
				}
			} else if (e.toString().contains("java.io.IOException: HTTP/1.1 524 Origin Time-out")) {
				return getFeaturesMappingsForInitiativesByProjectName(projectName);
			} else {
				System.out.println("-e----------" + e);
			}
		}
		return initiatives;
	}
}

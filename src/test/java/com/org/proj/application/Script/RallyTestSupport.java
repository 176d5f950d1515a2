/*
 * Shared static setup and readers for the job tests. start launches RallyStandIn on a free port
 * with seedFile, makes a new temporary workDir holding copies of the two list workbooks and a
 * rewritten references/system.properties, and points user.dir at it; stop closes the server. The
 * readers open the workbooks that jobs leave in workDir, and query, results and collection ask the
 * running server through RallyRestApi. Each start replaces server and workDir, so a class calls
 * start before its tests and stop after them.
 */
package com.org.proj.application.Script;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallydev.rest.RallyRestApi;
import com.rallydev.rest.request.QueryRequest;
import com.rallydev.rest.util.Fetch;
import com.rallydev.rest.util.QueryFilter;
import com.sun.net.httpserver.HttpServer;
import standin.RallyStandIn;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/*
 * Starts the Rally stand-in of stubs/ on a free port and makes a working directory (user.dir) whose
 * references/system.properties is the shipped one, pointed at that port, with the given changes.
 */
class RallyTestSupport {

	static HttpServer server;
	static Path workDir;
	static String seedFile = "stubs/rally-seed.json";

	static void start(String... settingChanges) throws Exception {
		server = RallyStandIn.start(0, seedFile);
		workDir = Files.createTempDirectory("rally");
		Files.createDirectories(workDir.resolve("references"));
		Files.createDirectories(workDir.resolve("stubs"));
		for (String list : new String[] { "TestSetList.xlsx", "TestFolderList.xlsx" }) {
			Files.copy(Paths.get("stubs", list), workDir.resolve("stubs").resolve(list));
		}
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("references/system.properties"))) {
			settings.load(in);
		}
		settings.setProperty("rallyUrl", "http://localhost:" + server.getAddress().getPort());
		// Split at '=': a value holding another '=' keeps only its text before that sign, and a
		// change with no '=' or an empty value such as "x=" throws, since split drops trailing
		// empty strings.
		for (String change : settingChanges) {
			settings.setProperty(change.split("=")[0], change.split("=")[1]);
		}
		try (Writer out = Files.newBufferedWriter(workDir.resolve("references/system.properties"))) {
			// store escapes characters such as ':' and adds a timestamp comment line; load undoes
			// the escaping.
			settings.store(out, null);
		}
		// Code that builds paths from user.dir, as GlobalVariables.getFilePath does in
		// SettingsAndTimingTest, then reads and writes in workDir.
		System.setProperty("user.dir", workDir.toString());
	}

	static void stop() {
		server.stop(0);
	}

	static File file(String name) {
		return workDir.resolve(name).toFile();
	}

	/*
	 * The rows of a sheet below its header, as header -> cell text; a blank row is passed over
	 */
	static List<Map<String, String>> rows(String fileName, String sheetName) throws Exception {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		DataFormatter formatter = new DataFormatter();
		try (Workbook workbook = WorkbookFactory.create(file(fileName))) {
			Sheet sheet = workbook.getSheet(sheetName);
			Row header = sheet.getRow(0);
			// getLastRowNum is zero-based, so rows 1 through it inclusive are the ones after the
			// header.
			for (int i = 1; i <= sheet.getLastRowNum(); i++) {
				if (sheet.getRow(i) == null) {
					continue;
				}
				Map<String, String> values = new LinkedHashMap<String, String>();
				// Only existing cells are visited, so a cell never created has no key and reads as
				// null.
				for (Cell cell : sheet.getRow(i)) {
					Cell name = header.getCell(cell.getColumnIndex());
					// A cell with no header above it is keyed "#" plus its column index, such as
					// #7; formatCellValue returns the shown text, so a numeric 5 reads as "5".
					values.put(name == null ? "#" + cell.getColumnIndex() : name.getStringCellValue(), formatter.formatCellValue(cell));
				}
				rows.add(values);
			}
		}
		return rows;
	}

	/*
	 * The "Rally Update Status" column of references/Results.xlsx, row by row
	 */
	static List<String> statuses() throws Exception {
		return rows("references/Results.xlsx", "Sheet1").stream().map(r -> r.get("Rally Update Status")).toList();
	}

	static Map<String, String> row(List<Map<String, String>> rows, String column, String value) {
		for (Map<String, String> row : rows) {
			// A missing cell, null, never matches; the first match in sheet order wins.
			if (value.equals(row.get(column))) {
				return row;
			}
		}
		throw new AssertionError("No row with " + column + " = " + value + " in " + rows);
	}

	static TreeSet<String> column(List<Map<String, String>> rows, String column) {
		// Sorted with repeats dropped, so tests compare IDs apart from row order; missing and
		// empty cells are skipped.
		TreeSet<String> values = new TreeSet<String>();
		for (Map<String, String> row : rows) {
			if (row.get(column) != null && !row.get(column).equals("")) {
				values.add(row.get(column));
			}
		}
		return values;
	}

	/*
	 * A later query through the client: the FormattedIDs in a collection field of one object
	 */
	static TreeSet<String> collection(String type, String formattedID, String collection) throws Exception {
		// The first match is taken, and an empty result throws; its collection field is a
		// reference object whose _ref the next request queries.
		JsonObject object = query(type, new QueryFilter("FormattedID", "=", formattedID)).get(0).getAsJsonObject();
		QueryRequest members = new QueryRequest(object.getAsJsonObject(collection));
		members.setFetch(new Fetch("FormattedID"));
		TreeSet<String> ids = new TreeSet<String>();
		for (JsonElement member : results(members)) {
			ids.add(member.getAsJsonObject().get("FormattedID").getAsString());
		}
		return ids;
	}

	static JsonArray query(String type, QueryFilter filter, String... fetch) throws Exception {
		QueryRequest request = new QueryRequest(type);
		request.setQueryFilter(filter);
		request.setFetch(new Fetch(fetch));
		return results(request);
	}

	static JsonArray results(QueryRequest request) throws Exception {
		// Uses whatever GlobalVariables.rallyUrl holds at call time; start does not set that
		// field.
		try (RallyRestApi restApi = new RallyRestApi(new URI(GlobalVariables.rallyUrl), "test")) {
			return restApi.query(request).getResults();
		}
	}
}

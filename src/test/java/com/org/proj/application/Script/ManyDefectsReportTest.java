/*
 * Checks that the release report lists defects from both the shipped seed and a large generated
 * batch. Before all tests it appends 1000 defects to the shipped seed's Defect array, writes the
 * whole seed to a temporary file and points RallyTestSupport.seedFile there, so the server that
 * start launches loads the enlarged data.
 */
package com.org.proj.application.Script;

import static com.org.proj.application.Script.RallyTestSupport.column;
import static com.org.proj.application.Script.RallyTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/*
 * Job 1 when project AHM IT has more defects created since the date than the query limit of 1000
 */
class ManyDefectsReportTest {

	@BeforeAll
	static void start() throws Exception {
		JsonObject seed;
		try (Reader in = Files.newBufferedReader(Paths.get("stubs/rally-seed.json"))) {
			seed = new JsonParser().parse(in).getAsJsonObject();
		}
		JsonArray defects = seed.getAsJsonArray("Defect");
		// Each pass follows i: i = 100 gives ObjectID 60100 and DE6100, so the batch spans DE6000
		// to DE6999, all in /project/100.
		for (int i = 0; i < 1000; i++) {
			JsonObject defect = new JsonObject();
			defect.addProperty("ObjectID", 60000 + i);
			defect.addProperty("FormattedID", "DE" + (6000 + i));
			defect.addProperty("Project", "/project/100");
			defect.addProperty("CreationDate", "2026-03-02T09:00:00.000Z");
			defect.addProperty("RevisionHistory", "/revisionhistory/8014");
			defects.add(defect);
		}
		Path seedFile = Files.createTempFile("rally-seed", ".json");
		Files.writeString(seedFile, seed.toString());
		// Must be set before start, which reads it when launching the server; stop does not reset
		// it.
		RallyTestSupport.seedFile = seedFile.toString();
		RallyTestSupport.start();
	}

	@AfterAll
	static void stop() {
		RallyTestSupport.stop();
	}

	@Test
	void reportHoldsTheDefectsThatTheQueryReturns() throws Exception {
		RetrieveRallyDataForAHMProject.main(new String[0]);
		// DE503 lies outside the generated range, so it comes from the shipped seed, while DE6100
		// and DE6998 come from the batch.
		assertTrue(column(rows("references/RallyReport.xlsx", "Release 2026.1"), "Defect ID").containsAll(List.of("DE503", "DE6100", "DE6998")));
	}
}

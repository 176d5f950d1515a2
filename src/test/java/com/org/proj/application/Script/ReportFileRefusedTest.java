/*
 * Points reportFile at a .csv path and expects the release job to log an error naming it and to
 * write no file there.
 */
package com.org.proj.application.Script;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * Job 1 refuses a reportFile that is neither .xls nor .xlsx
 */
class ReportFileRefusedTest {

	@BeforeAll
	static void start() throws Exception {
		RallyTestSupport.start("reportFile=references/RallyReport.csv");
	}

	@AfterAll
	static void stop() {
		RallyTestSupport.stop();
	}

	@Test
	void otherReportFileTypeIsRefusedWithALoggedError() throws Exception {
		StringWriter log = new StringWriter();
		// The appender stays on the root logger after this test.
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		RetrieveRallyDataForAHMProject.main(new String[0]);
		// The expected text uses GlobalVariables.reportFile as it stands after main.
		assertTrue(log.toString().contains("ERROR - " + GlobalVariables.reportFile + " is not valid."), log.toString());
		// Checked in workDir, where the job would have written the report.
		assertFalse(RallyTestSupport.file("references/RallyReport.csv").exists());
	}
}

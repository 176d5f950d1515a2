/*
 * Tests the settings reader, path resolution and duration text directly, with no server or job.
 */
package com.org.proj.application.Script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.org.proj.application.Logger.FrameworkException;
import com.org.proj.application.helper.RetrievePropertyFileInfo;

/*
 * The settings reader, file paths of the settings and the execution time of the report
 */
class SettingsAndTimingTest {

	@Test
	void settingsSkipBlankValuesAndAMissingFileThrows() throws Exception {
		Path settings = Files.createTempFile("system", ".properties");
		// A temporary copy of the shipped settings gains a key whose value is only spaces and a
		// line with a blank key; the reader must drop both and keep the rest.
		Files.writeString(settings, Files.readString(Paths.get("references/system.properties")) + "\nblankValue=   \n =orphan\n");
		RetrievePropertyFileInfo.readPropertyFileData(settings.toString());
		assertEquals("AHM IT", RetrievePropertyFileInfo.getProperties.get("projectName"));
		assertFalse(RetrievePropertyFileInfo.getProperties.containsKey("blankValue"));
		assertFalse(RetrievePropertyFileInfo.getProperties.containsValue("orphan"));
		// A path with .missing appended names no file and must throw FrameworkException.
		assertThrows(FrameworkException.class, () -> RetrievePropertyFileInfo.readPropertyFileData(settings + ".missing"));
	}

	@Test
	void filePathsResolveAgainstTheWorkingDirectoryUnlessTheyNameADrive() {
		RetrievePropertyFileInfo.readPropertyFileData("references/system.properties");
		// user.dir may still be the workDir of an earlier class, so expectations build on its
		// current value.
		String workingDirectory = System.getProperty("user.dir");
		// Backslashes become slashes and a relative or leading-slash path joins user.dir, while
		// one starting with a drive letter, as C: below, keeps its own root.
		assertEquals(workingDirectory + "/references/Results.xlsx", GlobalVariables.getFilePath("references\\Results.xlsx"));
		assertEquals(workingDirectory + "/references/Results.xlsx", GlobalVariables.getFilePath("/references/Results.xlsx"));
		assertEquals("C:/reports/Report.xlsx", GlobalVariables.getFilePath("C:\\reports\\Report.xlsx"));
		assertEquals(workingDirectory + "/references/RallyReport.xlsx", GlobalVariables.reportFile);
	}

	@Test
	void executionTimeShowsDaysHoursMinutesAndSeconds() throws Exception {
		// The inputs are a day, an hour, two minutes and three seconds apart when read month
		// first; equal times give 0s.
		assertEquals("1d 1h 2m 3s", RetrieveRallyDataForAHMProject.getExecutionTime("01-05-2026 10:00:00 UTC", "01-06-2026 11:02:03 UTC"));
		assertEquals("0s", RetrieveRallyDataForAHMProject.getExecutionTime("01-05-2026 10:00:00 UTC", "01-05-2026 10:00:00 UTC"));
	}
}

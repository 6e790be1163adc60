/*
 * Checks that Logger keeps lines logged before a log path is set and writes them, ahead of later
 * lines, into prefix + ".txt" under that path. getFullMessage must contain both lines.
 */
package org.op.tools.logging;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest{

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linesBeforeSetLogPathReachTheFile() throws Exception{
		final Logger logger = Logger.getLogger();
		// Logged while no path or prefix is set.
		logger.log("early line");
		logger.setFilenamePrefix("app_log");
		// The logs folder does not exist yet.
		logger.setLogPath(tmp.getRoot().getPath()+"/logs");
		logger.log(new IllegalStateException("late error"));
		// Called before the file is read, so every logged line has reached the file.
		logger.finish();

		final String file = new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/app_log.txt").toPath()), "UTF-8");
		assertTrue(file.contains("early line"));
		assertTrue(file.contains("IllegalStateException: late error"));
		assertTrue(file.indexOf("early line")<file.indexOf("late error"));
		assertTrue(logger.getFullMessage().contains("early line"));
		assertTrue(logger.getFullMessage().contains("late error"));
	}

}

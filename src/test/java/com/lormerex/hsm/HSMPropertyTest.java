/*
 * Checks HSMProperty.getHSMName on two inputs: a properties file written to a JUnit temporary
 * folder gives its HSMName value, and a path that does not exist gives null rather than an
 * exception.
 */
package com.lormerex.hsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HSMPropertyTest {

	@Test
	void readsHsmNameFromFile(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("HSMType.prop"), "HSMName=LunaHSM\n");
		assertEquals("LunaHSM", new HSMProperty().getHSMName(file.toString()));
	}

	@Test
	void missingFileGivesNull(@TempDir Path dir) {
		assertNull(new HSMProperty().getHSMName(dir.resolve("absent.prop").toString()));
	}
}

/*
 * Builds a jar with only three manifest keys and checks how AgentServiceBundleObject handles it.
 * The bundle must be reported invalid, and the missing keys must be listed one per line in a fixed
 * order. Channel-Ids must be split on commas alone.
 */
package de.belvonix.asap.workbench.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.belvonix.asap.workbench.UITestSupport;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentServiceBundleObjectTest {

	@Test
	void missingKeysAreListedAndChannelIdsSplitOnBareCommas(@TempDir File directory) throws Exception {
		AgentServiceBundleObject bundle = new AgentServiceBundleObject(UITestSupport.writeJar(
				new File(directory, "part.jar"), Map.of("Bundle-Name", "n", "Developer", "d", "Channel-Ids", "1, 3,")));
		assertFalse(bundle.isValid());
		assertEquals("Bundle-SymbolicName\nBundle-Version\nChannel-Names\nDescription\nAgent-Service-Id\nToken\n",
				bundle.getMissingEntriesAsNewlineSeparatedString());
		// 1, 3, splits into 1 and a space followed by 3. The space is kept, and the empty piece
		// after the trailing comma is dropped.
		assertArrayEquals(new String[] { "1", " 3" }, bundle.getChannelIds());
	}
}

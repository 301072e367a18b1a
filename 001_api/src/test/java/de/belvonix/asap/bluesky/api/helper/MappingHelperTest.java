/*
 * Checks how MappingHelper pulls an agent service out of a response's data object. The service can
 * sit under createAgentService, updateAgentService or agentService, and the helper must find it
 * under each. SERVICE is a format template whose %s appends the optional fields, so each test
 * writes only the part it varies.
 */
package de.belvonix.asap.bluesky.api.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.belvonix.asap.bluesky.api.model.AgentService;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MappingHelperTest {

	/**
	 * The id is the string "7" but is read as the int 7, so the helper converts it.
	 */
	private static final String SERVICE = "{\"id\":\"7\",\"name\":\"n\",\"bundleId\":\"b\",\"version\":\"1\","
			+ "\"description\":\"d\",\"developer\":\"dev\"%s}";

	private static AgentService map(String data) {
		return MappingHelper.INSTANCE.createAgentService(new JSONObject("{\"data\":" + data + "}"));
	}

	@Test
	void agentServiceIsReadUnderEachOfItsKeys() {
		// There are two API keys, and only the first token, t1, is kept.
		String withKey = String.format(SERVICE, ",\"bundleUrl\":\"u\",\"apiKeys\":[{\"token\":\"t1\"},{\"token\":\"t2\"}]");
		for (String data : new String[] { "{\"createAgentService\":{\"errors\":[],\"agentService\":" + withKey + "}}",
				"{\"updateAgentService\":{\"errors\":[],\"agentService\":" + withKey + "}}",
				"{\"agentService\":" + withKey + "}" }) {
			AgentService agentService = map(data);
			assertEquals(7, agentService.id);
			assertEquals("u", agentService.bundleURL);
			assertEquals("t1", agentService.token);
		}
	}

	@Test
	void missingBundleUrlAndEmptyApiKeysStayEmpty() {
		// A null bundleUrl and an empty apiKeys array both map to empty strings, not null.
		AgentService agentService = map("{\"agentService\":" + String.format(SERVICE, ",\"bundleUrl\":null,\"apiKeys\":[]") + "}");
		assertEquals("", agentService.bundleURL);
		assertEquals("", agentService.token);
	}

	@Test
	void nullOrUnknownAgentServiceGivesNull() {
		assertNull(map("{\"agentService\":null}"));
		assertNull(map("{\"createAgentService\":{\"errors\":[\"Name can't be blank\"],\"agentService\":null}}"));
		// An unrecognised key under data also gives null rather than an exception.
		assertNull(map("{\"somethingElse\":{}}"));
	}
}

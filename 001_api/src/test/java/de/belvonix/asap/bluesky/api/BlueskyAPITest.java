/*
 * Exercises the BlueskyAPI singleton end to end against a running server. It covers signing in,
 * creating, reading, updating and listing agent services, reading sensors, installations and
 * readings, storing analysis results and attaching channels. It also uploads a bundle file and
 * checks the BlueskyTime points. One token, fetched in signIn before any test, is shared by all
 * tests. Tests that change agent services each create their own, so they don't depend on one
 * another. Text holding quotes and backslashes checks that escaping survives the trip to the
 * server and back.
 */
package de.belvonix.asap.bluesky.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvonix.asap.bluesky.api.model.AgentService;
import de.belvonix.asap.bluesky.api.model.Channel;
import de.belvonix.asap.bluesky.api.model.Sensor;
import de.belvonix.asap.bluesky.api.model.SensorReading;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The API's calls against the stand-ins of stubs/, which the build starts.
 */
class BlueskyAPITest {

	private static final BlueskyAPI API = BlueskyAPI.INSTANCE;
	private static String token;

	@BeforeAll
	static void signIn() throws Exception {
		token = API.authorize("developer@example.com", "secret").getToken();
	}

	/**
	 * Builds an unsaved agent service with a fixed version, description, bundle id and developer,
	 * so only the name varies. An empty name is what makes creation fail in
	 * agentServiceThatWasNotCreatedOrIsUnknownIsNull.
	 */
	private static AgentService newAgentService(String name) {
		AgentService agentService = new AgentService();
		agentService.name = name;
		agentService.version = "1.0.0";
		agentService.description = "Finds hot modules";
		agentService.bundleId = "de.example.asap.hot";
		agentService.developer = "developer@example.com";
		return agentService;
	}

	@Test
	void authorizeGivesATokenOrTheServiceError() throws Exception {
		BlueskyResponse signedIn = API.authorize("developer@example.com", "secret");
		assertEquals(200, signedIn.getHttpStatusCode());
		assertFalse(signedIn.getToken().isEmpty());
		// On success the error is the empty string, not null, and on failure the token is likewise
		// empty, so callers can read either field without a null check.
		assertEquals("", signedIn.getError());

		BlueskyResponse refused = API.authorize("developer@example.com", "wrong");
		assertEquals(401, refused.getHttpStatusCode());
		assertEquals("", refused.getToken());
		assertEquals("Invalid login credentials. Please try again.", refused.getError());
	}

	@Test
	void createdAgentServiceIsListedAndReadBackWithEscapedText() throws Exception {
		// The Java literal reads as Hot "modules" C:\agents, with two quotes and one backslash.
		// Equality after the round trip shows that request and response escaping leave the name
		// unchanged.
		String name = "Hot \"modules\" C:\\agents";
		AgentService created = API.createAgentService(newAgentService(name), token).getAgentService();
		assertEquals(name, created.name);
		assertFalse(created.token.isEmpty());
		// A fresh service has no uploaded bundle, so bundleURL is the empty string rather than
		// null.
		assertEquals("", created.bundleURL);

		AgentService read = API.getAgentService(created.id, token).getAgentService();
		assertEquals(name, read.name);
		assertEquals("Finds hot modules", read.description);
		assertEquals(created.token, read.token);
		// The service is matched by id only, because other tests add services to the same list.
		assertTrue(API.getAgentServices(token).getAgentServices().stream().anyMatch(s -> s.id == created.id));
	}

	@Test
	void agentServiceThatWasNotCreatedOrIsUnknownIsNull() throws Exception {
		// Both failures, an empty name and an id with no service, yield a null agent service
		// rather than an exception.
		assertNull(API.createAgentService(newAgentService(""), token).getAgentService());
		assertNull(API.getAgentService(99999, token).getAgentService());
		assertNull(API.updateAgentService(newAgentService("x"), 99999, token).getAgentService());
	}

	@Test
	void updateSetsTheBundleUrl() throws Exception {
		AgentService created = API.createAgentService(newAgentService("Update me"), token).getAgentService();
		AgentService changed = newAgentService("Updated");
		changed.bundleURL = "http://localhost/storage/hot.jar";
		AgentService updated = API.updateAgentService(changed, created.id, token).getAgentService();
		assertEquals(created.id, updated.id);
		assertEquals("Updated", updated.name);
		// The bundle URL is checked through a fresh read, which proves the update was stored and
		// not only echoed back.
		assertEquals("http://localhost/storage/hot.jar", API.getAgentService(created.id, token).getAgentService().bundleURL);
	}

	@Test
	void sensorsCarryTheirChannelsAndInputTypes() throws Exception {
		ArrayList<Sensor> sensors = API.getSensors(token).getSensors();
		// Relies on the server returning the weather station first, with module temperature as its
		// second channel.
		Sensor station = sensors.get(0);
		assertEquals("Weather Station", station.name);
		Channel channel = station.channels.get(1);
		assertEquals("Module Temperature", channel.name);
		assertEquals(-40, channel.measuringMin);
		assertEquals(90.5, channel.measuringMax);
		assertEquals("°C", channel.inputType.unit);
		assertEquals("Temperature", channel.inputType.name);
		// Counts three channels across all sensors with a sum, so how they are split among sensors
		// does not matter.
		assertEquals(3, sensors.stream().mapToInt(s -> s.channels.size()).sum());
	}

	@Test
	void sensorInstallationsOfAPlant() throws Exception {
		List<Integer> ids = API.getSensorInstallations(1, token).getSensorInstallations().stream()
				.map(installation -> installation.id).collect(Collectors.toList());
		// The given plant has exactly installations 1 and 2, in that order.
		assertEquals(List.of(1, 2), ids);
	}

	@Test
	void readingsOutsideTheWindowAreLeftOut() throws Exception {
		// The window runs from DAY_AGO to NOW, and only the two readings inside it come back, in
		// this order. Older readings for the same first two arguments are left out by time.
		List<SensorReading> lastDay = API.getSensorReadings(1, 1, BlueskyTime.get(BlueskyTime.DAY_AGO),
				BlueskyTime.get(BlueskyTime.NOW), token).getSensorReadings();
		assertEquals(List.of(21.5, 20.25), lastDay.stream().map(r -> r.value).collect(Collectors.toList()));
	}

	@Test
	void analysisResultIsStoredAndEscapedTextArrivesIntact() throws Exception {
		AgentService agent = API.createAgentService(newAgentService("Analyst"), token).getAgentService();
		BlueskyResponse stored = API.createAnalysisResult(String.valueOf(agent.id), 2, 1.5,
				BlueskyTime.get(BlueskyTime.NOW), token);
		// An empty errors array under data.createAnalysisResults marks the result as stored.
		assertEquals(0, stored.getJsonObject().getJSONObject("data").getJSONObject("createAnalysisResults")
				.getJSONArray("errors").length());

		// The agent id and the timestamp each hold a quote and a backslash. The server's message
		// reads Agent service not found: a"b\c, and JSONArray.toString escapes it back to a\"b\\c,
		// which the expected literal spells with doubled escapes.
		BlueskyResponse refused = API.createAnalysisResult("a\"b\\c", 2, 1.5, "no \"time\" \\ here", token);
		assertEquals("[\"Agent service not found: a\\\"b\\\\c\",\"Invalid timestamp: no \\\"time\\\" \\\\ here\"]",
				refused.getJsonObject().getJSONObject("data").getJSONObject("createAnalysisResults")
						.getJSONArray("errors").toString());
	}

	@Test
	void channelsAreAttachedFromTrimmedIds() throws Exception {
		AgentService agent = API.createAgentService(newAgentService("Attached"), token).getAgentService();
		// Ids with surrounding spaces are accepted, so each id is trimmed before it is parsed.
		BlueskyResponse attached = API.attachChannelsToAgentService(agent.id, new String[] { " 3", "1 " }, token);
		assertEquals(200, attached.getHttpStatusCode());
		assertTrue(attached.getJsonObject().getJSONObject("data").getJSONObject("attachChannelsToAgentService")
				.getJSONArray("errors").isEmpty());
		// A non-numeric id fails with NumberFormatException instead of producing a response that
		// lists errors.
		assertThrows(NumberFormatException.class,
				() -> API.attachChannelsToAgentService(agent.id, new String[] { "1", "three" }, token));
	}

	@Test
	void uploadReportsProgressAndMakesTheBundleDeployed(@TempDir File directory) throws Exception {
		// nanoTime keeps the file name new to the server's storage on every run, so isDeployed
		// starts out false.
		File bundle = new File(directory, "upload-" + System.nanoTime() + ".jar");
		Files.write(bundle.toPath(), new byte[100_000]);
		assertFalse(API.isDeployed(bundle));

		List<Double> progress = new ArrayList<Double>();
		BlueskyResponse uploaded = API.deployBundleFile(bundle, progress::add);
		assertEquals(200, uploaded.getHttpStatusCode());
		assertTrue(uploaded.getStorageURL().endsWith("/storage/" + bundle.getName()));
		// Progress is reported in percent, so the last callback value is 100.0, within 0.001.
		assertEquals(100.0, progress.get(progress.size() - 1), 0.001);
		assertTrue(API.isDeployed(bundle));
	}

	@Test
	void timePointsAreOrderedAndMainPrintsTheEndOfToday() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
		long yesterdayStart = format.parse(BlueskyTime.get(BlueskyTime.BEGINNING_OF_YESTERDAY)).getTime();
		long yesterdayEnd = format.parse(BlueskyTime.get(BlueskyTime.END_OF_YESTERDAY)).getTime();
		long todayStart = format.parse(BlueskyTime.get(BlueskyTime.BEGINNING_OF_DAY)).getTime();
		long now = format.parse(BlueskyTime.get(BlueskyTime.NOW)).getTime();
		// Yesterday spans 00:00:00 to 23:59:59, so its end minus its start is 86,400,000 − 1,000 =
		// 86,399,000 ms. The following second is the start of today.
		assertEquals(24 * 3600 * 1000L - 1000, yesterdayEnd - yesterdayStart);
		assertEquals(1000, todayStart - yesterdayEnd);
		// A month ago lies more than 27 days before now, whatever the month's length.
		assertTrue(format.parse(BlueskyTime.get(BlueskyTime.MONTH_AGO)).getTime() < now - 27 * 24 * 3600 * 1000L);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture what main prints. It is restored in finally even if
		// main throws, so later tests print normally.
		System.setOut(new PrintStream(printed));
		try {
			BlueskyTime.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals(BlueskyTime.get(BlueskyTime.END_OF_DAY), printed.toString().trim());
		// End of day is 23:59:59, matching the format's resolution of one second.
		assertTrue(printed.toString().trim().contains("T23:59:59"));
	}
}

// Stand-in, not the real service: the Bluesky backend replaced for this machine (see README).
package de.belvonix.asap.stubs;

import com.google.gson.Gson;

import graphql.GraphQL;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Bluesky backend, not the real service: sign-in against the users of
 * bluesky-data.json, and the GraphQL schema of bluesky.graphqls served by graphql-java over the
 * sensors and readings of that file. Agent services, attached channels and analysis results are
 * kept in memory.
 */
public class BlueskyBackend {

	/** The format of BlueskyTime: zone offset as Z, +01 or +01:00. */
	static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][X]");

	public static class User {
		public String email;
		public String password;
	}

	public static class InputType {
		public String id;
		public String name;
		public String unit;
		public String description;
	}

	public static class Channel {
		public String id;
		public String name;
		public String description;
		public double measuringMin;
		public double measuringMax;
		public String inputTypeId;
		public InputType inputType;
	}

	public static class Sensor {
		public String id;
		public String name;
		public List<Channel> channels;
	}

	public static class SensorInstallation {
		public String id;
		public String plantId;
		public String sensorId;
	}

	public static class SensorReading {
		public String sensorInstallationId;
		public String channelId;
		public long minutesAgo;
		public double value;
		public transient OffsetDateTime time;
		public String timestamp;
	}

	public static class ApiKey {
		public String token = UUID.randomUUID().toString();
	}

	public static class AgentService {
		public String id;
		public String name;
		public String bundleId;
		public String bundleUrl;
		public String version;
		public String description;
		public String developer;
		public String bundleStatus;
		public List<ApiKey> apiKeys = List.of(new ApiKey());
		public List<Channel> channels = new ArrayList<Channel>();
	}

	public static class Payload {
		public List<String> errors = new ArrayList<String>();
		public AgentService agentService;
	}

	static class Data {
		List<User> users;
		List<InputType> inputTypes;
		List<Sensor> sensors;
		List<SensorInstallation> sensorInstallations;
		List<SensorReading> sensorReadings;
	}

	private final Data data;
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, AgentService> agentServices = new LinkedHashMap<String, AgentService>();
	private final List<Map<String, Object>> analysisResults = new ArrayList<Map<String, Object>>();
	private int nextAgentServiceId = 1;
	final GraphQL graphQL;

	public BlueskyBackend() {
		data = new Gson().fromJson(resource("bluesky-data.json"), Data.class);
		for (Sensor sensor : data.sensors) {
			for (Channel channel : sensor.channels) {
				channel.inputType = data.inputTypes.stream().filter(type -> type.id.equals(channel.inputTypeId))
						.findFirst().orElseThrow();
			}
		}
		// readings lie in the past, counted from the start of the server
		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
		for (SensorReading reading : data.sensorReadings) {
			reading.time = now.minusMinutes(reading.minutesAgo);
			reading.timestamp = reading.time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX"));
		}
		RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
				.type("Query", query -> query
						.dataFetcher("agentServices", env -> new ArrayList<AgentService>(agentServices.values()))
						.dataFetcher("agentService", env -> agentServices.get(env.<String>getArgument("id")))
						.dataFetcher("sensors", env -> data.sensors)
						.dataFetcher("sensorInstallations", env -> data.sensorInstallations.stream()
								.filter(installation -> installation.plantId.equals(env.getArgument("plantId"))).toList())
						.dataFetcher("sensorReadings", this::sensorReadings))
				.type("Mutation", mutation -> mutation
						.dataFetcher("createAgentService", env -> saveAgentService(new AgentService(), env))
						.dataFetcher("updateAgentService",
								env -> saveAgentService(agentServices.get(env.<String>getArgument("id")), env))
						.dataFetcher("attachChannelsToAgentService", this::attachChannels)
						.dataFetcher("createAnalysisResults", this::createAnalysisResults))
				.build();
		graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(
				new SchemaParser().parse(resource("bluesky.graphqls")), wiring)).build();
	}

	private static Reader resource(String name) {
		return new InputStreamReader(BlueskyBackend.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8);
	}

	/**
	 * @return a fresh token for a known user with the right password, otherwise null.
	 */
	String signIn(String email, String password) {
		for (User user : data.users) {
			if (user.email.equals(email) && user.password.equals(password)) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				return token;
			}
		}
		return null;
	}

	boolean isSignedIn(String token) {
		return token != null && tokens.contains(token);
	}

	private List<SensorReading> sensorReadings(DataFetchingEnvironment env) {
		OffsetDateTime start = OffsetDateTime.parse(env.getArgument("startTime"), TIME_FORMAT);
		OffsetDateTime end = OffsetDateTime.parse(env.getArgument("endTime"), TIME_FORMAT);
		return data.sensorReadings.stream()
				.filter(reading -> reading.sensorInstallationId.equals(env.getArgument("sensorInstallationId"))
						&& reading.channelId.equals(env.getArgument("channelId")))
				.filter(reading -> !reading.time.isBefore(start) && !reading.time.isAfter(end)).toList();
	}

	private Payload saveAgentService(AgentService agentService, DataFetchingEnvironment env) {
		Map<String, Object> input = env.getArgument("agentService");
		Payload payload = new Payload();
		if (agentService == null) {
			payload.errors.add("Agent service not found");
		} else if (((String) input.get("name")).isBlank()) {
			payload.errors.add("Name can't be blank");
		} else {
			if (agentService.id == null) {
				agentService.id = String.valueOf(nextAgentServiceId++);
			}
			agentService.name = (String) input.get("name");
			agentService.version = (String) input.get("version");
			agentService.description = (String) input.get("description");
			agentService.bundleId = (String) input.get("bundleId");
			agentService.bundleUrl = (String) input.get("bundleUrl");
			agentService.developer = (String) input.get("developer");
			agentService.bundleStatus = (String) input.get("bundleStatus");
			agentServices.put(agentService.id, agentService);
			payload.agentService = agentService;
		}
		return payload;
	}

	private Payload attachChannels(DataFetchingEnvironment env) {
		Payload payload = new Payload();
		AgentService agentService = agentServices.get(env.<String>getArgument("agentServiceId"));
		List<Channel> channels = new ArrayList<Channel>();
		for (String channelId : env.<List<String>>getArgument("channelIds")) {
			data.sensors.stream().flatMap(sensor -> sensor.channels.stream())
					.filter(channel -> channel.id.equals(channelId)).findFirst()
					.ifPresentOrElse(channels::add, () -> payload.errors.add("Channel not found: " + channelId));
		}
		if (agentService == null) {
			payload.errors.add("Agent service not found");
		} else if (payload.errors.isEmpty()) {
			agentService.channels = channels;
		}
		return payload;
	}

	private Payload createAnalysisResults(DataFetchingEnvironment env) {
		Payload payload = new Payload();
		String agentId = env.getArgument("agentId");
		List<Map<String, Object>> results = env.getArgument("analysisResults");
		if (!agentServices.containsKey(agentId)) {
			payload.errors.add("Agent service not found: " + agentId);
		}
		for (Map<String, Object> result : results) {
			try {
				OffsetDateTime.parse((String) result.get("timestamp"), TIME_FORMAT);
			} catch (DateTimeParseException e) {
				payload.errors.add("Invalid timestamp: " + result.get("timestamp"));
			}
		}
		if (payload.errors.isEmpty()) {
			for (Map<String, Object> result : results) {
				Map<String, Object> stored = new LinkedHashMap<String, Object>(result);
				stored.put("agentId", agentId);
				stored.put("resultTypeId", env.getArgument("resultTypeId"));
				analysisResults.add(stored);
			}
		}
		return payload;
	}
}

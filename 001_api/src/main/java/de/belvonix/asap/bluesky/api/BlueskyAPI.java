/*
 * Builds GraphQL request bodies by filling string templates, POSTs each with the caller's token as
 * the Authorization header, and turns the JSON reply into model objects through MappingHelper
 * before wrapping everything in a BlueskyResponse. The token comes from authorize, which reads it
 * from the response's Authorization header, so authorize must run before the other request methods
 * and its getToken() value must be passed to them. Values are escaped once when they land in plain
 * JSON and twice when they land inside a GraphQL string literal that is itself inside a JSON
 * string. Bundle files are checked with a GET and uploaded with a multipart PUT to a URL made from
 * the storage base plus the file name, with upload progress passed to a DoubleConsumer.
 */
package de.belvonix.asap.bluesky.api;

import de.belvonix.asap.bluesky.api.helper.MappingHelper;
import de.belvonix.asap.bluesky.api.model.AgentService;
import de.belvonix.asap.bluesky.api.model.Sensor;
import de.belvonix.asap.bluesky.api.model.SensorInstallation;
import de.belvonix.asap.bluesky.api.model.SensorReading;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.DoubleConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Single enum instance. Every request creates its own default HttpClient and closes it after the
 * response, so no connection or cookie state carries over between calls.
 */
public enum BlueskyAPI {
	INSTANCE;
	
	/**
	 * These three URLs are read from system properties once, when the class is initialised, so the
	 * properties must be set before the first use of BlueskyAPI; later changes have no effect.
	 */
	private static final String API_URL = System.getProperty("bluesky.api.url", "https://backend.example/graphql");
	private static final String STORAGE_URL = System.getProperty("bluesky.storage.url", "http://storage.googleapis.com/bluesky-bundles/");
	private static final String AUTH_URL = System.getProperty("bluesky.auth.url", "https://backend.example/auth/sign_in");
	/**
	 * This body is plain JSON, so email and password need only one level of escaping (escapeJson).
	 */
	private static final String AUTHENTICATE_BODY = 
			"{\"user\":{\"email\":\"%s\",\"password\":\"%s\"}}";
	private static final String GET_ALL_AGENT_SERVICES_QUERY = 
			"{\"query\":\"{agentServices {id name bundleId bundleUrl version description"
			+ " developer apiKeys{token}}}\"}";
	private static final String GET_AGENT_SERVICE_QUERY = 
			"{\"query\":\"{agentService(id: %s) {id name bundleId bundleUrl "
			+ "version description developer apiKeys{token}}}\"}";
	private static final String GET_SENSORS_QUERY = 
			"{\"query\":\"{sensors {id name channels {id name description "
			+ "measuringMin measuringMax inputType {id name unit description}}}}\"}";
	private static final String GET_SENSOR_INSTALLATIONS_QUERY = 
			"{\"query\":\"{sensorInstallations(plantId: %s) {id}}\"}";
	/**
	 * The times sit in a GraphQL string literal nested in the JSON "query" string, which is why
	 * the quotes are written as \\\" and the values go through escapeQueryString.
	 */
	private static final String GET_SENSOR_READINGS_QUERY = 
			"{\"query\":\"{sensorReadings(sensorInstallationId: %s, channelId: %s, "
			+ "startTime: \\\"%s\\\", endTime: \\\"%s\\\") {timestamp value}}\"}";
	/**
	 * The %s receives a whole JSON object from AGENT_SERVICE_CREATE_INPUT as a GraphQL variable,
	 * so its fields are escaped once, not twice.
	 */
	private static final String CREATE_AGENT_SERVICE_QUERY = 
			"{\"query\": "
			+ "\"mutation($agentService: AgentServiceInput!) {createAgentService"
			+ "(agentService: $agentService) {errors agentService {id name bundleId bundleUrl "
			+ "version description developer apiKeys{token}}}}\", "
			+ "\"variables\": {\"agentService\": %s} }";
	private static final String UPDATE_AGENT_SERVICE_QUERY = 
			"{\"query\": "
			+ "\"mutation($agentService: AgentServiceInput!) "
			+ "{updateAgentService(agentService: $agentService, id: %s) {errors agentService {id "
			+ "name bundleId bundleUrl version description developer apiKeys{token}}}}\", "
			+ "\"variables\": {\"agentService\": %s} }";
	/**
	 * Channel ids are placed as bare integers in the list, e.g. "3,4" gives channelIds: [3,4].
	 */
	private static final String ATTACH_CHANNEL_QUERY = 
			"{\"query\": "
			+ "\"mutation {attachChannelsToAgentService(agentServiceId: %s, "
			+ "channelIds: [%s]) {errors}}\"}";
	/**
	 * agentId is quoted inside the query text and needs double escaping, while the %s list of
	 * inputs is raw JSON in "variables" and needs single escaping.
	 */
	private static final String CREATE_ANALYSIS_RESULT_QUERY = 
			"{\"query\": \"mutation($input: [AnalysisResultInput!]!) "
			+ "{createAnalysisResults(agentId: \\\"%s\\\", analysisResults: $input, "
			+ "resultTypeId: %s) {errors}}\", "
			+ "\"variables\": {\"input\": [%s]} }";
	/**
	 * The create input sets bundleStatus "development" and sends no bundleUrl; the update input
	 * below adds bundleUrl and sets "deployed".
	 */
	private static final String AGENT_SERVICE_CREATE_INPUT = "{\"name\": \"%s\", \"version\": \"%s\", "
			+ "\"description\": \"%s\", \"bundleId\": \"%s\", \"developer\": \"%s\", "
			+ "\"bundleStatus\": \"development\" }";
	private static final String AGENT_SERVICE_UPDATE_INPUT = "{\"name\": \"%s\", \"version\": \"%s\", "
			+ "\"description\": \"%s\", \"bundleId\": \"%s\", \"bundleUrl\": \"%s\", "
			+ "\"developer\": \"%s\", \"bundleStatus\": \"deployed\" }";
	/**
	 * value is filled from a double through %s, so 3.5 becomes 3.5 unquoted, while the timestamp
	 * is quoted.
	 */
	private static final String ANALYSIS_RESULT_INPUT = "{\"value\": %s, \"timestamp\":\"%s\"}";
	
	/**
	 * JSONObject.quote wraps the text in quotes and escapes quotes, backslashes and control
	 * characters; cutting the first and last character leaves content that fits between quotes
	 * already in a template, e.g. a"b becomes a\"b. A null value becomes the text null via
	 * String.valueOf.
	 */
	private static String escapeJson(String value) {
		String quoted = JSONObject.quote(String.valueOf(value));
		return quoted.substring(1, quoted.length() - 1);
	}
	
	/**
	 * Two passes make a value survive two decoding layers: a"b becomes a\"b and then a\\\"b; JSON
	 * decoding yields a\"b inside the GraphQL string, which GraphQL decodes back to a"b.
	 */
	private static String escapeQueryString(String value) {
		return escapeJson(escapeJson(value));
	}
	
	/**
	 * Common transport for every GraphQL call: the HTTP status is returned as-is, never checked,
	 * and the error text is always "", so callers must inspect the status and the JSON themselves.
	 */
	private BlueskyResponse executePOSTRequest(String url, String body, String token) 
			throws ClientProtocolException, IOException {
		StringEntity entity = new StringEntity(body);
		HttpClient client = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(url);
		
		httpPost.setHeader("Content-type", "application/json");
		// The token is sent verbatim, so it must be the full header value that authorize returned.
		httpPost.setHeader("Authorization", token);
		httpPost.setEntity(entity);
				
		HttpResponse response = client.execute(httpPost);
		// The body is read into a string before the client is closed, because the entity's stream
		// is tied to the client's connection.
		String json = EntityUtils.toString(response.getEntity());
		HttpClientUtils.closeQuietly(client);
		
		// If this is a POST request not processing a response, there might
		// be empty response entity -> check if JSONObject is not null later
		if (!json.isEmpty()) {
			// A non-empty body that is not a JSON object makes this constructor throw a
			// JSONException.
			JSONObject jsonResponse = new JSONObject(json);
			return new BlueskyResponse(response.getStatusLine().getStatusCode(), "", 
					jsonResponse, null, null, null, null, null, null, null);
		}
		
		return new BlueskyResponse(response.getStatusLine().getStatusCode(), "", 
				null, null, null, null, null, null, null, null);
	}
	
	/**
	 * Logs in and returns the token in BlueskyResponse.getToken(), or "" if the reply has no
	 * Authorization header. The body is always parsed as JSON, so an empty reply throws; a string
	 * "error" key is copied into the error field.
	 */
	public BlueskyResponse authorize(String email, String password) throws IOException {
		String body = String.format(AUTHENTICATE_BODY, escapeJson(email), escapeJson(password));
		StringEntity entity = new StringEntity(body);
		HttpClient client = HttpClients.createDefault();
		HttpPost authPost = new HttpPost(AUTH_URL);
		
		authPost.setHeader("Content-type", "application/json");
		authPost.setHeader("Accept", "application/json");
		authPost.setEntity(entity);
				
		String authToken = "";
		
		HttpResponse response = client.execute(authPost);
		if (response.containsHeader("Authorization")) {
			authToken = response.getFirstHeader("Authorization").getValue();
		}
		
		// Read the body before closing the client, for the same reason as in executePOSTRequest.
		JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
		HttpClientUtils.closeQuietly(client);
		
		String error = "";
		if (jsonResponse.has("error")) {
			error = jsonResponse.getString("error");
		}
		
		return new BlueskyResponse(response.getStatusLine().getStatusCode(), error, 
				jsonResponse, authToken, null, null, null, null, null, null);
	}
	
	/**
	 * The raw JSON is handed to MappingHelper and not kept, so the result carries only the status,
	 * the error text and the mapped list.
	 */
	public BlueskyResponse getAgentServices(String token) throws IOException {
		BlueskyResponse response = 
				executePOSTRequest(API_URL, GET_ALL_AGENT_SERVICES_QUERY, token);
		
		ArrayList<AgentService> agentServices = 
				MappingHelper.INSTANCE.createAgentServices(response.getJsonObject());
		
		return new BlueskyResponse(response.getHttpStatusCode(), response.getError(), 
				null, null, null, null, null, null, null, agentServices);
	}
	
	public BlueskyResponse getAgentService(int agentServiceId, String token) 
			throws IOException {
		// The id is an int, so it goes into the query unquoted and needs no escaping.
		BlueskyResponse response = 
				executePOSTRequest(API_URL, 
				String.format(GET_AGENT_SERVICE_QUERY, agentServiceId), token);
		
		AgentService agentService = 
				MappingHelper.INSTANCE.createAgentService(response.getJsonObject());
		
		return new BlueskyResponse(response.getHttpStatusCode(), response.getError(), 
				null, null, agentService, null, null, null, null, null);
	}
	
	public BlueskyResponse getSensors(String token) throws IOException {
		BlueskyResponse response = 
				executePOSTRequest(API_URL, GET_SENSORS_QUERY, token);
		
		ArrayList<Sensor> sensors = 
				MappingHelper.INSTANCE.createSensors(response.getJsonObject());
		
		return new BlueskyResponse(response.getHttpStatusCode(), response.getError(), 
				null, null, null, sensors, null, null, null, null);
	}
	
	public BlueskyResponse getSensorInstallations(int plantId, String token) throws IOException {
		BlueskyResponse response = 
				executePOSTRequest(API_URL, String.format(GET_SENSOR_INSTALLATIONS_QUERY, 
						plantId),
						token);
		
		ArrayList<SensorInstallation> sensorInstallations = 
				MappingHelper.INSTANCE.createSensorInstallations(response.getJsonObject());
		
		return new BlueskyResponse(response.getHttpStatusCode(), response.getError(), 
				null, null, null, null, sensorInstallations, null, null, null);
	}
	
	/**
	 * startTime and endTime are placed as quoted GraphQL strings; values such as those from
	 * BlueskyTime.get pass through escapeQueryString unchanged because they contain no quotes or
	 * backslashes.
	 */
	public BlueskyResponse getSensorReadings(int sensorInstallationId, int channelId, 
			String startTime, String endTime, String token) throws IOException {
		BlueskyResponse response = 
				executePOSTRequest(API_URL, String.format(GET_SENSOR_READINGS_QUERY, 
						sensorInstallationId, channelId, escapeQueryString(startTime), 
						escapeQueryString(endTime)), 
						token);
		
		ArrayList<SensorReading> sensorReadings =
				MappingHelper.INSTANCE.createSensorReadings(response.getJsonObject());
		
		return new BlueskyResponse(response.getHttpStatusCode(), response.getError(), 
				null, null, null, null, null, sensorReadings, null, null);
	}
	
	/**
	 * Sends one result as a one-element list. The server reply is returned as-is, with jsonObject
	 * kept, so the caller reads any "errors" from it. E.g. value 3.5 gives {"value": 3.5,
	 * "timestamp":"..."} inside "input": [...].
	 */
	public BlueskyResponse createAnalysisResult(String agentId, int resultTypeId, 
			double value, String timeStamp, String token) 
					throws IOException {
		String analysisResultInput = String.format(ANALYSIS_RESULT_INPUT, value, 
				escapeJson(timeStamp));
		String body = String.format(CREATE_ANALYSIS_RESULT_QUERY, 
				escapeQueryString(agentId), resultTypeId, analysisResultInput);
		
		return executePOSTRequest(API_URL, body, token);
	}
	
	/**
	 * Only name, version, description, bundleId and developer are sent; bundleURL is ignored at
	 * creation. Any null field is sent as the text null. The reply is mapped back into an
	 * AgentService.
	 */
	public BlueskyResponse createAgentService(AgentService newAgentService, String token) 
			throws IOException {
		String agentServiceInput = String.format(AGENT_SERVICE_CREATE_INPUT, 
				escapeJson(newAgentService.name), escapeJson(newAgentService.version), 
				escapeJson(newAgentService.description), 
				escapeJson(newAgentService.bundleId), escapeJson(newAgentService.developer));
		String body = String.format(CREATE_AGENT_SERVICE_QUERY, agentServiceInput);
		
		BlueskyResponse response = executePOSTRequest(API_URL, body, token);
		AgentService createdAgentService = 
				MappingHelper.INSTANCE.createAgentService(response.getJsonObject());
		
		return new BlueskyResponse(response.getHttpStatusCode(), response.getError(), 
				null, null, createdAgentService, null, null, null, null, null);
	}
	
	/**
	 * Like createAgentService but also sends bundleURL and marks the bundle deployed; the target
	 * is chosen by agentServiceId, not by any id inside newAgentService.
	 */
	public BlueskyResponse updateAgentService(AgentService newAgentService, 
			int agentServiceId, String token) throws IOException {
		String agentServiceInput = String.format(AGENT_SERVICE_UPDATE_INPUT, 
				escapeJson(newAgentService.name), escapeJson(newAgentService.version), 
				escapeJson(newAgentService.description), 
				escapeJson(newAgentService.bundleId), escapeJson(newAgentService.bundleURL), 
				escapeJson(newAgentService.developer));
		String body = String.format(UPDATE_AGENT_SERVICE_QUERY, agentServiceId, 
				agentServiceInput);
		
		BlueskyResponse response = executePOSTRequest(API_URL, body, token);
		AgentService updatedAgentService = 
				MappingHelper.INSTANCE.createAgentService(response.getJsonObject());
		
		return new BlueskyResponse(response.getHttpStatusCode(), response.getError(), 
				null, null, updatedAgentService, null, null, null, null, null);
	}
	
	/**
	 * Each entry is trimmed and parsed as an int, so {" 3", "4 "} becomes "3,4"; only digits reach
	 * the query text. A non-numeric entry throws NumberFormatException before any request is made,
	 * and an empty array gives [].
	 */
	public BlueskyResponse attachChannelsToAgentService(int agentServiceId, 
			String[] channels, String token) throws IOException {
		StringBuilder csvBuilder = new StringBuilder();
		Iterator<String> iterator = Arrays.asList(channels).iterator();
		
		while (iterator.hasNext()) {
			csvBuilder.append(Integer.parseInt(iterator.next().trim()));
			
			if (iterator.hasNext()) {
				csvBuilder.append(",");
			}
		}
		
		String body = String.format(ATTACH_CHANNEL_QUERY, agentServiceId, csvBuilder.toString());
		return executePOSTRequest(API_URL, body, token);
	}
	
	/**
	 * Only status 200 counts as deployed; any other code returns false. The client is closed
	 * before the status is read, which works because the status line is already held in the
	 * response object.
	 */
	public boolean isDeployed (File bundleFile) throws IOException {
		HttpClient client = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(STORAGE_URL + bundleFile.getName());
		
		HttpResponse response = client.execute(httpGet);
		HttpClientUtils.closeQuietly(client);
		
		if (response.getStatusLine().getStatusCode() == 200) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Uploads the file as a multipart part named "upfile" under its own file name. The returned
	 * storageURL is filled whatever the status, so callers must check getHttpStatusCode() before
	 * using it. The response body is not read, and the error text is "".
	 */
	public BlueskyResponse deployBundleFile(File bundleFile, 
			DoubleConsumer progressHandler) throws IOException {
		HttpClient client = HttpClients.createDefault();
		HttpPut httpPut = new HttpPut(STORAGE_URL + bundleFile.getName());
		
		HttpEntity entity;
		
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addBinaryBody("upfile", bundleFile, ContentType.DEFAULT_BINARY, 
				bundleFile.getName());
		
		entity = builder.build();
		// Adapts the wrapper's float progress callback to the caller's DoubleConsumer; the float
		// is widened to double.
		ProgressHttpEntityWrapper.ProgressCallback progressCallback = 
				new ProgressHttpEntityWrapper.ProgressCallback() {
			@Override
			public void progress(float progress) {
				progressHandler.accept(progress);
			}
		};
		
		httpPut.setEntity(new ProgressHttpEntityWrapper(entity, progressCallback));
		
		HttpResponse response = client.execute(httpPut);
		HttpClientUtils.closeQuietly(client);
		return new BlueskyResponse(response.getStatusLine().getStatusCode(), "", null, null, 
				null, null, null, null, STORAGE_URL + bundleFile.getName(), null);
	}
}

// Stand-in, not the real services: the Bluesky endpoints and the bundle storage served on this machine (see README).
package de.belvonix.asap.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import graphql.ExecutionInput;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the stand-ins on this machine, port from the setting stubs.port (8085): the Bluesky
 * sign-in (POST /auth/sign_in) and GraphQL endpoint (POST /graphql) of {@link BlueskyBackend},
 * and the bundle storage (PUT and GET /storage/NAME) that keeps uploaded bodies in memory.
 */
public class StubServer {

	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("stubs.port", 8085);
		BlueskyBackend backend = new BlueskyBackend();
		Map<String, byte[]> storage = new HashMap<String, byte[]>();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/auth/sign_in", exchange -> {
			JsonObject user = JsonParser.parseString(body(exchange)).getAsJsonObject().getAsJsonObject("user");
			String email = user.get("email").getAsString();
			String token = backend.signIn(email, user.get("password").getAsString());
			if (token != null) {
				exchange.getResponseHeaders().set("Authorization", token);
				send(exchange, 200, GSON.toJson(Map.of("data", Map.of("email", email))).getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 401, GSON.toJson(Map.of("error", "Invalid login credentials. Please try again."))
						.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/graphql", exchange -> {
			if (!backend.isSignedIn(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, "{\"errors\":[{\"message\":\"You need to sign in before continuing.\"}]}"
						.getBytes(StandardCharsets.UTF_8));
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> request = GSON.fromJson(body(exchange), Map.class);
			@SuppressWarnings("unchecked")
			Map<String, Object> variables = (Map<String, Object>) request.getOrDefault("variables", Map.of());
			ExecutionInput input = ExecutionInput.newExecutionInput((String) request.get("query"))
					.variables(variables).build();
			send(exchange, 200, GSON.toJson(backend.graphQL.execute(input).toSpecification())
					.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/storage/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/storage/".length());
			if ("PUT".equals(exchange.getRequestMethod())) {
				storage.put(name, exchange.getRequestBody().readAllBytes());
				send(exchange, 200, new byte[0]);
			} else {
				byte[] stored = storage.get(name);
				send(exchange, stored != null ? 200 : 404, stored != null ? stored : new byte[0]);
			}
		});
		server.start();
		System.out.println("Bluesky stand-ins listening on http://localhost:" + port);
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

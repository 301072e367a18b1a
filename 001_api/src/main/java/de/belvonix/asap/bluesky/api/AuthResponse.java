/*
 * Holds an HTTP status code, an authentication token and a response text as public mutable fields,
 * all set by its one constructor.
 */
package de.belvonix.asap.bluesky.api;

public class AuthResponse {
	public int statusCode = 200;
	public String authToken = "";
	public String response = "";
	
	public AuthResponse(int statusCode, String authToken, String response) {
		this.statusCode = statusCode;
		this.authToken = authToken;
		this.response = response;
	}
}

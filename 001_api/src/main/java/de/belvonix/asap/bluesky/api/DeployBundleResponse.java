/*
 * Holds a message, an HTTP status code and a storage URL as public mutable fields, all set by its
 * constructor.
 */
package de.belvonix.asap.bluesky.api;

public class DeployBundleResponse {
	public String message = "";
	public int statusCode = 200;
	public String storageURL = "";
	
	public DeployBundleResponse(String message, int statusCode, String storageURL) {
		this.message = message;
		this.statusCode = statusCode;
		this.storageURL = storageURL;
	}
}

package de.belvonix.asap.bluesky.api.model;

/**
 * SensorInstallation Object
 *
 */
public class SensorInstallation {
	/**
	 * Parsed from the string id. It is the only mapped field.
	 */
	public int id = 0;
	
    // TODO: Define
}

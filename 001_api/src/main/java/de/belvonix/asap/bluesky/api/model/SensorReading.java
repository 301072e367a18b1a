/*
 * One reading: the raw timestamp string and its numeric value.
 */
package de.belvonix.asap.bluesky.api.model;

/**
 * SensorReading Object
 *
 */
public class SensorReading {
	public String timestamp = "";
	public double value = 0;
}

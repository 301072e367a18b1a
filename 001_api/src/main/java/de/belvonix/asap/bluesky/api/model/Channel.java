package de.belvonix.asap.bluesky.api.model;

/**
 * Channel Object
 *
 */
public class Channel {
	public int id = 0;
	
	public String name = "";
	public String description = "";
	
	/**
	 * Lower and upper measuring bounds, fractions included.
	 */
	public double measuringMin = 0;
	public double measuringMax = 0;
	
	public InputType inputType = new InputType();
}

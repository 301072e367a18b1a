/*
 * Plain holder for an input type's id, name, unit and description.
 */
package de.belvonix.asap.bluesky.api.model;

public class InputType {
	public int id = 0;
	
	public String unit = "";
	public String description = "";
	public String name = "";
}

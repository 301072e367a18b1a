/*
 * Plain holder for a sensor and its channels; the channel list starts empty, not null.
 */
package de.belvonix.asap.bluesky.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensor Object
 *
 */
public class Sensor {
	public int id = 0;
	public String name = "";
	
	public List<Channel> channels = new ArrayList<Channel>();
}

/*
 * Mutable holder for an agent service. It is filled by the mapping helper, and its string fields
 * start as empty strings rather than null.
 */
package de.belvonix.asap.bluesky.api.model;

import java.util.ArrayList;

/**
 * Agent Service Object
 *
 */
public class AgentService {
	public int id;
	public String name = "";
	public String version = "";
	public String description = "";
	public String developer = "";
	public String bundleId = "";
	public String bundleURL = "";
	public String token = "";

	public ArrayList<Channel> channels = new ArrayList<Channel>();
}

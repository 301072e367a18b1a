package de.belvonix.asap.bluesky.api.model;

/**
 * The agent definition
 *
 */
public class Agent {
	// TODO: Define
}

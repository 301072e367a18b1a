package de.belvonix.asap.bluesky.api.model;

/**
 * The plant definition
 *
 */
public class Plant {
	// TODO: Define
}

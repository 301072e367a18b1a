package de.belvonix.asap.bluesky.api.model;

import org.osgi.framework.Bundle;

/**
 * A wrapper to hold bluesky related data of a generic eclipse osgi bundle
 *
 */
public class BundleWrapper {
	public Bundle	bundle;
	/**
	 * The -1 default is always overwritten by the constructor.
	 */
	public int		agentServiceId	= -1;
	
	public BundleWrapper( Bundle bundle, int agentServiceId ) {
		this.bundle = bundle;
		this.agentServiceId = agentServiceId;
	}
}

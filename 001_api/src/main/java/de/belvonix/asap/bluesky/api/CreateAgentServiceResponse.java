/*
 * Empty class that declares no fields, constructors or methods.
 */
package de.belvonix.asap.bluesky.api;

public class CreateAgentServiceResponse {
}

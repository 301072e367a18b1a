/*
 * Carries the result of one BlueskyAPI call: the HTTP status, an error text, and whichever payload
 * fields the producing method fills, with the others left null. Fields are set only through the
 * constructor and exposed by getters, with no setters. The lists are returned as stored, not
 * copied, so callers share them with the object.
 */
package de.belvonix.asap.bluesky.api;

import de.belvonix.asap.bluesky.api.model.AgentService;
import de.belvonix.asap.bluesky.api.model.Sensor;
import de.belvonix.asap.bluesky.api.model.SensorInstallation;
import de.belvonix.asap.bluesky.api.model.SensorReading;

import java.util.ArrayList;

import org.json.JSONObject;

public class BlueskyResponse {
	private int httpStatusCode;
	private String error;
	/**
	 * In BlueskyAPI this is kept only by authorize, by calls that return executePOSTRequest's
	 * result directly, and when the reply body is not empty.
	 */
	private JSONObject jsonObject;
	/**
	 * Filled only by authorize; every other call passes null.
	 */
	private String token;
	private AgentService agentService;
	private ArrayList<Sensor> sensors;
	private ArrayList<SensorInstallation> sensorInstallations;
	private ArrayList<SensorReading> sensorReadings;
	/**
	 * Filled only by deployBundleFile with the upload URL.
	 */
	private String storageURL;
	private ArrayList<AgentService> agentServices;
	
	/**
	 * Ten positional arguments, several of the same type (error, token, storageURL are all
	 * String), so swapped arguments still compile; keep the order in step with every call in
	 * BlueskyAPI.
	 */
	public BlueskyResponse(int httpStatusCode, String error, JSONObject jsonObject, 
			String token, AgentService agentService, ArrayList<Sensor> sensors, 
			ArrayList<SensorInstallation> sensorInstallations, 
			ArrayList<SensorReading> sensorReadings, 
			String storageURL, 
			ArrayList<AgentService> agentServices) {
		this.httpStatusCode = httpStatusCode;
		this.error = error;
		this.jsonObject = jsonObject;
		this.token = token;
		this.agentService = agentService;
		this.sensors = sensors;
		this.sensorInstallations = sensorInstallations;
		this.sensorReadings = sensorReadings;
		this.storageURL = storageURL;
		this.agentServices = agentServices;
	}
	
	public int getHttpStatusCode() {
		return httpStatusCode;
	}
	
	public String getError() {
		return error;
	}
	
	public JSONObject getJsonObject() {
		return jsonObject;
	}
	
	public String getToken() {
		return token;
	}
	
	public AgentService getAgentService() {
		return agentService;
	}
	
	public ArrayList<Sensor> getSensors() {
		return sensors;
	}
	
	public ArrayList<SensorInstallation> getSensorInstallations() {
		return sensorInstallations;
	}
	
	public ArrayList<SensorReading> getSensorReadings() {
		return sensorReadings;
	}
	
	public String getStorageURL() {
		return storageURL;
	}
	
	public ArrayList<AgentService> getAgentServices() {
		return agentServices;
	}
}

/*
 * Turns API JSON responses into the plain model objects, with one method per result shape. Each
 * method reads the top-level "data" object, then the expected key, and copies fields one by one.
 * Ids arrive as strings and are parsed to int. Required fields are read with getString, getDouble
 * or getJSONArray, so a missing field or a non-numeric id throws instead of giving back a partly
 * filled object.
 */
package de.belvonix.asap.bluesky.api.helper;

import de.belvonix.asap.bluesky.api.model.AgentService;
import de.belvonix.asap.bluesky.api.model.Channel;
import de.belvonix.asap.bluesky.api.model.InputType;
import de.belvonix.asap.bluesky.api.model.Sensor;
import de.belvonix.asap.bluesky.api.model.SensorInstallation;
import de.belvonix.asap.bluesky.api.model.SensorReading;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper class to map api results to data model objects
 *
 */
public enum MappingHelper {
	/**
	 * A single enum constant serves as the shared instance; no method keeps state between calls.
	 */
	INSTANCE;
	
	/**
	 * Accepts three response shapes: a create mutation or an update mutation, each wrapping the
	 * object under "agentService", or a plain "agentService" result. Any other shape, or an
	 * explicit null, yields null instead of an exception.
	 */
	public AgentService createAgentService( JSONObject result ) {
		AgentService agentService = new AgentService();

		JSONObject data = result.getJSONObject( "data" );
		JSONObject agentServiceData = null;
		
		if( data.has( "createAgentService" ) ) {
			agentServiceData = data.getJSONObject( "createAgentService" );
			
			// optJSONObject gives null when the key is absent or not an object, and the null check
			// below turns that into a null return.
			agentServiceData = agentServiceData.optJSONObject( "agentService" );
		} else if( data.has( "updateAgentService" ) ) {
			agentServiceData = data.getJSONObject( "updateAgentService" );
			
			agentServiceData = agentServiceData.optJSONObject( "agentService" );
		} else if( data.has( "agentService" ) ) {
			if( !data.isNull( "agentService" ) ) {
				agentServiceData = data.getJSONObject( "agentService" );
			} else {
				return null;
			}
		} else {
			// TODO: Exception
			return null;
		}
		
		// A mutation that created or updated nothing answers agentService null.
		if( agentServiceData == null ) {
			return null;
		}
		
		// The id is sent as a string, so "42" becomes 42; a non-numeric id throws
		// NumberFormatException.
		agentService.id = Integer.valueOf( agentServiceData.getString( "id" ) );
		agentService.name = agentServiceData.getString( "name" );
		agentService.bundleId = agentServiceData.getString( "bundleId" );
		
		// A null bundle URL leaves the model's default empty string in place.
		if( !agentServiceData.isNull( "bundleUrl" ) ) {
			agentService.bundleURL = agentServiceData.getString( "bundleUrl" );
		}
		
		agentService.version = agentServiceData.getString( "version" );
		agentService.description = agentServiceData.getString( "description" );
		agentService.developer = agentServiceData.getString( "developer" );
		
		// Only the first API key's token is kept; with no keys, or no "apiKeys" entry, the token
		// stays empty.
		if( agentServiceData.has( "apiKeys" ) ) {
			JSONArray apiKeys = agentServiceData.getJSONArray( "apiKeys" );
			if( apiKeys.length() > 0 ) {
				agentService.token = apiKeys.getJSONObject( 0 ).getString( "token" );
			}
		}
		
		return agentService;
	}

	/**
	 * Applies the same field mapping as createAgentService to every element of the "agentServices"
	 * array. An empty array gives an empty list, while a missing key throws.
	 */
	public ArrayList<AgentService> createAgentServices( JSONObject result ) {
		ArrayList<AgentService> agentServices = new ArrayList<AgentService>();

		JSONObject data = result.getJSONObject( "data" );
		
		JSONArray agentServicesData = data.getJSONArray( "agentServices" );

		for( int i = 0; i < agentServicesData.length(); i++ ) {
			JSONObject agentServiceData = agentServicesData.getJSONObject( i );
			
			AgentService agentService = new AgentService();
			agentService.id = Integer.valueOf( agentServiceData.getString( "id" ) );
			agentService.name = agentServiceData.getString( "name" );
			agentService.bundleId = agentServiceData.getString( "bundleId" );
			
			if( !agentServiceData.isNull( "bundleUrl" ) ) {
				agentService.bundleURL = agentServiceData.getString( "bundleUrl" );
			}
			
			agentService.version = agentServiceData.getString( "version" );
			agentService.description = agentServiceData.getString( "description" );
			agentService.developer = agentServiceData.getString( "developer" );
			
			if( agentServiceData.has( "apiKeys" ) ) {
				JSONArray apiKeys = agentServiceData.getJSONArray( "apiKeys" );
				if( apiKeys.length() > 0 ) {
					agentService.token = apiKeys.getJSONObject( 0 ).getString( "token" );
				}
			}
			
			agentServices.add( agentService );
		}
		
		return agentServices;
	}
	
	/**
	 * Builds each sensor with its channels and each channel's input type. Elements that are not
	 * JSON objects are skipped, at both the sensor and the channel level.
	 */
	public ArrayList<Sensor> createSensors( JSONObject result ) {
		ArrayList<Sensor> sensors = new ArrayList<Sensor>();

		JSONObject data = result.getJSONObject( "data" );
		
		JSONArray sensorArray = data.getJSONArray( "sensors" );

		for( Object sensorObject : sensorArray ) {
			if( sensorObject instanceof JSONObject ) {
				JSONObject jsonSensor = (JSONObject) sensorObject;
				
				Sensor sensor = new Sensor();
				sensor.id = Integer.valueOf( jsonSensor.getString( "id" ) );
				sensor.name = jsonSensor.getString( "name" );
				
				ArrayList<Channel> channels = new ArrayList<Channel>();
				
				JSONArray channelArray = jsonSensor.getJSONArray( "channels" );
				for( Object channelObject : channelArray) {
					if( channelObject instanceof JSONObject ) {
						JSONObject jsonChannel = (JSONObject) channelObject;
						
						Channel channel = new Channel();
						channel.id = Integer.valueOf( jsonChannel.getString( "id" ) );
						channel.name = jsonChannel.getString( "name" );
						// A null description becomes an empty string, so the model keeps its
						// non-null default.
						channel.description = jsonChannel.isNull( "description" ) ? "" : jsonChannel.getString( "description" );
						// Bounds are read as doubles, so fractional limits such as 0.5 are kept.
						channel.measuringMin = jsonChannel.getDouble( "measuringMin" );
						channel.measuringMax = jsonChannel.getDouble( "measuringMax" );
						
						JSONObject jsonInputType = jsonChannel.getJSONObject( "inputType" );
						
						InputType inputType = new InputType();
						inputType.id = Integer.valueOf( jsonInputType.getString( "id" ) );
						inputType.name = jsonInputType.getString( "name" );
						inputType.unit = jsonInputType.getString( "unit" );
						// A null input type description likewise becomes an empty string.
						inputType.description = jsonInputType.isNull( "description" ) ? "" : jsonInputType.getString( "description" );
						
						channel.inputType = inputType;
						
						channels.add( channel );
					}
				}
				
				sensor.channels = channels;
				
				sensors.add( sensor );
			}
		}
		
		return sensors;
	}
	
	/**
	 * Maps only the id of each installation; entries that are not objects are skipped.
	 */
	public ArrayList<SensorInstallation> createSensorInstallations( JSONObject result ) {
		ArrayList<SensorInstallation> sensorInstallations = new ArrayList<SensorInstallation>();

		JSONObject data = result.getJSONObject( "data" );
		
		JSONArray sensorInstallationArray = data.getJSONArray( "sensorInstallations" );

		for( Object sensorInstallationObject : sensorInstallationArray ) {
			if( sensorInstallationObject instanceof JSONObject ) {
				JSONObject jsonSensorInstallation = (JSONObject) sensorInstallationObject;
				
				SensorInstallation sensorInstallation = new SensorInstallation();
				sensorInstallation.id = Integer.valueOf( jsonSensorInstallation.getString( "id" ) );
				
				sensorInstallations.add( sensorInstallation );
			}
		}
		
		return sensorInstallations;
	}
	
	/**
	 * Keeps the timestamp as the raw string from the response, with no date parsing here; an empty
	 * array gives an empty list.
	 */
	public ArrayList<SensorReading> createSensorReadings( JSONObject result ) {
		ArrayList<SensorReading> sensorReadings = new ArrayList<SensorReading>();

		JSONObject data = result.getJSONObject( "data" );
		
		JSONArray sensorReadingArray = data.getJSONArray( "sensorReadings" );

		for( Object sensorReadingObject : sensorReadingArray ) {
			if( sensorReadingObject instanceof JSONObject ) {
				JSONObject jsonSensorReading = (JSONObject) sensorReadingObject;
				
				SensorReading sensorReading = new SensorReading();
				sensorReading.timestamp = jsonSensorReading.getString( "timestamp" );
				sensorReading.value = jsonSensorReading.getDouble( "value" );
				
				sensorReadings.add( sensorReading );
			}
		}
		
		return sensorReadings;
	}
}

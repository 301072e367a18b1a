import de.belvonix.asap.bluesky.api.BlueskyAPI;
import de.belvonix.asap.bluesky.api.BlueskyTime;
import de.belvonix.asap.bluesky.api.model.AgentService;
import de.belvonix.asap.bluesky.api.model.Channel;
import de.belvonix.asap.bluesky.api.model.Sensor;
import de.belvonix.asap.bluesky.api.model.SensorInstallation;
import de.belvonix.asap.bluesky.api.model.SensorReading;

/**
 * Example of the Bluesky API against the running stand-ins (see README): signs in, lists the
 * sensors and the installations of plant 1, reads the last day's readings of channel 1 and
 * stores an analysis result of a new agent service.
 */
public class ApiExample {

	public static void main(String[] args) throws Exception {
		BlueskyAPI api = BlueskyAPI.INSTANCE;
		String token = api.authorize("developer@example.com", "secret").getToken();

		for (Sensor sensor : api.getSensors(token).getSensors()) {
			for (Channel channel : sensor.channels) {
				System.out.println(sensor.name + " / " + channel.id + " " + channel.name + " [" + channel.inputType.unit + "]");
			}
		}
		for (SensorInstallation installation : api.getSensorInstallations(1, token).getSensorInstallations()) {
			for (SensorReading reading : api.getSensorReadings(installation.id, 1, BlueskyTime.get(BlueskyTime.DAY_AGO),
					BlueskyTime.get(BlueskyTime.NOW), token).getSensorReadings()) {
				System.out.println("installation " + installation.id + ": " + reading.timestamp + " " + reading.value);
			}
		}

		AgentService agentService = new AgentService();
		agentService.name = "Example Agent";
		int agentServiceId = api.createAgentService(agentService, token).getAgentService().id;
		System.out.println(api.createAnalysisResult(String.valueOf(agentServiceId), 1, 21.5,
				BlueskyTime.get(BlueskyTime.NOW), token).getJsonObject());
	}
}

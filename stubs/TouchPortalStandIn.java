/*
 * Touch Portal stand-in: NOT Touch Portal, which is a desktop program these machines lack. It
 * plays the host's side of the plug-in socket so the plug-in can be started and tried here:
 * it listens on 127.0.0.1:12136, answers the plug-in's "pair" with an "info" message whose
 * "settings" hold the values of a settings file, prints each line the plug-in sends to standard
 * output as it is, and sends each line typed on standard input to the plug-in as it is.
 *
 * Run: java -cp <jar with json-simple> stubs/TouchPortalStandIn.java <settings file>
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TouchPortalStandIn {

	private static volatile Writer plugin = null;

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		JSONObject values = (JSONObject) new JSONParser().parse(new FileReader(args[0], StandardCharsets.UTF_8));
		// Touch Portal sends the settings as a list of one-entry objects, name to value.
		JSONArray settings = new JSONArray();
		for (Object name : values.keySet()) {
			JSONObject setting = new JSONObject();
			setting.put(name, values.get(name));
			settings.add(setting);
		}
		JSONObject info = new JSONObject();
		info.put("type", "info");
		info.put("status", "paired");
		info.put("settings", settings);

		Thread typed = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					send(line);
				}
			} catch (Exception e) {
				System.err.println("Standard input failed: " + e);
			}
		});
		typed.setDaemon(true);
		typed.start();

		try (ServerSocket server = new ServerSocket(12136, 1, InetAddress.getByName("127.0.0.1"))) {
			System.err.println("Touch Portal stand-in listening on 127.0.0.1:12136");
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					plugin = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
					String line;
					while ((line = reader.readLine()) != null) {
						System.out.println(line);
						System.out.flush();
						JSONObject message = (JSONObject) new JSONParser().parse(line);
						if ("pair".equals(message.get("type"))) {
							System.err.println("Plug-in " + message.get("id") + " paired, sending the settings");
							send(info.toJSONString());
						}
					}
				} catch (Exception e) {
					System.err.println("Plug-in connection failed: " + e);
				}
				plugin = null;
				System.err.println("Plug-in disconnected");
			}
		}
	}

	private static synchronized void send(String line) throws Exception {
		if (plugin == null) {
			System.err.println("No plug-in connected, not sent: " + line);
			return;
		}
		plugin.write(line + "\n");
		plugin.flush();
	}
}

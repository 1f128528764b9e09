/*
 * Tests the cloud link against a separate JVM running stubs/CloudStandIn.java on a free loopback
 * port, with the Spring Boot service started around it. prepare starts that process and waits for
 * its ready line. It then stores the cloud settings, a forecast device, a sensor fed by the
 * device's TEMP port, three older log records, a scheduled config for cloud node 1 and two
 * forecast points. The ordered tests share that state. The first link is run by the service itself
 * and later links by new CloudLinkTask().run(). Each test inspects the cloud through cloud(),
 * which uses a bearer token.
 */
package jp.co.eldalio.pi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.eldalio.pi.CloudLinkTask;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.ConfigFileUtils;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.AbstractDao;
import jp.co.eldalio.pi.db.dao.ComponentDao;
import jp.co.eldalio.pi.db.dao.DeviceDao;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.ComponentLogEntity;
import jp.co.eldalio.pi.device.basic.WeatherForecastDevice;
import jp.co.eldalio.uecs.core.component.sensor.TemperatureSensor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Cloud link and weather forecast device against the cloud stand-in
 * (stubs/CloudStandIn.java) on this machine. The node has a WeatherFc device and a temperature
 * sensor fed by its TEMP port, linked to the cloud, with three records of earlier data.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudLinkTest {

	private static final String USER = "grower";
	private static final String PASSWORD = "secret";
	/**
	 * Taken once when the class loads; the log times and forecast points are set relative to it,
	 * and the forecast test measures elapsed time from it.
	 */
	private static final long NOW = System.currentTimeMillis();
	private static final long HOUR = 3_600_000L;
	/**
	 * Three records 60 s apart about three hours back, so an upload limit of 2 leaves the third
	 * for a later link.
	 */
	private static final long[] LOG_TIMES = {NOW - 3 * HOUR + 15_000, NOW - 3 * HOUR + 75_000, NOW - 3 * HOUR + 135_000};
	private static final ObjectMapper JSON = new ObjectMapper();

	private static Process cloud;
	private static String cloudUrl;

	@Autowired
	private TestRestTemplate rest;

	@BeforeAll
	static void prepare() throws Exception {
		int port;
		// Port 0 lets the system pick a free port, which is read and released before the process
		// is started on it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		File log = new File("build/cloud-stand-in.log");
		// Runs the single-file source with the same Java installation, passing port, user and
		// password; output and errors go to one log, which is also the ready signal.
		cloud = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudStandIn.java",
				Integer.toString(port), USER, PASSWORD).redirectErrorStream(true).redirectOutput(log).start();
		cloudUrl = "http://127.0.0.1:" + port;
		// Waits up to 60 s for the ready line before anything talks to the process.
		await(() -> log.exists() && Files.readString(log.toPath()).contains("ready"), 60);

		NodeTestSupport.prepare();
		SystemDao.saveConfig(CloudLinkTask.KEY_CLOUD_LINK_ENABLED, "true");
		SystemDao.saveConfig(CloudLinkTask.KEY_CLOUD_URL, cloudUrl);
		SystemDao.saveConfig(CloudLinkTask.KEY_CLOUD_USER_ID, USER);
		SystemDao.saveConfig(CloudLinkTask.KEY_CLOUD_PASSWORD, PASSWORD);
		SystemDao.saveConfig(CloudLinkTask.KEY_CLOUD_LINK_INTERVAL, "60");
		// At most two records per link, which the first and fourth tests rely on.
		SystemDao.saveConfig(CloudLinkTask.KEY_CLOUD_UPLOAD_LIMIT, "2");
		WeatherForecastDevice forecast = new WeatherForecastDevice(DeviceDao.nextDeviceId());
		forecast.getConfig().setInt(WeatherForecastDevice.KEY_CALC_INTERVAL, 1);
		DeviceDao.saveDevice(forecast);
		TemperatureSensor sensor = new TemperatureSensor(ComponentDao.nextComponentId());
		sensor.getConfig().setString("ComponentName", "Forecast temperature");
		sensor.getConfig().setString("CcmInfoName", "InAirTemp");
		sensor.getConfig().setString("DataSource", "DEVICE");
		// The sensor takes its value from the port named id.TEMP, so it follows the forecast
		// device.
		sensor.getConfig().setString("DataPorts", "{\"DataPort\":\"" + forecast.getId() + ".TEMP\"}");
		sensor.getConfig().setInt("RecordInterval", 60);
		// Marks the sensor for the cloud link, making it the single component the cloud is
		// expected to list.
		sensor.getConfig().setBoolean(CloudLinkTask.KEY_CLOUD_LINK_ENABLED, true);
		ComponentDao.saveComponent(sensor);
		double[] values = {21.04, 21.46, 22.0};
		for (int i = 0; i < values.length; i++) {
			ComponentLogEntity entity = new ComponentLogEntity();
			entity.setLogNo(i + 1L);
			entity.setComponentId(sensor.getId());
			entity.setTimestamp(LOG_TIMES[i]);
			entity.setValue(values[i]);
			DatabaseManager.createDao(ComponentLogEntity.class).create(entity);
		}
		// Sets the log sequence to 3, matching the three records written by hand above.
		AbstractDao.saveSeqNo("SEQ_COMPO_LOG", values.length);

		// a config scheduled in the cloud for the node it will register: this node's own, with its
		// cloud ids, another room, and other values for two fixed keys
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ConfigFileUtils.exportConfigXml(out, ConfigFileUtils.MODE_ALL);
		// Exports this node's own config and edits it: Room 1 becomes 3, the broadcast address and
		// cloud URL are replaced, and cloud node id 1 and component id 1 are inserted. The applied
		// result then shows which keys are taken and which are kept.
		String conf = out.toString(StandardCharsets.UTF_8)
				.replaceFirst("key=\"Room\" value=\"1\"", "key=\"Room\" value=\"3\"")
				.replaceFirst("key=\"BroadcastAddress\" value=\"[^\"]*\"", "key=\"BroadcastAddress\" value=\"192.0.2.255\"")
				.replaceFirst("key=\"CloudUrl\" value=\"[^\"]*\"", "key=\"CloudUrl\" value=\"http://192.0.2.1/cloud\"")
				.replaceFirst("<NodeConfig>", "<NodeConfig><Entity key=\"CloudNodeId\" value=\"1\"/>")
				.replaceFirst("<ComponentConfig>", "<ComponentConfig><Entity id=\"1\" key=\"CloudComponentId\" value=\"1\"/>");
		// Scheduled for node 1, the id the first test finds the cloud gave this node.
		cloud("PUT", "/node/1/scheduledConf", conf);
		// Two points six hours apart: 10.0 with wind direction 4 one hour before NOW, and 16.0
		// with direction 8 five hours after.
		cloud("PUT", "/weather/forecast?room=1", JSON.writeValueAsString(List.of(
				weather(NOW - HOUR, 10.0, 60, 4), weather(NOW + 5 * HOUR, 16.0, 72, 8))));
	}

	@AfterAll
	static void stopCloud() {
		cloud.destroy();
	}

	@Test
	@Order(1)
	void firstLinkRegistersNodeUploadsDataAndAppliesScheduledConfig() throws Exception {
		// SysRuntime schedules the link 10 s after the start
		await(() -> WorkDao.getWorkData(CloudLinkTask.KEY_CLOUD_LINK_TIME) != null, 60);

		List<Map<String, Object>> nodes = list("/node/");
		assertEquals(1, nodes.size());
		assertEquals(1, nodes.get(0).get("nodeId"));
		assertEquals("EldalioPi", nodes.get(0).get("nodeType"));
		assertEquals(USER, nodes.get(0).get("userName"));
		List<Map<String, Object>> components = list("/component/");
		assertEquals(1, components.size());
		assertEquals("Forecast temperature", components.get(0).get("name"));
		assertEquals("InAirTemp", components.get(0).get("type"));

		// CloudUploadLimit 2: the two earliest records, rounded to the sensor's cast, on its record interval
		List<Map<String, Object>> data = list("/component/data");
		// Two of the three records are uploaded, the configured limit.
		assertEquals(2, data.size());
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXX");
		for (int i = 0; i < 2; i++) {
			assertEquals(1, data.get(i).get("componentId"));
			// Each time goes up as its value minus its remainder modulo 60 000 ms, that is,
			// rounded down to the whole minute.
			assertEquals(LOG_TIMES[i] - LOG_TIMES[i] % 60_000, iso.parse((String) data.get(i).get("dateTime")).getTime());
		}
		// 21.04 goes up as 21.0 and 21.46 as 21.5.
		assertEquals(21.0, data.get(0).get("value"));
		assertEquals(21.5, data.get(1).get("value"));

		// the scheduled config is applied by the node's restart; its fixed keys keep this node's values
		assertEquals(3, SysRuntime.getNode().getConfig().getInt("Room"));
		assertEquals("127.0.0.1", NodeDao.loadNodeConfig().getString("BroadcastAddress"));
		assertEquals(cloudUrl, SystemDao.loadConfig().getString(CloudLinkTask.KEY_CLOUD_URL));
		// Gives the restart time to begin before waiting for the node to be active, so the next
		// test does not start in the middle of it.
		Thread.sleep(4000);
		await(() -> SysRuntime.getNode().isActive(), 20);
	}

	@Test
	@Order(2)
	void laterLinksUpdateAndRegisterAgainWhatTheCloudLost() throws Exception {
		// Runs a link synchronously on the test thread, as do the later tests.
		new CloudLinkTask().run();
		List<Map<String, Object>> nodes = list("/node/");
		assertEquals(1, nodes.size());
		assertEquals(3, nodes.get(0).get("room"));
		assertEquals(1, list("/component/").size());
		// Bit 0x1000000 of the node status must be clear after this link.
		assertEquals(0, SysRuntime.getNode().getStatus() & 16777216);

		// the cloud answers 404 for a deleted node or component: both are registered again
		cloud("DELETE", "/node/1", null);
		cloud("DELETE", "/component/1", null);
		new CloudLinkTask().run();
		nodes = list("/node/");
		assertEquals(1, nodes.size());
		// After re-registration the cloud gives id 2, which the node stores both in its live
		// config and in its saved node config.
		assertEquals(2, nodes.get(0).get("nodeId"));
		assertEquals(2L, SysRuntime.getNode().getConfig().getLong(CloudLinkTask.KEY_CLOUD_NODE_ID));
		assertEquals("2", NodeDao.loadNodeConfig().getString(CloudLinkTask.KEY_CLOUD_NODE_ID));
		assertEquals(2, list("/component/").get(0).get("componentId"));
		// The component's new cloud id is kept under KEY_CLOUD_DEVICE_ID on component 1.
		assertEquals("2", SysRuntime.getNode().getComponent(1L).getConfig().getString(CloudLinkTask.KEY_CLOUD_DEVICE_ID));
	}

	@Test
	@Order(3)
	void weatherForecastDeviceFeedsSensor() throws Exception {
		new CloudLinkTask().run();
		// 60 min ahead between 10.0 at NOW-1h and 16.0 at NOW+5h: 12.0 at NOW, 1.0 more an hour
		await(() -> {
			Map<?, ?> bean = rest.getForObject("/api/component/1", Map.class);
			// The expected value grows with real time since NOW, so it is recomputed on each poll.
			// At 1.0 an hour, the 0.1 tolerance is about 6 minutes of drift. The wind check after
			// this loop expects 4 * 22.5 = 90 degrees.
			double expected = 12.0 + (System.currentTimeMillis() - NOW) / (double) HOUR;
			return bean.get("value") != null && Math.abs(((Number) bean.get("value")).doubleValue() - expected) < 0.1;
		}, 20);
		// wind direction from the nearer forecast: 4 of 16 points
		assertEquals(90, SysRuntime.getNode().getDevice(1L).getPort("WIND_DIR").getValue().intValue());
	}

	@Test
	@Order(4)
	void recordsSharingTheLastUploadedTimeAreNotSkipped() throws Exception {
		// t is the whole minute at or before NOW - 1h; two records share it and one falls a minute
		// earlier.
		long t = (NOW - HOUR) / 60_000 * 60_000;
		long[] times = {t - 60_000, t, t};
		for (int i = 0; i < times.length; i++) {
			ComponentLogEntity entity = new ComponentLogEntity();
			// Log numbers far above the earlier ones, so they do not clash.
			entity.setLogNo(900_001L + i);
			entity.setComponentId(1L);
			entity.setTimestamp(times[i]);
			entity.setValue(20.0 + i);
			DatabaseManager.createDao(ComponentLogEntity.class).create(entity);
		}
		// The last uploaded time is two minutes before t, so all three new records come after it.
		WorkDao.saveWorkData(CloudLinkTask.KEY_CLOUD_LAST_DATA_TIME, t - 120_000, 0);
		// CloudUploadLimit 2 is reached at the first record of t; the next run starts after t
		new CloudLinkTask().run();
		// The second run must still send the other record at t, although its time equals the last
		// uploaded time.
		new CloudLinkTask().run();
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXX");
		int atT = 0;
		for (Map<String, Object> d : list("/component/data")) {
			if (iso.parse((String) d.get("dateTime")).getTime() == t) atT++;
		}
		// Both records at t are in the cloud, so the second run skipped neither of them.
		assertEquals(2, atT);
	}

	private static Map<String, Object> weather(long time, double temp, int humidity, int windDir) {
		// Apart from the time, temperature, humidity and wind direction, both points carry the
		// same values.
		return Map.of("dateTime", time, "temp", temp, "humidity", humidity, "solarRad", 500.0, "windSpeed", 2.0,
				"windDir", windDir, "rain", 0.0, "pressure", 1013.0, "cloudiness", 40);
	}

	private static List<Map<String, Object>> list(String path) throws Exception {
		return JSON.readValue(cloud("GET", path, null), new TypeReference<List<Map<String, Object>>>() {});
	}

	/** Calls the stand-in as the cloud's operator. */
	private static String cloud(String method, String path, String body) throws Exception {
		// Each call first fetches a fresh bearer token with basic credentials, then makes the
		// request with that token as returned.
		HttpClient http = HttpClient.newHttpClient();
		String basic = Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		String token = http.send(HttpRequest.newBuilder(URI.create(cloudUrl + "/v1/token/bearer"))
				.header("Authorization", "Basic " + basic).POST(BodyPublishers.noBody()).build(), BodyHandlers.ofString()).body();
		return http.send(HttpRequest.newBuilder(URI.create(cloudUrl + path)).header("Authorization", "Bearer " + token)
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).build(),
				BodyHandlers.ofString()).body();
	}

	private static void await(Callable<Boolean> condition, int seconds) throws Exception {
		// Polls every 500 ms until the condition holds or the deadline passes; an exception from
		// the condition fails the test at once.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
			if (condition.call()) return;
		}
		fail("condition not met in " + seconds + " s");
	}
}

package jp.co.eldalio.pi.server;

import static jp.co.eldalio.pi.server.DeviceMockTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.IDevice;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Serial sensors on a pseudo-terminal with the stand-in stubs/UartStandIn.java on its far end,
 * and the licensed drivers, in production mode.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DeviceSerialAndLicenceTest {

	@Autowired
	private TestRestTemplate rest;

	private static File dir;

	private static final List<Process> SENSORS = new ArrayList<>();

	@BeforeAll
	static void prepare() throws Exception {
		NodeTestSupport.prepare();
		dir = Files.createTempDirectory("tty").toFile();
		sensor("elt", "elt", "612");
		sensor("sak30", "modbus", "254", "3=812");
		// WN90LP registers from 0x165: lux/10, UV*10, temp*10+400, humidity, wind*10, gust*10,
		// direction, rain*10, pressure*10, rain count
		int[] regs = { 3000, 35, 635, 55, 31, 52, 180, 123, 10132, 7 };
		String[] args = new String[regs.length + 2];
		args[0] = "modbus";
		args[1] = "144";
		for (int i = 0; i < regs.length; i++) {
			args[i + 2] = (0x165 + i) + "=" + regs[i];
		}
		sensor("wn90", args);
		for (String tty : new String[] { "elt", "sak30", "wn90" }) {
			waitFor(() -> new File(dir, tty).exists() ? true : null);
		}
	}

	private static void sensor(String tty, String... args) throws Exception {
		String java = ProcessHandle.current().info().command().get();
		SENSORS.add(new ProcessBuilder("socat", "pty,link=" + new File(dir, tty) + ",raw,echo=0",
				"EXEC:" + java + " stubs/UartStandIn.java " + String.join(" ", args)).inheritIO().start());
	}

	@AfterAll
	static void stopSensors() {
		SENSORS.forEach(Process::destroy);
	}

	@Test
	void serialSensorsGiveReadingsThatReachCcms() throws Exception {
		long elt = device("EltS300", Map.of("SerialPortId", dir + "/elt", "SerialPortSpeed", "38400"));
		long sak = device("SaK30", Map.of("SerialPortId", dir + "/sak30", "SenseInterval", "1"));
		long wn = device("WN90LP", Map.of("SerialPortId", dir + "/wn90", "SenseInterval", "1"));
		component("SEN_CO2", Map.of("ComponentName", "CO2", "CcmInfoName", "InAirCO2", "CcmLevel", "A-10S-0",
				"CcmSide", "S", "CcmUnit", "ppm", "DataSource", "DEVICE", "DataPorts", "{\"DataPort\":\"" + elt + ".CO2\"}"));

		assertEquals("612", waitFor(() -> ccmValue("InAirCO2")));
		assertEquals(812, waitFor(() -> SysRuntime.getNode().getDevice(sak).getPort("CO2").getValue()).intValue());
		IDevice station = SysRuntime.getNode().getDevice(wn);
		assertEquals(23.5, waitFor(() -> station.getPort("TEMP").getValue()).doubleValue(), 0.01);
		assertEquals(30000, station.getPort("LUX").getValue().intValue());
		assertEquals(3.1, station.getPort("WIND_SPEED").getValue().doubleValue(), 0.01);
		assertEquals(180, station.getPort("WIND_DIR").getValue().intValue());
		assertEquals(1013.2, station.getPort("ABS_PRESS").getValue().doubleValue(), 0.01);
		assertEquals(0, station.getState());
	}

	@Test
	void licensedDriversAreRefused() throws Exception {
		Map<String, String> none = Map.of();
		String[] types = { "ModbusMst", "Neuron", "Waveshare", "HouseSim", "LoRaGW", "PCE12H", "ARSCTL", "EmoR8",
				"UniPi", "MqttGW" };
		long slave = device("ModbusSlv", Map.of("ModbusType", "tcp", "ModbusTcpPort", "15020"));
		assertThrows(Exception.class, () -> new Socket("127.0.0.1", 15020).close());
		List<Long> ids = new ArrayList<>(List.of(slave));
		for (String type : types) {
			ids.add(device(type, none));
		}
		for (long id : ids) {
			Map<?, ?> dev = rest.getForObject("/api/device/{id}", Map.class, id);
			assertTrue(((Number) dev.get("state")).intValue() != 0, dev.toString());
			Map<?, ?>[] log = rest.getForObject("/api/device/{id}/log", Map[].class, id);
			assertTrue(log.length > 0 && log[log.length - 1].get("message").toString().matches("(?is).*(licen|ライセンス).*"),
					dev.get("deviceType") + " " + List.of(log));
		}
	}

	private long device(String type, Map<String, String> config) {
		return rest.postForObject("/api/device", Map.of("deviceType", type, "config", config), Long.class);
	}

	private long component(String type, Map<String, String> config) {
		return rest.postForObject("/api/component", Map.of("componentType", type, "config", config), Long.class);
	}

	private String ccmValue(String type) {
		for (Map<?, ?> ccm : rest.getForObject("/api/ccm", Map[].class)) {
			if (type.equals(ccm.get("type")) && ccm.get("value") != null && !"".equals(ccm.get("value")))
				return ccm.get("value").toString();
		}
		return null;
	}
}

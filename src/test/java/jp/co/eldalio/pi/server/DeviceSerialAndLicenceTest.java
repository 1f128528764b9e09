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

	/**
	 * Holds every socat process started by sensor(), so stopSensors can end them all.
	 */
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
		// Each register becomes an "address=value" argument in decimal, after "modbus" and the
		// slave address 144. The first is 357=3000, since 0x165 is 357.
		String[] args = new String[regs.length + 2];
		args[0] = "modbus";
		args[1] = "144";
		for (int i = 0; i < regs.length; i++) {
			args[i + 2] = (0x165 + i) + "=" + regs[i];
		}
		sensor("wn90", args);
		sensor("d400", "elt", "700");
		sensor("cdm", "modbus", "254", "3=950");
		// one station frame for WeatherSt and WH65LP on a shared port: direction 270, 25.5 C, 61 %,
		// wind 300, gust 10, rain 100, UV 5, 12345.0 lux, 1013.25 hPa
		sensor("wst", "wst", "270", "655", "61", "300", "10", "100", "5", "123450", "101325");
		// DVT2 result from 0x20d, byte-packed: no error, wind 0x000DAC mm/s, direction 1810,
		// 23.45 C, 61.20 %, 0x018BCD Pa/100, 0x00D431 lux, rain 3, UV 5.00
		sensor("dvt2", modbus(1, new int[] { 0x20d, 0x0000, 0x0DAC, 1810, 2345, 6120, 0x018B, 0xCD00, 0xD431, 0x0300, 500 }));
		sensor("sdi12", "sdi12", "0", "MODEL", "1.5", "-2.25");
		// SLT5009 at 1: state 1 (measured); temperature 0xFF0 (-1.0 C), bulk EC 1250, soil VWC 352 from 18
		sensor("slt", modbus(1, new int[] { 12, 1 }, new int[] { 18, 0xFF0, 1250, 0, 352 }));
		// ROS2 at 1: status 0, result 0, VWC0 352 and VWC1 410, temperature 235
		sensor("ros2", modbus(1, new int[] { 0, 0, 0, 0, 352, 410, 0, 0, 235 }));
		sensor("ptn", "line", "T=21.5", "H=63");
		// YR3178 at 1: EC 1.234 dS/m, pH 6.50, 45 %, 23.5 C
		sensor("yr", "yr3178", "1", "1234", "650", "45", "235");
		// These names must match the sensor() calls above. socat creates each link only once its
		// pty is up, so the wait keeps the tests from opening paths that do not exist yet.
		for (String tty : new String[] { "elt", "sak30", "wn90", "d400", "cdm", "wst", "dvt2", "sdi12", "slt", "ros2", "ptn", "yr" }) {
			waitFor(() -> new File(dir, tty).exists() ? true : null);
		}
	}

	/** Stand-in arguments of a Modbus slave at addr, each int[] giving a start register and its values. */
	private static String[] modbus(int addr, int[]... blocks) {
		// Flattens the blocks into consecutive "register=value" arguments. For example, modbus(1,
		// {12, 1}, {18, 0xFF0, 1250}) gives modbus, 1, 12=1, 18=4080, 19=1250. A block that holds
		// only its start register adds nothing.
		List<String> args = new ArrayList<>(List.of("modbus", String.valueOf(addr)));
		for (int[] block : blocks) {
			for (int i = 1; i < block.length; i++) {
				args.add((block[0] + i - 1) + "=" + block[i]);
			}
		}
		return args.toArray(new String[0]);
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
		// From the registers: (635 - 400) / 10 = 23.5 C, 3000 * 10 = 30000 lux, 31 / 10 = 3.1 wind
		// and 10132 / 10 = 1013.2 pressure. Only TEMP is polled; the other ports are read once it
		// has a value.
		assertEquals(23.5, waitFor(() -> station.getPort("TEMP").getValue()).doubleValue(), 0.01);
		assertEquals(30000, station.getPort("LUX").getValue().intValue());
		assertEquals(3.1, station.getPort("WIND_SPEED").getValue().doubleValue(), 0.01);
		assertEquals(180, station.getPort("WIND_DIR").getValue().intValue());
		assertEquals(1013.2, station.getPort("ABS_PRESS").getValue().doubleValue(), 0.01);
		assertEquals(0, station.getState());
	}

	@Test
	void otherFreeSerialDriversReadTheirStandIns() throws Exception {
		String tty = dir + "/";
		// Each row gives a driver type, its config and the expected port values. WeatherSt and
		// WH65LP open the same wst port and read its one frame. In the DVT2 words, 0x018BCD is
		// 101325, giving 1013.25, and 0x00D431 is 54321 lux.
		Object[][] cases = {
				{ "EltD400", Map.of("SerialPortId", tty + "d400"), Map.of("CO2", 700.0) },
				{ "CDM7160", Map.of("SerialPortId", tty + "cdm", "SenseInterval", "1"), Map.of("CO2", 950.0) },
				{ "WeatherSt", Map.of("SerialPortId", tty + "wst"),
						Map.of("TEMP", 25.5, "WIND_DIR", 270.0, "WIND_SPEED", 41.1, "LUX", 12345.0, "PRESSURE", 1013.25) },
				{ "WH65LP", Map.of("SerialPortId", tty + "wst"), Map.of("TEMP", 25.5, "WIND_SPEED", 19.125, "RAIN", 25.4) },
				{ "WeatherWvt2", Map.of("SerialPortId", tty + "dvt2"), Map.of("TEMP", 23.45, "HUMID", 61.2, "WIND_SPEED", 3.5,
						"WIND_DIR", 180.0, "PRESSURE", 1013.25, "LUX", 54321.0, "RAIN", 3.0, "UV", 5.0) },
				{ "SDI12", Map.of("SerialPortId", tty + "sdi12", "EndDevices", "[\"0\"]", "SenseInterval", "1"),
						Map.of("[0]MODEL-0", 1.5, "[0]MODEL-1", -2.25) },
				{ "SLT5009", Map.of("SerialPortId", tty + "slt", "EndDevices", "[1]", "SenseInterval", "1"),
						Map.of("[1]-TEMP", -1.0, "[1]-EC_BULK", 1.25, "[1]-VWC_SOIL", 35.2) },
				{ "ROS2", Map.of("SerialPortId", tty + "ros2", "EndDevices", "[1]", "SenseInterval", "1"),
						Map.of("[1]-TEMP", 23.5, "[1]-VWC0", 35.2, "[1]-VWC1", 41.0) },
				{ "YR3178", Map.of("SerialPortId", tty + "yr", "EndDevices", "[1]", "SenseInterval", "1"),
						Map.of("[1]-EC", 1.234, "[1]-PH", 6.5, "[1]-HUMID", 45.0, "[1]-TEMP", 23.5) },
				{ "SerialPtn", Map.of("SerialPortId", tty + "ptn", "Command", "READ", "CommandInterval", "1",
						"Pattern-1", "T=([-0-9.]+)", "Pattern-2", "H=([-0-9.]+)"), Map.of("VALUE-1", 21.5, "VALUE-2", 63.0) } };
		// All devices are created before any is checked, so each has been running for a while by
		// the time its turn comes.
		List<Long> ids = new ArrayList<>();
		for (Object[] c : cases) {
			@SuppressWarnings("unchecked")
			Map<String, String> config = (Map<String, String>) c[1];
			ids.add(device((String) c[0], config));
		}
		for (int i = 0; i < cases.length; i++) {
			IDevice dev = SysRuntime.getNode().getDevice(ids.get(i));
			for (Map.Entry<?, ?> e : ((Map<?, ?>) cases[i][2]).entrySet()) {
				String port = (String) e.getKey();
				// Polls until the port exists and holds a value. The value must then match within
				// 0.01, and a failure names the driver and the port.
				Number value = waitFor(() -> dev.getPort(port) == null ? null : dev.getPort(port).getValue());
				assertEquals((Double) e.getValue(), value.doubleValue(), 0.01, cases[i][0] + " " + port);
			}
		}
	}

	@Test
	void licensedDriversAreRefused() throws Exception {
		Map<String, String> none = Map.of();
		String[] types = { "ModbusMst", "Neuron", "Waveshare", "HouseSim", "LoRaGW", "PCE12H", "ARSCTL", "EmoR8",
				"UniPi", "MqttGW" };
		long slave = device("ModbusSlv", Map.of("ModbusType", "tcp", "ModbusTcpPort", "15020"));
		// The slave is set to serve TCP on 15020, yet a connection must fail, so without a licence
		// nothing listens there.
		assertThrows(Exception.class, () -> new Socket("127.0.0.1", 15020).close());
		List<Long> ids = new ArrayList<>(List.of(slave));
		for (String type : types) {
			ids.add(device(type, none));
		}
		for (long id : ids) {
			Map<?, ?> dev = rest.getForObject("/api/device/{id}", Map.class, id);
			// Every device, the slave included, must be in a non-zero state. Its latest log
			// message must mention a licence, matched case-insensitively in English or Japanese,
			// and a failure shows the type and the whole log.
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
			// Takes the first CCM of the given type whose value is neither null nor empty. When
			// there is none it returns null, which waitFor treats as a cue to keep polling.
			if (type.equals(ccm.get("type")) && ccm.get("value") != null && !"".equals(ccm.get("value")))
				return ccm.get("value").toString();
		}
		return null;
	}
}

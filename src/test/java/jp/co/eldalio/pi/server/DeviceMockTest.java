/*
 * Runs the node in development mode on a random port and checks the free device drivers against
 * the GPIO mocks and dummy buses. Each test creates devices and components through POST
 * /api/device and /api/component, then polls /api/ccm, device ports or mock pins until the
 * expected value appears. waitFor is the common poll and is also imported by
 * DeviceSerialAndLicenceTest. All tests share the one node from SysRuntime.getNode(), and no test
 * removes what it creates. The camera test leaves a child process in the static camera field,
 * which cleanUp destroys after all tests have run.
 */
package jp.co.eldalio.pi.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.plugin.mock.provider.gpio.digital.MockDigitalInput;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.IDevice;
import jp.co.eldalio.pi.device.RaspiPin;
import jp.co.eldalio.pi.device.basic.RaspiGpioDevice;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.PeriodicSwitchAction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * Free device families on the development-mode mocks, created through the REST API and bound to
 * components as the program does.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "app.develop=true")
class DeviceMockTest {

	@Autowired
	private TestRestTemplate rest;

	private static Process camera;

	@BeforeAll
	static void prepare() throws Exception {
		NodeTestSupport.prepare();
	}

	@AfterAll
	static void cleanUp() {
		// Destroy is called only if a process was started; the directory is removed whether or not
		// it exists.
		if (camera != null) camera.destroy();
		FileSystemUtils.deleteRecursively(new File("camera/motion"));
	}

	@Test
	void i2cSpiAndOneWirePortsFeedSensorsThatSendCcms() throws Exception {
		// Each driver gets a short SenseInterval so that readings appear well within the time
		// waitFor allows. The returned ids become the prefix of the "id.PORT" data-port references
		// below.
		long adc = device("MCP342x", Map.of("SenseInterval", "1"));
		long spi = device("MCP320x", Map.of("SenseInterval", "1", "AdcValueType", "VOLT"));
		long co2 = device("SCD30", Map.of("SenseInterval", "2"));
		long w1 = device("W1", Map.of("SenseInterval", "1"));
		sensor("SEN_VLT", "InAdc", adc + ".AI1");
		sensor("SEN_VLT", "InSpi", spi + ".AI1");
		sensor("SEN_CO2", "InCO2", co2 + ".CO2");
		assertNotNull(waitFor(() -> ccmValue("InAdc")));
		// The bound 3.3 * 100000 / 4096 works out to about 80.57, and the parsed InSpi value must
		// not exceed it.
		assertTrue(Double.parseDouble(waitFor(() -> ccmValue("InSpi"))) <= 3.3 * 100000 / 4096);
		assertNotNull(waitFor(() -> ccmValue("InCO2")));
		// The 1-Wire device feeds no CCM here, so the only check is that it registered at least
		// one data port.
		assertTrue(SysRuntime.getNode().getDevice(w1).getDataPorts().size() > 0);
	}

	@Test
	void gpioInputFeedsSensorAndActuatorDrivesOutput() throws Exception {
		// On the standard header numbering, PIN 11 is BCM 17 and PIN 12 is BCM 18, which is why
		// the pins are fetched below under those BCM names.
		long gpio = device("RPiGPIO", Map.of("PortType-PIN 11", "32769", "PortType-PIN 12", "16385"));
		sensor("SEN_SWT", "InDoor", gpio + ".PIN 12");
		long fan = component("ACT_SWT_VFN", Map.of("ComponentName", "Fan", "CcmInfoName", "VenFan",
				"CcmNodeType", "", "CcmLevel", "A-10S-0", "DataSource", "DEVICE",
				"DataPorts", "{\"Output\":\"" + gpio + ".PIN 11\"}"));
		RaspiGpioDevice dev = (RaspiGpioDevice) SysRuntime.getNode().getDevice(gpio);

		((MockDigitalInput) dev.getProvisionedGpio(RaspiPin.BCM_18)).mockState(DigitalState.HIGH);
		// The mock input set HIGH just above shows on the device port at once as 1. The CCM
		// follows only after the sensor sends, hence the poll for the string "1.0".
		assertEquals(1, dev.getPort("PIN 12").getValue().intValue());
		waitFor(() -> "1.0".equals(ccmValue("InDoor")) ? true : null);

		DigitalOutput out = (DigitalOutput) dev.getProvisionedGpio(RaspiPin.BCM_17);
		// Mode WEB with force=true moves the actuator by hand. The endpoint answers true, and the
		// port value changes before the mocked pin does.
		assertTrue(rest.getForObject("/api/component/actuator/operate?id={id}&mode=WEB&force=true&value=1", Boolean.class, fan));
		assertEquals(1, dev.getPort("PIN 11").getValue().intValue());
		// the port drives the pin on a node task
		waitFor(() -> out.isHigh() ? true : null);
		rest.getForObject("/api/component/actuator/operate?id={id}&mode=WEB&force=true&value=0", Boolean.class, fan);
		waitFor(() -> out.isLow() ? true : null);
	}

	@Test
	void otherI2cAndOneWireDevicesRunOnTheDevelopmentMocks() throws Exception {
		EldalioPiNode node = SysRuntime.getNode();
		// The three SHT devices take no config, and their TEMP ports feed InSht0, InSht1 and
		// InSht2 in array order. Each is expected to read 0.0 on the dummy bus.
		long[] sht = { device("SHT2x", Map.of()), device("SHT3x", Map.of()), device("SHT4x", Map.of()) };
		long scd4 = device("SCD4x", Map.of("SenseInterval", "1"));
		long ads = device("ADS1x15", Map.of("SenseInterval", "1"));
		long ina = device("INA226", Map.of("SenseInterval", "1"));
		long w1 = device("W1", Map.of("SenseInterval", "1"));
		long hat = device("AutoMHat", Map.of());
		for (int i = 0; i < sht.length; i++) sensor("SEN_TMP", "InSht" + i, sht[i] + ".TEMP");
		sensor("SEN_CO2", "InScd4", scd4 + ".CO2");
		// For SCD4x, ADS1x15 on AI4, INA226 on POWER and the hat, any value at all is enough.
		sensor("SEN_VLT", "InAds", ads + ".AI4");
		sensor("SEN_WAT", "InIna", ina + ".POWER");
		// the dummy 1-Wire bus reads zeros: a DS2438 gives 0.0, a DS18x20 rejects a first 0.0
		sensor("SEN_TMP", "InW1", w1 + ".2600000000000004-TEMP");
		sensor("SEN_VLT", "InHat", hat + ".AI1");
		// The LCD devices get a one-element JSON array holding the id of the first component the
		// node lists.
		String lcdShows = "[\"" + node.listComponents().get(0).getId() + "\"]";
		// others gathers the devices whose state is checked after the pause. hat is in both lists,
		// because its AI1 also feeds InHat.
		long[] others = { hat, device("ARSSWT", Map.of()), device("LCD1602", Map.of("SenseInterval", "1",
				"DisplayComponents", lcdShows)), device("LCD2004", Map.of("SenseInterval", "1", "DisplayComponents", lcdShows)) };
		for (int i = 0; i < sht.length; i++) assertEquals(0.0, Double.parseDouble(waitFor(ccm("InSht" + i))));
		for (String ccm : new String[] { "InScd4", "InAds", "InIna", "InHat" }) assertNotNull(waitFor(ccm(ccm)));
		assertEquals(0.0, Double.parseDouble(waitFor(ccm("InW1"))));
		assertNull(node.getDevice(w1).getPort("2800000000000002-TEMP").getValue());
		// These devices give no CCM to poll, so a fixed 2 s pause lets them run before each must
		// report IDevice.STATE_NORMAL. The device id is named in any failure.
		Thread.sleep(2000);
		for (long id : others) assertEquals(IDevice.STATE_NORMAL, node.getDevice(id).getState(), "device " + id);
		assertNotNull(node.getDevice(others[1]).getPort("SW8-ON_OFF"));
	}

	@Test
	void actuatorsMoveTheirPortsByCcmInterlockAndPeriodicAction() throws Exception {
		EldalioPiNode node = SysRuntime.getNode();
		// On the header numbering, pins 13, 15, 16 and 29 are fetched below as outputs BCM 27, 22,
		// 23 and 5. Pins 18 and 22 are fetched as mock inputs BCM 24 and 25.
		long gpio = device("RPiGPIO", Map.of("PortType-PIN 13", "32769", "PortType-PIN 15", "32769",
				"PortType-PIN 16", "32769", "PortType-PIN 29", "32769", "PortType-PIN 18", "16385", "PortType-PIN 22", "16385"));
		RaspiGpioDevice dev = (RaspiGpioDevice) node.getDevice(gpio);
		// The window drives separate open and close outputs. The trailing key/value pairs go
		// through actuator() into its config.
		long win = component("ACT_POS_WIN", actuator("Win", "{\"OutputOpen\":\"" + gpio + ".PIN 13\",\"OutputClose\":\""
				+ gpio + ".PIN 15\"}", "FullOpenTime", "4", "FullCloseTime", "4", "ReverseWaitTime", "0", "GapCorrection", "false"));
		long fan = component("ACT_SWT_VFN", actuator("Fan", "{\"Output\":\"" + gpio + ".PIN 16\",\"Interlock\":\""
				+ gpio + ".PIN 18\",\"Input\":\"" + gpio + ".PIN 22\"}"));
		// The pump, with CcmSide R, is the target of the Pumpopr packet sent further down.
		component("ACT_SWT_IRR", actuator("Pump", "{\"Output\":\"" + gpio + ".PIN 29\"}", "CcmSide", "R"));
		DigitalOutput open = (DigitalOutput) dev.getProvisionedGpio(RaspiPin.BCM_27);
		DigitalOutput close = (DigitalOutput) dev.getProvisionedGpio(RaspiPin.BCM_22);
		DigitalOutput fanOut = (DigitalOutput) dev.getProvisionedGpio(RaspiPin.BCM_23);
		ActuatorComponent window = (ActuatorComponent) node.getComponent(win);

		// other is a separate UDP socket, so the packets come from a sender other than the node
		// itself.
		try (DatagramSocket other = new DatagramSocket()) {
			// rcA out of -100..100 keeps the actuator autonomous; in range it is a position, and the
			// open output runs until the estimate reaches it
			send(other, "WinrcA", 150);
			// Nothing is meant to change here, so a fixed 0.5 s wait stands in for a poll.
			Thread.sleep(500);
			assertEquals(ActionMode.Autonomy, window.getActionMode());
			assertTrue(open.isLow());
			send(other, "WinrcA", 30);
			waitFor(() -> open.isHigh() ? true : null);
			waitFor(() -> window.getValue().intValue() == 30 && open.isLow() ? true : null);
			assertEquals(ActionMode.rcA, window.getActionMode());
			// rcM: -1 closes until 0 stops
			send(other, "WinrcM", -1);
			waitFor(() -> close.isHigh() ? true : null);
			assertTrue(open.isLow());
			send(other, "WinrcM", 0);
			waitFor(() -> close.isLow() ? true : null);
			assertEquals(ActionMode.rcM, window.getActionMode());
			// Opr to a receiving actuator
			send(other, "Pumpopr", 1);
			// The output of PIN 29 (BCM 5) going high shows that the opr value reached the pump.
			waitFor(() -> ((DigitalOutput) dev.getProvisionedGpio(RaspiPin.BCM_05)).isHigh() ? true : null);
		}

		// interlock, also after a restart by a config update: its input switches the fan whatever the mode
		rest.postForObject("/api/component/updateConfigs", new Map[] { Map.of("id", fan, "config", Map.of("LogEnabled", "true")) }, Void.class);
		// The component is fetched only after the config update, so the periodic action is set on
		// the one the node holds from then on.
		ActuatorComponent fanAct = (ActuatorComponent) node.getComponent(fan);
		PeriodicSwitchAction periodic = new PeriodicSwitchAction();
		periodic.setPeriodicInterval(2000);
		periodic.setOnInterval(500);
		fanAct.setAction(ActionMode.Autonomy, periodic);
		MockDigitalInput interlock = (MockDigitalInput) dev.getProvisionedGpio(RaspiPin.BCM_24);
		MockDigitalInput input = (MockDigitalInput) dev.getProvisionedGpio(RaspiPin.BCM_25);
		interlock.mockState(DigitalState.HIGH);
		// The test waits for Interlock mode before touching the input. That way, the output
		// changes that follow come from the interlock and not from the periodic action.
		waitFor(() -> fanAct.getActionMode() == ActionMode.Interlock ? true : null);
		input.mockState(DigitalState.HIGH);
		waitFor(() -> fanOut.isHigh() ? true : null);
		input.mockState(DigitalState.LOW);
		waitFor(() -> fanOut.isLow() ? true : null);
		// back in Autonomy the periodic action switches on for 0.5 s every 2 s
		interlock.mockState(DigitalState.LOW);
		waitFor(() -> fanAct.getActionMode() == ActionMode.Autonomy ? true : null);
		// Seeing high, low, high shows one full period before the next part starts.
		waitFor(() -> fanOut.isHigh() ? true : null);
		waitFor(() -> fanOut.isLow() ? true : null);
		waitFor(() -> fanOut.isHigh() ? true : null);
		// its rest window switches it off, also in its on phase
		periodic.setOnInterval(60_000);
		waitFor(() -> fanOut.isHigh() ? true : null);
		// The rest window must contain the current time. Before 23:00 it runs from 0:00 to 23:59.
		// During hour 23 it runs from 12:00 to 11:59, a start later than its end, so a run at
		// 23:59 never falls on the end of the first window.
		boolean beforeLastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23;
		periodic.setInactiveStartTime(beforeLastHour ? 0 : 12, 0);
		periodic.setInactiveEndTime(beforeLastHour ? 23 : 11, 59);
		// With a 60 s on interval the output would stay high, so its going low can only come from
		// the rest window.
		waitFor(() -> fanOut.isLow() ? true : null);
	}

	@Test
	void camerasServeTheirShotsOrThePlaceholder() throws Exception {
		// A PiCAM with no camera behind it must serve exactly the bytes of camera/noimage.jpg.
		byte[] placeholder = Files.readAllBytes(new File("camera/noimage.jpg").toPath());
		long pi = device("PiCAM", Map.of());
		assertArrayEquals(placeholder, rest.getForObject("/api/camera/{id}", byte[].class, pi));

		// The port is 18080 plus the process id modulo 1000, so it lies in 18080..19079; for
		// example, pid 12345 gives 18425.
		int port = 18080 + (int) (ProcessHandle.current().pid() % 1000);
		camera = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/CameraStandIn.java",
				"http", "" + port, "cam", "secret").inheritIO().start();
		Thread.sleep(4000);
		long onvif = device("OnvifCAM", Map.of("SnapshotUrl", "http://127.0.0.1:" + port + "/snapshot.jpg",
				"Username", "cam", "Password", "secret", "ImageWidth", "320", "ImageHeight", "240"));
		// Polls until the served bytes decode to an image 320 pixels wide. Bytes ImageIO cannot
		// read give null and any exception counts as not yet, so the placeholder and early errors
		// keep the poll going.
		BufferedImage shot = waitFor(() -> {
			byte[] img = rest.getForObject("/api/camera/{id}", byte[].class, onvif);
			try {
				BufferedImage read = ImageIO.read(new ByteArrayInputStream(img));
				return read != null && read.getWidth() == 320 ? read : null;
			} catch (Exception e) {
				return null;
			}
		});
		assertEquals(240, shot.getHeight());
	}

	private long device(String type, Map<String, String> config) {
		return rest.postForObject("/api/device", Map.of("deviceType", type, "config", config), Long.class);
	}

	private long component(String type, Map<String, String> config) {
		return rest.postForObject("/api/component", Map.of("componentType", type, "config", config), Long.class);
	}

	/**
	 * Builds a config with CCM node type aMC and room, region and order 1, the same values send()
	 * uses. more is read as key/value pairs that add to or override the defaults, so it must have
	 * an even length.
	 */
	private static Map<String, String> actuator(String name, String ports, String... more) {
		// Map.of is immutable, so it is copied into a HashMap before more is put into it.
		Map<String, String> config = new HashMap<>(Map.of("ComponentName", name, "CcmInfoName", name,
				"CcmNodeType", "aMC", "CcmRoom", "1", "CcmRegion", "1", "CcmOrder", "1", "DataSource", "DEVICE", "DataPorts", ports));
		for (int i = 0; i < more.length; i += 2) config.put(more[i], more[i + 1]);
		return config;
	}

	/** A DATA packet from another node to this node, as UecsNodeNetworkTest sends them. */
	private static void send(DatagramSocket from, String type, int value) throws Exception {
		// The CCM type is the actuator's CcmInfoName plus the command, for example WinrcA,
		// followed by ".aMC". The XML is encoded as ISO-8859-1 and sent to the node's own address
		// on UDP port 16520.
		byte[] b = ("<?xml version=\"1.0\"?><UECS ver=\"1.00-E10\"><DATA type=\"" + type + ".aMC\" room=\"1\" region=\"1\""
				+ " order=\"1\" priority=\"10\">" + value + "</DATA></UECS>").getBytes(StandardCharsets.ISO_8859_1);
		from.send(new DatagramPacket(b, b.length, SysRuntime.getNode().getIpAddress(), 16520));
	}

	private Supplier<String> ccm(String type) {
		return () -> ccmValue(type);
	}

	private void sensor(String type, String ccm, String port) {
		component(type, Map.of("ComponentName", ccm, "CcmInfoName", ccm, "CcmLevel", "A-10S-0",
				"CcmSide", "S", "CcmUnit", "", "DataSource", "DEVICE", "DataPorts", "{\"DataPort\":\"" + port + "\"}"));
	}

	private String ccmValue(String type) {
		// Returns the value of the first CCM whose type matches and whose value is not empty. It
		// returns null when there is none yet, which waitFor takes as a cue to keep waiting.
		for (Map<?, ?> ccm : rest.getForObject("/api/ccm", Map[].class)) {
			if (type.equals(ccm.get("type")) && !"".equals(ccm.get("value"))) return ccm.get("value").toString();
		}
		return null;
	}

	/**
	 * Calls check up to 60 times, 0.5 s apart, and returns its first non-null result. After about
	 * 30 s it fails with an AssertionError.
	 */
	static <T> T waitFor(Supplier<T> check) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			T value = check.get();
			if (value != null) return value;
			Thread.sleep(500);
		}
		throw new AssertionError("timed out");
	}
}

package jp.co.eldalio.pi.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.plugin.mock.provider.gpio.digital.MockDigitalInput;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.RaspiPin;
import jp.co.eldalio.pi.device.basic.RaspiGpioDevice;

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
		if (camera != null) camera.destroy();
		FileSystemUtils.deleteRecursively(new File("camera"));
	}

	@Test
	void i2cSpiAndOneWirePortsFeedSensorsThatSendCcms() throws Exception {
		long adc = device("MCP342x", Map.of("SenseInterval", "1"));
		long spi = device("MCP320x", Map.of("SenseInterval", "1", "AdcValueType", "VOLT"));
		long co2 = device("SCD30", Map.of("SenseInterval", "2"));
		long w1 = device("W1", Map.of("SenseInterval", "1"));
		sensor("SEN_VLT", "InAdc", adc + ".AI1");
		sensor("SEN_VLT", "InSpi", spi + ".AI1");
		sensor("SEN_CO2", "InCO2", co2 + ".CO2");
		assertNotNull(waitFor(() -> ccmValue("InAdc")));
		assertTrue(Double.parseDouble(waitFor(() -> ccmValue("InSpi"))) <= 3.3 * 100000 / 4096);
		assertNotNull(waitFor(() -> ccmValue("InCO2")));
		assertTrue(SysRuntime.getNode().getDevice(w1).getDataPorts().size() > 0);
	}

	@Test
	void gpioInputFeedsSensorAndActuatorDrivesOutput() throws Exception {
		long gpio = device("RPiGPIO", Map.of("PortType-PIN 11", "32769", "PortType-PIN 12", "16385"));
		sensor("SEN_SWT", "InDoor", gpio + ".PIN 12");
		long fan = component("ACT_SWT_VFN", Map.of("ComponentName", "Fan", "CcmInfoName", "VenFan",
				"CcmNodeType", "", "CcmLevel", "A-10S-0", "DataSource", "DEVICE",
				"DataPorts", "{\"Output\":\"" + gpio + ".PIN 11\"}"));
		RaspiGpioDevice dev = (RaspiGpioDevice) SysRuntime.getNode().getDevice(gpio);

		((MockDigitalInput) dev.getProvisionedGpio(RaspiPin.BCM_18)).mockState(DigitalState.HIGH);
		assertEquals(1, dev.getPort("PIN 12").getValue().intValue());
		waitFor(() -> "1.0".equals(ccmValue("InDoor")) ? true : null);

		DigitalOutput out = (DigitalOutput) dev.getProvisionedGpio(RaspiPin.BCM_17);
		assertTrue(rest.getForObject("/api/component/actuator/operate?id={id}&mode=WEB&force=true&value=1", Boolean.class, fan));
		assertEquals(1, dev.getPort("PIN 11").getValue().intValue());
		assertTrue(out.isHigh());
		rest.getForObject("/api/component/actuator/operate?id={id}&mode=WEB&force=true&value=0", Boolean.class, fan);
		assertTrue(out.isLow());
	}

	@Test
	void camerasServeTheirShotsOrThePlaceholder() throws Exception {
		byte[] placeholder = Files.readAllBytes(new File("camera/noimage.jpg").toPath());
		long pi = device("PiCAM", Map.of());
		assertArrayEquals(placeholder, rest.getForObject("/api/camera/{id}", byte[].class, pi));

		int port = 18080 + (int) (ProcessHandle.current().pid() % 1000);
		camera = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/CameraStandIn.java",
				"http", "" + port, "cam", "secret").inheritIO().start();
		Thread.sleep(4000);
		long onvif = device("OnvifCAM", Map.of("SnapshotUrl", "http://127.0.0.1:" + port + "/snapshot.jpg",
				"Username", "cam", "Password", "secret", "ImageWidth", "320", "ImageHeight", "240"));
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

	private void sensor(String type, String ccm, String port) {
		component(type, Map.of("ComponentName", ccm, "CcmInfoName", ccm, "CcmLevel", "A-10S-0",
				"CcmSide", "S", "CcmUnit", "", "DataSource", "DEVICE", "DataPorts", "{\"DataPort\":\"" + port + "\"}"));
	}

	private String ccmValue(String type) {
		for (Map<?, ?> ccm : rest.getForObject("/api/ccm", Map[].class)) {
			if (type.equals(ccm.get("type")) && ccm.get("value") != null) return ccm.get("value").toString();
		}
		return null;
	}

	static <T> T waitFor(Supplier<T> check) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			T value = check.get();
			if (value != null) return value;
			Thread.sleep(500);
		}
		throw new AssertionError("timed out");
	}
}

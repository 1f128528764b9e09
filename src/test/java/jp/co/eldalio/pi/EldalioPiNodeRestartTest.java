/*
 * Checks that restartAsync on a started node brings each stored part back exactly once. The test
 * saves a serial device, a temperature sensor, a fan actuator and a switch logic linked to the
 * fan, then starts a CountingNode and clears its counts. It restarts the node and polls until it
 * is active with four ids counted. CountingNode still delegates every add, so a duplicate add
 * appears as a count of 2.
 */
package jp.co.eldalio.pi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.eldalio.pi.db.dao.ComponentDao;
import jp.co.eldalio.pi.db.dao.DeviceDao;
import jp.co.eldalio.pi.db.dao.LogicDao;
import jp.co.eldalio.pi.device.IDevice;
import jp.co.eldalio.pi.device.basic.SerialPatternDevice;
import jp.co.eldalio.pi.logic.ControlLogic;
import jp.co.eldalio.pi.logic.rulebased.RuleBasedSwitchLogic;
import jp.co.eldalio.pi.server.NodeTestSupport;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.VenFanActuator;
import jp.co.eldalio.uecs.core.component.sensor.TemperatureSensor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The asynchronous restart (as the Date/Time CCM adjustment runs it) brings back each stored
 * device, component and logic once.
 */
class EldalioPiNodeRestartTest {

	/** Counts every add by id. */
	static class CountingNode extends EldalioPiNode {
		/**
		 * Keys are a kind letter plus the id, so device 1 and component 1 stay apart; the map is
		 * concurrent because the test thread reads it while restartAsync adds to it.
		 */
		final Map<String, Integer> adds = new ConcurrentHashMap<>();

		@Override
		public void addDevice(IDevice device) {
			adds.merge("D" + device.getId(), 1, Integer::sum);
			super.addDevice(device);
		}

		@Override
		public void addComponent(IComponent... component) {
			for (IComponent c : component) adds.merge("C" + c.getId(), 1, Integer::sum);
			super.addComponent(component);
		}

		@Override
		public void addLogic(ControlLogic... logic) {
			for (ControlLogic l : logic) adds.merge("L" + l.getId(), 1, Integer::sum);
			super.addLogic(logic);
		}
	}

	@BeforeAll
	static void prepare() throws Exception {
		NodeTestSupport.prepare();
	}

	@Test
	void restartAsyncAddsEachStoredPartOnce() throws Exception {
		SerialPatternDevice dev = new SerialPatternDevice(DeviceDao.nextDeviceId());
		// Points the device at a port that does not exist, so the test needs no serial hardware.
		dev.getConfig().setString("SerialPortId", "/dev/no-such-port");
		DeviceDao.saveDevice(dev);
		TemperatureSensor sensor = new TemperatureSensor(ComponentDao.nextComponentId());
		sensor.getConfig().setString("CcmInfoName", "InAirTemp");
		ComponentDao.saveComponent(sensor);
		VenFanActuator fan = new VenFanActuator(ComponentDao.nextComponentId());
		ComponentDao.saveComponent(fan);
		RuleBasedSwitchLogic logic = new RuleBasedSwitchLogic(LogicDao.nextLogicId());
		// The link is stored as a JSON array of actuator ids; the last assertion checks that it
		// resolves to the fan instance the restarted node holds.
		logic.getConfig().setString("LinkedActuatorIds", "[\"" + fan.getId() + "\"]");
		LogicDao.saveLogic(logic);

		CountingNode node = new CountingNode();
		node.init();
		node.start();
		// Drops the adds made by init and start, so only the restart's adds are compared.
		node.adds.clear();
		node.restartAsync(0L);
		// Polls up to 100 times at 100 ms, about 10 s; the extra 500 ms after the loop gives a
		// late duplicate add time to show before the counts are compared.
		for (int i = 0; i < 100 && !(node.isActive() && node.adds.size() == 4); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		try {
			assertTrue(node.isActive());
			// The expected ids follow the order of the next-id calls above: the sensor is
			// component 1 and the fan component 2.
			assertEquals(Map.of("D1", 1, "C1", 1, "C2", 1, "L1", 1), node.adds);
			assertEquals(1, node.listDevices().size());
			assertEquals(2, node.listComponents().size());
			List<ControlLogic> logics = node.listLogics();
			assertEquals(1, logics.size());
			// the restarted logic is linked to the actuator the node now holds
			assertEquals(List.of(node.getComponent(fan.getId())), logics.get(0).getLinkedActuators());
		} finally {
			// Stopping in finally means a failed assertion still leaves no node running for the
			// next tests.
			node.stop();
		}
	}
}

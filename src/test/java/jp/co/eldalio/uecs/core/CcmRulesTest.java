/*
 * Checks three rules of the UECS core against fixed inputs. Each CCM level must survive a round
 * trip through its text form with the same category, cycle and ack flag. A value received as XML
 * must keep its decimals and go stale once it is older than three of its level's cycles. A wind
 * direction sensor must wrap a negative offset back into 0 to 360 before it picks its sector.
 */
package jp.co.eldalio.uecs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import jp.co.eldalio.uecs.core.component.sensor.DirectionSensor;
import jp.co.eldalio.uecs.core.protocol.XmlCcmParser;

import org.junit.jupiter.api.Test;

class CcmRulesTest {

	@Test
	void levelsParseBackFromTheirTextWithTheirTiming() {
		CcmLevel[] all = { CcmLevel.A_1S_0, CcmLevel.A_1S_1, CcmLevel.A_10S_0, CcmLevel.A_10S_1, CcmLevel.A_1M_0,
				CcmLevel.A_1M_1, CcmLevel.B_0, CcmLevel.B_1, CcmLevel.S_1S_0, CcmLevel.S_1M_0 };
		for (CcmLevel l : all) {
			CcmLevel back = new CcmLevel(l.toString());
			assertEquals(l.toString(), back.toString());
			assertEquals(l.getCategory(), back.getCategory());
			assertEquals(l.getCycleTime(), back.getCycleTime());
			assertEquals(l.isAck(), back.isAck());
		}
		// The available time is three cycle times: A-10S-0 cycles every 10000 ms and so stays
		// valid for 30000 ms.
		assertEquals("A-10S-0", CcmLevel.A_10S_0.toString());
		assertEquals(10000, CcmLevel.A_10S_0.getCycleTime());
		assertEquals(30000, CcmLevel.A_10S_0.getAvailableTime());
		assertEquals(180000, CcmLevel.A_1M_1.getAvailableTime());
		assertTrue(CcmLevel.A_1M_1.isAck());
		assertEquals('B', CcmLevel.B_1.getCategory());
		assertEquals(0, CcmLevel.B_1.getCycleTime());
		assertEquals('S', CcmLevel.S_1S_0.getCategory());
		// Text without the dashes, or with a period that is not a number, is rejected with
		// NodeRuntimeException rather than given a default level.
		assertThrows(NodeRuntimeException.class, () -> new CcmLevel("A10S0"));
		assertThrows(NodeRuntimeException.class, () -> new CcmLevel("A-XS-0"));
	}

	@Test
	void receivedValueKeepsItsDecimalsAndExpiresAfterThreeCycles() throws Exception {
		Ccm own = new Ccm();
		own.setType(new CcmID("InAirTemp.mIC"));
		own.setSide('R');
		own.setLevel(CcmLevel.A_1S_0);
		CcmService sv = new CcmService(own);
		String xml = "<?xml version=\"1.0\"?><UECS ver=\"1.00-E10\"><DATA type=\"InAirTemp.mIC\" room=\"1\""
				+ " region=\"1\" order=\"1\" priority=\"15\">23.5</DATA><IP>192.0.2.1</IP></UECS>";
		// The XML goes in as ISO-8859-1 bytes, as if received from the network. The parsed result
		// is handed to the service built around own, and the test then reads the decimal value
		// back from own.
		sv.setAcceptCcm(new XmlCcmParser().parseBytes(xml.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(23.5, own.getNumberValue().doubleValue());
		assertFalse(sv.isExpired());

		// A-1S-0 has a 1000 ms cycle, so three cycles make 3000 ms: a value stamped 2500 ms ago is
		// still valid, and one stamped 3500 ms ago has expired.
		long now = System.currentTimeMillis();
		sv.setValue(now - 2500, 1);
		assertFalse(sv.isExpired());
		sv.setValue(now - 3500, 1);
		assertTrue(sv.isExpired());
	}

	@Test
	void windDirectionWrapsANegativeOffsetIntoItsSector() throws Exception {
		DirectionSensor dir = new DirectionSensor(1L);
		dir.getConfig().setString("ComponentName", "WindDir");
		dir.getConfig().setString("CcmInfoName", "WWindDir");
		dir.getConfig().setString("CcmNodeType", "mIC");
		// With this negative offset, raw readings below 40 degrees fall under zero, so the sensor
		// has to wrap them back into 0 to 360 before choosing a sector.
		dir.getConfig().setInt(DirectionSensor.KEY_DIR_OFFSET, -40);
		dir.setNode(new UecsNode());
		dir.init();
		// 0 - 40 is 320 degrees: NW, sector 14
		dir.setDir360Value(0);
		assertEquals(14, dir.getValue().intValue());
		// 25 - 40 is 345 degrees: NNW, sector 15
		dir.setDir360Value(25);
		assertEquals(15, dir.getValue().intValue());
	}
}

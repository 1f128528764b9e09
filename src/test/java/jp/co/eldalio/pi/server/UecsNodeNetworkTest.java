/*
 * Tests the node's UDP side end to end, with other nodes played by sockets on this machine.
 * @BeforeAll stores a temperature sensor with id 1 and a fan with id 2 in the database and binds
 * loopback sockets on the data, search and scan ports. send writes E10 XML to the node's own
 * address, and receive keeps reading one socket until a packet holds a given text. ccm and waitCcm
 * read /api/ccm over REST to see what the node has taken in. Each test removes the CCM services it
 * adds, so the other tests never see them.
 */
package jp.co.eldalio.pi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.dao.ComponentDao;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmID;
import jp.co.eldalio.uecs.core.CcmLevel;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.component.actuator.VenFanActuator;
import jp.co.eldalio.uecs.core.component.sensor.TemperatureSensor;
import jp.co.eldalio.uecs.core.protocol.E10sCcm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The UECS node of the started service, with other nodes played by UDP sockets on this machine.
 * The node binds its ports on every address and sends to BroadcastAddress 127.0.0.1; sockets bound
 * to 127.0.0.1 on the same ports (both sides reuse the address) get what it sends there, and
 * packets for the node go to its own address.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UecsNodeNetworkTest {

	/**
	 * E10 header that send puts before each body; send also appends the closing UECS tag.
	 */
	private static final String VER = "<?xml version=\"1.0\"?><UECS ver=\"1.00-E10\">";

	@Autowired
	private TestRestTemplate rest;

	private static DatagramSocket data;
	private static DatagramSocket search;
	private static DatagramSocket scan;

	@BeforeAll
	static void prepare() throws Exception {
		NodeTestSupport.prepare();
		// With R the node takes in the Date and Time CCMs, which
		// receivesDataIntoServicesAndExpires relies on.
		NodeDao.saveConfig("DatetimeCcm", "R");
		TemperatureSensor sensor = new TemperatureSensor(1L);
		sensor.getConfig().setString("ComponentName", "InAir");
		sensor.getConfig().setString("CcmInfoName", "InAirTemp");
		sensor.getConfig().setString("CcmNodeType", "mIC");
		// Its expiry is what receivesDataIntoServicesAndExpires checks near its end, with the
		// sensor losing its value.
		sensor.getConfig().setString("CcmLevel", "A-1S-0");
		sensor.getConfig().setInt("CcmCast", 1);
		sensor.getConfig().setInt("CcmRoom", 1);
		sensor.getConfig().setInt("CcmRegion", 1);
		sensor.getConfig().setInt("CcmOrder", 1);
		sensor.getConfig().setInt("CcmPriority", 15);
		// The tests expect this sensor at /api/component/1 and read its value there.
		ComponentDao.saveComponent(sensor);
		VenFanActuator fan = new VenFanActuator(2L);
		fan.getConfig().setString("ComponentName", "Fan");
		fan.getConfig().setString("CcmInfoName", "VenFan");
		fan.getConfig().setString("CcmNodeType", "aMC");
		fan.getConfig().setInt("CcmRoom", 1);
		fan.getConfig().setInt("CcmRegion", 1);
		fan.getConfig().setInt("CcmOrder", 1);
		ComponentDao.saveComponent(fan);
		// bound before the node: it must still bind its ports
		data = bind(16520);
		search = bind(16521);
		scan = bind(16529);
	}

	@AfterAll
	static void close() {
		data.close();
		search.close();
		scan.close();
	}

	private static DatagramSocket bind(int port) throws Exception {
		// Created unbound so that SO_REUSEADDR can be set before bind; set after binding, its
		// effect is not defined.
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress("127.0.0.1", port));
		return s;
	}

	/** Sends to the node's own address, which reaches its sockets and not the ones above. */
	private static void send(DatagramSocket from, int port, String xml) throws Exception {
		// Bytes are in ISO-8859-1, the same charset receive uses to decode.
		byte[] b = (VER + xml + "</UECS>").getBytes(StandardCharsets.ISO_8859_1);
		from.send(new DatagramPacket(b, b.length, SysRuntime.getNode().getIpAddress(), port));
	}

	/** The first packet on s that holds part, or null within the time. */
	private static String receive(DatagramSocket s, String part, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		byte[] buf = new byte[1024];
		while (System.currentTimeMillis() < end) {
			// The timeout is worked out again on each pass so the whole wait stays within millis.
			// Math.max keeps it at 1 ms or more, because 0 would mean wait forever.
			s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (SocketTimeoutException e) {
				break;
			}
			// Packets that lack part are read and dropped. A packet longer than 1024 bytes is cut
			// to the buffer.
			String text = new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1);
			if (text.contains(part)) {
				return text;
			}
		}
		return null;
	}

	private Map<?, ?> ccm(String type) {
		// Unchecked cast: each list entry is taken as a JSON object map, and the first one whose
		// type matches wins.
		for (Map<?, ?> m : (List<Map<?, ?>>) rest.getForObject("/api/ccm", List.class)) {
			if (type.equals(m.get("type"))) {
				return m;
			}
		}
		return null;
	}

	private Map<?, ?> waitCcm(String type, String key, Object value) throws Exception {
		// Polls up to 40 times 100 ms apart, about 4 s. On timeout it returns the current entry,
		// so the caller's assertion shows the real value. The result is null if the type never
		// appears, which makes the caller's get throw.
		for (int i = 0; i < 40; i++) {
			Map<?, ?> m = ccm(type);
			if (m != null && Objects.equals(value, m.get(key))) {
				return m;
			}
			Thread.sleep(100);
		}
		return ccm(type);
	}

	@Test
	void receivesDataIntoServicesAndExpires() throws Exception {
		try (DatagramSocket other = new DatagramSocket()) {
			// another room is not ours; room, region and order 0 match any
			send(other, 16520, "<DATA type=\"InAirTemp.mIC\" room=\"2\" region=\"1\" order=\"1\" priority=\"10\">30.0</DATA>");
			// Room, region and order 0 with priority 15 are what this test waits to see as 23.5;
			// the IP element follows the DATA element inside the same message.
			send(other, 16520, "<DATA type=\"InAirTemp.mIC\" room=\"0\" region=\"0\" order=\"0\" priority=\"15\">23.5</DATA><IP>10.99.0.9</IP>");
			Map<?, ?> m = waitCcm("InAirTemp.mIC", "value", "23.5");
			assertEquals("23.5", m.get("value"));
			assertEquals(false, m.get("expired"));
			Map<?, ?> sensor = rest.getForObject("/api/component/1", Map.class);
			// The received CCM reaches sensor 1, whose InAirTemp info name and mIC node type match
			// the type sent.
			assertEquals(23.5, ((Number) sensor.get("value")).doubleValue(), 1e-9);

			// actuator remote control by CCM
			send(other, 16520, "<DATA type=\"VenFanrcA.aMC\" room=\"1\" region=\"1\" order=\"1\" priority=\"10\">1</DATA>");
			assertEquals("1", waitCcm("VenFanrcA.aMC", "value", "1").get("value"));

			// the clock CCMs, received when DatetimeCcm is R (the node's own time: nothing to fix)
			Date now = new Date();
			send(other, 16520, "<DATA type=\"Date\" room=\"0\" region=\"0\" order=\"0\" priority=\"10\">"
					+ new SimpleDateFormat("yyMMdd").format(now) + "</DATA>");
			// The Date packet is sent 200 ms ahead of the Time packet.
			Thread.sleep(200);
			send(other, 16520, "<DATA type=\"Time\" room=\"0\" region=\"0\" order=\"0\" priority=\"10\">"
					+ new SimpleDateFormat("HHmmss").format(now) + "</DATA>");
			// Waits on the expired flag, not the value, because the value of Date is checked
			// directly afterwards.
			assertEquals(new SimpleDateFormat("yyMMdd").format(now), waitCcm("Date", "expired", false).get("value"));
			assertEquals(false, waitCcm("Time", "expired", false).get("expired"));

			// E10s on its own port reaches a receiving E10s service
			E10sCcm memo = new E10sCcm();
			memo.setType(new CcmID("cMemo"));
			memo.setSide('R');
			memo.setLevel(CcmLevel.B_0);
			memo.setRoom(1);
			memo.setRegion(1);
			memo.setOrder(1);
			CcmService memoSv = new CcmService(memo);
			SysRuntime.getNode().addCcmService(memoSv);
			// Built by hand in UTF-8 because send would add the E10 header, and this message needs
			// the E10s one.
			byte[] e10s = ("<?xml version=\"1.0\"?><UECS ver=\"1.00-E10s\"><MEMO id=\"0110\">west house</MEMO>"
					+ "<NAME>n2</NAME><AT>1:1:1</AT></UECS>").getBytes(StandardCharsets.UTF_8);
			// Goes to port 16525, where the node takes E10s messages, not to the data port.
			other.send(new DatagramPacket(e10s, e10s.length, SysRuntime.getNode().getIpAddress(), 16525));
			// Polls up to about 2 s until the node has filled in the memo.
			for (int i = 0; i < 20 && memo.getMemo() == null; i++) {
				Thread.sleep(100);
			}
			assertEquals("west house", memo.getMemo());
			assertEquals("0110", memo.getUecsID());
			// Disabled and removed so that later tests and the CCM list no longer see it.
			memoSv.setEnable(false);
			SysRuntime.getNode().removeCcmService(memoSv);

			// A-1S-0: available for 3 s, then expired and the sensor has no value
			assertEquals(true, waitCcm("InAirTemp.mIC", "expired", true).get("expired"));
			// Still expired 1.5 s later, so no packet has refreshed it in the meantime.
			Thread.sleep(1500);
			assertEquals(true, waitCcm("InAirTemp.mIC", "expired", true).get("expired"));
			assertNull(rest.getForObject("/api/component/1", Map.class).get("value"));

			// a clock two hours off is fixed (by the board's script) and the node restarts afresh
			Date off = new Date(now.getTime() + 7200000L);
			send(other, 16520, "<DATA type=\"Date\" room=\"0\" region=\"0\" order=\"0\" priority=\"10\">"
					+ new SimpleDateFormat("yyMMdd").format(off) + "</DATA>");
			Thread.sleep(200);
			send(other, 16520, "<DATA type=\"Time\" room=\"0\" region=\"0\" order=\"0\" priority=\"10\">"
					+ new SimpleDateFormat("HHmmss").format(off) + "</DATA>");
			// Waits for the time field of the Time CCM to go null, then up to about 2 s for the
			// node to be active again.
			assertNull(waitCcm("Time", "time", null).get("time"));
			for (int i = 0; i < 20 && !SysRuntime.getNode().isActive(); i++) {
				Thread.sleep(100);
			}
			assertTrue(SysRuntime.getNode().isActive());
		}
	}

	@Test
	void answersRequestSearchAndScans() throws Exception {
		IUecsNode node = SysRuntime.getNode();
		Ccm b = new Ccm();
		b.setType(new CcmID("WRainfall.mIC"));
		b.setSide('S');
		b.setLevel(CcmLevel.B_0);
		b.setRoom(1);
		b.setRegion(1);
		b.setOrder(1);
		b.setCast(1);
		CcmService bSv = new CcmService(b);
		node.addCcmService(bSv);
		// The value is set before the REQUEST so that the reply carries 2.5.
		bSv.updateValue(2.5);
		String ip = node.getIpAddress().getHostAddress();

		// Room and order 0 match any, and region 1 matches the service at 1/1/1. The node sends
		// its reply to BroadcastAddress, so it arrives on the data socket.
		send(data, 16520, "<REQUEST type=\"WRainfall.mIC\" room=\"0\" region=\"1\" order=\"0\"/>");
		String reply = receive(data, "WRainfall", 3000);
		assertNotNull(reply);
		assertTrue(reply.contains("room=\"1\" region=\"1\" order=\"1\" priority=\"30\">2.5</DATA><IP>" + ip + "</IP>"), reply);

		send(search, 16521, "<SEARCH type=\"WRainfall.mIC\" room=\"0\" region=\"0\" order=\"0\"/>");
		// The SERVER answer arrives on the search socket, with the service's own room, region and
		// order.
		reply = receive(search, "SERVER", 3000);
		assertTrue(reply.contains("<SERVER type=\"WRainfall.mIC\" room=\"1\" region=\"1\" order=\"1\">" + ip + "</SERVER>"), reply);
		// another order finds nothing
		send(search, 16521, "<SEARCH type=\"WRainfall.mIC\" room=\"1\" region=\"1\" order=\"2\"/>");
		// Order 2 differs from the service's order 1, so no SERVER answer comes within 1 s.
		assertNull(receive(search, "SERVER", 1000));

		send(scan, 16529, "<NODESCAN/>");
		reply = receive(scan, "<NODE>", 3000);
		// The NODE answer carries the node's name, vendor and UECS ID from its config, then its
		// IP.
		assertTrue(reply.contains("<NAME>Example Node</NAME><VENDER>Example Vendor Inc.</VENDER><UECSID>011001001100</UECSID><IP>" + ip + "</IP>"), reply);

		// Counted before the scan; the first CCMNUM reply must report this same total.
		int count = node.countCcm();
		send(scan, 16529, "<CCMSCAN page=\"1\"/>");
		reply = receive(scan, "CCMNUM", 3000);
		// Takes the total attribute from the reply. A reply without it leaves the whole text,
		// which parseInt rejects.
		int pages = Integer.parseInt(reply.replaceAll(".*total=\"(\\d+)\".*", "$1"));
		// A page stays within 480 characters, so this node's CCMs need more than one page.
		assertTrue(pages > 1 && reply.length() <= 480, reply);
		assertTrue(reply.contains("<CCMNUM page=\"1\" total=\"" + pages + "\">" + count + "</CCMNUM><CCM No=\"1\""), reply);
		assertTrue(reply.contains("SR=\"S\" LV=\"A-1S-0\">cnd.cMC</CCM>"), reply);
		send(scan, 16529, "<CCMSCAN page=\"" + pages + "\"/>");
		reply = receive(scan, "CCMNUM", 3000);
		// The last page ends with CCM number count, and a page past the total gets no reply at
		// all.
		assertTrue(reply.contains("<CCM No=\"" + count + "\""), reply);
		send(scan, 16529, "<CCMSCAN page=\"" + (pages + 1) + "\"/>");
		assertNull(receive(scan, "CCMNUM", 1000));
		bSv.setEnable(false);
		node.removeCcmService(bSv);
	}

	@Test
	void sendsOwnDataAndCndEachCycleAndOnChange() throws Exception {
		IUecsNode node = SysRuntime.getNode();
		// what came before this test is dropped
		while (receive(data, "", 300) != null) {
		}
		// The first cnd packet aligns the test with the node's cycle, and the gap to the second
		// one is what gets measured.
		assertNotNull(receive(data, "cnd.cMC", 3000));
		long start = System.currentTimeMillis();
		String cnd = receive(data, "cnd.cMC", 3000);
		// More than 500 ms between two cnd packets shows they are sent about once a second, not in
		// a burst.
		assertTrue(System.currentTimeMillis() - start > 500, "one a second");
		// The cnd value carries the node's current status.
		assertTrue(cnd.contains(">" + node.getStatus() + "</DATA>"), cnd);

		Ccm s = new Ccm();
		s.setType(new CcmID("InAirHumid.mIC"));
		s.setSide('S');
		s.setLevel(CcmLevel.A_1S_1);
		s.setRoom(1);
		s.setRegion(1);
		s.setOrder(1);
		s.setPriority(15);
		s.setCast(1);
		CcmService sv = new CcmService(s);
		node.addCcmService(sv);
		sv.updateValue(61.27);
		// 61.27 goes out rounded to one decimal as 61.3. Two packets within 3 s each show it is
		// sent again every cycle.
		assertNotNull(receive(data, ">61.3</DATA>", 3000));
		assertNotNull(receive(data, ">61.3</DATA>", 3000));
		sv.updateValue(70);
		// The new value arrives within 500 ms, before the next cycle would send it, so a change is
		// sent at once.
		assertNotNull(receive(data, ">70.0</DATA>", 500));
		sv.setEnable(false);
		node.removeCcmService(sv);
	}
}

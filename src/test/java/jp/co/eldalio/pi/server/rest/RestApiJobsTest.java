/*
 * Exercises the REST controllers end to end against the application on a random port in production
 * mode. Tests create devices, components, logics and dashboards with create, then check the
 * results through REST responses, the DAOs reading the database directly, and the in-process node
 * from SysRuntime. send keeps only the status, ids collects list ids in order, waitFor polls for
 * asynchronous effects such as start logs, and licenseRefused searches the system log for a
 * refusal. All tests share one server and database, so most checks look only at items the test
 * made or at their relative order.
 */
package jp.co.eldalio.pi.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.ComponentDao;
import jp.co.eldalio.pi.db.dao.DashboardDao;
import jp.co.eldalio.pi.db.dao.DeviceDao;
import jp.co.eldalio.pi.db.dao.LogicDao;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.CrawlerLogConfEntity;
import jp.co.eldalio.pi.server.NodeTestSupport;
import jp.co.eldalio.pi.util.MessageUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The REST jobs against the running application in production mode (licensed types are
 * refused). Each test makes the items it uses.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RestApiJobsTest {

	/**
	 * Client bound to the random port; every request goes through it.
	 */
	@Autowired
	private TestRestTemplate rest;

	@BeforeAll
	static void prepare() throws Exception {
		// Runs once, before any test in this class.
		NodeTestSupport.prepare();
	}

	private Long create(String url, String typeKey, String type, Map<String, ?> config) {
		// The body carries the type under the given key (deviceType, componentType, logicType or
		// dashboardType) next to the config; the response body is the new id.
		ResponseEntity<Long> res = rest.postForEntity(url, Map.of(typeKey, type, "config", config), Long.class);
		assertEquals(HttpStatus.OK, res.getStatusCode());
		return res.getBody();
	}

	private HttpStatus send(HttpMethod method, String url, Object body) {
		// Works for any method; the body may be null for GET or DELETE, and the response body is
		// read as text and dropped.
		return rest.exchange(url, method, new HttpEntity<>(body), String.class).getStatusCode();
	}

	private List<Object> ids(String url) {
		List<Object> ids = new ArrayList<>();
		// JSON numbers come back as Integer, which is why callers look ids up with id.intValue().
		for (Object o : rest.getForObject(url, List.class)) ids.add(((Map<?, ?>) o).get("id"));
		return ids;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 50 polls 100 ms apart, about 5 s; the final check asserts, so a condition that
		// turns true after the last poll still passes.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	private static boolean licenseRefused(SysLogger.Category cat, Long id) {
		try {
			// Matches the raw message key in the stored text; checked exceptions are wrapped so
			// this can run inside a BooleanSupplier.
			return SystemDao.getSysLogs(cat, id.toString(), null, null, 0, true).stream()
					.anyMatch(e -> e.getMessage().contains("message.licenseError"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void loginChecksAdminAndPassword() {
		// A form POST; a good sign-in returns the user as a map.
		Map<?, ?> user = rest.postForObject("/pub/login", login("admin", "admin"), Map.class);
		assertEquals("admin", user.get("username"));
		// A wrong password and an unknown user both give no body.
		assertNull(rest.postForObject("/pub/login", login("admin", "wrong"), Map.class));
		assertNull(rest.postForObject("/pub/login", login("root", "admin"), Map.class));
		// the password is sent in the body, never in the URL
		assertEquals(HttpStatus.METHOD_NOT_ALLOWED, rest.getForEntity("/pub/login?id=admin&pwd=admin", String.class).getStatusCode());
	}

	/** The sign-in form. */
	private static MultiValueMap<String, String> login(String id, String pwd) {
		// A MultiValueMap makes the client send the body form-encoded rather than as JSON.
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("id", id);
		form.add("pwd", pwd);
		return form;
	}

	@Test
	void nodeConfigKeepsProtectedKeysAndRestartsWithTheRest() {
		Map<?, ?> node = rest.getForObject("/api/node", Map.class);
		assertEquals("011001001100", node.get("uecsID"));
		Map<?, ?> solar = rest.getForObject("/api/node/solarData", Map.class);
		// Sunrise of the current place, used below to measure the effect of moving east.
		Date rise = new ISO8601DateHolder(solar.get("riseTime")).date;
		assertTrue(rise.before(new ISO8601DateHolder(solar.get("setTime")).date));

		// A copy of the stored config, so only the keys put below differ.
		Map<String, Object> conf = new HashMap<>(rest.getForObject("/api/node/config", Map.class));
		// NodeName and Longitude may change; UecsId, Vendor and BroadcastAddress are protected and
		// keep their stored values, as the checks below show.
		conf.putAll(Map.of("NodeName", "Renamed", "Longitude", "150", "UecsId", "999999999999",
				"Vendor", "Other", "BroadcastAddress", "127.0.0.2"));
		assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/api/node/config", conf));
		MapParams saved = NodeDao.loadNodeConfig();
		assertEquals("Renamed", saved.getString("NodeName"));
		assertEquals("011001001100", saved.getString("UecsId"));
		assertEquals("Example Vendor Inc.", saved.getString("Vendor"));
		assertEquals("127.0.0.1", saved.getString("BroadcastAddress"));
		assertEquals("Renamed", rest.getForObject("/api/node", Map.class).get("name"));
		// The running node keeps the old broadcast address too, not only the stored config.
		assertEquals("127.0.0.1", SysRuntime.getNode().getBroadcastAddress().getHostAddress());
		// 15 degrees further east: the sun rises an hour earlier
		Date rise150 = new ISO8601DateHolder(rest.getForObject("/api/node/solarData", Map.class).get("riseTime")).date;
		// Minutes between the two sunrises: at 360 degrees per 24 h, 15 degrees is 60 min, and
		// 58..62 leaves a margin either side.
		long shift = (rise.getTime() - rise150.getTime()) / 60000;
		assertTrue(shift >= 58 && shift <= 62, "shift " + shift);

		// the config is replaced: without Altitude there is no valid place, so no solar data
		conf.remove("Altitude");
		// The status is not checked; what counts is that the stored config no longer holds
		// Altitude.
		send(HttpMethod.PUT, "/api/node/config", conf);
		assertNull(NodeDao.loadNodeConfig().getString("Altitude"));
		assertNull(rest.getForObject("/api/node/solarData", Map.class).get("riseTime"));
	}

	@Test
	void restartBringsBackEachPartOnce() {
		// A device on a port that does not exist is still created and kept.
		Long dev = create("/api/device", "deviceType", "SerialPtn", Map.of("DeviceName", "r", "SerialPortId", "/dev/no-such-port"));
		Long sen = create("/api/component", "componentType", "SEN_TMP", Map.of("ComponentName", "rt", "CcmInfoName", "InAirTemp"));
		Long fan = create("/api/component", "componentType", "ACT_SWT_VFN", Map.of("ComponentName", "rf"));
		Long logic = create("/api/logic", "logicType", "SWT_RULE", Map.of("LogicName", "rr", "LinkedActuatorIds", "[\"" + fan + "\"]"));
		// Kept so the restart can be shown to build a new device object.
		Object before = SysRuntime.getNode().getDevice(dev);

		// The restart is triggered by a plain GET.
		assertEquals(HttpStatus.OK, send(HttpMethod.GET, "/api/node/restart", null));
		assertTrue(SysRuntime.getNode().isActive());
		// An identity comparison: the node holds a new instance after the restart.
		assertTrue(SysRuntime.getNode().getDevice(dev) != before);
		List<Object> devs = ids("/api/device"), compos = ids("/api/component"), logics = ids("/api/logic");
		// Each part made above is listed once, not twice, after the restart.
		assertEquals(1, Collections.frequency(devs, dev.intValue()));
		assertEquals(1, Collections.frequency(compos, sen.intValue()));
		assertEquals(1, Collections.frequency(compos, fan.intValue()));
		assertEquals(1, Collections.frequency(logics, logic.intValue()));
		// No device or component id appears twice at all.
		assertEquals(new HashSet<>(devs).size(), devs.size());
		assertEquals(new HashSet<>(compos).size(), compos.size());
		// every CCM service once
		List<String> ccms = new ArrayList<>();
		for (Object o : rest.getForObject("/api/ccm", List.class)) {
			Map<?, ?> c = (Map<?, ?>) o;
			// A service is keyed by name, type and side, so a service repeated by the restart
			// would show as a duplicate.
			ccms.add(c.get("name") + "/" + c.get("type") + "/" + c.get("side"));
		}
		assertEquals(new HashSet<>(ccms).size(), ccms.size());
		// The sensor shows as received (R) under its CCM type, the fan as sent (S) under "opr".
		assertTrue(ccms.contains("rt/InAirTemp/R") && ccms.contains("rf/opr/S"), ccms.toString());
	}

	@Test
	void ccmListsNodeAndComponentServices() throws Exception {
		// A humidity sensor placed in room 4.
		create("/api/component", "componentType", "SEN_TMP", Map.of("ComponentName", "c4", "CcmInfoName", "InAirHumid", "CcmRoom", "4"));
		Map<String, Map<?, ?>> byType = new HashMap<>();
		// Keyed by type; a later service with the same type replaces an earlier one in the map.
		for (Object o : rest.getForObject("/api/ccm", List.class)) byType.put((String) ((Map<?, ?>) o).get("type"), (Map<?, ?>) o);
		// The node's own service, listed as sent and not expired.
		assertEquals("S", byType.get("cnd.cMC").get("side"));
		assertFalse((Boolean) byType.get("cnd.cMC").get("expired"));
		Map<?, ?> sensor = byType.get("InAirHumid");
		assertEquals("c4", sensor.get("name"));
		// The room comes back as a JSON number, compared as Integer.
		assertEquals(4, sensor.get("room"));
		assertEquals("A-10S-0", sensor.get("level"));
	}

	@Test
	void devicesListUpdateLogAndDelete() throws Exception {
		// SortOrder 2 here and 1 below, and one pattern, which gives one data port.
		Long a = create("/api/device", "deviceType", "SerialPtn",
				Map.of("DeviceName", "pa", "SortOrder", "2", "SerialPortId", "/dev/no-such-port", "Pattern-1", "T=(\\d+)"));
		Long b = create("/api/device", "deviceType", "SerialPtn", Map.of("DeviceName", "pb", "SortOrder", "1", "SerialPortId", "/dev/no-such-port"));
		List<Object> list = ids("/api/device");
		// The list follows SortOrder, so b with 1 comes before a with 2.
		assertTrue(list.indexOf(b.intValue()) < list.indexOf(a.intValue()));
		Map<?, ?> dev = rest.getForObject("/api/device/" + a, Map.class);
		assertEquals("SerialPtn", dev.get("deviceType"));
		assertEquals(1, ((List<?>) dev.get("dataPorts")).size());

		// update merges the config: a second pattern gives a second port
		assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/api/device", Map.of("id", a, "config", Map.of("Pattern-2", "H=(\\d+)"))));
		dev = rest.getForObject("/api/device/" + a, Map.class);
		assertEquals(2, ((List<?>) dev.get("dataPorts")).size());
		// The first pattern survives the update, showing a merge rather than a replace.
		assertEquals("T=(\\d+)", DeviceDao.loadDevice(a.toString()).getConfig().getString("Pattern-1"));
		assertEquals("H=(\\d+)", DeviceDao.loadDevice(a.toString()).getConfig().getString("Pattern-2"));

		// mistakes: an unknown id gives no device; this type takes no command
		assertNull(rest.getForObject("/api/device/9999", Map.class));
		// A command this device type does not take ends in a server error.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, send(HttpMethod.POST, "/api/device/" + a + "/command", Map.of("command", "x")));

		MapParams started = new MapParams();
		started.setString("msg_code", "message.deviceStarted");
		started.setString("arg_0", "pa");
		// The expected text is built from the same message code and argument the device logs when
		// it starts.
		String startedText = MessageUtils.getMessage(started);
		// The start log is written after creation, so it is polled for.
		waitFor(() -> rest.getForObject("/api/device/" + a + "/log", List.class).stream()
				.anyMatch(l -> startedText.equals(((Map<?, ?>) l).get("message"))));
		// A limit of 1 with descending sort returns a single row.
		assertEquals(1, rest.getForObject("/api/device/" + a + "/log?limit=1&sort=desc", List.class).size());

		assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/api/device/" + a, null));
		assertFalse(ids("/api/device").contains(a.intValue()));
		// Deleting removes the stored row too.
		assertNull(DeviceDao.loadDevice(a.toString()));

		// licensed device: made and stored, but never started
		Long sim = create("/api/device", "deviceType", "HouseSim", Map.of("DeviceName", "sim"));
		// A state of -1 for the device that was never started.
		assertEquals(-1, rest.getForObject("/api/device/" + sim, Map.class).get("state"));
		waitFor(() -> licenseRefused(SysLogger.Category.DEVICE, sim));
	}

	@Test
	void componentsByKindUpdateAndDelete() throws Exception {
		// One of each kind: sensor, actuator, calculator and alert.
		Long sen = create("/api/component", "componentType", "SEN_TMP", Map.of("ComponentName", "t7", "CcmInfoName", "InAirTemp", "CcmRoom", "7"));
		Long act = create("/api/component", "componentType", "ACT_SWT_VFN", Map.of("ComponentName", "f7"));
		Long cal = create("/api/component", "componentType", "CAL_BASIC_OPERATION", Map.of("ComponentName", "c7"));
		Long alt = create("/api/component", "componentType", "ALT_RULE", Map.of("ComponentName", "a7"));
		assertTrue(ids("/api/component/sensor").contains(sen.intValue()));
		assertFalse(ids("/api/component/sensor").contains(act.intValue()));
		assertTrue(ids("/api/component/actuator").contains(act.intValue()));
		assertTrue(ids("/api/component/calculator").contains(cal.intValue()));
		assertTrue(ids("/api/component/alert").contains(alt.intValue()));
		List<Object> all = ids("/api/component");
		// The full list puts the sensor before the calculator and the alert before the actuator.
		assertTrue(all.indexOf(sen.intValue()) < all.indexOf(cal.intValue()) && all.indexOf(alt.intValue()) < all.indexOf(act.intValue()));
		assertEquals("SEN_TMP", rest.getForObject("/api/component/" + sen, Map.class).get("componentType"));
		assertNull(rest.getForObject("/api/component/9999", Map.class));

		// updateConfigs merges and restarts (an unknown id is skipped); WithoutRestart only saves
		send(HttpMethod.POST, "/api/component/updateConfigs", List.of(Map.of("id", sen, "config", Map.of("CcmRoom", "8")), Map.of("id", 9999, "config", Map.of())));
		// CcmInfoName is still there after the merge; the 9999 entry is skipped without a checked
		// status.
		assertEquals("InAirTemp", ComponentDao.loadComponent(sen.toString()).getConfig().getString("CcmInfoName"));
		send(HttpMethod.POST, "/api/component/updateConfigsWithoutRestart", List.of(Map.of("id", sen, "config", Map.of("CcmRoom", "9"))));
		// WithoutRestart stores the new room 9.
		assertEquals("9", ComponentDao.loadComponent(sen.toString()).getConfig().getString("CcmRoom"));
		// The running CCM service still shows room 8 from the restarting update, since the second
		// update did not restart.
		assertTrue(rest.getForObject("/api/ccm", List.class).stream().anyMatch(c -> "t7".equals(((Map<?, ?>) c).get("name")) && Integer.valueOf(8).equals(((Map<?, ?>) c).get("room"))));

		// update replaces the whole config: a full one works, a partial one leaves only its keys
		Map<String, Object> full = new HashMap<>((Map<String, Object>) rest.getForObject("/api/component/" + cal, Map.class).get("config"));
		full.put("ComponentName", "c7b");
		full.put("Note", "n");
		assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/api/component", Map.of("id", cal, "config", full)));
		assertEquals("c7b", ((Map<?, ?>) rest.getForObject("/api/component/" + cal, Map.class).get("config")).get("ComponentName"));
		// The reset is a GET and succeeds.
		assertEquals(HttpStatus.OK, send(HttpMethod.GET, "/api/component/" + cal + "/reset", null));
		// A partial config gives a server error, yet the checks below show it was stored in place
		// of the whole config.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, send(HttpMethod.PUT, "/api/component", Map.of("id", cal, "config", Map.of("ComponentName", "c7c"))));
		MapParams saved = ComponentDao.loadComponent(cal.toString()).getConfig();
		assertEquals("c7c", saved.getString("ComponentName"));
		// Note from the full config is gone, so the stored config holds only the keys sent.
		assertNull(saved.getString("Note"));

		// delete takes the component, its row and its logs
		ComponentDao.saveComponentLog(sen, System.currentTimeMillis(), SysRuntime.getNode().getComponent(sen));
		assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/api/component/" + sen, null));
		assertNull(rest.getForObject("/api/component/" + sen, Map.class));
		assertNull(ComponentDao.loadComponent(sen.toString()));
		assertTrue(ComponentDao.getComponentLogs(sen, null, null, 0, true).isEmpty());

		// licensed calculator: made, but refused at start
		Long ps = create("/api/component", "componentType", "CAL_PHOTOSYNTHESIS", Map.of("ComponentName", "ps"));
		// Checked at once, without waiting.
		assertTrue(licenseRefused(SysLogger.Category.COMPONENT, ps));
	}

	@Test
	void operateDatumLogAndDlog() throws Exception {
		// RecordInterval 1 so log rows build up within the wait below.
		Long sen = create("/api/component", "componentType", "SEN_TMP", Map.of("ComponentName", "t8", "CcmInfoName", "WAirTemp", "RecordInterval", "1"));
		Long act = create("/api/component", "componentType", "ACT_SWT_VFN", Map.of("ComponentName", "f8", "RecordInterval", "1"));
		// operate is a GET with the id, mode, value and force in the query.
		String op = "/api/component/actuator/operate?id=" + act;
		assertEquals(Boolean.TRUE, rest.getForObject(op + "&mode=WEB&value=1", Boolean.class));
		Map<?, ?> datum = rest.getForObject("/api/component/" + act + "/datum", Map.class);
		assertEquals(1.0, datum.get("value"));
		// WEB is reported as mode 3 and Autonomy, below, as mode 1.
		assertEquals(3, datum.get("mode"));
		// The operating mode is also stored in the actuator's config.
		assertEquals("WEB", ComponentDao.loadComponent(act.toString()).getConfig().getString("ActionMode"));
		// a lower mode needs force
		assertEquals(Boolean.FALSE, rest.getForObject(op + "&mode=Autonomy", Boolean.class));
		assertEquals(Boolean.TRUE, rest.getForObject(op + "&mode=Autonomy&force=true", Boolean.class));
		assertEquals(1, rest.getForObject("/api/component/" + act + "/datum", Map.class).get("mode"));
		// a sensor takes the value as it is
		assertEquals(Boolean.TRUE, rest.getForObject("/api/component/actuator/operate?id=" + sen + "&mode=WEB&value=21", Boolean.class));
		assertEquals(21.0, rest.getForObject("/api/component/" + sen + "/datum", Map.class).get("value"));

		// Waits for at least two recorded rows of the sensor.
		waitFor(() -> rest.getForObject("/api/component/" + sen + "/log", List.class).size() >= 2);
		List<?> logs = rest.getForObject("/api/component/" + sen + "/log?limit=1&sort=desc", List.class);
		assertEquals(1, logs.size());
		assertEquals(21.0, ((Map<?, ?>) logs.get(0)).get("value"));
		// An end time long before the test finds no rows.
		assertTrue(rest.getForObject("/api/component/" + sen + "/log?end=2000-01-01T00:00:00.000Z", List.class).isEmpty());

		ResponseEntity<String> dlog = rest.getForEntity("/api/component/actuator/dlog?id=" + act, String.class);
		// The download is named after the kind, ending in "-actuator.log".
		assertTrue(dlog.getHeaders().getFirst("Content-Disposition").endsWith("-actuator.log\""));
		// Rows are split on CRLF; each holds date, time, id, name, a value with six decimals and
		// the mode, tab-separated.
		String[] rows = dlog.getBody().split("\r\n");
		for (String row : rows) {
			assertTrue(row.matches("\\d{4}/\\d\\d/\\d\\d\t\\d\\d:\\d\\d:\\d\\d\t" + act + "\tf8\t[01]\\.000000\t(WEB|Autonomy)"), row);
		}
		// At least one row records the value 1 set above.
		assertTrue(dlog.getBody().contains("\tf8\t1.000000\t"), dlog.getBody());
		String sdlog = rest.getForObject("/api/component/sensor/dlog?id=" + sen, String.class);
		// Sensor rows have no mode column; the newest row shows 21.
		assertTrue(sdlog.split("\r\n")[0].matches("\\d{4}/\\d\\d/\\d\\d\t\\d\\d:\\d\\d:\\d\\d\t" + sen + "\tt8\t21\\.000000"), sdlog);
		// no id: no download
		assertNull(rest.getForObject("/api/component/sensor/dlog", String.class));
	}

	@Test
	void logicsFilterParamsLogsAndDelete() throws Exception {
		Long fan = create("/api/component", "componentType", "ACT_SWT_VFN", Map.of("ComponentName", "f9"));
		// SortOrder 2 here and 1 for the rule below.
		Long irri = create("/api/logic", "logicType", "STD_IRRI", Map.of("LogicName", "irri", "SortOrder", "2"));
		Long rule = create("/api/logic", "logicType", "SWT_RULE",
				Map.of("LogicName", "rule", "SortOrder", "1", "LinkedActuatorIds", "[\"" + fan + "\"]"));
		List<Object> all = ids("/api/logic");
		// The list follows SortOrder, so the rule comes first.
		assertTrue(all.indexOf(rule.intValue()) < all.indexOf(irri.intValue()));
		List<Object> rules = ids("/api/logic?type=SWT_RULE");
		assertTrue(rules.contains(rule.intValue()) && !rules.contains(irri.intValue()));
		// Filtering by a component type lists the irrigation logic but not the switch rule.
		List<Object> forWindow = ids("/api/logic?componentType=ACT_POS_WIN");
		assertTrue(forWindow.contains(irri.intValue()) && !forWindow.contains(rule.intValue()));
		assertEquals("SWT_RULE", rest.getForObject("/api/logic/" + rule, Map.class).get("logicType"));
		// The params list holds key names and is filled once the logic has run, so it is polled.
		waitFor(() -> rest.getForObject("/api/logic/" + irri + "/params", List.class).contains("irriExecCount"));
		// An unknown id gives an empty list, not an error status.
		assertTrue(rest.getForObject("/api/logic/9999/params", List.class).isEmpty());
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, send(HttpMethod.POST, "/api/logic/" + rule + "/command", Map.of("command", "x")));

		// update replaces the config
		Map<String, String> conf = Map.of("LogicName", "rule2", "LinkedActuatorIds", "[\"" + fan + "\"]");
		assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/api/logic", Map.of("id", rule, "config", conf)));
		MapParams saved = LogicDao.loadLogic(rule.toString()).getConfig();
		assertEquals("rule2", saved.getString("LogicName"));
		// SortOrder is gone, so the stored config is replaced, not merged.
		assertNull(saved.getString("SortOrder"));

		// log window and limit; dlog newest first
		for (long t : new long[] {1000L, 2000L, 3000L}) {
			MapParams c = new MapParams();
			c.setLong("t", t);
			// Three rows at 1, 2 and 3 s after the epoch.
			LogicDao.saveLogicLog(rule, t, c);
		}
		String window = "/api/logic/" + rule + "/log?start=1970-01-01T00:00:01.500Z&end=1970-01-01T00:00:03.500Z";
		// The window 1.5 s .. 3.5 s holds the rows at 2000 and 3000.
		assertEquals(2, rest.getForObject(window, List.class).size());
		List<?> last = rest.getForObject(window + "&limit=1&sort=desc", List.class);
		assertEquals(1, last.size());
		// The newest row in the window; contents values come back as text.
		assertEquals("3000", ((Map<?, ?>) ((Map<?, ?>) last.get(0)).get("contents")).get("t"));
		ResponseEntity<String> dlog = rest.getForEntity("/api/logic/" + rule + "/dlog", String.class);
		// The download name ends with the logic's new name.
		assertTrue(dlog.getHeaders().getFirst("Content-Disposition").endsWith("-logic-rule2.log\""));
		String[] rows = dlog.getBody().split("\r\n");
		for (String row : rows) {
			assertTrue(row.matches("\\d{4}/\\d\\d/\\d\\d\t\\d\\d:\\d\\d:\\d\\d\t\\{.*\\}"), row);
		}
		// newest first: the seeded rows close the file
		assertTrue(rows[rows.length - 1].matches("1970/01/01\t\\d\\d:00:01\t\\{\"t\":\"1000\"\\}"), rows[rows.length - 1]);

		assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/api/logic/" + rule, null));
		assertNull(rest.getForObject("/api/logic/" + rule, Map.class));
		assertNull(LogicDao.loadLogic(rule.toString()));
		// Deleting also removes the logic's log rows.
		assertTrue(LogicDao.getLogicLogs(rule, null, null, 0, true).isEmpty());

		// licensed logic: made, but refused at start
		Long atmp = create("/api/logic", "logicType", "STD_ATMP", Map.of("LogicName", "atmp"));
		// Created and kept in the node, but not enabled.
		assertFalse(SysRuntime.getNode().getLogic(atmp).isEnabled());
		assertTrue(licenseRefused(SysLogger.Category.LOGIC, atmp));
	}

	@Test
	void dashboardsMergeAndDeleteTheirLogic() throws Exception {
		Long logic = create("/api/logic", "logicType", "SWT_RULE", Map.of("LogicName", "d10"));
		// The first dashboard names the logic through LogicId.
		Long d1 = create("/api/dashboard", "dashboardType", "GRAPH", Map.of("SortOrder", "2", "LogicId", logic.toString(), "A", "a"));
		Long d2 = create("/api/dashboard", "dashboardType", "GRAPH", Map.of("SortOrder", "1"));
		List<Object> all = ids("/api/dashboard");
		assertTrue(all.indexOf(d2.intValue()) < all.indexOf(d1.intValue()));
		// The update adds B; A remains, so dashboard configs are merged.
		assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/api/dashboard", Map.of("id", d1, "config", Map.of("B", "b"))));
		Map<?, ?> conf = (Map<?, ?>) rest.getForObject("/api/dashboard/" + d1, Map.class).get("config");
		assertEquals("a", conf.get("A"));
		assertEquals("b", conf.get("B"));
		assertNull(rest.getForObject("/api/dashboard/9999", Map.class));

		// Deleting this dashboard also removes its logic from the node and the database.
		assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/api/dashboard/" + d1, null));
		assertNull(DashboardDao.loadDashboard(d1));
		assertNull(SysRuntime.getNode().getLogic(logic));
		assertNull(LogicDao.loadLogic(logic.toString()));
		// A dashboard with no LogicId; its status is not checked.
		send(HttpMethod.DELETE, "/api/dashboard/" + d2, null);
		assertNull(DashboardDao.loadDashboard(d2));
	}

	@Test
	void workDailyAndLogWindows() throws Exception {
		// One day in milliseconds.
		long day = 86_400_000L;
		WorkDao.saveWorkDaily("W11", new Date(10 * day), Map.of("n", 1));
		WorkDao.saveWorkDaily("W11", new Date(11 * day), Map.of("n", 2));
		// Another work id on day 11, which the workId filter must leave out.
		WorkDao.saveWorkDaily("X11", new Date(11 * day), Map.of("n", 3));
		List<?> daily = rest.getForObject("/api/work/daily?workId=W11", List.class);
		assertEquals(2, daily.size());
		// Ascending by default: day 10 comes first; values come back as text.
		assertEquals("1", ((Map<?, ?>) ((Map<?, ?>) daily.get(0)).get("contents")).get("n"));
		// Descending with a limit of 1 gives day 11.
		List<?> latest = rest.getForObject("/api/work/daily?workId=W11&sort=desc&limit=1", List.class);
		assertEquals("2", ((Map<?, ?>) ((Map<?, ?>) latest.get(0)).get("contents")).get("n"));

		WorkDao.saveWorkLog("W11", 1000L, Map.of("v", 1));
		WorkDao.saveWorkLog("W11", 3000L, Map.of("v", 3));
		WorkDao.saveWorkLog("X11", 2000L, Map.of("v", 2));
		// With no filter every work log is listed, the three saved here.
		assertEquals(3, rest.getForObject("/api/work/log", List.class).size());
		// W11 from 2 s on leaves only the row at 3000; X11 is filtered out.
		List<?> logs = rest.getForObject("/api/work/log?workId=W11&start=1970-01-01T00:00:02.000Z", List.class);
		assertEquals(1, logs.size());
		assertEquals("3", ((Map<?, ?>) ((Map<?, ?>) logs.get(0)).get("contents")).get("v"));
	}

	@Test
	void crawlerLogRefusedWithoutLicenceAndMarkedCrawled() throws Exception {
		// No crawler log rows here.
		assertTrue(rest.getForObject("/crawl/log", List.class).isEmpty());
		// The PUT marks the log as crawled.
		assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/crawl/log", null));
		// The flag is read from the first stored crawler log config row.
		assertTrue(DatabaseManager.createDao(CrawlerLogConfEntity.class).queryForFirst().getIsCrawled());
	}

	/** Reads a JSON date as the controllers write it. */
	private static class ISO8601DateHolder {
		final Date date;

		ISO8601DateHolder(Object json) {
			try {
				// A zero offset written as "+00:00" is rewritten to "Z" before parsing; any parse
				// failure ends the test as an IllegalStateException.
				date = new ISO8601Date(((String) json).replace("+00:00", "Z"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}

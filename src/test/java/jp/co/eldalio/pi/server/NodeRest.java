/*
 * Test helper that drives the started service over HTTP through a TestRestTemplate. It creates
 * components and logics by posting a type and a config, changes values through the operate
 * endpoint and reads values and logic status back as JSON maps. The creating calls assert HTTP 200
 * and return the new id, which every reading call then takes. The node acts on its own threads, so
 * a test follows a set with await, polling a reading call until it holds.
 */
package jp.co.eldalio.pi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Creates components and logics through the REST API of the started service, feeds sensor values
 * the way the web page does (actuator/operate) and waits for the node to act.
 */
final class NodeRest {

	private final TestRestTemplate rest;

	NodeRest(TestRestTemplate rest) {
		this.rest = rest;
	}

	/** Config from key/value pairs; every value as the text the web page sends. */
	static Map<String, String> config(Object... kv) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i].toString(), kv[i + 1].toString());
		}
		return map;
	}

	Long component(String type, Map<String, String> config) {
		Map<String, Object> bean = new HashMap<>();
		bean.put("componentType", type);
		bean.put("config", config);
		ResponseEntity<Long> res = rest.postForEntity("/api/component", bean, Long.class);
		assertEquals(HttpStatus.OK, res.getStatusCode());
		return res.getBody();
	}

	/** A sensor that sends its value (no CCM expiry) with an info name of its own. */
	Long sensor(String type, String name) {
		return component(type, config("ComponentName", name, "CcmInfoName", name, "CcmSide", "S"));
	}

	/** A sending actuator driven by the node itself, no device behind it. */
	Long actuator(String type, String name, Object... more) {
		// The extra pairs go in first, so the name keys put after them win over any ComponentName
		// or CcmInfoName passed in more.
		Map<String, String> config = config(more);
		config.put("ComponentName", name);
		config.put("CcmInfoName", name);
		return component(type, config);
	}

	Long logic(String type, Map<String, String> config) {
		Map<String, Object> bean = new HashMap<>();
		bean.put("logicType", type);
		bean.put("config", config);
		ResponseEntity<Long> res = rest.postForEntity("/api/logic", bean, Long.class);
		assertEquals(HttpStatus.OK, res.getStatusCode());
		return res.getBody();
	}

	/** Sets a sensor value, or puts an actuator in a mode, as the web page does. */
	ResponseEntity<Boolean> operate(Long id, String mode, Integer value, boolean force) {
		// The value parameter is added only when non-null, so a call with a null value sends the
		// mode change alone.
		String url = "/api/component/actuator/operate?id=" + id + "&mode=" + mode + "&force=" + force
				+ (value != null ? "&value=" + value : "");
		return rest.getForEntity(url, Boolean.class);
	}

	void set(Long sensorId, int value) {
		// Always WEB mode without force; only the status code is checked, not the Boolean the
		// service returns.
		assertEquals(HttpStatus.OK, operate(sensorId, "WEB", value, false).getStatusCode());
	}

	Double value(Long componentId) {
		Map<?, ?> bean = rest.getForObject("/api/component/" + componentId, Map.class);
		Object val = bean.get("value");
		// JSON numbers come back as Integer or Double depending on the text, so the value goes
		// through Number; a missing or null value gives null.
		return val == null ? null : ((Number) val).doubleValue();
	}

	Map<?, ?> logicBean(Long logicId) {
		return rest.getForObject("/api/logic/" + logicId, Map.class);
	}

	Object status(Long logicId, String key) {
		return ((Map<?, ?>) logicBean(logicId).get("status")).get(key);
	}

	/** A number of the logic's status, which keeps every value as text. */
	double statusNumber(Long logicId, String key) {
		// A missing key becomes the text "null", which parseDouble rejects with
		// NumberFormatException, so an absent status fails the call.
		return Double.parseDouble(String.valueOf(status(logicId, key)));
	}

	Object[] logs(Long logicId) {
		return rest.getForObject("/api/logic/" + logicId + "/log", Object[].class);
	}

	void delete(Long logicId) {
		rest.delete("/api/logic/" + logicId);
	}

	static void await(String what, long timeoutMs, BooleanSupplier cond) {
		// Polls every 100 ms until the deadline. With a timeout of zero or less the loop never
		// runs and the call fails at once. An interrupt restores the thread's flag and ends the
		// wait in the same failure.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** True when the component's value equals v (null counts as no value). */
	boolean is(Long componentId, double v) {
		Double val = value(componentId);
		// Exact double comparison, which holds for whole values set through set(Long, int).
		return val != null && val.doubleValue() == v;
	}
}

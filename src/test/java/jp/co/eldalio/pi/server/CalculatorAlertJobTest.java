/*
 * Runs the whole Spring Boot service on a random port and drives it through NodeRest, which wraps
 * TestRestTemplate calls. Those calls create sensors, actuators and calculators, set sensor
 * values, operate actuators and read values. Most calculators compute every second with no delay,
 * and the tests poll with await until the expected value appears. Where the REST view is not
 * enough, the test checks the running node through SysRuntime. The expected values are traced from
 * the sensor values in the comments below.
 */
package jp.co.eldalio.pi.server;

import static jp.co.eldalio.pi.server.NodeRest.await;
import static jp.co.eldalio.pi.server.NodeRest.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.calculator.CalculatorComponent;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.util.DateTimeUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Calculators and the rule-based alert created through /api/component on the started service
 * (production mode), computing from sensors fed as the web page does.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CalculatorAlertJobTest {

	@Autowired
	private TestRestTemplate rest;

	private NodeRest node;

	@BeforeAll
	static void prepare() throws Exception {
		NodeTestSupport.prepare();
	}

	@BeforeEach
	void client() {
		// A new client for each test over the injected template.
		node = new NodeRest(rest);
	}

	/** A calculator computing every second from the start. */
	private Long calculator(String type, String name, Object... more) {
		// config turns alternating key and value arguments into a map; the fixed keys put
		// afterwards override any of the same name given in more.
		Map<String, String> config = config(more);
		config.put("ComponentName", name);
		config.put("CcmInfoName", name);
		config.put("SensInterval", "1");
		config.put("SensDelay", "0");
		return node.component(type, config);
	}

	@Test
	void calculatorsComputeFromTheirSources() {
		Long a = node.sensor("SEN_TMP", "CalcA");
		Long b = node.sensor("SEN_TMP", "CalcB");
		Long pump = node.actuator("ACT_SWT", "CalcPump");
		node.set(a, 10);
		node.set(b, 4);
		// Left b = 4 minus right a = 10 gives -6; the abs variant of the same subtraction gives 6.
		Long minus = calculator("CAL_BASIC_OPERATION", "Minus", "CalcLeftId", b, "CalcRightId", a, "CalcOperation", "-");
		Long abs = calculator("CAL_BASIC_OPERATION", "Abs", "CalcLeftId", b, "CalcRightId", a, "CalcOperation", "-",
				"CalcAbsMode", true);
		// The targets are a JSON array of ids, so the mean is (10 + 4) / 2 = 7.
		Long mean = calculator("CAL_MP_MEAN", "Mean", "CalcTargetId", "[\"" + a + "\",\"" + b + "\"]");
		Long timeMean = calculator("CAL_TIME_MEAN", "TimeMean", "CalcTargetId", a);
		Long integ = calculator("CAL_INTEGRATION", "Integ", "CalcTargetId", a);
		// Time is integrated only while raw a >= 5 holds, the single rule of an AND.
		Long integTime = calculator("CAL_INTEGRATION_TIME", "IntegTime", "RuleEvalType", "AND",
				"RuleEvalId-1", a, "RuleEvalCheck-1", "RAW", "RuleEvalSign-1", "GE", "RuleEvalValue-1", 5);
		Long count = calculator("CAL_ACTION_COUNT", "Count", "CalcTargetId", pump);
		// heat lost through the 860 m2 cover of the default 20 x 25 x 4 m house, per m2 of floor
		Long heat = calculator("CAL_HOUSE_ENERGY", "Heat", "CalcType", "HeatTransfer", "InAirTempSensorId", a,
				"WAirTempSensorId", b);
		Long photo = calculator("CAL_PHOTOSYNTHESIS", "Photo", "TempSensorId", a);

		await("basic operation", 5_000, () -> node.is(minus, -6) && node.is(abs, 6));
		await("multipoint mean", 5_000, () -> node.is(mean, 7));
		// Adding 10 on each run reaches 20 after two runs.
		await("integration over two runs", 5_000, () -> node.value(integ) != null && node.value(integ) >= 20);
		await("time integrated while the rule holds", 5_000, () -> node.value(integTime) != null && node.value(integTime) >= 2);
		node.set(a, 20);
		// With a = 20, 4 - 20 = -16 and (20 + 4) / 2 = 12.
		await("new sources", 5_000, () -> node.is(minus, -16) && node.is(mean, 12));
		// With inside 20 and outside 4 the difference is 16, and 6.4 * 16 * 0.6 * 860 / 500 =
		// 105.6768, spread over the 500 m2 floor of 20 x 25 m.
		await("heat transfer", 5_000, () -> Math.abs(node.value(heat) - 6.4 * (20 - 4) * 0.6 * 860 / 500) < 0.01);
		// the time mean weighs every run: above 10, below 20
		double tm = node.value(timeMean);
		// The earlier runs at 10 and the later runs at 20 pull a time-weighted mean strictly
		// between the two.
		assertTrue(tm > 10 && tm < 20, "time mean " + tm);
		// two switch-ons, each counted once however long it stays on
		for (int i = 0; i < 2; i++) {
			// Each on period lasts 1.5 s, over at least one compute run, so a count of 2 shows
			// that an on period is counted once rather than once per run.
			node.operate(pump, "WEB", 1, false);
			sleep(1_500);
			node.operate(pump, "WEB", 0, false);
			sleep(1_500);
		}
		assertEquals(2.0, node.value(count));
		// the rule stops matching: the integrated time stands still
		node.set(a, 1);
		sleep(1_200);
		// Waits past one compute interval first, so the run that still saw a >= 5 has finished
		// before the sample is taken.
		double held = node.value(integTime);
		sleep(2_000);
		// Exact equality: no time at all is added while a = 1 fails the rule.
		assertEquals(held, node.value(integTime));

		// the photosynthesis calculator is licensed: refused, no value
		assertFalse(((CalculatorComponent) SysRuntime.getNode().getComponent(photo)).isEnabled());
		assertNull(node.value(photo));
	}

	@Test
	void previousModeCarriesOverYesterdaysValue() throws Exception {
		Long a = node.sensor("SEN_TMP", "PrevSrc");
		node.set(a, 3);
		// The source is 3 and runs are an hour apart, so a value of 7 can only come from the
		// carried-over record.
		Long calc = node.component("CAL_MP_MEAN", config("ComponentName", "PrevMean", "CcmInfoName", "PrevMean",
				"SensInterval", 3600, "SensDelay", 0, "PreviousMode", true, "CalcTargetId", "[\"" + a + "\"]"));
		sleep(1_000);
		// an older previous-day record, and the value saved yesterday evening before a stop over midnight
		long midnight = DateTimeUtils.getMidnight(new Date()).getTime();
		// The yesterday record is dated 26 h before midnight, older than the previous day; the
		// today record with 7 is dated 20:00 the evening before.
		WorkDao.saveWorkData(calc + CalculatorComponent.WORK_YESTERDAY, midnight - 26 * 3_600_000L, 5);
		WorkDao.saveWorkData(calc + CalculatorComponent.WORK_TODAY, midnight - 4 * 3_600_000L, 7);
		// The restart reloads the work records, and the expected 7 is the evening's today record,
		// not the older 5.
		SysRuntime.getNode().getComponent(calc).restart();
		await("carried-over value", 5_000, () -> node.is(calc, 7));
	}

	@Test
	void ruleAlertRaisesHoldsAndClears() {
		Long temp = node.sensor("SEN_TMP", "AlertTemp");
		node.set(temp, 25);
		// raised at 30 or above, cleared at 20 or below
		Long alert = calculator("ALT_RULE", "HotAlert",
				"RuleEvalType", "AND", "RuleEvalId-1", temp, "RuleEvalCheck-1", "RAW", "RuleEvalSign-1", "GE",
				"RuleEvalValue-1", 30,
				"RuleEvalType-1", "AND", "RuleEvalId-1-1", temp, "RuleEvalCheck-1-1", "RAW", "RuleEvalSign-1-1", "LE",
				"RuleEvalValue-1-1", 20);
		// Rule 1 raises the alert and nested rule 1-1 clears it, so between 20 and 30 the last
		// state holds; a new alert at 25 starts off.
		await("alert off", 5_000, () -> node.is(alert, 0));
		node.set(temp, 35);
		await("alert raised", 5_000, () -> node.is(alert, 1));
		node.set(temp, 25);
		// Back at 25 for 2.5 s, over two compute runs, the alert must stay raised.
		sleep(2_500);
		assertTrue(node.is(alert, 1), "held until the end rule matches");
		node.set(temp, 15);
		await("alert cleared", 5_000, () -> node.is(alert, 0));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it, so later sleeps return at
			// once.
			Thread.currentThread().interrupt();
		}
	}
}

/*
 * Drives control logics end to end through the NodeRest wrapper against the server started on a
 * random port, using sensors and actuators that need no device. Each test makes its own
 * components, sets sensor values, creates logics from key/value configs, then polls with await
 * until actuator values, logic status fields or logs reach the expected state. Every logic a test
 * makes is deleted at the end through stopCleanly, which also checks the in-process runtime and
 * the REST view. NodeTestSupport.prepare runs once for the class, and a fresh NodeRest is built
 * before each test around the injected client.
 */
package jp.co.eldalio.pi.server;

import static jp.co.eldalio.pi.server.NodeRest.await;
import static jp.co.eldalio.pi.server.NodeRest.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.logic.ControlLogic;
import jp.co.eldalio.pi.logic.std.curtain.StdCurtainLogic;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

/**
 * Control logics created through /api/logic on the started service (production mode, no
 * licence), acting on sensors and actuators that need no device.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LogicJobTest {

	/**
	 * Client bound to the random port; NodeRest wraps it, and it is also used directly for raw
	 * GETs in the curtain test and in stopCleanly.
	 */
	@Autowired
	private TestRestTemplate rest;

	/**
	 * Rebuilt before each test by client(), so no wrapper state carries from one test to the next.
	 */
	private NodeRest node;

	@BeforeAll
	static void prepare() throws Exception {
		// Runs once, before any test in this class.
		NodeTestSupport.prepare();
	}

	@BeforeEach
	void client() {
		node = new NodeRest(rest);
	}

	@Test
	void ruleLogicsMatchRulesAndStepPosition() {
		Long temp = node.sensor("SEN_TMP", "RuleTemp");
		Long fan = node.actuator("ACT_SWT_VFN", "RuleFan");
		// Short full open and close times with no reverse wait, so each step move can end within
		// the awaits below.
		Long window = node.actuator("ACT_POS_WIN", "RuleWin", "FullOpenTime", 4, "FullCloseTime", 4, "ReverseWaitTime", 0, "GapCorrection", false);
		// fed by CCM: it takes no ports, yet moves on after its first step
		Long ccmWindow = node.actuator("ACT_POS_WIN", "RuleCcmWin", "FullOpenTime", 4, "FullCloseTime", 4, "ReverseWaitTime", 0, "GapCorrection", false, "DataSource", "CCM");
		// Set before the logics exist, so 30 already satisfies both 30 >= 25 checks on their first
		// run.
		node.set(temp, 30);
		// ON at 25 or above, OFF at 20 or below, between them the last output holds
		Long swt = node.logic("SWT_RULE", config("LogicName", "rule-swt", "ExecuteInterval", 1,
				"LinkedActuatorIds", "[\"" + fan + "\"]",
				"StartType-1", "NONE", "EndType-1", "NONE", "ConditionName-1", "hot", "ActionType-1", "ON",
				"RuleEvalType-1", "AND", "RuleEvalId-1-1", temp, "RuleEvalCheck-1-1", "RAW",
				"RuleEvalSign-1-1", "GE", "RuleEvalValue-1-1", 25,
				"StartType-2", "NONE", "EndType-2", "NONE", "ConditionName-2", "cool", "ActionType-2", "OFF",
				"RuleEvalType-2", "AND", "RuleEvalId-2-1", temp, "RuleEvalCheck-2-1", "RAW",
				"RuleEvalSign-2-1", "LE", "RuleEvalValue-2-1", 20));
		// to 80 % in steps of at most 30 % while it is 25 or above
		Long pos = node.logic("POS_RULE", config("LogicName", "rule-pos", "ExecuteInterval", 1,
				"LinkedActuatorIds", "[\"" + window + "\",\"" + ccmWindow + "\"]",
				"StartType-1", "NONE", "EndType-1", "NONE", "Position-1", 80, "PositionStep-1", 30,
				"RuleEvalType-1", "AND", "RuleEvalId-1-1", temp, "RuleEvalCheck-1-1", "RAW",
				"RuleEvalSign-1-1", "GE", "RuleEvalValue-1-1", 25));

		// Rule 1 ("hot") matches at 30, so the fan is switched to 1.
		await("fan on", 10_000, () -> node.is(fan, 1));
		assertEquals("hot", node.status(swt, "ConditionName"));
		// Steps of at most 30 from 0 give 30, then 60, then 80, since 60 + 30 = 90 would pass the
		// target of 80.
		await("window at 80", 15_000, () -> node.is(window, 80));
		// Only 5 s more, as this window is driven by the same logic alongside the first one.
		await("CCM window at 80", 5_000, () -> node.is(ccmWindow, 80));
		List<String> ctrl = new ArrayList<>();
		for (Object log : node.logs(pos)) {
			// Each log entry is a map whose "contents" map holds the output under CTRL;
			// String.valueOf turns a missing key into "null" rather than failing here.
			ctrl.add(String.valueOf(((Map<?, ?>) ((Map<?, ?>) log).get("contents")).get("CTRL")));
		}
		// Only the first three outputs are checked; later runs that hold 80 may add more entries.
		assertEquals(List.of("30", "60", "80"), ctrl.subList(0, 3));

		// 22 lies between 20 and 25, so neither rule matches and the 2.5 s sleep lets the logic
		// run again without a change.
		node.set(temp, 22);
		sleep(2_500);
		assertTrue(node.is(fan, 1), "between the rules the fan keeps its state");
		// 18 <= 20 matches rule 2, whose action is OFF.
		node.set(temp, 18);
		await("fan off", 10_000, () -> node.is(fan, 0));
		assertEquals("cool", node.status(swt, "ConditionName"));
		// The status reports the value rule 2's first check read, here the raw sensor value 18.
		assertEquals(18.0, node.statusNumber(swt, "RuleEvalCheckValue-2-1"), 0.001);

		// Deleting also checks that the logic left the node and its executor was shut down.
		stopCleanly(swt);
		stopCleanly(pos);
	}

	@Test
	void pidLogicsFollowTargetWithinLimits() {
		Long temp = node.sensor("SEN_TMP", "PidTemp");
		Long fan = node.actuator("ACT_SWT_VFN", "PidFan");
		Long window = node.actuator("ACT_POS_WIN", "PidWin", "FullOpenTime", 4, "FullCloseTime", 4, "ReverseWaitTime", 0, "GapCorrection", false);
		// 25 is 5 above the target of 20 set in the shared PID keys below.
		node.set(temp, 25);
		// target 20, P band 10: 5 above the target gives 50 %
		Object[] pid = {"ExecuteInterval", 1, "PidRelateId", temp, "PidBandP", 10,
				"StartType-1", "FIXED_TIME", "StartHour-1", 0, "StartMinute-1", 0, "PidTarget-1", 20};
		// The shared PID keys are extended with the switch-only keys; the switch time scales
		// between the 2 s minimum and 6 s maximum by the rate, then rests 3 s.
		Long swt = node.logic("SWT_PID", config(append(pid, "LogicName", "pid-swt",
				"LinkedActuatorIds", "[\"" + fan + "\"]",
				"PidSwitchIntervalMin-1", 2, "PidSwitchIntervalMax-1", 6, "PidSleepInterval-1", 3)));
		// The position logic takes the same PID keys and clamps its output to 0..100.
		Long pos = node.logic("POS_PID", config(append(pid, "LogicName", "pid-pos",
				"LinkedActuatorIds", "[\"" + window + "\"]",
				"PidPositionMin-1", 0, "PidPositionMax-1", 100)));

		await("fan on", 10_000, () -> node.is(fan, 1));
		// Rate 50 comes from (25 - 20) / 10 = 0.5 of the P band.
		assertEquals(50.0, node.statusNumber(swt, "CTRL_RATE"), 0.001);
		assertEquals(20.0, node.statusNumber(swt, "TARGET"), 0.001);
		// 50 % maps to 2 + (6 - 2) * 0.5 = 4 s on, then 3 s rest
		assertEquals("4", String.valueOf(node.status(swt, "SWT_TIME")));
		// The position logic turns the same 50 % rate into a window position of 50.
		await("window at 50", 15_000, () -> node.is(window, 50));
		// Once the 4 s on time has passed, the fan goes off for its rest.
		await("fan off after its on time", 10_000, () -> node.is(fan, 0));

		// far above the target: the output is held at 100 %
		node.set(temp, 60);
		// 60 is 40 above the target, (60 - 20) / 10 = 400 %, which is clamped to 100.
		await("rate at 100", 10_000, () -> node.statusNumber(pos, "CTRL_RATE") == 100.0);
		await("window open", 15_000, () -> node.is(window, 100));
		// below the target the deviation is on the wrong side: 0 %
		node.set(temp, 10);
		// 10 gives a deviation of -10, and a rate of 0 % closes the window.
		await("rate at 0", 10_000, () -> node.statusNumber(pos, "CTRL_RATE") == 0.0);
		await("window closed", 15_000, () -> node.is(window, 0));

		stopCleanly(swt);
		stopCleanly(pos);
	}

	@Test
	void irrigationRunsSequenceStepsOnRadiation() {
		Long rad = node.sensor("SEN_RAD", "IrriRad");
		Long main = node.actuator("ACT_SWT_IRR", "IrriMain");
		Long valve1 = node.actuator("ACT_SWT_IRR", "IrriV1");
		Long valve2 = node.actuator("ACT_SWT_IRR", "IrriV2");
		// One sequence of two steps, each watering 2 s with no overlap, behind the main valve and
		// with no start delay.
		Long irri = radiationIrrigation("irri", rad, "SeqId-1", 1, "SeqName-1", "beds", "SeqMainValveIds-1", "[\"" + main + "\"]", "SeqDelayTime-1", 0,
				"SeqComponentIds-1-1", "[\"" + valve1 + "\"]", "SeqIrrigationTime-1-1", 2, "SeqOverlapTime-1-1", 0,
				"SeqComponentIds-1-2", "[\"" + valve2 + "\"]", "SeqIrrigationTime-1-2", 2, "SeqOverlapTime-1-2", 0);
		// Nothing is open before the radiation starts to add up.
		assertTrue(node.is(valve1, 0) && node.is(valve2, 0));
		// a reading of 1000 (kW/m2) adds 1.0 MJ/m2 a run: the third run crosses 2.5 and starts the sequence
		node.set(rad, 1000);

		// Records each valve state that held for two polls in a row, until all close again.
		List<String> seen = valveStatesUntilClosed(main, valve1, valve2);
		// main and valve 1, then valve 2 alone with the main valve, then all closed
		assertEquals(List.of("000", "110", "101", "000"), seen);
		Map<?, ?> bean = node.logicBean(irri);
		Map<?, ?> params = (Map<?, ?>) bean.get("params");
		// One sequence run; the total time is 2 + 2 = 4 s of the two steps.
		assertEquals(1, ((Number) params.get("irriExecCount")).intValue());
		assertEquals(4, ((Number) params.get("irriTotalTime")).intValue());
		boolean logged = false;
		for (Object log : node.logs(irri)) {
			// True once any log entry's contents carry the radiation task type.
			logged |= "IRRI_RAD".equals(((Map<?, ?>) ((Map<?, ?>) log).get("contents")).get("IrriTaskType"));
		}
		assertTrue(logged);
		stopCleanly(irri);
	}

	@Test
	void irrigationKeepsTheMainValveOpenThroughTheLastOverlap() {
		Long rad = node.sensor("SEN_RAD", "OverlapRad");
		Long main = node.actuator("ACT_SWT_IRR", "OverlapMain");
		Long valve = node.actuator("ACT_SWT_IRR", "OverlapV1");
		// A single step watering 2 s with an overlap of 4 s.
		Long irri = radiationIrrigation("irri-overlap", rad, "SeqId-1", 1, "SeqName-1", "overlap",
				"SeqMainValveIds-1", "[\"" + main + "\"]", "SeqDelayTime-1", 0,
				"SeqComponentIds-1-1", "[\"" + valve + "\"]", "SeqIrrigationTime-1-1", 2, "SeqOverlapTime-1-1", 4);
		node.set(rad, 1000);
		// the valve's overlap runs with the main valve open
		assertEquals(List.of("00", "11", "00"), valveStatesUntilClosed(main, valve));
		// Also removes the logic so it cannot fire again in later tests.
		stopCleanly(irri);
	}

	/** An irrigation logic started by radiation from rad; equal start and end keep its slot open all day. */
	private Long radiationIrrigation(String name, Long rad, Object... sequence) {
		// Sequence 1 is the one started by radiation; the threshold of 2.5 is crossed on the third
		// run at a reading of 1000.
		Map<String, String> config = config("LogicName", name, "ExecuteInterval", 1,
				"RadStartType", "FIXED_TIME", "RadStartHour", 0, "RadStartMinute", 0,
				"RadEndType", "FIXED_TIME", "RadEndHour", 0, "RadEndMinute", 0,
				"RadSensorId", rad, "RadThreshold", 2.5, "RadSeqId", 1, "RadIrriRate", 100, "WaitInterval", 60);
		// The sequence keys are added after the base keys, so any key given in both takes the
		// sequence's value.
		config.putAll(config(sequence));
		return node.logic("STD_IRRI", config);
	}

	/**
	 * The states of the valves, one digit each, as they stand for two polls running (the reads are
	 * not taken at once), until all are closed again.
	 */
	private List<String> valveStatesUntilClosed(Long... valves) {
		List<String> seen = new ArrayList<>();
		// A one-element array so the lambda can replace the last seen state.
		String[] last = {""};
		await("sequence done", 20_000, () -> {
			StringBuilder state = new StringBuilder();
			for (Long valve : valves) {
				// Each value is cut to an int digit, e.g. 1.0 becomes "1", so the state for three
				// valves reads like "110".
				state.append((int) node.value(valve).doubleValue());
			}
			// A state is recorded only when it equals the previous poll and differs from the last
			// recorded one, so polls "000", "000", "110", "110", "110" record just "000", "110".
			if (state.toString().equals(last[0]) && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(last[0]))) {
				seen.add(last[0]);
			}
			last[0] = state.toString();
			// Ends once at least two states are recorded and the newest is all zeros, so the
			// closed state seen before the sequence starts does not end it; 20 s in all.
			return seen.size() > 1 && seen.get(seen.size() - 1).equals("0".repeat(valves.length));
		});
		return seen;
	}

	@Test
	void curtainLogicRunsWhileLicensedLogicsAreRefused() {
		Long temp = node.sensor("SEN_TMP", "LicTemp");
		Long heater = node.actuator("ACT_SWT_HET", "LicHeater");
		Long curtain = node.actuator("ACT_POS_CTN", "LicCurtain", "FullOpenTime", 4, "FullCloseTime", 4, "ReverseWaitTime", 0, "GapCorrection", false);
		// A cold house, so a heating logic would switch the heater on if it ran.
		node.set(temp, 0);
		String linked = "[\"" + heater + "\"]";
		// These three types are created and stored, but are not enabled here without a licence.
		List<Long> licensed = List.of(
				node.logic("STD_ATMP", config("LogicName", "atmp", "LinkedActuatorIds", linked, "TempSensorId", temp)),
				node.logic("ADV_PHOTOSYN", config("LogicName", "psyn", "LinkedActuatorIds", linked)),
				node.logic("ADV_MEANTEMP", config("LogicName", "mean", "LinkedActuatorIds", linked, "TempSensorId", temp,
						"TempMin-1", 15, "TempMin-2", 15)));
		String crtn = "[\"" + curtain + "\"]";
		// The curtain logic and its heat-retention and light-shielding parts all drive the same
		// curtain and read the same sensor.
		Long std = node.logic("STD_CRTN", config("LogicName", "crtn", "ExecuteInterval", 1, "LinkedActuatorIds", crtn,
				"ThCrtnLinkedActuatorIds", crtn, "LsCrtnLinkedActuatorIds", crtn, "ThCrtnTempSensorId", temp));

		for (Long id : licensed) {
			// Checked on the in-process runtime, not through REST.
			assertFalse(SysRuntime.getNode().getLogic(id).isEnabled(), "refused without a licence");
		}
		StdCurtainLogic curtainLogic = (StdCurtainLogic) SysRuntime.getNode().getLogic(std);
		assertTrue(curtainLogic.isEnabled());
		// The curtain logic itself runs while both of its parts stay disabled.
		assertFalse(curtainLogic.getThCurtainLogic().isEnabled(), "heat-retention part is licensed");
		assertFalse(curtainLogic.getLsCurtainLogic().isEnabled(), "light-shielding part is licensed");
		// Leaves time for a run that would heat if any refused logic were running.
		sleep(2_500);
		assertTrue(node.is(heater, 0), "a cold house heats only with a licence");

		// by hand and back to Autonomy: the linked curtain logic has no value of its own to apply
		assertEquals(Boolean.TRUE, node.operate(curtain, "WEB", 30, false).getBody());
		// Back to Autonomy with no value and force set.
		assertEquals(HttpStatus.OK, node.operate(curtain, "Autonomy", null, true).getStatusCode());
		assertEquals("Autonomy", rest.getForObject("/api/component/" + curtain, Map.class).get("mode"));
		stopCleanly(std);
	}

	/** Deleting a logic stops it: it leaves the node and its executor is shut down. */
	private void stopCleanly(Long logicId) {
		// Taken before deleting, since afterwards the node no longer returns it and its executor
		// could not be checked.
		ControlLogic logic = SysRuntime.getNode().getLogic(logicId);
		node.delete(logicId);
		assertNull(SysRuntime.getNode().getLogic(logicId));
		assertNull(logic.getExecutor(), "executor shut down");
		// The REST view of a deleted logic has no body.
		assertNull(rest.getForObject("/api/logic/" + logicId, Map.class));
	}

	private static Object[] append(Object[] a, Object... b) {
		// copyOf pads with nulls, then the tail is filled from b: 12 entries plus 6 give 18.
		Object[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of failing the test.
			Thread.currentThread().interrupt();
		}
	}
}

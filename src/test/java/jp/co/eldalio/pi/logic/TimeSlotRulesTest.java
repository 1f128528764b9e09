/*
 * Tests ComplexLogicCondition time slots. slot() writes start and end keys into one shared
 * MapParams, suffixed with the condition id, and each condition is built from that config and
 * judged with isMatched at fixed times in the default zone. A cascaded condition with no end
 * writes the next condition's start into its own end keys, so the config is read only after all
 * three are built. Separate tests check SolarCalculator sunrise in a half-hour zone and the wind
 * limit defaults that AirTempLogicBase sets on its first init.
 */
package jp.co.eldalio.pi.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jp.co.eldalio.pi.core.SolarCalculator;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.junit.jupiter.api.Test;

/**
 * The time-slot rules the logics rest on: inclusive bounds, slots across midnight, equal bounds,
 * weekdays, sun times, and the cascade by which each complex condition ends where the next one
 * starts; and the wind limits of the air-temperature logics.
 */
class TimeSlotRulesTest {

	private static Date at(int hour, int minute, int second) {
		// Builds a time of day on one fixed day in the default zone, so only the hour, minute and
		// second vary between checks.
		return new GregorianCalendar(2026, Calendar.JUNE, 10, hour, minute, second).getTime();
	}

	private static ComplexLogicCondition condition(int id, boolean cascade, MapParams config) {
		ComplexLogicCondition cnd = new ComplexLogicCondition(id, cascade);
		cnd.init(config);
		return cnd;
	}

	/**
	 * When endType is null no end keys are written, which leaves the end to the cascade.
	 */
	private static void slot(MapParams config, int id, String type, int hour, String endType, int endHour) {
		config.setString("StartType-" + id, type);
		config.setInt("StartHour-" + id, hour);
		config.setInt("StartMinute-" + id, 0);
		if (endType != null) {
			config.setString("EndType-" + id, endType);
			config.setInt("EndHour-" + id, endHour);
			config.setInt("EndMinute-" + id, 0);
		}
	}

	@Test
	void boundsAreInclusiveAndSlotsMayCrossMidnight() {
		MapParams config = new MapParams();
		slot(config, 1, "FIXED_TIME", 6, "FIXED_TIME", 18);
		slot(config, 2, "FIXED_TIME", 22, "FIXED_TIME", 6);
		// Start equal to end, used for the whole-day rule below.
		slot(config, 3, "FIXED_TIME", 9, "FIXED_TIME", 9);
		// Type NONE gives a condition with no slot at all.
		slot(config, 4, "NONE", 0, "NONE", 0);
		ComplexLogicCondition day = condition(1, false, config);
		ComplexLogicCondition night = condition(2, false, config);
		ComplexLogicCondition equal = condition(3, false, config);
		ComplexLogicCondition none = condition(4, false, config);

		// Both bounds are inclusive to the second: 06:00:00 and 18:00:00 match, while one second
		// outside either does not.
		assertTrue(day.isMatched(at(6, 0, 0)));
		assertTrue(day.isMatched(at(18, 0, 0)));
		assertFalse(day.isMatched(at(5, 59, 59)));
		assertFalse(day.isMatched(at(18, 0, 1)));

		// The 22-to-6 slot wraps past midnight: 23:00 and 05:00 are inside it, noon is not.
		assertTrue(night.isMatched(at(23, 0, 0)));
		assertTrue(night.isMatched(at(5, 0, 0)));
		assertFalse(night.isMatched(at(12, 0, 0)));

		// equal bounds: the whole day, unless the condition refuses equal bounds
		assertTrue(equal.isMatched(at(3, 0, 0)));
		// Changes the slot in place, so the next isMatched on the same condition sees the change.
		equal.getTimeSlot().setValidEquals(false);
		assertFalse(equal.isMatched(at(3, 0, 0)));

		// no start type: no slot, matched at any time
		assertFalse(none.isEnabled());
		assertTrue(none.isMatched(at(12, 0, 0)));
	}

	@Test
	void cascadedConditionsEndWhereTheNextStarts() {
		MapParams config = new MapParams();
		slot(config, 1, "FIXED_TIME", 6, null, 0);
		slot(config, 2, "FIXED_TIME", 12, null, 0);
		slot(config, 3, "FIXED_TIME", 18, null, 0);
		ComplexLogicCondition morning = condition(1, true, config);
		ComplexLogicCondition afternoon = condition(2, true, config);
		ComplexLogicCondition night = condition(3, true, config);

		// Condition 1 had no end, so the cascade wrote condition 2's start hour into its end, as a
		// string in the shared config.
		assertEquals("12", config.getString("EndHour-1"));
		assertEquals("18", config.getString("EndHour-2"));
		// the last slot closes the day where the first one opens
		assertEquals("6", config.getString("EndHour-3"));
		// Morning therefore runs 6 to 12, afternoon 12 to 18 and night 18 to 6.
		assertTrue(morning.isMatched(at(7, 0, 0)));
		assertFalse(morning.isMatched(at(13, 0, 0)));
		assertTrue(afternoon.isMatched(at(13, 0, 0)));
		assertTrue(night.isMatched(at(2, 0, 0)));
		assertFalse(night.isMatched(at(7, 0, 0)));
	}

	@Test
	void overnightSlotAfterMidnightBelongsToItsStartDay() {
		MapParams config = new MapParams();
		slot(config, 1, "FIXED_TIME", 22, "FIXED_TIME", 6);
		// The weekdays are a JSON array of Calendar day numbers; here only Friday is allowed.
		config.setString("DayOfWeek-1", "[\"" + Calendar.FRIDAY + "\"]");
		ComplexLogicCondition fridayNight = condition(1, false, config);
		// 2026-06-12 is a Friday
		assertTrue(fridayNight.isMatched(new GregorianCalendar(2026, Calendar.JUNE, 12, 23, 0, 0).getTime()));
		// 03:00 the next day still matches because the part after midnight is judged by the day
		// the slot started, while 03:00 on the Friday itself belongs to the previous day's slot
		// and fails.
		assertTrue(fridayNight.isMatched(new GregorianCalendar(2026, Calendar.JUNE, 13, 3, 0, 0).getTime()));
		assertFalse(fridayNight.isMatched(new GregorianCalendar(2026, Calendar.JUNE, 12, 3, 0, 0).getTime()));
	}

	@Test
	void sunTimesKeepAHalfHourZoneOffset() {
		// A zone offset of 5:30 catches any rounding of the offset to whole hours, which would
		// move sunrise by 30 minutes.
		TimeZone kolkata = TimeZone.getTimeZone("Asia/Kolkata");
		Calendar cal = new GregorianCalendar(kolkata);
		cal.clear();
		cal.set(2024, Calendar.MARCH, 20, 12, 0);
		// New Delhi at the equinox rises at about 06:25 local time
		cal.setTime(SolarCalculator.calculate(cal.getTime(), kolkata, 28.61, 77.21, 0).getRiseTime());
		int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		// Five minutes of tolerance allows for approximation but still fails on a half-hour error.
		assertTrue(Math.abs(minutes - (6 * 60 + 25)) <= 5, "sunrise at " + minutes / 60 + ":" + minutes % 60);
	}

	@Test
	void windLimitsHaveTheirDefaultsFromTheFirstInit() throws Exception {
		AirTempLogicBase<AirTempCondition> logic = new AirTempLogicBase<AirTempCondition>(1L) {
			@Override
			protected AirTempCondition createCondition(int id) {
				return new AirTempCondition(id);
			}
		};
		// A fresh logic with no config must get 5, 8 and 10 as its two warning speeds and its
		// alert speed.
		logic.onInit();
		assertEquals(5.0, logic.getWindSpeedWarn1());
		assertEquals(8.0, logic.getWindSpeedWarn2());
		assertEquals(10.0, logic.getWindSpeedAlert());
	}
}

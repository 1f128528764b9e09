/*
 * Lists the kinds of time a setting can refer to: none, fixed, sunrise, sunset, culmination.
 */
package jp.co.eldalio.pi.core;

public enum TimeType {
    NONE,
    FIXED_TIME,
    SUNRISE,
    SUNSET,
    CULMINATION,
}

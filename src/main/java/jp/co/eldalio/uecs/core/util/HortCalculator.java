/*
 * Derives moisture quantities from air temperature and relative humidity. getSWVP is the base: it
 * converts a Celsius temperature to Kelvin and evaluates an exponential formula for saturation
 * vapour pressure in pascals. getWVP scales that by relative humidity in percent, and the absolute
 * humidity, humidity deficit, dew point and psychrometer methods build on those two. All methods
 * are static and keep no state.
 */
package jp.co.eldalio.uecs.core.util;

public class HortCalculator {

    // 0度[K]
    private static final double ZERO_C = 273.15D;

    private HortCalculator() {
    }

    /**
     * 気温を与え、飽和水蒸気圧を算出する。
     *
     * @param temp
     *            気温[℃]
     * @return 飽和水蒸気圧[Pa]
     */
    public static double getSWVP(double temp) {
        double _temp = temp + ZERO_C;
        double pascal = Math.pow(2.71828182845904D,
                (-6096.938500D * Math.pow(_temp, -1D))
                        + (21.2409642D)
                        - (2.711193D * Math.pow(10D, -2D) * _temp)
                        + (1.673952D * Math.pow(10D, -5D) * Math.pow(_temp, 2D))
                        + (2.433502D * Math.log(_temp)));

        return pascal;
    }

    /**
     * Humidity is in percent, so 60 gives 0.6 times the saturation pressure; values above 100 are
     * not clamped.
     */
    public static double getWVP(double temp, double humid) {

        // 湿度100パーセント時の飽和水蒸気圧
        double swvp = getSWVP(temp);

        // 実際の湿度での水蒸気圧
        double wvp = (humid * swvp) / 100D;

        return wvp;
    }

    public static double getAbsoluteHumidity(double temp, double humid) {

        double wvp = getWVP(temp, humid);
        // Dividing by the Kelvin temperature makes the result fall as temperature rises at the
        // same vapour pressure.
        double result = 2.17D * wvp / (temp + ZERO_C);

        return result;
    }

    public static double getHumidityDeficit(double temp, double humid) {
        // Equals getAbsoluteHumidity at 100 percent minus getAbsoluteHumidity at humid, computed
        // in one step from the missing fraction (100 - humid) / 100.
        return 2.17D * ((100D - humid) / 100D * getSWVP(temp) / (temp + ZERO_C));
    }

    public static double getDewPoint(double temp, double humid) {

        // 実際の相対湿度での水蒸気圧
        double wvp = getWVP(temp, humid);

        // A polynomial in the logarithm of the pressure ratio; humid 0 makes the vapour pressure
        // 0, the logarithm negative infinity and the result NaN.
        double result = (13.715D * Math.log(wvp / 611.213D))
                + (0.8426199999999999D * Math.pow(Math.log(wvp / 611.213D), 2))
                + (0.019048D * Math.pow(Math.log(wvp / 611.213D), 3))
                + (0.0078158D * Math.pow(Math.log(wvp / 611.213D), 4));

        return result;
    }

    // wet_temp: 湿球温度, dry_temp: 乾球温度
    public static double getPsychrometerHumidity(double dry_temp, double wet_temp) {

        // The coefficient switches at a wet-bulb temperature of 0 degrees, and the smaller value
        // applies at or below zero.
        double a = (wet_temp <= 0) ? 0.000583D : 0.000662D;
        double swp = (getSWVP(wet_temp) - a * 101325D * (dry_temp - wet_temp)) / getSWVP(dry_temp) * 100D;

        // The result is clamped to 0..100; equal dry and wet temperatures give a ratio of 1 and so
        // 100.
        if (swp < 0) {
            return 0;
        } else if (swp > 100) {
            return 100;
        }
        return swp;
    }
}

/*
 * Holds the library version string as a constant and hands it out through one static accessor.
 */
package com.intelligt.modbus.jlibmodbus;

class Version {

    private final static String version = "1.2.9.7p1";

    /**
     * Returns the current version of JLibModbus.
     *
     * @return the current version of JLibModbus
     */
    public static String getVersion() {
        return version;
    }
}

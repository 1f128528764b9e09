/*
 * Specialises Content with Head and DataBody as its two type arguments.
 */
package jp.co.eldalio.pi.device.mqtt.content;

public class DataContent extends Content<Head, DataBody> {
}

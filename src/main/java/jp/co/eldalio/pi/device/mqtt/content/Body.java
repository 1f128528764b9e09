/*
 * Empty base class; DataBody extends it as a message body type.
 */
package jp.co.eldalio.pi.device.mqtt.content;

public class Body {
}

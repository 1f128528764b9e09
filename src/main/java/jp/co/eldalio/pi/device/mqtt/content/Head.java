/*
 * Holds the single timestamp field that every message head carries; a head whose timestamp was
 * never set reads 0.
 */
package jp.co.eldalio.pi.device.mqtt.content;

/**
 * Message header; timestamp is the sending time in epoch milliseconds.
 */
public class Head {
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

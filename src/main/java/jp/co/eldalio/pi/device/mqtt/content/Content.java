/*
 * Generic message envelope that pairs a Head subtype with a Body subtype. The type parameters let
 * each message kind fix its own classes, and both fields stay null until they are set.
 */
package jp.co.eldalio.pi.device.mqtt.content;

/**
 * An MQTT message: a head and a body, written to and read from JSON as they are.
 */
public class Content<H extends Head, B extends Body> {
    private H head;
    private B body;

    public H getHead() {
        return head;
    }

    public void setHead(H head) {
        this.head = head;
    }

    public B getBody() {
        return body;
    }

    public void setBody(B body) {
        this.body = body;
    }
}

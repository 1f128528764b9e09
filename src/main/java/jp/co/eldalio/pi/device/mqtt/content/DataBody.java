/*
 * Holds a numeric value with an integer priority, compared and hashed on both fields, so two
 * bodies with the same value and priority are equal and share a hash code.
 */
package jp.co.eldalio.pi.device.mqtt.content;

import java.util.Objects;

public class DataBody extends Body {
    private Number value;
    private int priority;

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        this.value = value;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean equals(Object obj) {
        // Because this is an instanceof test, null yields false and a subclass instance can
        // compare equal.
        if (!(obj instanceof DataBody)) {
            return false;
        }
        DataBody other = (DataBody) obj;
        // Objects.equals treats two nulls as equal; Number equality depends on the concrete class,
        // so Integer 1 and Long 1 differ.
        if (!Objects.equals(getValue(), other.getValue())) {
            return false;
        }
        if (!Objects.equals(getPriority(), other.getPriority())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getValue(), getPriority());
    }
}

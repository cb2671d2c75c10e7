// Stand-in for the ETL engine that loads the component.
package org.aldetec.data;

import java.nio.charset.StandardCharsets;

/**
 * A string field.
 */
public class DataField {

protected Object value;

public Object getValue() {
	return value;
}

public void setValue(Object value) {
	this.value = value;
}

byte[] toBytes() {
	return value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
}

void fromBytes(byte[] bytes) {
	value = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
}

@Override
public String toString() {
	return String.valueOf(value);
}
}

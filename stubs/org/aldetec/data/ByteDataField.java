// Stand-in for the ETL engine that loads the component.
package org.aldetec.data;

/**
 * A field holding a byte[] value.
 */
public class ByteDataField extends DataField {

@Override
byte[] toBytes() {
	return (byte[]) value;
}

@Override
void fromBytes(byte[] bytes) {
	value = bytes;
}

@Override
public String toString() {
	return value == null ? "null" : ((byte[]) value).length + " bytes";
}
}

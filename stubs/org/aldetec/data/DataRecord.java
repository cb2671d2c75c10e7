// Stand-in for the ETL engine that loads the component.
package org.aldetec.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.bytes.CloverBuffer;

/**
 * A record: its fields in metadata order.
 */
public class DataRecord {

private final DataRecordMetadata metadata;
private final Map<String, DataField> fields = new LinkedHashMap<String, DataField>();

public DataRecord(DataRecordMetadata metadata) {
	this.metadata = metadata;
}

public void init() {
	for (Map.Entry<String, String> field : metadata.getFields().entrySet()) {
		fields.put(field.getKey(), "byte".equals(field.getValue()) ? new ByteDataField() : new DataField());
	}
}

public boolean hasField(String name) {
	return fields.containsKey(name);
}

public DataField getField(String name) {
	return fields.get(name);
}

public void copyFieldsByName(DataRecord source) {
	for (Map.Entry<String, DataField> field : fields.entrySet()) {
		if (source.hasField(field.getKey())) {
			field.getValue().setValue(source.getField(field.getKey()).getValue());
		}
	}
}

/**
 * Writes each field as its length (-1 for null) and its bytes.
 */
public void serialize(CloverBuffer buffer) {
	for (DataField field : fields.values()) {
		byte[] bytes = field.toBytes();
		buffer.putInt(bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			buffer.put(bytes);
		}
	}
}

public void deserialize(CloverBuffer buffer) {
	for (DataField field : fields.values()) {
		int length = buffer.getInt();
		byte[] bytes = length < 0 ? null : new byte[length];
		if (bytes != null) {
			buffer.get(bytes);
		}
		field.fromBytes(bytes);
	}
}

@Override
public String toString() {
	return fields.toString();
}
}

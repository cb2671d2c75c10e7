// Stand-in for the ETL engine that loads the component.
package org.aldetec.metadata;

import java.util.LinkedHashMap;

/**
 * Field names and their types (string, byte), in order.
 */
public class DataRecordMetadata {

private final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

public void addField(String name, String type) {
	fields.put(name, type);
}

public LinkedHashMap<String, String> getFields() {
	return fields;
}
}

// Stand-in for the ETL engine that loads the component.
package org.aldetec.data;

import org.aldetec.metadata.DataRecordMetadata;

public class DataRecordFactory {

public static DataRecord newRecord(DataRecordMetadata metadata) {
	return new DataRecord(metadata);
}
}

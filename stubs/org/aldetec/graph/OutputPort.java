// Stand-in for the ETL engine that loads the component.
package org.aldetec.graph;

import org.aldetec.data.DataRecord;
import org.aldetec.metadata.DataRecordMetadata;

public interface OutputPort {

DataRecordMetadata getMetadata();

void writeRecord(DataRecord record);

void eof();
}

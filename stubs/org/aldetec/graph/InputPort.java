// Stand-in for the ETL engine that loads the component.
package org.aldetec.graph;

import org.aldetec.metadata.DataRecordMetadata;

public interface InputPort {

DataRecordMetadata getMetadata();
}

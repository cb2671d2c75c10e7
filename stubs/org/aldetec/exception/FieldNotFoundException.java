// Stand-in for the ETL engine that loads the component.
package org.aldetec.exception;

import org.aldetec.data.DataRecord;

public class FieldNotFoundException extends RuntimeException {

public FieldNotFoundException(DataRecord record, String fieldName) {
	super("Field " + fieldName + " not found in record " + record);
}
}

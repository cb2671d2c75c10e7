// Stand-in for the ETL engine that loads the component.
package org.aldetec.graph;

import org.aldetec.util.bytes.CloverBuffer;

public interface InputPortDirect extends InputPort {

/**
 * Reads the next serialized record into the buffer, flipped; false at the end.
 */
boolean readRecordDirect(CloverBuffer buffer) throws InterruptedException;
}

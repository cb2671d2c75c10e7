// Stand-in for the ETL engine that loads the component.
package org.aldetec.graph;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.aldetec.data.DataRecord;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.bytes.CloverBuffer;

/**
 * Joins an output port to an input port: a queue of serialized records.
 */
public class Edge implements InputPortDirect, OutputPortDirect {

private static final byte[] EOF = new byte[0];

private final DataRecordMetadata metadata;
private final BlockingQueue<byte[]> records = new LinkedBlockingQueue<byte[]>();
private final CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);

public Edge(DataRecordMetadata metadata) {
	this.metadata = metadata;
}

public DataRecordMetadata getMetadata() {
	return metadata;
}

public void writeRecord(DataRecord record) {
	buffer.clear();
	record.serialize(buffer);
	buffer.flip();
	byte[] bytes = new byte[buffer.remaining()];
	buffer.get(bytes);
	records.add(bytes);
}

public void eof() {
	records.add(EOF);
}

public boolean readRecordDirect(CloverBuffer target) throws InterruptedException {
	byte[] bytes = records.take();
	if (bytes == EOF) {
		records.add(EOF); // the end stays for the next read
		return false;
	}
	target.put(bytes);
	target.flip();
	return true;
}
}

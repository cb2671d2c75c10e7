// Stand-in for the ETL engine that loads the component.
package org.aldetec.util.bytes;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * A byte buffer that grows up to its limit size.
 */
public class CloverBuffer {

private ByteBuffer buf;
private final int limitSize;

private CloverBuffer(int capacity, int limitSize) {
	buf = ByteBuffer.allocateDirect(capacity);
	this.limitSize = limitSize;
}

public static CloverBuffer allocateDirect(int capacity, int limitSize) {
	return new CloverBuffer(capacity, limitSize);
}

public void clear() {
	buf.clear();
}

public void flip() {
	buf.flip();
}

public int remaining() {
	return buf.remaining();
}

public void putInt(int value) {
	ensure(4);
	buf.putInt(value);
}

public void put(byte[] bytes) {
	ensure(bytes.length);
	buf.put(bytes);
}

public int getInt() {
	return buf.getInt();
}

public void get(byte[] bytes) {
	buf.get(bytes);
}

private void ensure(int length) {
	int size = buf.position() + length;
	if (size <= buf.capacity()) {
		return;
	}
	if (size > limitSize) {
		throw new BufferOverflowException();
	}
	ByteBuffer bigger = ByteBuffer.allocateDirect(Math.min(limitSize, Math.max(size, 2 * buf.capacity())));
	buf.flip();
	buf = bigger.put(buf);
}
}

// Stand-in for the ETL engine that loads the component.
package org.aldetec.data;

public class Defaults {

public static class Record {
	public static final int RECORD_INITIAL_SIZE = 64 * 1024;
	public static final int RECORD_LIMIT_SIZE = 32 * 1024 * 1024;
}
}

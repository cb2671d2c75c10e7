// Stand-in for the ETL engine that loads the component.
package org.aldetec.util;

public class SynchronizeUtils {

public static void cloverYield() {
	Thread.yield();
}
}

// Stand-in for the ETL engine that loads the component.
package org.aldetec.logger;

public class SafeLogFactory {

public static SafeLog getSafeLog(Class<?> owner) {
	return new SafeLog(owner.getName());
}
}

// Stand-in for the ETL engine that loads the component.
package org.aldetec.logger;

import org.apache.commons.logging.impl.SimpleLog;

/**
 * A commons-logging log on standard error; its level comes from
 * org.apache.commons.logging.simplelog.defaultlog.
 */
public class SafeLog extends SimpleLog {

public SafeLog(String name) {
	super(name);
}
}

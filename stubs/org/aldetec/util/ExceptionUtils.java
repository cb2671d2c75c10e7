// Stand-in for the ETL engine that loads the component.
package org.aldetec.util;

public class ExceptionUtils {

/**
 * The messages of the exception and its causes, one a line, each once.
 */
public static String getMessage(Throwable exception) {
	StringBuilder message = new StringBuilder();
	for (Throwable t = exception; t != null; t = t.getCause()) {
		if (t.getMessage() != null && message.indexOf(t.getMessage()) < 0) {
			message.append(message.length() > 0 ? "\n" : "").append(t.getMessage());
		}
	}
	return message.toString();
}
}

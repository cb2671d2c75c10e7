// Stand-in for the ETL engine that loads the component.
package org.aldetec.exception;

public class ComponentNotReadyException extends Exception {

public ComponentNotReadyException(String message) {
	super(message);
}

public ComponentNotReadyException(String message, Throwable cause) {
	super(message, cause);
}
}

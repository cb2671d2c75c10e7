// Stand-in for the ETL engine that loads the component.
package org.aldetec.exception;

public class XMLConfigurationException extends Exception {

public XMLConfigurationException(String message) {
	super(message);
}
}

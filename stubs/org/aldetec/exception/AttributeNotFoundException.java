// Stand-in for the ETL engine that loads the component.
package org.aldetec.exception;

public class AttributeNotFoundException extends XMLConfigurationException {

public AttributeNotFoundException(String attributeName) {
	super("Attribute " + attributeName + " not found");
}
}

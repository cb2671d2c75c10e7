// Stand-in for the ETL engine that loads the component.
package org.aldetec.util.property;

import org.aldetec.exception.AttributeNotFoundException;
import org.aldetec.graph.TransformationGraph;
import org.w3c.dom.Element;

/**
 * The attributes of a component's XML element.
 */
public class ComponentXMLAttributes {

private final Element element;

public ComponentXMLAttributes(Element element, TransformationGraph graph) {
	this.element = element;
}

public boolean exists(String name) {
	return element.hasAttribute(name);
}

public String getString(String name) throws AttributeNotFoundException {
	if (!exists(name)) {
		throw new AttributeNotFoundException(name);
	}
	return element.getAttribute(name);
}

public boolean getBoolean(String name) throws AttributeNotFoundException {
	return Boolean.parseBoolean(getString(name));
}
}

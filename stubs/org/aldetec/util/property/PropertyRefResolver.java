// Stand-in for the ETL engine that loads the component.
package org.aldetec.util.property;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyRefResolver {

private static final Pattern PROPERTY_REF = Pattern.compile("\\$\\{([^}]+)\\}");

private final Properties properties;

public PropertyRefResolver(Properties properties) {
	this.properties = properties;
}

/**
 * Replaces each ${NAME} with that property; an unknown one stays as written.
 */
public String resolveRef(String value) {
	Matcher matcher = PROPERTY_REF.matcher(value);
	StringBuilder result = new StringBuilder();
	while (matcher.find()) {
		String property = properties.getProperty(matcher.group(1));
		matcher.appendReplacement(result, Matcher.quoteReplacement(property != null ? property : matcher.group()));
	}
	matcher.appendTail(result);
	return result.toString();
}
}

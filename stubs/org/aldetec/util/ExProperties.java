// Stand-in for the ETL engine that loads the component.
package org.aldetec.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Properties that keep every value of a key that repeats, in order.
 */
public class ExProperties extends java.util.Properties {

private final Map<Object, ArrayList<String>> allValues = new HashMap<Object, ArrayList<String>>();

/**
 * Loads key=value lines.
 */
public void setProperties(String text) throws IOException {
	load(new StringReader(text));
}

@Override
public synchronized Object put(Object key, Object value) {
	allValues.computeIfAbsent(key, k -> new ArrayList<String>()).add((String) value);
	return super.put(key, value);
}

public ArrayList<String> getValues(String key) {
	return allValues.get(key);
}
}

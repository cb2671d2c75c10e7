// Stand-in for the ETL engine that loads the component.
package org.aldetec.graph;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TransformationGraph {

private final Properties graphProperties = new Properties();
private final Map<String, Object> dictionary = new HashMap<String, Object>();
private final RuntimeContext runtimeContext;

/**
 * @param contextURL  the graph file's folder
 */
public TransformationGraph(URL contextURL) {
	runtimeContext = new RuntimeContext(contextURL);
}

public Properties getGraphProperties() {
	return graphProperties;
}

public Map<String, Object> getDictionary() {
	return dictionary;
}

public RuntimeContext getRuntimeContext() {
	return runtimeContext;
}

public static class RuntimeContext {

	private final URL contextURL;

	RuntimeContext(URL contextURL) {
		this.contextURL = contextURL;
	}

	public URL getContextURL() {
		return contextURL;
	}
}
}

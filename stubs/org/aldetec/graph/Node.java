// Stand-in for the ETL engine that loads the component.
package org.aldetec.graph;

import java.util.Map;
import java.util.TreeMap;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * A component of the graph, with its ports wired by the host.
 */
public abstract class Node {

private final String id;
private TransformationGraph graph;
private boolean initialized;
protected volatile boolean runIt = true;
protected final Map<Integer, InputPort> inPorts = new TreeMap<Integer, InputPort>();
protected final Map<Integer, OutputPort> outPorts = new TreeMap<Integer, OutputPort>();

public Node(String id) {
	this.id = id;
}

public String getId() {
	return id;
}

public abstract String getType();

public abstract Result execute() throws Exception;

public TransformationGraph getGraph() {
	return graph;
}

public void setGraph(TransformationGraph graph) {
	this.graph = graph;
}

public void addInputPort(int index, InputPort port) {
	inPorts.put(index, port);
}

public void addOutputPort(int index, OutputPort port) {
	outPorts.put(index, port);
}

public InputPort getInputPort(int index) {
	return inPorts.get(index);
}

public InputPortDirect getInputPortDirect(int index) {
	return (InputPortDirect) inPorts.get(index);
}

public OutputPort getOutputPort(int index) {
	return outPorts.get(index);
}

public OutputPortDirect getOutputPortDirect(int index) {
	return (OutputPortDirect) outPorts.get(index);
}

public void init() throws ComponentNotReadyException {
	initialized = true;
}

public boolean isInitialized() {
	return initialized;
}

public void preExecute() throws ComponentNotReadyException {
}

public void postExecute() throws ComponentNotReadyException {
}

public void free() {
}

public void broadcastEOF() {
	for (OutputPort port : outPorts.values()) {
		port.eof();
	}
}

public ConfigurationStatus checkConfig(ConfigurationStatus status) {
	return status;
}

protected boolean checkInputPorts(ConfigurationStatus status, int min, int max) {
	return checkPortCount(status, "input", inPorts.size(), min, max);
}

/**
 * @param checkGaps  whether unwired port numbers between wired ones are a problem (not checked here)
 */
protected boolean checkOutputPorts(ConfigurationStatus status, int min, int max, boolean checkGaps) {
	return checkPortCount(status, "output", outPorts.size(), min, max);
}

private boolean checkPortCount(ConfigurationStatus status, String kind, int count, int min, int max) {
	if (count >= min && count <= max) {
		return true;
	}
	status.add(id + ": " + count + " " + kind + " ports wired, " + min + " to " + max + " allowed");
	return false;
}

protected void checkMetadata(ConfigurationStatus status, DataRecordMetadata in, DataRecordMetadata out) {
	if (!in.getFields().equals(out.getFields())) {
		status.add(id + ": output metadata " + out.getFields() + " differs from input metadata " + in.getFields());
	}
}
}

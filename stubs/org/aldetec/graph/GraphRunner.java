// Stand-in for the ETL engine's graph runner: the program's start. It runs the one
// EMAIL_SENDER node of a graph file on the records of a CSV file.
package org.aldetec.graph;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.aldetec.data.ByteDataField;
import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.Defaults;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.bytes.CloverBuffer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.welvatec.tordarel.component.EmailSender;

/**
 * Usage: GraphRunner graph-file csv-file. The graph file holds Property (name, value) and
 * Field (name, type) elements and the Node element; each CSV line holds one record's values
 * in field order, the last field taking the rest of the line.
 */
public class GraphRunner {

public final Node node;
public final Edge input;
public final Edge output;
public final Edge error;

/**
 * Makes the graph and the node, and wires the input edge, output edge 0 and error edge 1
 * (the input fields plus errorMessage).
 */
public GraphRunner(Element graphXML, URL contextURL) throws Exception {
	TransformationGraph graph = new TransformationGraph(contextURL);
	for (Element property : elements(graphXML, "Property")) {
		graph.getGraphProperties().setProperty(property.getAttribute("name"), property.getAttribute("value"));
	}
	DataRecordMetadata metadata = new DataRecordMetadata();
	DataRecordMetadata errorMetadata = new DataRecordMetadata();
	for (Element field : elements(graphXML, "Field")) {
		metadata.addField(field.getAttribute("name"), field.getAttribute("type"));
		errorMetadata.addField(field.getAttribute("name"), field.getAttribute("type"));
	}
	errorMetadata.addField(EmailSender.ERROR_MESSAGE_FIELD, "string");
	Element nodeXML = null;
	for (Element element : elements(graphXML, "Node")) {
		if (EmailSender.COMPONENT_TYPE.equals(element.getAttribute("type"))) {
			nodeXML = element;
		}
	}
	node = EmailSender.fromXML(graph, nodeXML);
	node.setGraph(graph);
	node.addInputPort(0, input = new Edge(metadata));
	node.addOutputPort(0, output = new Edge(metadata));
	node.addOutputPort(1, error = new Edge(errorMetadata));
}

private static List<Element> elements(Element parent, String tag) {
	List<Element> elements = new ArrayList<Element>();
	NodeList list = parent.getElementsByTagName(tag);
	for (int i = 0; i < list.getLength(); i++) {
		elements.add((Element) list.item(i));
	}
	return elements;
}

/**
 * Writes one record to the input edge: values in field order, a byte field takes the UTF-8 bytes.
 */
public void write(String... values) {
	DataRecord record = DataRecordFactory.newRecord(input.getMetadata());
	record.init();
	List<String> names = new ArrayList<String>(input.getMetadata().getFields().keySet());
	for (int i = 0; i < values.length; i++) {
		DataField field = record.getField(names.get(i));
		field.setValue(field instanceof ByteDataField ? values[i].getBytes(StandardCharsets.UTF_8) : values[i]);
	}
	input.writeRecord(record);
}

/**
 * Ends the input and runs the node's init, preExecute, execute, postExecute and free.
 */
public Result run() throws Exception {
	input.eof();
	node.init();
	try {
		node.preExecute();
		Result result = node.execute();
		node.postExecute();
		return result;
	} finally {
		node.free();
	}
}

/**
 * The records that came out on an edge, once the node has ended it.
 */
public static List<DataRecord> read(Edge edge) throws InterruptedException {
	List<DataRecord> records = new ArrayList<DataRecord>();
	CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
	for (buffer.clear(); edge.readRecordDirect(buffer); buffer.clear()) {
		DataRecord record = DataRecordFactory.newRecord(edge.getMetadata());
		record.init();
		record.deserialize(buffer);
		records.add(record);
	}
	return records;
}

public static void main(String[] args) throws Exception {
	File graphFile = new File(args[0]).getAbsoluteFile();
	Element graphXML = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(graphFile).getDocumentElement();
	GraphRunner runner = new GraphRunner(graphXML, graphFile.getParentFile().toURI().toURL());
	int fieldCount = runner.input.getMetadata().getFields().size();
	for (String line : Files.readAllLines(new File(args[1]).toPath())) {
		if (line.length() > 0) {
			runner.write(line.split(",", fieldCount));
		}
	}
	ConfigurationStatus status = runner.node.checkConfig(new ConfigurationStatus());
	if (!status.isEmpty()) {
		status.forEach(System.out::println);
		return;
	}
	System.out.println(runner.run());
	for (DataRecord record : read(runner.output)) {
		System.out.println("sent: " + record);
	}
	for (DataRecord record : read(runner.error)) {
		System.out.println("failed: " + record);
	}
}
}

/*
 * Runs the EMAIL_SENDER node end to end against local mail servers and checks both what arrives
 * and what the node reports. Each test builds a one-node graph through runner, which always queues
 * an Alice record first. Mail then goes through the GreenMail SMTP or SMTPS server that the rule
 * starts for each test, or through a SubEthaSMTP server for STARTTLS. Results are read from the
 * delivered messages, from output edge 0 (the sent records) and from error edge 1 (the failed
 * records, with errorMessage added).
 */
package com.welvatec.tordarel.component;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.aldetec.data.DataRecord;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.FieldNotFoundException;
import org.aldetec.graph.GraphRunner;
import org.aldetec.graph.Result;
import org.aldetec.logger.SafeLog;
import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Rule;
import org.junit.Test;
import org.subethamail.smtp.server.SMTPServer;
import org.xml.sax.InputSource;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

public class EmailSenderTest {

/**
 * ServerSetup.dynamicPort has each server take a free port, so tests read the port back through
 * smtp(); the account with login user and password secret is the one that authenticates logs in
 * with.
 */
@Rule
public GreenMailRule greenMail = new GreenMailRule(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.SMTP, ServerSetupTest.SMTPS}))
		.withConfiguration(GreenMailConfiguration.aConfig().withUser("user@example.com", "user", "secret"));

/**
 * The message attribute as key=value lines: ${FROM} resolves to the graph property, and $email,
 * $name and $body resolve to fields of the current record.
 */
static final String[] MESSAGE = {"From=${FROM}", "To=$email", "Subject=Hello $name", "MessageBody=$body"};

// the runner's graph: one property, the fields name, email, body and note (byte), and the node
GraphRunner runner(String attributes, String... message) throws Exception {
	// The lines are joined with the character reference &#10; because XML attribute normalization
	// turns a literal newline into a space, while a reference survives parsing as a newline.
	String xml = "<Graph><Property name='FROM' value='etl@example.com'/><Field name='name' type='string'/>"
			+ "<Field name='email' type='string'/><Field name='body' type='string'/><Field name='note' type='byte'/>"
			+ "<Node id='MAIL' type='EMAIL_SENDER' " + attributes + " message='" + String.join("&#10;", message) + "'/></Graph>";
	// The context URL is the relative folder example, so relative attachment paths such as
	// files/price-*.txt resolve under example/files.
	GraphRunner runner = new GraphRunner(DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(xml))).getDocumentElement(), new File("example").toURI().toURL());
	// Queued before any test adds records, so Alice is always the first record; her note field is
	// a byte field and holds the UTF-8 bytes of a;b.
	runner.write("Alice", "alice@example.com", "Grüße, Alice: 5 €", "a;b");
	return runner;
}

String smtp() {
	// The port is read back in each test because the rule starts GreenMail on a dynamic port.
	return "smtpServer='localhost' smtpPort='" + greenMail.getSmtp().getPort() + "' ";
}

@Test
public void sendsMessagePerRecord() throws Exception {
	GraphRunner runner = runner(smtp(), "From=${FROM}", "To=$email", "To=fallback@example.com", "Cc=cc@example.com",
			"Bcc=bcc@example.com", "Subject=Hello $name", "MessageBody=$body", "X-Customer=$name");
	// Bob has no email and an HTML body; the later asserts expect it to arrive as text/html at the
	// fallback address.
	runner.write("Bob", "", "<html><b>Grüße, Bob: 5 €</b></html>", "");
	assertEquals(Result.FINISHED_OK, runner.run());
	assertEquals(2, GraphRunner.read(runner.output).size());
	assertEquals(6, greenMail.getReceivedMessages().length); // a copy for To, Cc and Bcc each
	MimeMessage alice = greenMail.getReceivedMessagesForDomain("alice@example.com")[0];
	assertEquals("etl@example.com", alice.getFrom()[0].toString());
	assertEquals("cc@example.com", alice.getHeader("Cc", ","));
	// Bcc recipients still get a copy, but the message carries no Bcc header.
	assertNull(alice.getHeader("Bcc"));
	assertEquals("Hello Alice", alice.getSubject());
	assertEquals("Alice", alice.getHeader("X-Customer", ","));
	assertTrue(alice.isMimeType("text/plain"));
	assertEquals("Grüße, Alice: 5 €", alice.getContent());
	MimeMessage bob = greenMail.getReceivedMessagesForDomain("fallback@example.com")[0];
	assertTrue(bob.isMimeType("text/html"));
	assertEquals("<html><b>Grüße, Bob: 5 €</b></html>", bob.getContent());
}

@Test
public void sendsAttachmentsSkippingBlankEntries() throws Exception {
	// Three entries split on semicolons: a wildcard, a blank entry that is dropped, and a
	// bracketed value entry with the byte field as content, text/csv as type and $name.csv as file
	// name. The 4 parts are therefore the body, the two matched files and the value.
	runner(smtp() + "attachments='files/price-*.txt; ;[$note,text/csv,$name.csv]'", MESSAGE).run();
	MimeMultipart parts = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
	assertEquals(4, parts.getCount());
	assertEquals("Grüße, Alice: 5 €", parts.getBodyPart(0).getContent());
	// Matched files come in sorted name order, so eu comes before us.
	assertEquals("price-eu.txt", parts.getBodyPart(1).getFileName());
	assertEquals("price-us.txt", parts.getBodyPart(2).getFileName());
	assertEquals("Alice.csv", parts.getBodyPart(3).getFileName());
	assertTrue(parts.getBodyPart(3).isMimeType("text/csv"));
	assertEquals("a;b", GreenMailUtil.getBody(parts.getBodyPart(3)));
}

@Test
public void failedSendGoesToErrorPortOrFailsExecute() throws Exception {
	// With ignoreSendFail, a record whose send fails goes to the error port instead of ending the
	// run: Alice fails on the missing file, and Bob fails on his empty To.
	GraphRunner runner = runner(smtp() + "ignoreSendFail='true' attachments='files/missing.txt'", MESSAGE);
	runner.write("Bob", "", "Hi Bob", "");
	assertEquals(Result.FINISHED_OK, runner.run());
	assertTrue(GraphRunner.read(runner.output).isEmpty());
	List<DataRecord> failed = GraphRunner.read(runner.error);
	assertEquals("Alice", failed.get(0).getField("name").getValue());
	assertTrue(failed.get(0).getField("errorMessage").getValue().toString().contains("missing.txt"));
	assertEquals("Required To: field is empty", failed.get(1).getField("errorMessage").getValue());
	// Without ignoreSendFail, the same failure makes run throw.
	assertThrows(RuntimeException.class, runner(smtp() + "attachments='files/missing.txt'", MESSAGE)::run);
}

@Test
public void missingFieldEndsTheRunDespiteIgnoreSendFail() throws Exception {
	// $sender names no field of the record, and that ends the run even though send failures are
	// ignored.
	assertThrows(FieldNotFoundException.class, runner(smtp() + "ignoreSendFail='true'", "From=$sender", "To=$email")::run);
}

@Test
public void authenticates() throws Exception {
	runner(smtp() + "smtpUser='user' smtpPassword='secret'", MESSAGE).run();
	assertEquals(1, greenMail.getReceivedMessages().length);
	// A wrong password makes run throw ComponentNotReadyException instead of letting the run
	// finish.
	assertThrows(ComponentNotReadyException.class, runner(smtp() + "smtpUser='user' smtpPassword='wrong'", MESSAGE)::run);
}

@Test
public void sendsOverSslWhenServerTrusted() throws Exception {
	String ssl = "smtpServer='localhost' smtpSSL='true' smtpPort='" + greenMail.getSmtps().getPort() + "' ";
	// Over SSL, the first run fails with ComponentNotReadyException; only with trustServer does
	// the same connection succeed.
	assertThrows(ComponentNotReadyException.class, runner(ssl, MESSAGE)::run);
	runner(ssl + "trustServer='true'", MESSAGE).run();
	assertEquals(1, greenMail.getReceivedMessages().length);
}

@Test
public void sendsThroughStartTls() throws Exception {
	KeyStore keyStore = KeyStore.getInstance("PKCS12");
	// The server's key pair for localhost, loaded from the test classpath.
	keyStore.load(getClass().getResourceAsStream("/localhost.p12"), "changeit".toCharArray());
	KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	keys.init(keyStore, "changeit".toCharArray());
	SSLContext context = SSLContext.getInstance("TLS");
	// Null trust managers and a null random source take the JDK defaults; only the server side
	// needs a key here.
	context.init(keys.getKeyManagers(), null, null);
	List<String> received = new ArrayList<String>();
	// port(0) picks a free port, which getPortAllocated reads back. requireTLS makes the server
	// refuse mail until STARTTLS has run, so a delivery proves that the node upgraded the
	// connection. The handler records each envelope recipient.
	SMTPServer server = SMTPServer.port(0).enableTLS().requireTLS().startTlsSocketFactory(context)
			.messageHandler((message, from, to, data) -> received.add(to)).build();
	server.start();
	try {
		runner("smtpServer='localhost' smtpTLS='true' trustServer='true' smtpPort='" + server.getPortAllocated() + "'", MESSAGE).run();
	} finally {
		// Stopped in finally so that a failing run does not leave the server running.
		server.stop();
	}
	// Only the Alice record is queued, so exactly one recipient arrives.
	assertEquals(List.of("alice@example.com"), received);
}

@Test
public void checksConfiguration() throws Exception {
	// Without smtpServer, init fails.
	assertThrows(ComponentNotReadyException.class, runner("", MESSAGE).node::init);
	GraphRunner runner = runner(smtp(), MESSAGE);
	// The wiring that runner sets up passes every check.
	assertTrue(runner.node.checkConfig(new ConfigurationStatus()).isEmpty());
	// Port 0 now carries the error edge, whose metadata has the extra errorMessage field; this
	// gives one problem.
	runner.node.addOutputPort(0, runner.error);
	assertEquals(1, runner.node.checkConfig(new ConfigurationStatus()).size());
	// A third output port is still expected to give one problem in all, not one more.
	runner.node.addOutputPort(2, runner.output);
	assertEquals(1, runner.node.checkConfig(new ConfigurationStatus()).size());
}

@Test
public void logsSmtpSessionLines() throws Exception {
	List<Object> lines = new ArrayList<Object>();
	SafeLog log = EmailSender.log;
	// Swaps the shared static log for one that collects every message passed to SimpleLog's
	// protected log method instead of printing it.
	EmailSender.log = new SafeLog("test") {
		@Override
		protected void log(int type, Object message, Throwable t) {
			lines.add(message);
		}
	};
	// Debug level, so that SimpleLog lets the session lines through its level check.
	EmailSender.log.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
	try {
		runner(smtp(), MESSAGE).run();
	} finally {
		// Restored in finally because the static log outlives this test.
		EmailSender.log = log;
	}
	// Each session line is expected with its line separator kept, and no line holding only the
	// separator may be logged.
	assertTrue(lines.contains("SMTP session: MAIL FROM:<etl@example.com>" + EmailSender.LogOutputStream.LINE_SEPARATOR));
	assertFalse(lines.contains("SMTP session: " + EmailSender.LogOutputStream.LINE_SEPARATOR));
}
}

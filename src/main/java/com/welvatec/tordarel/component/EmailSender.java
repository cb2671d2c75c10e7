/*
 * Sends one e-mail per input record over a single SMTP connection and passes each record to the
 * success or the error output. The component is configured through fromXML and setters, and must
 * then run in order. init builds the mail Session from the collected session properties,
 * preExecute opens the Transport, and execute reads records, builds each message with buildMessage
 * and sends it. postExecute or free closes the connection. Message headers, body and attachments
 * come from property values in which $field references are replaced with the current record's
 * field values and graph property references are resolved.
 */
package com.welvatec.tordarel.component;

import com.welvatec.tordarel.tools.m;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.aldetec.data.ByteDataField;
import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.Defaults;
import org.aldetec.exception.AttributeNotFoundException;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.FieldNotFoundException;
import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.graph.InputPortDirect;
import org.aldetec.graph.Node;
import org.aldetec.graph.OutputPortDirect;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.logger.SafeLog;
import org.aldetec.logger.SafeLogFactory;
import org.aldetec.util.ExProperties;
import org.aldetec.util.ExceptionUtils;
import org.aldetec.util.ReadableChannelIterator;
import org.aldetec.util.SynchronizeUtils;
import org.aldetec.util.bytes.CloverBuffer;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.property.PropertyRefResolver;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * Component sending an e-mail message for each input record.
 */
public class EmailSender extends Node {

/**
 * Component type name that getType reports.
 */
public  final static String COMPONENT_TYPE = "EMAIL_SENDER";


private final static int INPUT_PORT_INDEX = 0;
private final static int OUTPUT_PORT_INDEX = 0;
private final static int ERROR_PORT_INDEX = 1;

public final static String XML_SMTP_SERVER_ATTRIBUTE= "smtpServer";
public final static String XML_SMTP_PORT_ATTRIBUTE= "smtpPort";
public final static String XML_SMTP_USER_ATTRIBUTE= "smtpUser";
public final static String XML_SMTP_PASSWORD_ATTRIBUTE= "smtpPassword";
public final static String XML_SMTP_TLS_ATTRIBUTE = "smtpTLS";
public final static String XML_SMTP_SSL_ATTRIBUTE = "smtpSSL";
public final static String XML_SMTP_TRUST_SERVER_ATTRIBUTE = "trustServer";
public final static String XML_MESSAGE_ATTRIBUTE ="message";
public final static String XML_ATTACHMENTS_ATTRIBUTE ="attachments";
public final static String XML_IGNORE_FAIL_ATTRIBUTE="ignoreSendFail";
public final static String ERROR_MESSAGE_FIELD="errorMessage";

static SafeLog log = SafeLogFactory.getSafeLog(EmailSender.class);

/**
 * Base location for relative attachment paths; it is set in init from the graph runtime context
 * and is null when there is no graph.
 */
URL contextUrl;
InputPortDirect inputPort;
OutputPortDirect outputPort;
OutputPortDirect errorOutputPort;
DataRecord inRecord;
DataRecord errorRecord;
/**
 * Created lazily by getSessionProperties, filled by fromXML and init, and handed to
 * Session.getInstance in init.
 */
Properties sessionProperties;
/**
 * Parsed message definition; each key maps to a list of candidate values, and evaluateFirst uses
 * the first one that is not empty.
 */
ExProperties messageProps;
/**
 * Message property keys other than the six reserved ones, sent as extra headers; null when there
 * are none.
 */
String[] extraMessageProps;
/**
 * Attachment definitions built by setAttachments; null or empty means the message is sent as a
 * single-part body.
 */
m[] attachments;
String smtpUser;
String smtpPassword;
boolean sslEnabled;
boolean tlsEnabled;
/**
 * When null, init installs no custom SSL socket factory.
 */
String[] trustedHosts;
boolean ignoreFail=false;
/**
 * Either "smtp" or "smtps", switched by setSslEnabled; it forms the session property keys and
 * names the transport.
 */
String proto = "smtp";

PropertyRefResolver propertyResolver;
/**
 * Matches "$" followed by word characters; group 2 is the field name, so "$name" yields "name".
 */
static Pattern FIELD_REF_PATTERN;
/**
 * Built in init; preExecute needs it to obtain the transport.
 */
Session session;
/**
 * Opened in preExecute and reused for every message that execute sends.
 */
Transport transport;

static {
    // initializes the supporting library with this class loader
    com.welvatec.tordarel.b.b.a(EmailSender.class.getClassLoader());
    // Compiled once here because the static resolveValue relies on it.
    FIELD_REF_PATTERN = Pattern.compile("(\\$)([\\w_\\d]+)");
}
	
/**
 * Constructor for the EmailSender object
 *
 * @param  id  component id
 */
public EmailSender(String id) {
	super(id);
}

@Override
	public Result execute() throws Exception {
    // The ports are looked up on each run; the error port may be null, and then failed records are
    // only logged.
    inputPort = getInputPortDirect(INPUT_PORT_INDEX);
    outputPort = getOutputPortDirect(OUTPUT_PORT_INDEX);
    errorOutputPort = getOutputPortDirect(ERROR_PORT_INDEX);
    boolean hasErrorField=false;
    boolean more=true;
    inRecord=DataRecordFactory.newRecord(getInputPort(INPUT_PORT_INDEX).getMetadata());
    inRecord.init();
    // One buffer is reused for all records and cleared before each read, so no record sees
    // leftover bytes.
    final CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE,Defaults.Record.RECORD_LIMIT_SIZE);
    if (errorOutputPort!=null){
        errorRecord=DataRecordFactory.newRecord(errorOutputPort.getMetadata());
        errorRecord.init();
        // The error text is written only when the error metadata has a field named errorMessage;
        // without it, only the copied fields are sent.
        hasErrorField= errorRecord.hasField(ERROR_MESSAGE_FIELD);
    }

    while (more && runIt ) {
    	buffer.clear();
        // A false return means the input is exhausted, which ends the loop normally.
        if (!inputPort.readRecordDirect(buffer)) {
        	more=false;
            break;
        }
        inRecord.deserialize(buffer);
		try {
			MimeMessage msg=buildMessage(inRecord);
			// Recipients come from the built message, so To, Cc and Bcc all receive it through one
			// send call.
			transport.sendMessage(msg, msg.getAllRecipients());
			if (outputPort != null) {
				// The input record is forwarded unchanged only after a successful send, which is
				// why checkConfig matches the two metadata.
				outputPort.writeRecord(inRecord);
			}
		} catch (MessagingException e) {
		    if (!isIgnoreFail()){
		        // Without ignoreSendFail, the first failed message aborts the whole component.
		        throw new RuntimeException("Message couldn't be sent",e);
		    }else{
		        log.debug("Message couldn't be sent",e);
		        if (errorRecord!=null){
		            errorRecord.copyFieldsByName(inRecord);
		            if (hasErrorField){
		                errorRecord.getField(ERROR_MESSAGE_FIELD).setValue(ExceptionUtils.getMessage(e));
		            }
		            errorOutputPort.writeRecord(errorRecord);
		        }
		    }
		}
    	// Yields between records so other graph threads can progress.
    	SynchronizeUtils.cloverYield();
    }
    broadcastEOF();
    // runIt turns false when the graph is stopped, so a stopped run reports ABORTED even though
    // EOF was sent.
    return runIt ? Result.FINISHED_OK : Result.ABORTED;
}

/**
 * Builds the message with headers first, then the body, then the date, mailer and extra headers.
 * Each value is taken from messageProps and evaluated against the record. A missing From or To
 * throws AddressException before anything else is set.
 */
MimeMessage buildMessage(DataRecord inRecord) throws AddressException, MessagingException, IOException {
	MimeMessage msg = new MimeMessage(session);
	String from=evaluateToString(messageProps.getValues("From"),inRecord);
	if (StringUtils.isEmpty(from)){
		throw new AddressException("Required From: field is empty");
	}
	msg.setFrom(new InternetAddress(from));

	String to=evaluateToString(messageProps.getValues("To"),inRecord);
	if (StringUtils.isEmpty(to)){
		throw new AddressException("Required To: field is empty");
	}
	// The To list is parsed without strict checking as well, so comma-separated lists are
	// accepted.
	msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));

	// strict=false => tolerate invalid addresses in Cc and Bcc headers
	String cc=evaluateToString(messageProps.getValues("Cc"),inRecord);
	if (!StringUtils.isEmpty(cc)){
		msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
	}
	String bcc=evaluateToString(messageProps.getValues("Bcc"),inRecord);
	if (!StringUtils.isEmpty(bcc)){
		msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
	}

	// A null subject is passed through when every candidate value is empty.
	msg.setSubject(evaluateToString(messageProps.getValues("Subject"), inRecord));
	if ((attachments!=null) && (attachments.length>0)){
		// With attachments, the body becomes the first part and each attachment follows as its own
		// part.
		Multipart mp=new MimeMultipart();
		MimeBodyPart mbp=new MimeBodyPart();
		String messageText=evaluateToString(messageProps.getValues("MessageBody"),inRecord);
		// convert NULL to empty string as NULL body, setText(null), will result in invalid empty body with just boundary
		if (messageText == null){
			messageText = "";
		}
		// HTML is detected only by the exact "<html>" or "<HTML>" tags; mixed case such as
		// "<Html>" is sent as plain UTF-8 text.
		if (messageText.indexOf("<html>")>=0 || messageText.indexOf("<HTML>")>=0) {
			mbp.setDataHandler(new DataHandler(new HtmlDataSource(messageText,null)));
		} else {
			mbp.setText(messageText,"utf-8");
		}
		mp.addBodyPart(mbp);
		for (m attachment : attachments){
			String fnm="attachment.dat"; // filename
			String mime="application/octet-stream"; // MIME type
			Object val=null;
			// A non-null b() makes this a file attachment. The value is resolved for field
			// references and properties, and may name several files.
			if (attachment.b()!=null){
				// attachment from file
				val = resolveValue(attachment.b(), inRecord, propertyResolver);
				try {
					val = propertyResolver.resolveRef((String)val);
					// The iterator expands the resolved path, relative to contextUrl, into the
					// file names it matches. Each matched file becomes its own attachment part.
					ReadableChannelIterator rdit=new ReadableChannelIterator(null, contextUrl, (String)val);
			    	rdit.setDictionary(getGraph() != null ? getGraph().getDictionary() : null);
					rdit.init();
					for (Iterator<String> i=rdit.getFileIterator();i.hasNext();){
						String fname=i.next();
						fname=FileUtils.getFile(contextUrl,fname);
						mbp = new MimeBodyPart();
						mbp.setDisposition(Part.ATTACHMENT);
						mbp.attachFile(fname);
						mp.addBodyPart(mbp);
					}
				} catch (Exception e) {
					val=FileUtils.getFile(contextUrl,(String)val);
					mbp = new MimeBodyPart();
					mbp.setDisposition(Part.ATTACHMENT);
					mbp.attachFile((String)val);
					mp.addBodyPart(mbp);
				}
			}else if (attachment.c()!=null){
				// attachment from field
				val = resolveValue(attachment.c(), inRecord, propertyResolver);
				// A null resolution keeps the default name or type, while an empty string is kept
				// as the value.
				fnm = resolveValueOrDefault(attachment.e(),inRecord, fnm, propertyResolver).toString();
				mime = resolveValueOrDefault(attachment.d(),inRecord, mime, propertyResolver).toString();
				//create attachment and attach file
				if (val!=null){
					mbp = new MimeBodyPart();
					mbp.setDisposition(Part.ATTACHMENT);
					mbp.setDataHandler(new DataHandler(new ObjectDataSource(val, mime, fnm)));
					mbp.setFileName(fnm);
					mp.addBodyPart(mbp);
				}

			}
		}
      // The multipart replaces any content, so the plain body branch below is used only without
      // attachments.
      msg.setContent(mp);
    }else{
		String messageText=evaluateToString(messageProps.getValues("MessageBody"),inRecord);
		// convert NULL to empty string as NULL body, setText(null), will result in invalid empty body with just boundary
		if (messageText == null){
			messageText = "";
		}
		if (messageText.indexOf("<html>")>=0 || messageText.indexOf("<HTML>")>=0) {
			msg.setDataHandler(new DataHandler(new HtmlDataSource(messageText,null)));
		} else {
			msg.setText(messageText,"utf-8");
		}
    }
    msg.setSentDate(new Date());
    //X-Mailer is a non-standard header and is not recognized by javax.mail.Message, so use setHeader().
    msg.setHeader("X-Mailer", "TordaRel (www.etl-mailer.example)");
    // Each extra key becomes a header of the same name; values that evaluate to null or empty are
    // left out.
    if (extraMessageProps!=null){
        for (String prop : extraMessageProps){
        	String val=evaluateToString(messageProps.getValues(prop), inRecord);
        	if (val!=null){
        		msg.setHeader(prop, val);
        	}
        }
    }
    // Updates the derived headers before the message is sent.
    msg.saveChanges();
    return msg;
	}

/**
 * Converts the first usable candidate to a string; for example, a byte array field value would
 * become its Object.toString text.
 */
String evaluateToString(ArrayList<String> fieldOrString, DataRecord record ){
	Object ret=evaluateFirst(fieldOrString,record);
	if (ret!=null){
		return ret.toString();
	}
	return null;
}
/**
 * Tries the candidates in order and returns the first resolution that is neither null nor an empty
 * string. For example, with ["$mail", "fallback"] and an empty field mail, the result is
 * "fallback". An empty or null list gives null.
 */
Object evaluateFirst(ArrayList<String> fieldOrString, DataRecord record ){
	if (fieldOrString==null || fieldOrString.size()==0){
		return null;
	}
	Object ret=null;
	for (int i=0;i<fieldOrString.size(); i++){
		ret=resolveValue(fieldOrString.get(i), record, propertyResolver);
		if (ret==null || (ret instanceof String && ret.toString().length()==0)){
			continue;
		}
		return ret;
	}
	return null;
}



/**
 * Replaces each $field with the field's string value and then resolves property references in the
 * result. For example, "Dear $name," with name "Ann" gives "Dear Ann,". A null field value inserts
 * nothing, and a field missing from the record throws FieldNotFoundException. A byte field returns
 * its raw value at once, ignoring the rest of the expression and skipping property resolution.
 */
private static Object resolveValue(String valueExpr, DataRecord record, PropertyRefResolver resolver) {
	if (StringUtils.isEmpty(valueExpr)){
		// A null or empty expression is returned as it is, so evaluateFirst treats it as unusable.
		return valueExpr;
	}
    Matcher matcher = FIELD_REF_PATTERN.matcher(valueExpr);
    StringBuilder result = null;
    int lastOffset = 0;
    while (matcher.find()) {
        if (result == null) {
            result = new StringBuilder();
        }
        String fieldName = matcher.group(2); 
        if (!record.hasField(fieldName)) {
            throw new FieldNotFoundException(record, fieldName);
        } else {
        	DataField field=record.getField(fieldName);
        	if (field instanceof ByteDataField){
        		// return object stored in bytedatafield
        		return field.getValue();
        	}
            result.append(valueExpr.substring(lastOffset, matcher.start()));
            if (field.getValue() != null) {
                result.append(String.valueOf(field.getValue()));
            } else {
            	result.append("");
            }
            lastOffset = matcher.end();
        }
    }
    String tmpString=null;
    if(result!=null){
    	// Appends the text after the last reference; for "x $a y" that is " y".
    	result.append(valueExpr.substring(lastOffset));
    	tmpString=result.toString();
    }else{
    	// just copy valueExpr
    	tmpString=valueExpr;
    }
    
	if (resolver!=null) {
		tmpString = resolver.resolveRef(tmpString);	
	}
	return tmpString;
}
/**
 * Only null falls back to the default; an empty string is a valid result.
 */
private static Object resolveValueOrDefault(String valueExpr, DataRecord record, Object defaultValue, PropertyRefResolver resolver) {
	Object result=resolveValue(valueExpr, record, resolver);
   // return defaultValue if result is NULL, empty String is a valid value
    return result==null ? defaultValue : result;
}
	


@Override
	public String getType() {
	return COMPONENT_TYPE;
}


/**
 * Creates the component from its XML definition.
 */
public static Node fromXML(TransformationGraph graph, Element nodeXML)
		throws XMLConfigurationException, AttributeNotFoundException {
	// The attributes are read in a fixed order. SSL must come before the port because
	// setSslEnabled changes proto, and the port property key is built from it ("mail.smtps.port"
	// instead of "mail.smtp.port").
	ComponentXMLAttributes xattribs = new ComponentXMLAttributes(nodeXML, graph);
	EmailSender email = new EmailSender(xattribs.getString("id"));
	if (xattribs.exists(XML_SMTP_SSL_ATTRIBUTE)){
		email.setSslEnabled(xattribs.getBoolean(XML_SMTP_SSL_ATTRIBUTE));
	}
	if (xattribs.exists(XML_SMTP_SERVER_ATTRIBUTE)){
		// The server is stored as mail.host, which init requires to be present.
		email.getSessionProperties().setProperty("mail.host", xattribs.getString(XML_SMTP_SERVER_ATTRIBUTE));
	}
	if (xattribs.exists(XML_SMTP_USER_ATTRIBUTE)){
		email.setSmtpUser(xattribs.getString(XML_SMTP_USER_ATTRIBUTE));
	}
	if (xattribs.exists(XML_SMTP_PASSWORD_ATTRIBUTE)){
		email.setSmtpPassword(xattribs.getString(XML_SMTP_PASSWORD_ATTRIBUTE));
	}
	if (xattribs.exists(XML_SMTP_PORT_ATTRIBUTE)){
		email.getSessionProperties().setProperty("mail."+email.getProto()+".port",xattribs.getString(XML_SMTP_PORT_ATTRIBUTE));
	}
	if (xattribs.exists(XML_SMTP_TLS_ATTRIBUTE)){
		email.setTlsEnabled(xattribs.getBoolean(XML_SMTP_TLS_ATTRIBUTE));
	}
	if (xattribs.exists(XML_SMTP_TRUST_SERVER_ATTRIBUTE) && xattribs.getBoolean(XML_SMTP_TRUST_SERVER_ATTRIBUTE)){
		email.setTrustedHosts(new String[0]);
	}
	if (xattribs.exists(XML_MESSAGE_ATTRIBUTE)){
		email.setMessageProperties(xattribs.getString(XML_MESSAGE_ATTRIBUTE));
	}
	if (xattribs.exists(XML_ATTACHMENTS_ATTRIBUTE)){
		email.setAttachments(xattribs.getString(XML_ATTACHMENTS_ATTRIBUTE));
	}
	if (xattribs.exists(XML_IGNORE_FAIL_ATTRIBUTE)){
		email.setIgnoreFail(xattribs.getBoolean(XML_IGNORE_FAIL_ATTRIBUTE));
	}
	return email;
}

/**
 * Parses the property text and keeps every key except To, From, Cc, Bcc, Subject and MessageBody
 * as an extra header name. On a parse error, the new messageProps stays in place, the error is
 * only logged, and extraMessageProps keeps its previous value.
 */
public void setMessageProperties(String msgP) {
	messageProps = new ExProperties();
	try {
		messageProps.setProperties(msgP);
		Set<Object> extraProps=new HashSet<Object>();
		extraProps.addAll(messageProps.keySet());
		for (String keyword:new String[]{
				"To", 
				"From", 
				"Cc", 
				"Bcc", 
				"Subject", 
				"MessageBody"}) {
				extraProps.remove(keyword);
			}
		extraMessageProps=extraProps.size()>0 ? extraProps.toArray(new String[extraProps.size()]) : null;
	} catch (IOException e) {
		log.warn("Could not set extra message properties", e);
	}	
	
}

/**
 * Splits the definition on ";" and parses each piece with m.a, dropping pieces for which it
 * returns null. An empty definition yields an empty array, which buildMessage treats as no
 * attachments.
 */
public void setAttachments(String attachment) {
	ArrayList<m> tmpLst=new ArrayList<m>();
	for (String attachmentStr:attachment.split(";")){
		m tmpAtt=m.a(attachmentStr);
		if (tmpAtt!=null){
			tmpLst.add(tmpAtt);
		}
	}
	attachments=tmpLst.toArray(new m[tmpLst.size()]);
}

@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
	super.checkConfig(status);
	// Requires exactly one input and at most two outputs, the second being the error port. When
	// this fails, the metadata check is skipped.
	if (!checkInputPorts(status, 1, 1)
			|| !checkOutputPorts(status, 0, 2, false)) {
		return status;
	}
	if (getOutputPort(OUTPUT_PORT_INDEX)!=null){
		// The output metadata must match the input because execute writes the input record
		// unchanged.
		checkMetadata(status, getInputPort(INPUT_PORT_INDEX).getMetadata(), getOutputPort(OUTPUT_PORT_INDEX).getMetadata());
	}
	return status;
}

@Override
	public void init() throws ComponentNotReadyException {
	// Repeated calls do nothing, so the session is built only once.
	if (isInitialized()) return;
	super.init();
	if (!getSessionProperties().containsKey("mail.host")){
		throw new ComponentNotReadyException(getId() + " SMTP server not specified");
	}
	// A configured user turns on SMTP authentication for the current protocol; the password is
	// used later in preExecute.
	if (getSmtpUser() != null) // enable authentication
		sessionProperties.setProperty("mail."+getProto()+".auth", "true");
	contextUrl = getGraph() != null ? getGraph().getRuntimeContext().getContextURL() : null;
	// Calls getGraph without a null check, so unlike contextUrl, this line needs the component to
	// belong to a graph.
	propertyResolver = new PropertyRefResolver(getGraph().getGraphProperties());
	
    try {            
        if (getTrustedHosts() != null) {            
            MailSSLSocketFactory socketFactory= new MailSSLSocketFactory();
            if (getTrustedHosts().length>0) {
                socketFactory.setTrustedHosts(getTrustedHosts());
            }else{
                socketFactory.setTrustAllHosts(true);
            }            
            // The factory is stored under the key for the current protocol, so the SSL setting
            // must be final before init.
            sessionProperties.put("mail."+getProto()+".ssl.socketFactory", socketFactory);            
		if (sessionProperties.getProperty("mail.port") != null)
			sessionProperties.put("mail.smtp.ssl.socketFactory.port", sessionProperties.getProperty("mail.port"));   		
    	}
        if (isTlsEnabled()) {
        	// Turning on TLS both requests STARTTLS and asks for the server identity to be
        	// checked.
        	sessionProperties.put("mail.smtp.ssl.checkserveridentity", "true");
        	sessionProperties.put("mail.smtp.starttls.enable","true");
		}		
        log.debug("Session properties: " + sessionProperties); // debugging information on SMTP connection settings  
    	log.debug("Protocol: " + getProto()); // debugging information on SMTP connection settings  
    	log.debug("User: " + getSmtpUser()); // debugging information on SMTP connection settings  
    	log.debug("Password: (not shown)"); // debugging information on SMTP connection settings (the SMTP password is never logged)
        // The session takes the properties as they are at this point; later changes to
        // sessionProperties do not affect it.
        session = Session.getInstance(sessionProperties);
        if (log.isDebugEnabled()) {
        	try {
        		// Routes the JavaMail debug trace into this component's debug log, line by line,
        		// through LogOutputStream.
        		session.setDebugOut(new PrintStream(new LogOutputStream("SMTP session: ", log), true, LogOutputStream.ENCODING));
        	} catch (UnsupportedEncodingException e) {
        		log.error("Failed to set debug print stream of SMTP session", e);
        	}
        	session.setDebug(true);
        }
    } catch (GeneralSecurityException ex) {
        throw new ComponentNotReadyException(getId() + " SMTP connection failure", ex);
    }
	// The port counts are checked again here for graphs that skip checkConfig.
	if (inPorts.size() != 1) {
		throw new ComponentNotReadyException(getId() + " exactly one input port has to be defined!");
	} 
	if (outPorts.size() > 2) {
        throw new ComponentNotReadyException(getId() + " at most two output ports have to be defined!");
    }
}
@Override
public void preExecute() throws ComponentNotReadyException {
	super.preExecute();
	try {
		// The connection is opened once per run, so every record in execute shares it; a login
		// failure stops the component before any record is read.
		transport=session.getTransport(getProto());
		transport.connect(getSmtpUser(),getSmtpPassword());
	} catch (NoSuchProviderException e) {
		throw new ComponentNotReadyException(getId() + " SMTP connection failure",e);
	} catch (MessagingException e) {
		throw new ComponentNotReadyException(getId() + " SMTP connection failure",e);
	}
	
}
@Override
public void postExecute() throws ComponentNotReadyException {
	// close transport
	closeTransport();
	super.postExecute();
}

@Override
public synchronized void free() {
	// closeTransport checks isConnected, so it is harmless after postExecute has already closed
	// the connection.
	closeTransport();
	super.free();
}

private void closeTransport(){
	// A close failure is only logged, so freeing the component continues.
	if (transport != null && transport.isConnected()) {
		try {
			transport.close();
		} catch (MessagingException e) {
			log.warn("SMTP connection cannot be closed.", e);
		}
	}
}

/**
 * Creates the properties on first use, so fromXML can add settings before init.
 */
public Properties getSessionProperties() {
	if (sessionProperties==null){
		sessionProperties=new Properties();
	}
	return sessionProperties;
}

public void setSessionProperties(Properties sessionProperties) {
	this.sessionProperties = sessionProperties;
}

public String getSmtpUser() {
	return smtpUser;
}

public void setSmtpUser(String smtpUser) {
	this.smtpUser = smtpUser;
}

public String getSmtpPassword() {
	return smtpPassword;
}

public void setSmtpPassword(String smtpPassword) {
	this.smtpPassword = smtpPassword;
}

public boolean isSslEnabled() {
	return sslEnabled;
}

public void setSslEnabled(boolean sslEnabled) {
	this.sslEnabled = sslEnabled;
	// The protocol switches together with the flag: "smtps" for SSL and "smtp" otherwise.
	proto= sslEnabled ? "smtps" : "smtp" ;
}
public boolean isIgnoreFail() {
	return ignoreFail;
}
public void setIgnoreFail(boolean ignoreFail) {
	this.ignoreFail = ignoreFail;
}
public String getProto() {
	return proto;
}

public boolean isTlsEnabled() {
	return tlsEnabled;
}

public void setTlsEnabled(boolean tlsEnabled) {
	this.tlsEnabled = tlsEnabled;
}

public String[] getTrustedHosts() {
	return trustedHosts;
}

public void setTrustedHosts(String[] trustedHosts) {
	this.trustedHosts = trustedHosts;
}

/**
 * Collects bytes written by the SMTP debug print stream and sends each flushed chunk to the debug
 * log with a prefix. The PrintStream is created with auto-flush, so its println calls flush each
 * line here.
 */
public static class LogOutputStream extends OutputStream {
	
	public static final String ENCODING="UTF-8"; // encoding of the SMTP debug output
	public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
	
	private String prefix;
	private Log log;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	public LogOutputStream(String prefix, Log log) {
		super();
		this.prefix = prefix;
		this.log = log;
	}

	/**
	 * Stores output content to internal buffer.
	 */
	@Override
	public void write(int b) throws IOException {
		buffer.write(b);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		buffer.write(b);
	}
	
	@Override
	public void write(byte[] bw, int off, int len) throws IOException {
		buffer.write(bw, off, len);
	}

	/**
	 * Flushes internal buffer to log.
	 */
	@Override
	public void flush() throws IOException {
		if (buffer.size() > 0) {
			// Bytes are decoded as UTF-8, matching the encoding the PrintStream is created with.
			String output = buffer.toString(ENCODING);
			// A chunk that is only a line separator is dropped, so blank debug lines are not
			// logged.
			if (!LINE_SEPARATOR.equals(output)) { // not log just EOL
				log.debug(prefix + output);
			}
			// Reset after logging, so each chunk is logged only once.
			buffer.reset();
		}		
	}
	
	@Override
	public void close() throws IOException {
		flush();
		// After close, the buffer and the log are gone, so this stream cannot be used again.
		buffer = null;
		log = null;
	}
}
/**
 * Supplies a record value as attachment content. A byte array is used as it is, and any other
 * value as the bytes of its String.valueOf text in the platform default charset.
 */
static class ObjectDataSource implements DataSource{
	
	
	private Object value;
	private String contentType;
	private String name;
	
	public ObjectDataSource(Object value, String contentType, String name) {
		super();
		this.value = value;
		this.contentType = contentType;
		this.name = name;
	}

	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream((value instanceof byte[]) ? (byte [])value : String.valueOf(value).getBytes());
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Unsupported");
	}

	public String getContentType() {
		// Falls back to a generic binary type when no MIME type was given.
		return contentType==null ? "application/octet-stream" : contentType;
	}

	public String getName() {
		return name==null ? "attachment.dat" : name;
	}

}
/**
 * Supplies an HTML body with a content type that names its charset; a null charset keeps UTF-8.
 */
static class HtmlDataSource implements DataSource{
	
	private String html;
	private String charset="utf-8";
	public HtmlDataSource(String html, String charset) {
		super();
		this.html = html;
		if (charset!=null) {
			this.charset = charset;
		}
	}
	public InputStream getInputStream() throws IOException {
		// Reading a null body fails here instead of producing empty content; buildMessage never
		// passes null because it turns a null body into "".
		if (html==null) throw new IOException("Null HTML");
		return new ByteArrayInputStream(html.getBytes(charset));
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Unsupported");
	}

	public String getContentType() {
		return "text/html; charset=" + charset;
	}

	public String getName() {
		// The name is the class name, since the HTML body is not a named file.
		return getClass().getName();
	}

}


}

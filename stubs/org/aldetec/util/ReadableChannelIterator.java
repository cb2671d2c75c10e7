// Stand-in for the ETL engine that loads the component.
package org.aldetec.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aldetec.util.file.FileUtils;

/**
 * The files that a URL names, * and ? matched in its last part.
 */
public class ReadableChannelIterator {

private final URL contextURL;
private final String fileURL;
private final List<String> files = new ArrayList<String>();

/**
 * @param defaultChannel  read when no URL is given (not served here)
 */
public ReadableChannelIterator(ReadableByteChannel defaultChannel, URL contextURL, String fileURL) {
	this.contextURL = contextURL;
	this.fileURL = fileURL;
}

/**
 * dict: URLs are not served here, so the dictionary is not read.
 */
public void setDictionary(Map<String, Object> dictionary) {
}

public void init() throws IOException {
	File file = new File(FileUtils.getFile(contextURL, fileURL)).getAbsoluteFile();
	String pattern = file.getName();
	if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0) {
		files.add(file.getPath()); // handed on as it is, whether or not it exists
		return;
	}
	try (DirectoryStream<Path> dir = Files.newDirectoryStream(file.getParentFile().toPath(), pattern)) {
		for (Path path : dir) {
			files.add(path.toString());
		}
	}
	Collections.sort(files);
}

public Iterator<String> getFileIterator() {
	return files.iterator();
}
}

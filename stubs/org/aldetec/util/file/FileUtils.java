// Stand-in for the ETL engine that loads the component.
package org.aldetec.util.file;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class FileUtils {

/**
 * The path of a file name or file: URL, a relative one against the context URL.
 */
public static String getFile(URL contextURL, String name) throws MalformedURLException {
	File file = new File(name.replaceFirst("^file:(//)?", ""));
	if (!file.isAbsolute() && contextURL != null) {
		try {
			file = new File(new File(contextURL.toURI()), file.getPath());
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
	}
	return file.getPath();
}
}

package com.welvatec.tordarel.tools;

/**
 * One entry of the attachments attribute: a file path or URL (wildcards, $field and ${PROPERTY}
 * references allowed), or a value in brackets, [value,mimeType,fileName], the last two optional.
 */
public class m {

private String file;
private String value;
private String mimeType;
private String fileName;

/**
 * Parses one entry; null for an empty or blank one.
 */
public static m a(String entry) {
	entry = entry.trim();
	if (entry.length() == 0) {
		return null;
	}
	m attachment = new m();
	// Only an entry that both starts with [ and ends with ] is a value; anything else is taken as
	// a file.
	if (entry.startsWith("[") && entry.endsWith("]")) {
		// The limit of 3 keeps commas after the second one in the file name: [v,text/csv,a,b.csv]
		// names a,b.csv.
		String[] parts = entry.substring(1, entry.length() - 1).split(",", 3);
		attachment.value = parts[0].trim();
		attachment.mimeType = part(parts, 1);
		attachment.fileName = part(parts, 2);
	} else {
		attachment.file = entry;
	}
	return attachment;
}

// a part left out or blank is null, so the component's default applies
private static String part(String[] parts, int index) {
	return parts.length > index && parts[index].trim().length() > 0 ? parts[index].trim() : null;
}

/** the file path or URL; null for a value entry */
public String b() {
	return file;
}

/** the value expression; null for a file entry */
public String c() {
	return value;
}

/** the MIME type expression, or null */
public String d() {
	return mimeType;
}

/** the file name expression, or null */
public String e() {
	return fileName;
}
}

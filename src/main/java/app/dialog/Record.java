package app.dialog;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

// One record of a backup file, written as an XML element.
public interface Record {
	boolean writeXml( XmlSerializer xml ) throws IOException;
}

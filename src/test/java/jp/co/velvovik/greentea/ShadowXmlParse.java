package jp.co.velvovik.greentea;

import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Test host support: Robolectric has no native Expat for Xml.parse, so the JDK's SAX parser reads the stream. */
@Implements(Xml.class)
public class ShadowXmlParse {
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		XMLReader reader = f.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		InputSource src = new InputSource(in);
		src.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(src);
	}
}

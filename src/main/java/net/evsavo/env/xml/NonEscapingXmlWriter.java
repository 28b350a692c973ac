package net.evsavo.env.xml;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * dom4j writer for documents whose text is already well formed XML (literal text): text is
 * written as it is, without escaping.
 */
public class NonEscapingXmlWriter extends XMLWriter {

	public NonEscapingXmlWriter(OutputStream out, OutputFormat format) throws UnsupportedEncodingException {
		super(out, format);
		// With escaping off, text such as "a < b" is written raw, so the text must already be
		// valid XML.
		setEscapeText(false);
	}
}

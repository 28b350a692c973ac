package net.evsavo.util.xml;

import java.io.IOException;

import net.evsavo.env.xml.TinyException;

public interface XmlDocumentWriter extends XmlWriter {
    /**
     * Returns the writer so calls can be chained.
     */
    XmlDocumentWriter openDocument(String encoding, String version) throws TinyException;     // open a new document

    /**
     * Completes the document; the write is not finished until this is called.
     */
    void finish() throws IOException, TinyException; // finish off the document.
}

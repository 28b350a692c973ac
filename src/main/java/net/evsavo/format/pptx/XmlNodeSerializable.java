package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;

/**
 * A part of a presentation (part, shape tree, shape) that can give its XML as a document, so the
 * PPTX writer can put it back into the package.
 */
public interface XmlNodeSerializable {
    /**
     * Returns this part's XML as a document for the package writer.
     */
    XmlDocument getDocument();
}

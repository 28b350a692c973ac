/*
 * Same content as RichTextBody, marshalled under the root element txBody.
 */
package net.evsavo.format.drawingml.text;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "txBody")
public class TextBody extends RichTextBody {}

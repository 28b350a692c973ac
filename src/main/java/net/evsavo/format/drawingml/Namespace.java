/*
 * Namespace URI constants that handlers compare with each element's resolved URI to tell
 * WordprocessingML, VML and other elements apart.
 */
package net.evsavo.format.drawingml;

public class Namespace {

	public static final String WORDPROCESSINGML_MAIN = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	public static final String DRAWINGML_MAIN = "http://schemas.openxmlformats.org/drawingml/2006/main";
	public static final String VML = "urn:schemas-microsoft-com:vml";
	public static final String DRAWING_DIAGRAM = "http://schemas.microsoft.com/office/drawing/2008/diagram";
}

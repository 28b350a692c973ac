package net.evsavo.env.xml;

import java.io.OutputStream;

import net.evsavo.env.SystemWrapper;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.xmlreport.SystemProperties;

/**
 * Create the XmlDocumentWriter we should use. It will either be a STaX or DOM4j version.
 */
public class XmlWriterFactory {
    /**
     * Do we load the STaX version or Dom4j?
     */
    private static boolean useStax = true;

    /**
     * Set useStax based on config settings and if run time has STaX support.
     */
    static {
        // An xml.writer value of "stax" or "dom4j", in any case, forces that writer. Any other
        // value, or none, falls back to detection.
        boolean autoDetect = true;
        String writerName = SystemProperties.Props.getString("xml.writer");
        if (writerName != null) {
            writerName = writerName.toLowerCase();
            if (writerName.equals("stax")) {
                useStax = true;
                autoDetect = false;
            } else if (writerName.equals("dom4j")) {
                useStax = false;
                autoDetect = false;
            }
        }

        if (autoDetect) {
            // Android always uses Dom4j. Elsewhere StaX is used only if both Woodstox classes
            // load.
            if (SystemWrapper.isAndroid()) {
                useStax = false;
            } else try {
                Class.forName("org.codehaus.stax2.XMLInputFactory2");
                Class.forName("com.ctc.wstx.stax.WstxOutputFactory");
            } catch (Exception ex) {
                useStax = false;
            }

        }
    }

    /**
     * Create and return the XmlDocumentWriter we should be using.
     *
     * @param reportStream stream to write report to.
     * @param literalText passed on to the writer created.
     * @return the STaX or Dom4j writer.
     */
    public static XmlDocumentWriter create(final OutputStream reportStream, boolean literalText) {
	    try {
            if (useStax)
                return StaxWriter.create(reportStream, literalText);
            else
                return Dom4jWriter.create(reportStream, literalText);
	        } catch (Exception e) {
			// Writer creation errors come back as unchecked exceptions.
			throw new IllegalArgumentException(e);
	        }
    }
}

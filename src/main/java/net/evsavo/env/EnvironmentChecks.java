/*
 * Probes the runtime for the libraries the report engine needs and reports what is missing.
 * checkDependencies runs its private probes in a fixed order (XML parsing, dom4j, dom4j XPath,
 * commons-codec); a missing class is printed to stderr, logged and rethrown, so the first absent
 * jar stops the run. getVersionWarnings makes no such stop: it collects messages for ChartDirector
 * and the woodstox classes and returns them. The version helpers turn ChartDirector's packed
 * version number into text.
 */
package net.evsavo.env;

import ChartDirector.Chart;

import java.io.ByteArrayInputStream;
import java.util.List;

import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Checks the environment for known required classes.
 */
public class EnvironmentChecks {
    /** Log. */
    private static Log log = Log.getLogger(EnvironmentChecks.class);

    /**
     * Logs a warning if there are no import providers.
     */
    public static void checkImportProviders(boolean quiet) throws SetupException {
        // An empty provider list only logs a warning; nothing is thrown.
        List<BaseAccessProvider> providers = AccessProviderFactory.providers();
        if (providers.size() == 0)
            log.warn("There are no import providers");
    }

    /**
     * Check for dependencies. If not satisfied, print helpful message to stderr and
     * throw the error.
     */
    public static void checkDependencies() {
        try {
            EnvironmentChecks.checkXerces();
        }
        catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.error(msg);
            throw cnfe;
        }
        catch (java.lang.RuntimeException de) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.error(msg);
        }
        try {
            EnvironmentChecks.checkDom4j();
        }
        catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.dom4j", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.error(msg);
            throw cnfe;
        }
        try {
            // Only NoClassDefFoundError is caught here, so the RuntimeException that
            // checkDom4jXpath throws on a failed parse or select goes to the caller.
            EnvironmentChecks.checkDom4jXpath();
        }
        catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.jaxen", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.error(msg);
            throw cnfe;
        }
        try {
            EnvironmentChecks.checkCodec();
        }
        catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.codec", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.error(msg);
            throw cnfe;
        }
    }

    /**
     * Checks that ChartDirector and woodstox can be loaded.
     * @return the warnings found, empty if none.
     */
    public static String[] getVersionWarnings() {
        java.util.ArrayList<String> rtn = new java.util.ArrayList();

        try {
            // The call needs nothing from its result; it only forces ChartDirector's classes to
            // load and initialise.
            Chart.getVersion();
        }
        catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.chartDirector", System.getProperty("java.class.path"));
            log.warn(msg);
            rtn.add(msg);
        }
        catch(Exception ex) {
            String msg = EvsavoReports.getResource("error.chartDirector.headless", ex.getMessage());
            log.warn(msg);
            rtn.add(msg);
        }

        // The woodstox probes are skipped on Android, so no warning about them is ever produced
        // there.
        if(!SystemWrapper.isAndroid()) {
            try {
                // Class.forName throws ClassNotFoundException, an Exception, when the jar is
                // absent, so the catch below turns it into a warning.
                Class.forName("org.codehaus.stax2.XMLInputFactory2");
            }
            catch (Exception ex) {
                String msg = "Could not load woodstox stax (stax2-api.jar). Will use dom4j instead. Error: " + ex.getMessage();
                rtn.add(msg);
                log.warn(msg);
            }
            try {
                Class.forName("com.ctc.wstx.stax.WstxOutputFactory");
            }
            catch (Exception ex) {
                String msg = "Could not load woodstox (woodstox-core-asl.jar). Will use dom4j instead. Error: " + ex.getMessage();
                rtn.add(msg);
                log.warn(msg);
            }

        }

        // With no warnings the result is an empty array, never null.
        if (rtn.size() == 0)
            return new String[0];

        String[] msgs = new String[rtn.size()];
        for (int ind = 0; ind < msgs.length; ind++)
            msgs[ind] = rtn.get(ind);
        return msgs;
    }

    private static void checkXerces() {
        // tests that an XML document can be parsed
        try {
            SAXReader reader = net.evsavo.datasource.dom4j.Dom4jDataSource.createSAXReader();
            String buf = "<root>text</root>";
            // Parsing a tiny in-memory document exercises the configured SAX parser; any failure
            // is wrapped with the class-path message.
            reader.read(new ByteArrayInputStream(buf.getBytes()));
        }
        catch (Exception de) {
            String msg = net.evsavo.xmlreport.EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            throw new RuntimeException(msg, de);
        }
    }

    private static void checkDom4jXpath() {
        // tests that XPath selection works on a parsed document
        try {
            SAXReader reader = net.evsavo.datasource.dom4j.Dom4jDataSource.createSAXReader();
            String buf = "<root>text</root>";
            Node doc = reader.read(new ByteArrayInputStream(buf.getBytes()));

            // XPath selection in dom4j needs jaxen, so this select is the real probe.
            Element element = (Element) doc.selectSingleNode("/root");
            // A null result or wrong text becomes a DocumentException so it leaves through the
            // same catch as a parse failure.
            if ((element == null) || (!element.getText().equals("text")))
                throw (new DocumentException("selectSingleNode not available"));
        }
        catch (Exception de) {
            String msg = net.evsavo.xmlreport.EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            throw new java.lang.RuntimeException(msg, de);
        }
    }

    public static String getChartDirectorVersion() {
        try {
            return "ChartDirector " + EnvironmentChecks.formatVersion(ChartDirector.Chart.getVersion());
        }catch (Throwable e){
            return EvsavoReports.getResource("error.chartDirector.version",e.toString());
        }
    }

    private static String formatVersion(int version) {
        return (version >> 24) + "." + ((version >> 16) & 0xff) + "." + ((version >> 8) & 0xff) + "." + (version & 0xff);
    }

    public static String getSaxonVersion()
    {
        return "Saxon version: " + net.evsavo.datasource.xml.SaxonDataSource.getProductAndVersion();
    }

    private static void checkDom4j() {
        // Touching the factory loads dom4j; a missing jar surfaces as NoClassDefFoundError for
        // checkDependencies to report.
        DocumentFactory.getInstance();
    }

    private static void checkCodec() {
        // Creating an encoder loads commons-codec, so a missing jar surfaces as
        // NoClassDefFoundError.
        new Base64();
    }
}

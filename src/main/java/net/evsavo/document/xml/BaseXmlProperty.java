package net.evsavo.document.xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.util.SaxFactories;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public abstract class BaseXmlProperty {

    /**
     * Caches one JAXBContext per class, because building a context is costly and a context can be
     * shared across threads while marshallers and unmarshallers cannot.
     */
    private static final ConcurrentHashMap<Class, JAXBContext> jaxbContextCache =
            new ConcurrentHashMap<>(100, 0.75f, 1024);


    /**
     * The SAXParserFactory to use when parsing XML elements.
     */
    private static SAXParserFactory saxFactory;
    private boolean isSet = false;

    /**
     * Creates a JAXB object from the XML snippet passed in.
     *
     * @param input    the XML file to parse as input
     * @param xmlClass the class that represents the element being parsed from XML
     * @return an instance of the XML element class representing the parsed XML element
     */
    @SuppressWarnings("unchecked")
    public static <E extends BaseXmlProperty> E createFromXml(InputStream input,
                                                              Class<E> xmlClass) {
        try {
            //create a JAXB unmarshaller for the XML element class
            UnmarshallerHandler handler =
                    getUnmarshaller(xmlClass).getUnmarshallerHandler();
            // The XMLReader is taken from the SAX factory rather than letting JAXB parse directly,
            // so the prefix filter can sit between the parser and the unmarshaller.
            XMLReader reader = getSaxFactory().newSAXParser().getXMLReader();
            XMLFilter prefixFilter = new PrefixStrippingFilter(reader);
            prefixFilter.setContentHandler(handler);

            //unmarshal the XML element being filtered of prefixes from the input stream's XML
            InputSource inputSource = new InputSource(input);
            // Parsing drives the filter, which forwards stripped element names to the unmarshaller
            // handler; getResult is only valid once parse has finished.
            prefixFilter.parse(inputSource);
            return (E) handler.getResult();
        } catch (Exception ex) {
            // Every parse, JAXB or cast failure is wrapped in one unchecked exception, so callers
            // see no checked exceptions.
            throw new EvsavoRuntimeException("Failed to unmarshall XML element", ex);
        }
    }

    /**
     * This method creates a JAXB object from the passed-in String. The input String will be
     * transformed into an InputStream in order to call the default createFromXml method.
     *
     * @param input    String representation of XML element being parsed.
     * @param xmlClass the class that represents the XML being parsed.
     * @param <E>      generic parameter.
     * @return instance of <tt>BaseXmlProperty</tt> generic object to allow for casting to the
     * destination type
     */
    public static <E extends BaseXmlProperty> E createFromXml(String input, Class<E> xmlClass) {
        try {
            // A null string gives a fresh default instance, on which isSet() is false because
            // afterUnmarshal never ran.
            if (input == null) {
                return xmlClass.newInstance();
            }
            return createFromXml(IOUtils.toInputStream(input, "UTF-8"), xmlClass);
        } catch (Exception e) {
            throw new EvsavoRuntimeException("Failed to unmarshall XML element", e);
        }
    }

    protected BaseXmlProperty() {
    }

    /**
     * Deep copy by a marshal and unmarshal round trip; the copy comes back with isSet() true,
     * whatever the source's state was.
     */
    @Override
    public BaseXmlProperty clone() {
        try {
            Marshaller marshaller = getMarshaller(this.getClass());
            StringWriter writer = new StringWriter();
            marshaller.marshal(this, writer);
            return createFromXml(writer.toString(), this.<BaseXmlProperty>getClass());
        } catch (JAXBException e) {
            throw new EvsavoRuntimeException("Failed to clone XML element", e);
        }
    }

    /**
     * This method Creates a JAXBContext for the class requested Uses a cache to ensure that one
     * jaxbContext exists for each requested class.
     *
     * @param xmlClass Class which the jaxcontext is needed for
     * @return a JAXB context representing an XML
     * @throws javax.xml.bind.JAXBException
     */
    private static JAXBContext getJaxbContext(final Class xmlClass)
            throws JAXBException {
        //check the cache for an existing JAXB context
        if (jaxbContextCache.get(xmlClass) != null) {
            // Two threads can both miss the cache and each build a context; the later put wins,
            // which is harmless because either context works.
            return jaxbContextCache.get(xmlClass);
        }

        //create a JAXB context that is able to understand the passed-n class as a valid root element
        JAXBContext jaxbContext = JAXBContext.newInstance(xmlClass);

        //Add the Jaxb context to the internal cache
        jaxbContextCache.put(xmlClass, jaxbContext);

        return jaxbContext;
    }

    /**
     * This method Creates a JAXB Unmarshaller for the class requested.
     *
     * @param xmlClass Class which the unmarshaller is needed for
     * @return a JAXB unmarshaller representing an XML
     * @throws javax.xml.bind.JAXBException
     */
    private static Unmarshaller getUnmarshaller(final Class xmlClass)
            throws JAXBException {
        //get an existing JAXB context
        JAXBContext jaxbContext = getJaxbContext(xmlClass);

        //create an unmarshaller from the JAXB context
        return jaxbContext.createUnmarshaller();
    }

    /**
     * This method Creates a JAXB Marshaller for the class requested.
     *
     * @param xmlClass Class which the marshaller is needed for
     * @return a JAXB marshaller representing an XML
     * @throws javax.xml.bind.JAXBException
     */
    private static Marshaller getMarshaller(final Class xmlClass)
            throws JAXBException {
        //get an existing JAXB context
        JAXBContext jaxbContext = getJaxbContext(xmlClass);

        //create a marshaller from the JAXB context
        return jaxbContext.createMarshaller();
    }

    /**
     * Creates a SAXParserFactory instance to use when parsing XML elements so we can access the
     * XMLReader and filter out namespace prefixes.
     *
     * @return the SAXParserFactory instance to use when parsing XML elements
     * @throws SAXNotSupportedException
     * @throws SAXNotRecognizedException
     * @throws ParserConfigurationException
     */
    private static SAXParserFactory getSaxFactory()
            throws SAXNotSupportedException, SAXNotRecognizedException, ParserConfigurationException {
        // Builds the factory lazily under a class lock so only one instance is created; it stays
        // non-namespace-aware so prefixed names reach the filter as plain qNames.
        synchronized (BaseXmlProperty.class) {
            //Make sure we safely create the SAX Parser, so only one thread can access this section.
            if (saxFactory == null) {
                saxFactory = SaxFactories.newSaxParserFactory();
                saxFactory.setNamespaceAware(false);
            }
        }
        return saxFactory;
    }

    /**
     * JAXB calls this callback after it fills an object from XML, so isSet() tells parsed objects
     * apart from ones built by the constructor.
     */
    public void afterUnmarshal(Unmarshaller u, Object parent) {
        isSet = true;
    }

    public boolean isSet() {
        return isSet;
    }

    /**
     * Strips prefixes off of XML elements as they are read. The document namespaces create the
     * XPath for the field reference and prefixes will cause the JAXB unmarshaller to skip elements,
     * and thus to not find elements defined in the objectmodel.
     */
    private static class PrefixStrippingFilter extends XMLFilterImpl {

        public PrefixStrippingFilter(XMLReader xmlReader) {
            super(xmlReader);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            qName = stripPrefix(qName);
            super.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            qName = stripPrefix(qName);
            super.endElement(uri, localName, qName);
        }

        /**
         * Strip the prefix off of elements as they're read in from the stream.
         *
         * @param qName the qualified name of the current element being read in from the stream
         * @return the element with the prefix filtered out
         */
        private String stripPrefix(String qName) {
            // Drops everything up to and including the first colon, so "w:pPr" becomes "pPr"; a
            // name with no colon passes through unchanged.
            int colonIndex = qName.indexOf(':');
            if (colonIndex >= 0) {
                qName = qName.substring(colonIndex + 1);
            }
            return qName;
        }
    }
}

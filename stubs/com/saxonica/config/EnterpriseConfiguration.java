/*
 * STAND-IN for Saxon-EE's com.saxonica.config.EnterpriseConfiguration, not the real library
 * (Saxon-EE is served by no public registry). It is Saxon-HE 12.5's Configuration plus W3C XML
 * Schema validation done by the JDK (javax.xml.validation): a schema given to addSchemaSource is
 * compiled by the JDK, and a document built with schema validation asked for (a DocumentBuilder
 * given a com.saxonica.ee.s9api.SchemaValidatorImpl) is validated while it is parsed, so an
 * invalid document fails the build. The tree stays untyped, as in Saxon-HE. It holds no licence:
 * supplyLicenseKey reads nothing. Only the members the project calls are here.
 */
package com.saxonica.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

import org.apache.commons.io.IOUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class EnterpriseConfiguration extends Configuration {

    /** The schema documents added so far (read into memory, so all can be compiled together). */
    private final List<SchemaDocument> schemaDocuments = new ArrayList<SchemaDocument>();

    /** The JDK's compiled form of all schema documents added; null until one is added. */
    private Schema schema;

    public EnterpriseConfiguration() {
        super();
    }

    /**
     * The stand-in has no licence and needs none: the key is not read.
     *
     * @param reader the licence key text (ignored).
     */
    public void supplyLicenseKey(BufferedReader reader) {
    }

    /**
     * Compiles the schema document with the JDK, together with those added before.
     */
    @Override
    public void addSchemaSource(Source source, ErrorReporter errorReporter) throws SchemaException {
        try {
            InputSource input = SAXSource.sourceToInputSource(source);
            if (input == null)
                throw new SchemaException("Schema source of type " + source.getClass().getName() + " is not supported");
            SchemaDocument copy = new SchemaDocument();
            copy.systemId = input.getSystemId();
            if (input.getByteStream() != null)
                copy.bytes = IOUtils.toByteArray(input.getByteStream());
            else if (input.getCharacterStream() != null)
                copy.chars = IOUtils.toString(input.getCharacterStream());
            schemaDocuments.add(copy);
            schema = compile();
        } catch (IOException | SAXException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * The JDK's compiled schema (all documents added), or null; read by the stand-in
     * com.saxonica.ee.s9api.SchemaValidatorImpl.
     */
    public Schema getValidationSchema() {
        return schema;
    }

    private Schema compile() throws SAXException, IOException {
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Source[] sources = new Source[schemaDocuments.size()];
        for (int i = 0; i < sources.length; i++) {
            // each compile reads the documents again, so each gets a fresh stream
            SchemaDocument kept = schemaDocuments.get(i);
            if (kept.bytes != null)
                sources[i] = new StreamSource(new ByteArrayInputStream(kept.bytes), kept.systemId);
            else if (kept.chars != null)
                sources[i] = new StreamSource(new StringReader(kept.chars), kept.systemId);
            else
                sources[i] = new StreamSource(kept.systemId);
        }
        return factory.newSchema(sources);
    }

    /**
     * Schema validation is what this stand-in adds to Saxon-HE; no other Saxon-EE feature is
     * offered.
     */
    @Override
    public boolean isLicensedFeature(int feature) {
        return feature == LicenseFeature.SCHEMA_VALIDATION;
    }

    /**
     * Builds the tree as Saxon-HE does; when strict schema validation is asked for, the parse
     * events go through the JDK's validator on their way, and the first validity error ends the
     * build.
     */
    @Override
    public TreeInfo buildDocumentTree(Source source, ParseOptions options) throws XPathException {
        int mode = options.getSchemaValidationMode();
        // LAX is checked here exactly like STRICT, by the JDK against the whole document. In
        // Saxon-EE, lax validation skips elements the schema does not declare.
        if (mode == Validation.STRICT || mode == Validation.LAX) {
            if (schema == null)
                throw new XPathException("Schema validation was asked for, but no schema has been loaded");
            source = validatingSource(source);
        }
        return super.buildDocumentTree(source, options);
    }

    private SAXSource validatingSource(Source source) throws XPathException {
        InputSource input = SAXSource.sourceToInputSource(source);
        if (input == null)
            throw new XPathException("Source of type " + source.getClass().getName() + " cannot be validated");
        XMLReader parser = (source instanceof SAXSource) ? ((SAXSource) source).getXMLReader() : null;
        try {
            if (parser == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newSAXParser().getXMLReader();
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new XPathException(e);
        }
        return new SAXSource(new ValidatingFilter(parser, schema.newValidatorHandler()), input);
    }

    /** One schema document as it was given: its bytes or characters, or only its system id. */
    private static final class SchemaDocument {
        byte[] bytes;
        String chars;
        String systemId;
    }

    /**
     * Passes the parser's events through the JDK's ValidatorHandler on to the content handler
     * Saxon gives; a validity error is thrown, which ends the parse.
     */
    private static final class ValidatingFilter extends XMLFilterImpl {
        private final ValidatorHandler validator;

        ValidatingFilter(XMLReader parent, ValidatorHandler validator) {
            super(parent);
            this.validator = validator;
        }

        @Override
        public void parse(InputSource input) throws SAXException, IOException {
            validator.setContentHandler(getContentHandler());
            validator.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException exception) {
                }

                @Override
                public void error(SAXParseException exception) throws SAXException {
                    throw exception;
                }

                @Override
                public void fatalError(SAXParseException exception) throws SAXException {
                    throw exception;
                }
            });
            XMLReader parent = getParent();
            parent.setContentHandler(validator);
            if (getErrorHandler() != null)
                parent.setErrorHandler(getErrorHandler());
            if (getEntityResolver() != null)
                parent.setEntityResolver(getEntityResolver());
            if (getDTDHandler() != null)
                parent.setDTDHandler(getDTDHandler());
            parent.parse(input);
        }
    }
}

/*
 * STAND-IN for Saxon-EE's com.saxonica.ee.s9api.SchemaValidatorImpl, not the real library
 * (Saxon-EE is served by no public registry). Given to a Saxon-HE 12.5 DocumentBuilder whose
 * Processor was made from the stand-in com.saxonica.config.EnterpriseConfiguration, it asks for
 * strict validation, which that configuration does with the JDK's XSD validation
 * (javax.xml.validation) against the schema added to it; validate(Source) checks a document the
 * same way. What the JDK's validation cannot give (lax mode, typed trees, statistics, validity
 * reports, schema parameters, a validating destination) is refused with an
 * UnsupportedOperationException.
 */
package com.saxonica.ee.s9api;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.validation.Schema;

import com.saxonica.config.EnterpriseConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;

public class SchemaValidatorImpl extends SchemaValidator {

    private final Configuration config;
    private ErrorListener errorListener;
    private InvalidityHandler invalidityHandler;
    private boolean useXsiSchemaLocation;
    private boolean expandAttributeDefaults = true;
    private Destination destination;
    private QName documentElementName;

    public SchemaValidatorImpl(Processor processor) {
        this.config = processor.getUnderlyingConfiguration();
    }

    private static UnsupportedOperationException notOffered(String what) {
        return new UnsupportedOperationException(what + " is not offered by the Saxon-EE stand-in");
    }

    @Override
    public void setLax(boolean lax) {
        if (lax)
            throw notOffered("Lax validation");
    }

    @Override
    public boolean isLax() {
        return false;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public ErrorListener getErrorListener() {
        return errorListener;
    }

    @Override
    public void setInvalidityHandler(InvalidityHandler handler) {
        // This handler is only stored. The first invalidity ends validate with a SaxonApiException
        // and never reaches it.
        this.invalidityHandler = handler;
    }

    @Override
    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    @Override
    public void setCollectStatistics(boolean collect) {
        if (collect)
            throw notOffered("Validation statistics");
    }

    @Override
    public boolean isCollectStatistics() {
        return false;
    }

    @Override
    public void reportValidationStatistics(Destination destination) throws SaxonApiException {
        throw notOffered("Validation statistics");
    }

    @Override
    public void setValidityReporting(Destination destination) throws SaxonApiException {
        throw notOffered("Validity reporting");
    }

    @Override
    public void setUseXsiSchemaLocation(boolean recognize) {
        // This flag is only stored: validation here never loads schemas named by
        // xsi:schemaLocation. Saxon-EE loads them when it is true.
        this.useXsiSchemaLocation = recognize;
    }

    @Override
    public boolean isUseXsiSchemaLocation() {
        return useXsiSchemaLocation;
    }

    @Override
    public void setDestination(Destination destination) {
        // The destination is only stored: validate sends nothing to it. Saxon-EE writes the
        // validated document to a destination that is set.
        this.destination = destination;
    }

    @Override
    public Destination getDestination() {
        return destination;
    }

    @Override
    public void setDocumentElementName(QName name) {
        this.documentElementName = name;
    }

    @Override
    public QName getDocumentElementName() {
        return documentElementName;
    }

    @Override
    public void setDocumentElementTypeName(QName name) throws SaxonApiException {
        throw notOffered("A required document element type");
    }

    @Override
    public QName getDocumentElementTypeName() {
        return null;
    }

    @Override
    protected SchemaType getDocumentElementType() {
        return null;
    }

    @Override
    public void setExpandAttributeDefaults(boolean expand) {
        this.expandAttributeDefaults = expand;
    }

    @Override
    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    @Override
    public void setParameter(QName name, XdmValue value) {
        throw notOffered("Schema parameters");
    }

    @Override
    public XdmValue getParameter(QName name) {
        return null;
    }

    @Override
    public ValidationParams getValidationParameters() throws SaxonApiException {
        return new ValidationParams();
    }

    /**
     * Validates the document against the schema added to the EnterpriseConfiguration, with the
     * JDK's validator.
     */
    @Override
    public void validate(Source source) throws SaxonApiException {
        Schema schema = (config instanceof EnterpriseConfiguration) ? ((EnterpriseConfiguration) config).getValidationSchema() : null;
        if (schema == null)
            throw new SaxonApiException("No schema has been loaded");
        try {
            schema.newValidator().validate(source);
        } catch (Exception e) {
            throw new SaxonApiException(e);
        }
    }

    @Override
    public void validateMultiple(Iterable<Source> sources) throws SaxonApiException {
        for (Source source : sources)
            validate(source);
    }

    @Override
    public Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties params) throws SaxonApiException {
        throw notOffered("Validation as a destination");
    }

    @Override
    public void close() throws SaxonApiException {
    }
}

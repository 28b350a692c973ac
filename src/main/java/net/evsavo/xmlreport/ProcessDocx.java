/*
 * Runs a template into a DOCX report, with construction and processing left to ProcessOpenXml. It
 * can mark the result read-only by setting the header's document-protection property.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.util.LicenseException;

public class ProcessDocx extends ProcessOpenXml implements ProcessDocxAPI {

    public ProcessDocx(InputStream template) throws net.evsavo.util.LicenseException, net.evsavo.xmlreport.SetupException {
        super(template);
    }

    public ProcessDocx(InputStream template, OutputStream report) throws net.evsavo.util.LicenseException, net.evsavo.xmlreport.SetupException {
        super(template, report);
    }

    public ProcessDocx(InputStream xmlData, InputStream template, OutputStream report) throws net.evsavo.env.DataConnectionException, net.evsavo.util.LicenseException, net.evsavo.xmlreport.SetupException {
        super(xmlData, template, report);
    }

    private ProcessDocx(ProcessDocx src, OutputStream out) throws AlreadyProcessedException, net.evsavo.util.LicenseException, SetupException {
        super(src, out);
    }

    /**
     * Wrap the docToken with a reporting engine.
     *
     * @param src The doc report we previously processed.
     * @throws AlreadyProcessedException if called twice.
     * @throws LicenseException It violates your license to call this, or there is no license at all.
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    public ProcessDocx(ProcessReport src) throws AlreadyProcessedException, LicenseException, SetupException {
        // Wraps the source engine's already-processed document in a DOCX engine.
        super(src);
    }

    // @doc:ignore-member
    public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, net.evsavo.util.LicenseException, SetupException {
        // Makes a new DOCX engine for another output through the private copy constructor.
        return new ProcessDocx(this, out);
    }

    public int getReportType() {
        return 8;
    }

    public String getReportTypeString() {return "docx";}

    /**
     * Runs the superclass protection first. If the licence does not authorize the key, that is all
     * that happens. Otherwise the header's protection property is set to a fixed read-only
     * protection element.
     */
    protected void protect(final net.evsavo.util.LicenseManager keyWrapper) {
        super.protect(keyWrapper);

        if (!keyWrapper.license.isAuthorized(keyWrapper.licenseKey))
            return;

        final net.evsavo.document.StringProperty pro = docToken.getHeader().getDocumentProtection();
        pro.setValue("<w:documentProtection xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:edit=\"readOnly\" w:enforcement=\"1\" w:cryptProviderType=\"rsaAES\" w:cryptAlgorithmClass=\"hash\" w:cryptAlgorithmType=\"typeAny\" w:cryptAlgorithmSid=\"14\" w:cryptSpinCount=\"100000\" w:hash=\"L7YqUbN/bZgKjaTOh+lCB/V7MkqM687DWdvmBo+W6hurqc4QQAPUpyks4p0xm6kxNsx6QX8lMN6ZY/jHt9Tt4w==\" w:salt=\"aIvb12S+dH9ujC/SIuo5Qg==\"/>");
    }

    /**
     * Set the document to protected - cannot be modified.
     */
    public void protect() {
        // Uses this engine's own keyWrapper, so the licence check above applies.
        protect(keyWrapper);
    }
}

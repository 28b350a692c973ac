/*
 * Builds and holds the license state used at run time. create loads the stored license, and
 * fromLicense turns it into an authorized license, contacting the license server first when the
 * license uses an API key. fromLicense then picks the product key and builds the manager with its
 * first server sync four hours ahead. The machine authorization request and the usage report are
 * each written as a small XML document into a byte buffer and posted through HttpClient.
 * requestAuthorization and reportUsage reuse the stored API key and the chosen key's product. A
 * use counter guarded by its own lock and a lazily created LicenseClient are the mutable state
 * shared by callers.
 */
package net.evsavo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.evsavo.env.SystemWrapper;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.LicenseClient;
import net.evsavo.env.LicenseStore;
import net.evsavo.env.http.HttpClient;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.util.datawriter.DataWriterElement;
import net.evsavo.util.datawriter.XmlBuilder;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Holds the license state and the common operations for managing the license:
 * getting the license, authorizing the machine, and reporting usage.
 */
public class LicenseManager {
    /**
     * Public and mutable; fromLicense fills it with the authorized license, which may have a
     * product added through withProduct.
     */
    public net.evsavo.util.License license;
    /**
     * Key chosen by findLicenseKey; its product is what requestAuthorization sends and what
     * initServer passes to the client.
     */
    public net.evsavo.util.License.LicenseKey licenseKey;
    /**
     * Created only by initServer; getServer returns null until then.
     */
    private LicenseClient server;
    private Instant nextServerSync;
    /**
     * Null when the license does not use an API key, in which case hasLicense falls back to asking
     * the license itself.
     */
    private String apiKey;
    private Instant createdAt;
    /**
     * Read and written only inside blocks on useCountLock, so increment, reset and read do not
     * interleave across threads.
     */
    private Integer useCount = 0;
    private final Object useCountLock = new Object();
    private final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();

    public LicenseManager(License license, net.evsavo.util.License.LicenseKey licenseKey, String apiKey,Instant nextServerSync) {
        this.license = license;
        this.licenseKey = licenseKey;
        this.apiKey = apiKey;
        // Creation time is taken here, not passed in, so it marks when this manager was built.
        this.createdAt = Instant.now();
        this.nextServerSync = nextServerSync;
    }

    public void incrementUseCount() {
        synchronized (useCountLock) {
            useCount++;
        }
    }
    public void resetUseCount() {
        synchronized (useCountLock) {
            useCount = 0;
        }
    }
    public int getUseCount() {
        synchronized (useCountLock) {
            return useCount;
        }
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getNextServerSync() {
        return nextServerSync;
    }

    public void setNextServerSync(Instant nextServerSyncAttempt) {
        this.nextServerSync = nextServerSyncAttempt;
    }

    public Map<Integer, Integer> getCounts() {
        return counts;
    }

    public static LicenseManager create() {
        License license = LicenseStore.getLicense();
        // A missing stored license fails at once with code 1 rather than building a manager.
        if (license == null)
            throw new LicenseException(1);
        return net.evsavo.util.LicenseManager.fromLicense(license);
    }

    public static LicenseManager fromLicense(License licenseUnAuthorized) {
        String apiKeyValue;
        net.evsavo.util.License license;
        if (licenseUnAuthorized.usesApiKey()) {
            apiKeyValue = licenseUnAuthorized.getApiKey();
            final String msgGuid = UUID.randomUUID().toString();
            HttpClient.HttpResponse phoneHomeConnection;
            try {
                // Refresh is requested and generatingReport is false, because this call fetches
                // the license text rather than starting a report; the forced product decides the
                // Application value sent.
                phoneHomeConnection = authorizeMachine("v2/license/authorize_machine", msgGuid, "getLicense()",
                        true, false, apiKeyValue, licenseUnAuthorized.getForcedProduct());
            } catch (Exception ex) {
                // Any failure to build or send the request is wrapped with code 27, keeping the
                // original exception as the cause.
                throw new net.evsavo.util.LicenseException("Failed asking the License server to start a report.", ex, 27);
            }
            XmlDocument doc = HttpClient.toXmlDocument(phoneHomeConnection);

            AuthorizeResponse response = AuthorizeResponse.parse(doc);

            // A parsed reply that reports failure becomes code 28 carrying the server's error
            // message.
            if (!response.isSuccess()) {
                throw new LicenseException(28, response.getErrorMessage());
            }

            // The license is rebuilt from the text and id returned by the server, bound to the
            // same API key.
            license = License.read(apiKeyValue, response.getLicenseId(), new ByteArrayInputStream(response.getLicenseText().getBytes()), null);
        } else {
            // Without an API key no server call is made and the stored license is used as is.
            apiKeyValue = null;
            license = licenseUnAuthorized;
        }
        // If the server's license lacks key (1, 3) but the stored one has it, the stored product
        // is added; a forced license always fails this test, so it falls to the branch that adds a
        // non-zero forced product.
        if (!licenseUnAuthorized.isProductForced() && (license.findKey(1, 3) == null) && (licenseUnAuthorized.findKey(1, 3) != null)) {
            license = license.withProduct(licenseUnAuthorized.getProduct(), 1, false);
        }
        //forced prod lis
        else if (licenseUnAuthorized.isProductForced() && licenseUnAuthorized.getForcedProduct() != 0) {
            license = license.withProduct(licenseUnAuthorized.getForcedProduct(), 1, false);
        }

        // When key (1, 3) is still absent but key (7, 3) exists, debug support is initialised
        // first, and product 7 is added only if debugging is then enabled.
        if ((license.findKey(1, 3) == null) && (license.findKey(7, 3) != null)) {
            DebugSupport.init();
            if (License.isDebugEnabled())
                license = license.withProduct(7, 1, false);
        }

        net.evsavo.util.License.LicenseKey licenseKey = findLicenseKey(license);
        // The first server sync is scheduled four hours from now; setNextServerSync can replace
        // it.
        return new LicenseManager(license, licenseKey, apiKeyValue, Instant.now().plus(4L, ChronoUnit.HOURS));
    }

    /**
     * Returns key (1, 3) when present. When it is absent and no product is forced, the run stops
     * with an explanatory banner: code 13 if a key (0, 0) exists, code 10 with the host address
     * otherwise. When the product is forced, a missing key is returned as null.
     */
    private static net.evsavo.util.License.LicenseKey findLicenseKey(net.evsavo.util.License license) throws net.evsavo.util.LicenseException {
        net.evsavo.util.License.LicenseKey licenseKey;
        try {
            licenseKey = license.findKey(1, 3);
            if (licenseKey == null && !license.isProductForced()) {
                licenseKey = license.findKey(0, 0);
                if (licenseKey != null) {
                    ProcessReport.statLine(EvsavoReports.getResource("main.wrongLicense"), true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                    ProcessReport.statBanner();
                    throw new LicenseException(13, licenseKey.getDescription()); //wrong product license
                } else {
                    ProcessReport.statLine(EvsavoReports.getResource("main.badIP", SystemWrapper.getHostAddress()), true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                    ProcessReport.statBanner();
                    throw new LicenseException(10, SystemWrapper.getHostAddress()); //bad ip address
                }
            }
            return licenseKey;
        }
        catch (LicenseException le) {
            // Every LicenseException raised above is also printed as an error line and banner
            // before being rethrown unchanged.
            ProcessReport.statLine(EvsavoReports.getResource("error.exception", le.getMessage()), true);
            ProcessReport.statBanner();
            throw le;
        }
    }

    /**
     * Asks the license server to authorize this machine while generating a report.
     */
    public HttpClient.HttpResponse requestAuthorization(String description, final String msgGuid, boolean refeshLicense) throws IOException {
        // Unlike the call in fromLicense, this one marks generatingReport true and lets the caller
        // choose whether to refresh the license.
        return authorizeMachine("v2/license/authorize_machine", msgGuid, description, refeshLicense, true, this.apiKey, this.licenseKey.getProduct());
    }

    public boolean hasLicense() {
        // True when an API key was stored at construction or the current license reports that it
        // uses one.
        return this.apiKey != null || this.license.usesApiKey();
    }

    public HttpClient.HttpResponse reportUsage(String msgGuid, final String nonce, String templateFormat, final String reportType, int numPages,
                                               ProcessReport.PhoneHomeStats phoneHomeStats) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlBuilder doc = XmlWriterFactory.createWriter(bytes, false);
        // Children are written in a fixed order: message guid, nonce, template, report type, then
        // the counts and the datasource types.
        DataWriterElement root = doc.addRootElement("Usage");

        DataWriterElement elem = root.addElement("MessageGuid");
        elem.setText(msgGuid);

        elem = root.addElement("Nonce");
        elem.setText(nonce);

        elem = root.addElement("Template");
        elem.setText(templateFormat);

        elem = root.addElement("Report");
        elem.setText(reportType);

        elem = root.addElement("NumDatasources");
        elem.setText(Integer.toString(phoneHomeStats.numDatasources));

        elem = root.addElement("NumTemplateImports");
        elem.setText(Integer.toString(phoneHomeStats.numTemplateImports));

        elem = root.addElement("NumCharts");
        elem.setText(Integer.toString(phoneHomeStats.getNumCharts()));

        elem = root.addElement("NumTags");
        elem.setText(Integer.toString(phoneHomeStats.getNumTags()));

        elem = root.addElement("NumPages");
        elem.setText(Integer.toString(numPages));

        elem = root.addElement("DatasourceTypes");
        elem.setText(phoneHomeStats.getDatasourceTypes());

        // The writer is closed before the buffer is read and decoded as UTF-8 for posting.
        doc.close();

        String xml = new String(bytes.toByteArray(), "UTF-8");
        return HttpClient.post("v2/license/report-usage", xml);
    }

    /**
     * Builds the AuthorizeRequest XML with the API key, refresh flag, message guid and this
     * machine's IP address, host name and MAC address, then posts it to the given path.
     */
    private static HttpClient.HttpResponse authorizeMachine(String url, String guid, String description, boolean refreshLicense, boolean generatingReport, String apiKey, int product) throws TinyException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlBuilder doc = XmlWriterFactory.createWriter(bytes, false);
        DataWriterElement root = doc.addRootElement("AuthorizeRequest");
        root.addNamespace("i", "http://www.w3.org/2001/XMLSchema-instance");

        DataWriterElement element = root.addElement("ApiKey");
        element.setText(apiKey);

        element = root.addElement("RefreshLicense");
        element.setText(refreshLicense ? "true" : "false");

        element = root.addElement("MsgGuid");
        element.setText(guid);

        element = root.addElement("LocalIp");
        element.setText(SystemWrapper.getHostAddress());

        element = root.addElement("HostName");
        element.setText(SystemWrapper.getHostName());

        element = root.addElement("MacAddress");
        element.setText(SystemWrapper.getMacAddress());

        // Description is written only when non-empty, so calls without one omit the element.
        if (!StringUtils.isNullOrEmpty(description)) {
            root.addTextElement("Description", description);
        }

        // the Application value sent for each product
        switch (product) {
            // Products 7, 4 and 2 map to Application values 4, 5 and 3; any other product sends 2
            // under J# and 1 otherwise.
            case 7:
                element = root.addElement("Application");
                element.setText("4");
                break;
            case 4:
                element = root.addElement("Application");
                element.setText("5");
                break;
            case 2:
                element = root.addElement("Application");
                element.setText("3");
                break;
            default:
                element = root.addElement("Application");
                element.setText(SystemWrapper.isJSharp() ? "2" : "1");
        }


        element = root.addElement("Version");
        element.setText(ProcessReport.getVersion());

        element = root.addElement("GeneratingReport");
        element.setText(generatingReport ? "true" : "false");

        doc.close();

        String xml = new String(bytes.toByteArray(), "UTF-8");
        return HttpClient.post(url, xml);
    }

    public void initServer() {
        // The client is created and initialised once; later calls keep the first instance even if
        // license or licenseKey have changed.
        if (this.server == null) {
            this.server = new LicenseClient();

            this.server.init(this.license, this.licenseKey);
        }
    }

    public LicenseClient getServer() {
        return this.server;
    }
}

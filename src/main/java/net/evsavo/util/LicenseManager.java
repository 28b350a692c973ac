package net.evsavo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.evsavo.env.DebugException2;
import net.evsavo.env.LicenseChecker;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.license.LicenseClient;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Holds the authorized license, its selected entry, the optional API key and the timing of server
 * syncs for one session.
 */
public class LicenseManager
{
	public LicenseKey2 license;
	public LicenseKey2.LicenseEntry licenseKey;

	// cache of counters
	private final Map<Integer, Integer> counters;

	// the API key used to authorize the license, or null if none
	private String apiKey;

	// checks for updates
	private LicenseChecker session;

	// date this is created
	private Instant createdAt;

	// next time to try to sync to the license server.
	private Instant nextServerSync;
	
	/**
	 * This boxed Integer doubles as the lock, but reportCount++ and reportCount = 0 replace the
	 * object. Threads can then lock different monitors, so the count is not held under a single
	 * lock.
	 */
	private Integer	reportCount = 0;

	public LicenseManager(LicenseKey2 license, LicenseKey2.LicenseEntry licenseKey, String apiKey, Instant nextServerSync) {
		counters = new HashMap<>();

		this.license = license;
		this.licenseKey = licenseKey;
		this.apiKey = apiKey;
		this.createdAt = Instant.now();
		this.nextServerSync = nextServerSync;
	}

	// Synchronized the increment to the report count
	public void incrementReportCount() {
			// Increments this manager's count of generated reports.
			synchronized (reportCount) {
				reportCount++;
			}
	}
	// set number reports done back to zero
	public void resetReportCount() {
		synchronized (reportCount) {
			reportCount = 0;
		}
	}

	// synchronized get the report count
	public int getReportCount() {
		synchronized (reportCount) {
			return reportCount;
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

	/**
	 * Returns the live map, not a copy. Callers change the cache directly.
	 */
	public Map<Integer, Integer> getCounters() {
		return counters;
	}

	/**
	 * Loads the LicenseManager object used for authorizing users and commands.
	 *
	 * @return the license management object
	 * @throws LicenseException Thown if any problem with the license key.
	 */
	public static LicenseManager loadLicenseManager() {
		// A missing license is reported as LicenseException code 1.
		LicenseKey2 license = LicenseLoader.loadLicense();
		if (license == null)
			throw new LicenseException(1);
		return fromLicense(license);
	}

	/**
	 * Use an existing license to create a session to submit reports against ,
	 * @param licenseUnAuthorized license, or License that contains API key to use.
	 * @return the license
	 * @throws LicenseException
	 */
	public static LicenseManager fromLicense(LicenseKey2 licenseUnAuthorized) {
		String apiKey; // the api key to use (if any)
		LicenseKey2 licenseAuthorized; // the updated license to use

		// A license with an API key is exchanged for one issued by the license server. Without a
		// key, the local license is used as it stands.
		if (licenseUnAuthorized.hasApiKey()) {
			apiKey = licenseUnAuthorized.getApiKey();

			// A fresh GUID per request. The server's reply carries the message GUID later passed
			// to loadWithKey.
			String msgGuid = UUID.randomUUID().toString();
			LicenseClient.RequestTicket phoneHomeConnection = null;
			try {
				phoneHomeConnection = sendAuthorizeRequest("v2/license/authorize_machine", msgGuid, "getLicense()",
						true, false, apiKey, licenseUnAuthorized.getProduct());
			} catch (Exception ex) {
				// Any send failure becomes code 27. A server reply that is not a success becomes
				// code 28 with the server's message.
				throw new LicenseException("Failed asking the License server to start a report.", ex,
						27);
			}

			XmlDocument doc = LicenseClient.fetchResponse(phoneHomeConnection);
			LicenseResponse response = LicenseResponse.fromXml(doc);
			if (!response.isSuccess())
				throw new LicenseException(28,response.getMessage());

			licenseAuthorized = LicenseKey2.loadWithKey(apiKey, response.getMessageGuid(),
					new ByteArrayInputStream(response.getLicenseKey().getBytes()), null);
		} else {
			apiKey = null;
			licenseAuthorized = licenseUnAuthorized;
		}

		// adjust the authorized license to the type or product of the original license
		if (!licenseUnAuthorized.isApiKeyOnly() &&
				licenseAuthorized.findKey(1, 3) == null &&
				licenseUnAuthorized.findKey(1, 3) != null) {
			licenseAuthorized = licenseAuthorized.convertTo(licenseUnAuthorized.getLicenseType(), 1, false);
		} else if (licenseUnAuthorized.isApiKeyOnly() && licenseUnAuthorized.getProduct() != 0) {
			licenseAuthorized = licenseAuthorized.convertTo(licenseUnAuthorized.getProduct(), 1, false);
		}

		// A license with a (7, 3) entry but no (1, 3) entry is converted to 7 only for restful
		// callers. Other callers keep it as is.
		if (licenseAuthorized.findKey(1, 3) == null &&
				licenseAuthorized.findKey(7, 3) != null) {
			DebugException2.breakIfDebug();
			if (LicenseKey2.isRestfulCaller())
				licenseAuthorized = licenseAuthorized.convertTo(7,
						1, false);
		}

		LicenseKey2.LicenseEntry licenseKey = validateLicenseKey(licenseAuthorized);
		// The first server sync is scheduled four hours after creation.
		return new LicenseManager(licenseAuthorized, licenseKey, apiKey, Instant.now().plus(4, ChronoUnit.HOURS));
	}

	/**
	 * Validates that the license provided will work on the current machine.
	 *
	 * @return the license entry to use, or null for an API key only license without one.
	 */
	private static LicenseKey2.LicenseEntry validateLicenseKey(LicenseKey2 license) throws LicenseException {
		// Wrong-product and wrong-IP cases print a banner and throw. The catch prints the message
		// again and rethrows, so callers always get the LicenseException.
		try {
			LicenseKey2.LicenseEntry licenseKey = license.findKey(1, 3);
			// An API-key-only license may return a null entry here instead of failing.
			if (licenseKey != null || license.isApiKeyOnly())
				return licenseKey;

			// An entry matched by (0, 0) but not (1, 3) is treated as a license for another
			// product: code 13.
			licenseKey = license.findKey(0, 0);
			if (licenseKey != null) {
				ProcessReport.statLine(EvsavoReports.getResource("main.wrongLicense"), true);
				ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
				ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"), true);
				ProcessReport.statBanner();
				throw new LicenseException(13, licenseKey.getProductName());
			}

			// user trying to create report on some other non-license ip.
			ProcessReport.statLine(EvsavoReports.getResource("main.badIP", SystemWrapper.getHostAddress()), true);
			ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
			ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"), true);
			ProcessReport.statBanner();
			throw new LicenseException(10, SystemWrapper.getHostAddress());
		} catch (LicenseException le) {
			ProcessReport.statLine(EvsavoReports.getResource("error.exception", le.getMessage()), true);
			ProcessReport.statBanner();
			throw le;
		}
	}	
	
	/**
	 * inform the license server that we are using this machine.
	 * @param description string identifying this machine, or null if not known.
	 * @param msgGuid the GUID to identify this session.
	 * @param refeshLicense true if should get a copy of the latest license.
	 * @return request ticket.
	 * @throws IOException
	 */
	public LicenseClient.RequestTicket authorizeMachine(String description, String msgGuid, boolean refeshLicense) throws IOException
	{
		// licenseKey can be null for API-key-only licenses, which makes this call throw
		// NullPointerException.
		return sendAuthorizeRequest("v2/license/authorize_machine", msgGuid, description, refeshLicense, true, apiKey, licenseKey.getProduct());
    }

	/**
	 * Returns true if this license uses an API Key to get filled in.
	 * @return true if not self contained, but must phone home.
	 */
	public boolean hasApiKeyOrLicense()
	{
		// True when either this manager was built from an API key or the held license itself
		// carries one.
		return apiKey != null || license.hasApiKey();
	}

	/**
	 * send to the license server all the information on usage of this report.
	 * @param numPages page count generated.
	 * @param phoneHomeStats stats for phone home
	 * @return request ticket.
	 * @throws IOException
	 */
    public LicenseClient.RequestTicket reportUsage(String msgGuid, String nonce, String templateFormat, String reportType,
												   int numPages, ProcessReport.PhoneHomeStats phoneHomeStats) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlDocumentWriter doc = XmlWriterFactory.create(bytes, false);

		XmlWriter root = doc.writeText("Usage");
		XmlWriter elem =root.writeText("MessageGuid");
		elem.endElement(msgGuid);
		elem = root.writeText("Nonce");
		elem.endElement(nonce);
		elem = root.writeText("Template");
		elem.endElement(templateFormat);
		elem = root.writeText("Report");
		elem.endElement(reportType);
		elem = root.writeText("NumDatasources");
		elem.endElement(Integer.toString(phoneHomeStats.numDatasources));
		elem = root.writeText("NumTemplateImports");
		elem.endElement(Integer.toString(phoneHomeStats.numTemplateImports));
		elem = root.writeText("NumCharts");
		elem.endElement(Integer.toString(phoneHomeStats.getNumCharts()));
		elem = root.writeText("NumTags");
		elem.endElement(Integer.toString(phoneHomeStats.getNumTags()));
		elem = root.writeText("NumPages");
		elem.endElement(Integer.toString(numPages));
		elem = root.writeText("DatasourceTypes");
		elem.endElement(phoneHomeStats.getDatasourceTypes());

		doc.finish();
		String xml;
		// The writer's bytes are decoded as UTF-8 before submitting.
		xml = new String(bytes.toByteArray(),"UTF-8");

		LicenseClient.RequestTicket response;
		String entry="v2/license/report-usage";
		response = LicenseClient.submit(entry, xml);
		return response;
	}
	
    private static LicenseClient.RequestTicket sendAuthorizeRequest(String url, String guid, String description, boolean refreshLicense, boolean generatingReport, String apiKey, int product) throws TinyException, IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlDocumentWriter doc = XmlWriterFactory.create(bytes, false);

		XmlWriter root = doc.writeText("AuthorizeRequest");
		root.setAttribute("i", "http://www.w3.org/2001/XMLSchema-instance");

		XmlWriter element = root.writeText("ApiKey");
		element.endElement(apiKey);
		element = root.writeText("RefreshLicense");
		element.endElement(refreshLicense ? "true" : "false");
		element = root.writeText("MsgGuid");
		element.endElement(guid);
		element = root.writeText("LocalIp");
		element.endElement(SystemWrapper.getHostAddress());
		element = root.writeText("HostName");
		element.endElement(SystemWrapper.getHostName());
        element = root.writeText("MacAddress");
        element.endElement(SystemWrapper.getMacAddress());
		if (!StringUtils.isNullOrEmpty(description))
			root.addAttribute2("Description", description);
		// set the correct application code
		switch (product) {
			case 2:
				element = root.writeText("Application");
				element.endElement("3");
				break;
			case 4:
				element = root.writeText("Application");
				element.endElement("5");
				break;
			case 7:
				element = root.writeText("Application");
				element.endElement("4");
				break;
			default:
				element = root.writeText("Application");
				element.endElement(SystemWrapper.isJSharp() ? "2" : "1");
				break;
		}

		element = root.writeText("Version");
		element.endElement(ProcessReport.getVersion());
		element = root.writeText("GeneratingReport");
		element.endElement(generatingReport ? "true" : "false");
		
		doc.finish();
		String xml;
		xml = new String(bytes.toByteArray(),"UTF-8");

		LicenseClient.RequestTicket response;
		response = LicenseClient.submit(url, xml);
		return response;
    }

	/**
	 * Creates and starts the license checker session if it is not already started.
	 */
	public void initSession() {
		// Only the first call creates and starts the checker. Later calls leave the running
		// session in place.
		if (session == null) {
			session = new LicenseChecker();
			session.start(license, licenseKey);
		}
	}

	public LicenseChecker getSession() {
		return session;
	}
}

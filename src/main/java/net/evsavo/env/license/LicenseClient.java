/*
 * Reads the service address, timeout and optional proxy credentials from wrapper properties once
 * at class load, then offers a two-step API over LicenseRequests. submit starts a background
 * request and wraps its numeric id in a RequestTicket; fetchResponse later blocks on that id and
 * parses the returned XML text into an XmlDocument. A ticket must come from submit before it is
 * fetched, and its result can be read once, because LicenseRequests removes a stored result when
 * it hands it out.
 */
package net.evsavo.env.license;

import java.io.ByteArrayInputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.util.LicenseException;

/**
 * Client API for communicating with the license server.
 *
 */
public class LicenseClient {
	/**
	 * Base address that LicenseRequests puts in front of each submitted path; replaced by the
	 * trimmed "scout-url" property when that is non-empty.
	 */
	public static String serviceUrl = "https://licensing.service.example";
    /**
     * Milliseconds that awaitResult waits for a reply; replaced by "scout-timeout" only if it
     * parses as an integer.
     */
    public static int timeoutMillis = 30000;

    static {
    	String str = EvsavoWrapper.getProperty("scout-url");
    	if( str != null && str.length() > 0 )
    		serviceUrl = str.trim();
        str = EvsavoWrapper.getProperty("scout-timeout");
        // For example " 5000 " becomes 5000 after trimming, while "5s" fails to parse and leaves
        // 30000.
        if( str != null && str.length() > 0 )
            try {timeoutMillis = Integer.parseInt(str.trim());} catch (NumberFormatException e) {} // keep the default timeout
        String proxyAuthentication = EvsavoWrapper.getProperty("proxy.authentication");
        // The property has the form "user;password"; a lone ";" means no credentials, so no
        // authenticator is installed.
        if (proxyAuthentication != null && !proxyAuthentication.equals(";"))
           configureProxy(proxyAuthentication);
    }

    /**
     * Authenticator.setDefault is JVM-wide, so this applies to every HTTP connection in the
     * process, not only license requests.
     */
    private static void configureProxy(String proxyAuthentication) {
        String[] proxyAuth = proxyAuthentication.split(";");
        final String user = proxyAuth[0];
        final String password = proxyAuth[1];
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() == RequestorType.PROXY) {
                    String prot = getRequestingProtocol().toLowerCase();
                    String host = System.getProperty(prot + ".proxyHost", "");
                    // Credentials are given only to a proxy challenge from the host and port in
                    // the system properties for the requesting protocol, such as https.proxyHost
                    // and https.proxyPort; any other challenge gets null.
                    if (getRequestingHost().equalsIgnoreCase(host) && Integer.parseInt(System.getProperty(prot + ".proxyPort", "")) == getRequestingPort()) {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }
                }
                return null;
            }
        });
    }

    public static RequestTicket submit(String serverUrl, String xml) throws LicenseException {        
		return new RequestTicket(LicenseRequests.submitRequest(serverUrl, xml));
    }

    public static XmlDocument fetchResponse(RequestTicket connection) throws LicenseException {
    	try {
    		// Blocks for up to LicenseClient.timeoutMillis and throws the LicenseException that
    		// the background task recorded, or one for a timeout.
    		final String xml = LicenseRequests.awaitResult(connection.requestId);
    		return XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));    		
    	} catch (Exception ex) {
    		// LicenseExceptions pass through unchanged; any other failure, such as a parse error,
    		// is wrapped with code 26.
    		if (ex instanceof LicenseException) throw (LicenseException)ex;
    		throw new LicenseException(ex.getMessage(), ex, 26);
    	}
    }
    
    /**
     * Opaque token used to 'link' a submission and a result.
     *
     */
    public static class RequestTicket {
    	/**
    	 * Package-private, so code outside this package can hold a ticket but not read its id.
    	 */
    	long requestId;
    	
    	RequestTicket(final long requestId) {
    		this.requestId = requestId;
    	}
    }
}

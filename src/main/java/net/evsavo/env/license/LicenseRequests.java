/*
 * Runs each license request on its own thread and passes the result back through two shared static
 * maps keyed by a per-process counter id. submitRequest takes the next id and starts a
 * RequestTask; the task stores either the server's XML string or a LicenseException in responses,
 * then calls signalCompletion. awaitResult first checks responses, then registers an OpenLatch in
 * pendingWaits, sleeps on it until it is signalled or times out, and reads responses again.
 * Because the task stores before signalling and the waiter checks again after waiting, a result
 * that lands before the latch is registered is still picked up.
 */
package net.evsavo.env.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.util.LicenseException;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.SystemProperties;

/**
 * Holds singletons for tracking asynch requests.
 *
 */
public class LicenseRequests {
	/**
	 * Ids start at 1 and rise by one per request; they are the keys of both maps.
	 */
	private static AtomicLong requestCounter = new AtomicLong();
	/**
	 * Each value is either the reply XML String or the LicenseException the task recorded, and it
	 * is removed when awaitResult reads it.
	 */
	private static ConcurrentHashMap<Long,Object> responses = new ConcurrentHashMap<Long,Object>();
	/**
	 * Latches of callers currently blocked in awaitResult, so the task can wake them.
	 */
	private static ConcurrentHashMap<Long,OpenLatch> pendingWaits = new ConcurrentHashMap<Long,OpenLatch>();

	public static long submitRequest(final String serverUrl, String xml) throws LicenseException {
		// Read on the caller's thread and handed to the task, which passes it to signature
		// verification.
		boolean jboss = SystemProperties.Props.getBoolean("jboss.security.provider");
		final long localId = requestCounter.incrementAndGet();
		// The serverUrl argument is a path joined with "/" to LicenseClient.serviceUrl.
		new Thread(new RequestTask(LicenseClient.serviceUrl + "/" + serverUrl, xml, localId, jboss)).start();
		return localId;
	}
	
	public static String awaitResult(final long requestId) throws LicenseException, InterruptedException {
		// Fast path for a task that has already finished.
		Object result = responses.remove(requestId);
		if (result != null) {
			if (result instanceof Exception) throw (LicenseException)result;
			return (String)result;
		}
		
		final OpenLatch eventPending = new OpenLatch(false);
		pendingWaits.put(requestId, eventPending);
		// The return value is ignored; the second lookup in responses decides between a result and
		// a timeout.
		eventPending.awaitWithTimeout(LicenseClient.timeoutMillis);
		pendingWaits.remove(requestId);
		eventPending.close();
		
		result = responses.remove(requestId);
	    // No entry after the wait is reported as a timeout with code 23.
	    if (result == null)
	    	throw new LicenseException(23, "Wait timeout");
	    if (result instanceof LicenseException) throw (LicenseException)result;
		return (String)result;
	}
	
	/**
	 * If no caller is waiting yet, nothing is signalled; the stored result is then found by one of
	 * awaitResult's lookups.
	 */
	private static void signalCompletion(final long requestId) {
		OpenLatch event = pendingWaits.get(requestId);
		if (event != null)
			event.open();
	}
	
	/**
	 * Send request to the license server in the background.
	 *
	 */
	public static class RequestTask implements Runnable {
		private String url;
		private String xml;
		private long requestId;
        private boolean jbossSecurity;

		public RequestTask(final String urlFilename, final String xml, final long id, final boolean jbossSecurity) {
			this.url = urlFilename;
			this.xml = xml;
			this.requestId = id;
            this.jbossSecurity = jbossSecurity;
		}

		@Override
		public void run() {
			HttpURLConnection con;

			try {
				URL endpoint = new URL(url);
				con = (HttpURLConnection) endpoint.openConnection();
				con.setUseCaches(false);
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestProperty("Content-Type", "application/xml");
				// Counts bytes in the platform default charset, which is also the charset the
				// PrintStream below uses to write the body.
				con.setRequestProperty("Content-Length", "" + xml.getBytes().length);

				PrintStream out = new PrintStream(con.getOutputStream());
				out.print(xml);
				out.close();
			} catch (IOException ex) {
				// Code 27 marks a failure to connect or to send the request.
				responses.put(requestId, new LicenseException(ex.getMessage(), ex, 27));
				signalCompletion(requestId);
				return;
			}
			
			StringBuffer sb;
			try {
				final BufferedReader buffReader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
				sb = new StringBuffer();
				String inputLine = null;
				// readLine drops line breaks, so a multi-line reply is joined into one line before
				// it is verified.
				while ((inputLine = buffReader.readLine()) != null)
					sb.append(inputLine);
			} catch (IOException ex) {
				responses.put(requestId, new LicenseException(ex.getMessage(), ex, 27));
                signalCompletion(requestId);
				return;
			}           

			String response = sb.toString();
			if (response.length() == 0) {
				responses.put(requestId, new LicenseException(26, "Xml Empty"));
                signalCompletion(requestId);
				return;
			}
			
			// A reply that fails verification is never stored as a result: a non-empty
			// AuthorizeResponse/Message text becomes a code 28 error, otherwise a code 26 error is
			// stored.
			if (!XmlSignature.verify(response, jbossSecurity)) {
				XmlNode node = null;
				try {
					node = XmlDocument.parse(response).selectSingleNode("AuthorizeResponse/Message");
				} catch (TinyException ex) { }
				if (node != null && !StringUtils.isNullOrEmpty(node.getText()))
					responses.put(requestId, new LicenseException(28, node.getText()));
				else
					responses.put(requestId, new LicenseException(26, "Xml Not Signed"));
                signalCompletion(requestId);
				return;
			}
			// Stored before signalling so that the woken waiter finds it.
			responses.put(requestId, response);
            signalCompletion(requestId);
		}
	}	
}

package net.evsavo.util.usage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;

import net.evsavo.env.Log;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseKey2;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.xmlreport.SystemProperties;

/**
 * Sends usages to a local usage server on one daemon worker thread, and falls back to a
 * per-license XML file when the server is not known to be up. All file and network work runs on
 * that one thread, so tasks never overlap.
 */
public class OfflineUsageClient {

    private static final Log LOG = Log.getLogger(OfflineUsageClient.class);
    
    /**
     * Used in milliseconds for both connect and read timeouts on every request.
     */
    private static final int SERVER_TIMEOUT = SystemProperties.Props.getInt("local-report-usage-server-timeout");

    // 72h to send usage
    public static final int MAX_OFFLINE_HOURS = 72;

    // the storage directory for the temporary local file for saving usages
    private static final String STORAGE_DIR = System.getenv("APPDATA") + "\\ExampleVendor\\License\\OfflineServerTempStorage\\";
    // file format for the temporary local file for saving usages
    private static final String FILE_NAME_FORMAT = "TempUsage-%s.xml";

    // the server status
    private volatile Boolean serverStatus;

    // single thread executor service for the current server
    private final ExecutorService executor;

    // base URL of the server
    private final String serverUrl;
    private final String statusUrl;
    private final String usageUrl;
    private final String usageUrlFormat;

    /**
     *
     * Client for communicating with the offline server.
     * The client will have a single thread executor for the current set up the server to which it will POST
     * the usages, first checking if the server is online and in case it is offline, save the usages locally.
     *
     * @param localReportUsageServer url for the report usage server
     */
    public OfflineUsageClient(String localReportUsageServer) {
        String slash = localReportUsageServer.endsWith("/") ? "" : "/";
        this.serverUrl = localReportUsageServer;
        this.statusUrl = localReportUsageServer + slash + "v1/usage/status";
        this.usageUrl = localReportUsageServer + slash + "v1/usage";
        this.usageUrlFormat = localReportUsageServer + slash + "v1/usage/%s";
        this.serverStatus = null;

        // Daemon threads keep pending tasks from holding the JVM open at exit; queued work can be
        // lost then unless shutdownExecutor is called.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "OfflineLicenseServerChecker-" + localReportUsageServer);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Checks the status of the current server asynchronously
     * This work is delegated to the internal executor service, so the method will return immediately
     */
    public void checkServerStatus() {
        // Reset to null first so that callers see "not yet checked" until the queued task
        // finishes; the status is written from the worker and read elsewhere, which is why the
        // field is volatile.
        LOG.info("Checking offline license server status: " + serverUrl);
        // clear the current server status, as its status is to be checked
        serverStatus = null;

        // submit status checking task
        executor.submit(() -> {
            try {
                URL url = new URL(statusUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(SERVER_TIMEOUT);
                connection.setReadTimeout(SERVER_TIMEOUT);
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Only an exact 200 marks the server online; redirects and other 2xx codes count
                // as offline.
                if (responseCode == 200) {
                    serverStatus = true;
                }
                else {
                    serverStatus = false;
                    LOG.warn("Server " + statusUrl + " responded with code: " + responseCode);
                }

                connection.disconnect();
            }
            catch (Exception e) {
                LOG.error("An unexpected error occurred while checking the offline license server: " + e.getMessage(), e);
                // Any failure, including timeouts and bad URLs, marks the server offline rather
                // than leaving the status unknown.
                serverStatus = false;
            }
        });
    }

    /**
     * Sends a usage
     * The usage will be sent asynchronously, returning immediately, the work handled by the executor service
     * In case the server status check returned that it's available, the usage will be POSTed to it
     * In case the usage cannot be send, an attempt to save it locally will be made
     *
     * @param usageRequest POST body of the form
     * @param license      license being used and checked
     */
    public void sendUsage(UsageRequest usageRequest, LicenseKey2 license) {
        LOG.info(String.format("Sending usage request for license [%s] to offline license server %s: ", license.getLicenseId(), serverUrl));
        executor.submit(() -> {
            // The loop runs at most three times: up to two one-second waits while the status is
            // still null, then a final decision.
            int numRetries = 2, retryCount = 0;
            while (retryCount <= numRetries) {
                // Stored usages are sent before the new one so the server receives them in order;
                // if either step throws, the new usage is saved to the file.
                if (isServerOnline()) {
                    try {
                        // local file
                        sendLocalFile(license.getLicenseId());

                        // POST
                        sendUsageRequest(usageRequest);
                    }
                    catch (Exception e) {
                        LOG.warn("Error sending offline usage request to server: " + e.getMessage());
                        // save usage locally
                        saveUsageLocally(usageRequest);
                    }
                    // Ends after one try whether or not sending worked; there is no retry once the
                    // server looked online.
                    break;
                }
                else {
                    //null -> not yet checked
                    if (getServerStatus() == null && retryCount < numRetries) {
                        try {
                            Thread.sleep(1_000L);
                        } catch (InterruptedException e) {
                            LOG.warn("Error while waiting for server status check: " + e.getMessage());
                        }
                        // we retry
                        retryCount++;
                    }
                    else {
                        // save usage locally if the server is offline / if we reached the 2 retries limit for waiting server to be checked
                        // first checking if license is eligible for local server functionality
                        if (hasOfflineTimeExpired(license.getLicenseId())) {
                            throw new LicenseException(31);
                        }

                        saveUsageLocally(usageRequest);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Saves the usage request locally
     *
     * @param usageRequest usage to be saved locally
     */
    private void saveUsageLocally(UsageRequest usageRequest) {
        try {
            writeUsageFile(usageRequest);
        }
        catch (Exception e) {
            LOG.warn("Error saving offline usage request locally: " + e.getMessage());
        }
    }

    /**
     * Writes (if it does not exist, it first creates the file, any directories needed)
     * and updates the temporary local file, locally; the file is structured like so:
     * Usages
     * Usage
     * Usage
     * ...
     * Usage
     *
     * @param usageRequest usage to be saved in the file locally
     *
     * @throws Exception when writing the file locally
     */
    private void writeUsageFile(UsageRequest usageRequest) throws Exception {
        // Each call reads the whole file, appends one usage and rewrites it, so the cost grows
        // with the number of stored usages.
        Path directoryPath = Paths.get(STORAGE_DIR);

        if (!Files.exists(directoryPath)) {
            Files.createDirectories(directoryPath);
        }

        String fileName = String.format(FILE_NAME_FORMAT, usageRequest.getLicenseId());
        Path filePath = directoryPath.resolve(fileName);

        // TODO finding 'usage' tags would be much more effective than converting the XML to objects for each append!
        // get Usages from local file
        JAXBContext jaxbContext = JAXBContext.newInstance(UsageList.class);

        // The file is created empty first, so the size check below decides between parsing it and
        // starting a new list.
        if (!Files.exists(filePath)) {
            Files.createFile(filePath);
        }

        UsageList usages;

        // create new Usages if it doesn't exist or if file is empty
        if (Files.exists(filePath) && Files.size(filePath) > 0) {
            usages = (UsageList) jaxbContext.createUnmarshaller().unmarshal(filePath.toFile());
        } else {
            usages = new UsageList(new ArrayList<>());
        }

        usages.getUsages().add(usageRequest);

        jaxbContext.createMarshaller().marshal(usages, filePath.toFile());
    }

    /**
     * Checks for any expired time of jobs made offline, thus for a period over 72h
     *
     * @param licenseID id of the license used for this HTTP client
     * @return true if there is a usage that has been undelivered for over 72 hours, false otherwise
     */
    private boolean hasOfflineTimeExpired(String licenseID) {
        Path directoryPath = Paths.get(STORAGE_DIR);
        String fileName = String.format(FILE_NAME_FORMAT, licenseID);
        Path filePath = directoryPath.resolve(fileName);

        // if there is no file, no usages to check for any time expiration
        if (!Files.exists(filePath)) {
            return false;
        }

        try {
            // get Usages from local file
            JAXBContext jaxbContext = JAXBContext.newInstance(UsageList.class);
            UsageList usages = (UsageList) jaxbContext.createUnmarshaller().unmarshal(filePath.toFile());

            // shouldn't happen
            if (usages.getUsages().isEmpty()) {
                return false;
            }

            // oldest usage
            UsageRequest firstUsage = usages.getUsages().get(0);
            // Entries are appended in order, so index 0 is the oldest; a missing timestamp on it
            // means the limit is never enforced.
            if (null == firstUsage.getDateTime()) {
                return false;
            }

            // current time - oldest date > 72h = (3 * 24 * 60 * 60 * 1000)
            long currentTime = System.currentTimeMillis();
            // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int; dateTime must
            // be ISO-8601 text that Instant.parse accepts, otherwise the catch below returns
            // false.
            long usageTime = Date.from(Instant.parse(firstUsage.getDateTime())).getTime() + (3 * 24 * 60 * 60 * 1000);

            return currentTime > usageTime;
        } catch (Exception e) {
            LOG.error("Error checking allowed offline time limit for license ID: " + licenseID, e);
        }

        return false;
    }

    /**
     * Checks if a local file containing the usages missed by the local server can be found on the disk
     * uses licenseID to access a folder with its temporary XML file;
     * Sends the file to the server at the given server endpoint;
     * Deletes the temporary local file to avoid duplicate usages on the server side
     *
     * @param licenseID id of the license used for this HTTP client
     */
    private void sendLocalFile(String licenseID) {
        // check if there is a local file for the current license
        Path directoryPath = Paths.get(STORAGE_DIR);
        String fileName = String.format(FILE_NAME_FORMAT, licenseID);
        Path filePath = directoryPath.resolve(fileName);

        // if there is no file, no need to send usages
        if (!Files.exists(filePath)) {
            return;
        }

        try {
            // get Usages from local file
            JAXBContext jaxbContext = JAXBContext.newInstance(UsageList.class);
            // A file that exists but is empty fails to parse here; it is then neither sent nor
            // deleted.
            UsageList usages = (UsageList) jaxbContext.createUnmarshaller().unmarshal(filePath.toFile());

            // send usages to server
            sendStoredUsages(usages, licenseID);

            // delete file locally
            deleteLocalFile(licenseID);
        } catch (Exception e) {
            LOG.error("Error sending local file to server for license ID: " + licenseID, e);
        }
    }

    /**
     * Deletes the temporary local file containing the usages that will be sent to the local server
     *
     * @param licenseID id of the license used for this HTTP client
     */
    private void deleteLocalFile(String licenseID) {
        Path directoryPath = Paths.get(STORAGE_DIR);
        String fileName = String.format(FILE_NAME_FORMAT, licenseID);
        Path filePath = directoryPath.resolve(fileName);

        if (Files.exists(filePath)) {
            try {
                Files.delete(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends stored usages from the temporary local file to the server endpoint
     * The servers expects the POST body item to have the form of a usage, however,
     * multiple usages are sent this way as well
     *
     * @param usages    usage list containing usages to be sent to server
     * @param licenseId The id of the license which the usages are sent with
     */
    public void sendStoredUsages(UsageList usages, String licenseId) {
        try {
            // Stored usages go to the per-license endpoint v1/usage/{licenseId}, unlike single
            // usages, which go to v1/usage.
            String requestUrl = String.format(usageUrlFormat, licenseId);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            XmlDocumentWriter doc = net.evsavo.env.xml.XmlWriterFactory.create(bytes, false);
            XmlWriter root = doc.writeText("Usages");
            for (UsageRequest usageRequest : usages.getUsages()) {
                XmlWriter usageElem = root.writeText("Usage");
                XmlWriter elem;
                elem = usageElem.writeText("licenseID");
                // A null license id throws NullPointerException here; that is caught and logged
                // below, and nothing is sent.
                elem.endElement(usageRequest.getLicenseId().toString());
                elem = usageElem.writeText("username");
                elem.endElement(usageRequest.getUsername());
                elem = usageElem.writeText("version");
                elem.endElement(usageRequest.getVersion());
                elem = usageElem.writeText("macAddress");
                elem.endElement(usageRequest.getMacAddress());
                elem = usageElem.writeText("localIP");
                elem.endElement(usageRequest.getLocalIp());
                elem = usageElem.writeText("numPages");
                elem.endElement(Integer.toString(usageRequest.getNumPages()));
                elem = usageElem.writeText("dateTime");
                elem.endElement(usageRequest.getDateTime());
                elem = usageElem.writeText("hash");
                elem.endElement(usageRequest.getHash());
            }

            // The writer is closed before the bytes are read so the document is fully written to
            // the buffer.
            doc.finish();

            int responseCode = postData(requestUrl, bytes.toByteArray());
            if (responseCode != 200) {
                LOG.error("Failed to send stored offline usages to local server. Status code: " + responseCode);
            }
        }
        catch (Exception e) {
            LOG.info("Failed to send stored offline usages to local server. Exception: ", e);
        }
    }

    /**
     * Sends the usage request (as a POST body) to the given server.
     *
     * @param usageRequest POST body of the form
     */
    public void sendUsageRequest(UsageRequest usageRequest) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlDocumentWriter doc = net.evsavo.env.xml.XmlWriterFactory.create(bytes, false);
        XmlWriter root = doc.writeText("Usage");
        XmlWriter elem;
        // parameter verification should be done at UsageRequest class creation
        elem = root.writeText("licenseID");
        // A null license id throws here before anything is posted.
        elem.endElement(usageRequest.getLicenseId().toString());
        elem = root.writeText("username");
        elem.endElement(usageRequest.getUsername());
        elem = root.writeText("version");
        elem.endElement(usageRequest.getVersion());
        elem = root.writeText("macAddress");
        elem.endElement(usageRequest.getMacAddress());
        elem = root.writeText("localIP");
        elem.endElement(usageRequest.getLocalIp());
        elem = root.writeText("numPages");
        elem.endElement(Integer.toString(usageRequest.getNumPages()));
        elem = root.writeText("dateTime");
        elem.endElement(usageRequest.getDateTime());
        elem = root.writeText("hash");
        elem.endElement(usageRequest.getHash());
        doc.finish();

        try {
            // A non-200 answer or an I/O failure is rethrown as a RuntimeException, which
            // sendUsage catches so that it saves the usage locally.
            int responseCode = postData(usageUrl, bytes.toByteArray());
            if (responseCode != 200) {
                LOG.error("Failed to send report usage to local server. Status code: " + responseCode);
                throw new Exception("Failed to send report usage to local server. Status code: " + responseCode);
            }
        }
        catch (Exception e1) {
            LOG.info("Failed to send report usage to local server. Exception: ", e1);
            throw new RuntimeException("Failed to send report usage to local server.");
        }
    }

    /**
     * Conceptual POST functionality
     *
     * @param urlStr url for the POST request
     * @param data   bytes of data to be attached to the POST request
     * @return server response code
     * @throws Exception on any HTTP connection problems
     */
    private int postData(String urlStr, byte[] data) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/xml");
        connection.setConnectTimeout(SERVER_TIMEOUT);
        connection.setReadTimeout(SERVER_TIMEOUT);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // The output stream is never closed; getResponseCode sends the request and waits for the
        // answer.
        OutputStream os = connection.getOutputStream();
        os.write(data);
        os.flush();

        int responseCode = connection.getResponseCode();
        connection.disconnect();
        return responseCode;
    }

    /**
     * Shutdowns the internal executor service in a safe manner
     * Attempts will be made to log and fully shutdown the executor making sure connections are closed properly
     */
    public void shutdownExecutor() {
        //Temporary will use single executor service; these checks don't need to be made before each submission
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // Waits up to 5 seconds for queued tasks, then interrupts them and waits up to 5
                // more seconds.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOG.warn("Executor service for " + serverUrl + " did not terminate in time, forcing shutdown.");
                    executor.shutdownNow();
                    if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                        System.err.println("Executor service for " + serverUrl + " did not terminate even after shutdownNow().");
                    }
                }
            } catch (InterruptedException ie) {
                LOG.warn("Shutdown of executor service for " + serverUrl + " was interrupted.");
                executor.shutdownNow();
                // Sets the interrupt flag again so code further up the call stack can still see
                // the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Gets the status of the server, if true, the status returned 200, if false, any other code was returned
     * @return the server status
     */
    public Boolean getServerStatus() {
        return serverStatus;
    }

    /**
     * Checks if the server is online i.e. if the status-check query has been made, if it returned 200.
     * @return true if the server is online.
     */
    public boolean isServerOnline() {
        // null, meaning the check has not run or has not finished, is treated as offline.
        return serverStatus != null && serverStatus;
    }
}

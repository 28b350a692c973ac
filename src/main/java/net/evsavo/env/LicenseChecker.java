package net.evsavo.env;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseKey2;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.codec.binary.Base64;

/**
 * Communication between Java clients:
 * We use UDP to communicate between Java clients. They are not aware of one another any other way.
 * If one Java client sends a UDP message, every Java client may see it.
 * They can either request information (WR:QUERY) or request their presence (WR:CHECK, WR:REPLY).
 */
public class LicenseChecker implements Runnable {
    /**
     * The URL of the license server.
     */
    private static String licenseUrl = "http://license.vendor.example";

    private int runningCount;
    private int licensedCount;

    /**
     * True when the license allows no reports; REPORT messages are then not sent.
     */
    private boolean reportsDisabled = false;

    /**
     * The license we run under.
     */
    private LicenseKey2 license;
    private LicenseKey2.LicenseEntry licenseKey;

    /**
     * Socket joined to the multicast group.
     */
    private MulticastSocket multicastSocket = null;
    /**
     * The socket we send directly on.  Other java clients respond through this.
     */
    private DatagramSocket directSocket = null;

    private boolean directReady = false;
    private boolean multicastReady = false;

    private int threadCount = 0;
    Semaphore threadSemaphore;

    /**
     * Our WR message start - includes our certificate info.
     */
    private String replyPrefix;

    /**
     * Addresses of other installs that replied.
     */
    private ArrayList serverAddresses;
    private String clientParams;
    /**
     * GUIDs of other installs that replied.
     */
    private ArrayList serverGuids;

    private String certString;
    private String serverInfo;

    private static String multicastGroupName = EvsavoWrapper.getProperty("multicast.address", "224.168.101.200");
    private static InetAddress multicastGroup;
    private static final int port = 1707; // which port to use.

    /**
     * Set once more threads were started than the license allows.
     */
    boolean overLimit = false;

    /**
     * The count of reports run while offline.
     */
    private static int offlineReportsToday = 0;

    /**
     * The last day that offline reports were run on (by day of the year)
     */
    private static int lastReportDay = -1;

    /**
     * The count of reports that must be reported to the web server that are still pending (num since last attempt to send data - will only grow
     * if online attempts are failing)
     */
    private static int pendingReportCount = 0;

    /**
     * Sync object.
     */
    private static final Object lock = new Object();

    private static Log log = Log.getLogger(LicenseChecker.class);

    /**
     * Closing unblocks receive() in the listener threads with an exception; they log it and exit
     * through their finally blocks.
     */
    public void closeSockets() {
        try {
            Thread.sleep(10);
            if (multicastSocket != null)
                closeSocket(multicastSocket);
            if (directSocket != null)
                closeSocket(directSocket);
            Thread.sleep(10);
        } catch (Exception ex) {
            log.warn("close error", ex);
        }
    }

    private static void closeSocket(DatagramSocket socket) {
        // Safe to call on an already closed socket; disconnect() runs only when connected.
        if (socket.isConnected())
            socket.disconnect();
        if (!socket.isClosed())
            socket.close();
    }

    /**
     * Throws if more threads were started than licensed, or if more hosts run under this license than it allows.
     * The message lists the hosts and users seen.
     *
     * @throws LicenseException if current number of running reports is over the limit.
     */
    public void reportOverLicense() throws LicenseException {
        // The thread limit is checked before the machine limit; overLimit is set only by the
        // multicast listener.
        if (overLimit)
            throw new LicenseException(21, " " + licenseKey.getNumThreads() + " threads");
        // Equal counts are allowed: with 3 machines licensed, the error starts at the fourth
        // distinct reply.
        if (runningCount <= licensedCount) {
            // we are okay right now.
            return;
        }

        String msg = "Running: " + runningCount + ", Licensed: " + licensedCount;

        // create list of machines. If any have more than one user, add that many users to the info.
        Map allAddrs = new HashMap();
        // Entries are keyed by address text, so an address found in both lists merges into one
        // entry.
        if (serverAddresses != null && serverAddresses.size() > 0) {
            for (int ind = 0; ind < serverAddresses.size(); ind++) {
                String addr = ((InetAddress) serverAddresses.get(ind)).getHostAddress();
                HostEntry item = new HostEntry(addr);
                allAddrs.put(addr, item);
            }
        }

        if (serverGuids != null && serverGuids.size() > 0) {
            for (int ind = 0; ind < serverGuids.size(); ind++) {
                String guid = (String) serverGuids.get(ind);
                int pos1 = guid.indexOf(':');
                if (pos1 != -1) {
                    int pos2 = guid.indexOf(':', pos1 + 1);
                    if (pos2 != -1) {
                        String addr = guid.substring(pos1 + 1, pos2);
                        String username = guid.substring(pos2 + 1);
                        HostEntry info;
                        if (!allAddrs.containsKey(addr)) {
                            info = new HostEntry(addr);
                            allAddrs.put(addr, info);
                        }
                        info = (HostEntry) allAddrs.get(addr);
                        // The map works as a set, so a repeated username is listed once.
                        info.users.put(username, username);
                    }
                }
            }
        }

        if (allAddrs.size() > 0) {
            msg += " Addr: ";
            Iterator it = allAddrs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                HostEntry info = (HostEntry) entry.getValue();
                if (info.users.size() <= 1) {
                    msg += info.address;
                } else {
                    msg += info.address + " (users: ";
                    Iterator itUser = info.users.keySet().iterator();
                    while (itUser.hasNext()) {
                        msg += itUser.next();
                        if (itUser.hasNext())
                            msg += ", ";
                    }
                    msg += ")";
                }
                if (it.hasNext())
                    msg += ", ";
            }
        }

        throw new LicenseException(14, msg);
    }

    private class HostEntry {
        String address;
        Map users;

        private HostEntry(String ipAddress) {
            address = ipAddress;
            users = new HashMap();
        }
    }

    /**
     * Start watching for other licenses on both multicast and unicast, so can alert them about our license.
     * Going to run in daemon threads here. We send them a CHECK, they respond with a REPLY.
     */
    public void start(LicenseKey2 license, LicenseKey2.LicenseEntry key) {
        this.license = license;
        licenseKey = key;
        // Counts and lists are reset on every start, before the machine check decides whether any
        // listener runs.
        runningCount = 0;
        serverAddresses = new ArrayList();
        serverGuids = new ArrayList();

        // Without a machine check no socket or thread is created; the send methods then return
        // early because multicastSocket stays null.
        if (!license.isCheckNumMachines())
            return;

        if (key.isThreadingEnabled()) {
            // One fair permit per licensed thread.
            threadSemaphore = new Semaphore(key.getNumThreads(), true);
        }

        try {
            // start direct listener
            Thread thrdMy = new Thread(new DirectListener());
            thrdMy.setName("marco");
            thrdMy.setDaemon(true);
            thrdMy.start();

            // Waits 1, 2, 4 … 256 ms, at most 511 ms in total, for the direct listener; the
            // multicast listener depends on the prefix and params that DirectListener builds
            // first.
            int num = 1;
            while (!directReady && num < 500) {
                Thread.sleep(num);
                num *= 2;
            }
            // Null when DatagramSocket creation failed, or had not happened within the wait; no
            // CHECK can then be answered.
            if (directSocket == null)
                // not connectable so cannot send messages from here (no sender)
                return;

            // start multicast listener
            Thread thrdMulti = new Thread(this);
            thrdMulti.setName("polo");
            thrdMulti.setDaemon(true);
            thrdMulti.start();

            num = 1;
            while (!multicastReady && num < 500) {
                Thread.sleep(num);
                num *= 2;
            }
            // Null when the multicast socket could not be opened or joined within the wait.
            if (multicastSocket == null)
                // not listenable so not checking
                return;

            // send the check
            Thread thrdCheck = new Thread(new CheckSender());
            thrdCheck.setName("shout");
            thrdCheck.setDaemon(true);
            thrdCheck.start();
            Thread.sleep(0); // let it really start
        } catch (Exception e) {
            log.warn("deamon", e);
        }
    }

    /**
     * Sends one CHECK to the multicast group.
     */
    private class CheckSender implements Runnable {
        @Override
        public void run() {
            try {
                // Sent from the multicast socket, so the direct socket's port goes in the message
                // for replies to use.
                String cmd = "XWR cmd=CHECK;port=" + Integer.toString(directSocket.getLocalPort()) + ";" + clientParams;
                if (log.isDebugEnabled())
                    log.debug("check licenses: " + cmd);
                // getBytes() and the receiving new String(...) both use the platform default
                // charset.
                byte[] msg = cmd.getBytes();
                DatagramPacket pkt = new DatagramPacket(msg, msg.length, multicastGroup, port);
                multicastSocket.send(pkt);
            } catch (IOException e) {
                log.warn("checkLicenses", e);
            }
        }
    }

    /**
     * Report usage to the license server for server products.
     */
    public void checkWebLicense() {
        // Only products 5 and 6 report to the server; others return without any network call.
        if (licenseKey.getProduct() == 5 || licenseKey.getProduct() == 6) {
            reportToServer();
        }
    }

    /**
     * Announces a report run to the multicast group.
     */
    public void sendRanReport() {
        try {
            // reportsDisabled is true when the license allows 0 reports.
            if (reportsDisabled || multicastSocket == null)
                return;
            String cmd = "XWR cmd=REPORT;" + clientParams;
            if (log.isDebugEnabled())
                log.debug("ran report: " + cmd);
            byte[] msg = cmd.getBytes();
            DatagramPacket pkt = new DatagramPacket(msg, msg.length, multicastGroup, port);
            multicastSocket.send(pkt);
        } catch (IOException e) {
            log.warn("ranReport", e);
        }
    }

    /**
     * if using threads, we keep track of them - this call is called when a new thread is started.
     */

    public void sendThreadStart() {
        try {
            // licenseKey is null until start() has run.
            if (licenseKey == null || !licenseKey.isThreadingEnabled() || multicastSocket == null)
                return;
            String cmd = "XWR cmd=THREAD_START;" + clientParams;
            if (log.isDebugEnabled())
                log.debug("thread start: " + cmd);
            byte[] msg = cmd.getBytes();
            DatagramPacket pkt = new DatagramPacket(msg, msg.length, multicastGroup, port);
            multicastSocket.send(pkt);
        } catch (IOException e) {
            log.warn("thread start", e);
        }
    }

    /**
     * if using threads, we keep track of them - this call is called when a thread ends.
     */

    public void sendThreadEnd() {
        try {
            if (licenseKey == null || !licenseKey.isThreadingEnabled() || multicastSocket == null)
                return;
            String cmd = "XWR cmd=THREAD_END;" + clientParams;
            if (log.isDebugEnabled())
                log.debug("thread end: " + cmd);
            byte[] msg = cmd.getBytes();
            DatagramPacket pkt = new DatagramPacket(msg, msg.length, multicastGroup, port);
            multicastSocket.send(pkt);
        } catch (IOException e) {
            log.warn("thread end", e);
        }
    }

    /**
     * Multicast listener: answers queries and checks from other installs and counts started threads.
     */
    @Override
    public void run() {
        try {
            listenMulticast();
        } catch (IOException e) {
            log.warn("multi", e);
        } finally {
            leaveAndClose(multicastSocket, multicastGroup);
        }
    }

    private void listenMulticast() throws IOException {
        // The group is resolved here, so multicastGroup is set only once this listener runs;
        // senders check multicastSocket first.
        multicastGroup = InetAddress.getByName(multicastGroupName);
        multicastSocket = new MulticastSocket(port);
        multicastSocket.joinGroup(multicastGroup);
        // Set only after joining, so start() knows the socket can receive.
        multicastReady = true;

        // A CHECK of this form looks like "WR:42:10:0:CHECK;5000" for cert 42, 10 reports, not
        // dev, reply port 5000; it must match our cert, report count and dev flag exactly.
        String chkCmd = replyPrefix + "CHECK";

        while (true) {
            // Datagrams longer than 1024 bytes are cut to 1024.
            DatagramPacket pkt = new DatagramPacket(new byte[1024], 1024);
            multicastSocket.receive(pkt);
            String chkMsg = new String(pkt.getData(), pkt.getOffset(), pkt.getLength());
            if (log.isDebugEnabled())
                log.debug("multi: " + pkt.getAddress() + ":" + pkt.getPort() + " " + chkMsg);
            if (chkMsg.equals("WR:QUERY")) {
                byte[] msg = ("WR:SERVER:" + ProcessReport.getVersion()).getBytes();
                DatagramPacket reply = new DatagramPacket(msg, msg.length, pkt.getAddress(), pkt.getPort());
                directSocket.send(reply);
            } else if (chkMsg.startsWith(chkCmd)) {
                // the prefix carries our cert, report count and dev flag; the reply port follows the ';'
                int port;
                // The reply port is everything after the first ';'; a missing or non-numeric port
                // skips the packet.
                int ind = chkMsg.indexOf(';');
                if (ind == -1)
                    continue;
                try {
                    port = Integer.parseInt(chkMsg.substring(ind + 1));
                } catch (Exception ex) {
                    continue;
                }
                byte[] msg = (replyPrefix + "REPLY").getBytes();
                DatagramPacket reply = new DatagramPacket(msg, msg.length, pkt.getAddress(), port);
                directSocket.send(reply);
            } else if (chkMsg.startsWith("XWR ")) {
                // we need to see if it is addressed to us and what general type.
                chkMsg = chkMsg.substring(4).trim(); // use it as the parameters.
                String paramEngine = getParam(chkMsg, "engine");
                // A message with no engine parameter is treated as ours; only other named engines
                // are skipped.
                if (paramEngine.length() > 0 && !paramEngine.equals("JAVA"))
                    continue; // not from us
                String cmd = getParam(chkMsg, "cmd");
                if (cmd.equals("THREAD_START")) {
                    // a thread started under same license as us. Add to counter.
                    if (license == null || !licenseKey.isThreadingEnabled())
                        continue;
                    String paramGuid = getParam(chkMsg, "NEW_GUID");
                    String paramCert = getParam(chkMsg, "cert");
                    // Only THREAD_START messages carrying this host's GUID and this license's id
                    // are counted, so other hosts do not add to our thread count.
                    if (!paramGuid.equals(SystemWrapper.getHostGUID()) || !paramCert.equals(Integer.toString(license.getId()))) {
                        // ignore if not ours (cert and guid must match).
                        DebugException2.breakIfDebug();
                        continue;
                    }
                    threadCount++;
                    // Once overLimit is set it stays set. With getNumThreads() of 4, the fifth
                    // start without an end sets it, as does a start when no semaphore permit is
                    // left.
                    if (!overLimit) {
                        overLimit = (threadCount > licenseKey.getNumThreads());
                        // also over the limit if no permit is left
                        if ((threadSemaphore != null) && (!threadSemaphore.tryAcquire())) {
                            overLimit = true;
                        }
                    }
                    if (overLimit)
                        throw new LicenseException(21, " " + licenseKey.getNumThreads() + " threads");
                } else
                    if (cmd.equals("THREAD_END")) {
                        // a thread ended under same license as us. Take it off the counter.
                        if (license == null || !licenseKey.isThreadingEnabled())
                            continue;
                        String paramGuid = getParam(chkMsg, "NEW_GUID");
                        String paramCert = getParam(chkMsg, "cert");
                        if (!paramGuid.equals(SystemWrapper.getHostGUID()) || !paramCert.equals(Integer.toString(license.getId()))) {
                            // ignore if not ours (cert and guid must match).
                            DebugException2.breakIfDebug();
                            continue;
                        }
                        // Gives back the permit taken by tryAcquire on THREAD_START.
                        if (threadSemaphore != null)
                            threadSemaphore.release();
                        threadCount--;
                    } else if (cmd.equals("QUERY")) {
                        byte[] msg = serverInfo.getBytes();
                        DatagramPacket reply = new DatagramPacket(msg, msg.length, pkt.getAddress(), pkt.getPort());
                        directSocket.send(reply);
                    } else if (cmd.equals("CHECK")) {
                        try {
                            // The reply goes to the port named in the request, not the source
                            // port, because CHECK leaves from the multicast socket while replies
                            // must reach the sender's direct socket.
                            int port = Integer.parseInt(getParam(chkMsg, "port"));

                            String strReply = "XWR cmd=REPLY;" + clientParams;
                            byte[] msg = strReply.getBytes();
                            DatagramPacket reply = new DatagramPacket(msg, msg.length, pkt.getAddress(), port);
                            directSocket.send(reply);
                        } catch (Exception ex) {
                            // bad port or failed send: skip this request
                        }
                    }
            }
        }
    }

    /**
     * Close the socket nicely & leave the group.
     */
    private void leaveAndClose(MulticastSocket socket, InetAddress group) {
        try {
            // Skipped when already closed by closeSockets(), since leaveGroup needs an open
            // socket.
            if (socket != null && !socket.isClosed()) {
                socket.leaveGroup(group);
                socket.close();
            }
        } catch (IOException e) {
            log.warn("multi", e);
        }
    }

    /**
     * Returns the text value of a parameter in the string as if just parsed at ';'.<br/>
     * Normally, cmd=done;param=val with the above param=param. The return is val, no quotes or spaces added
     * unless intentionally there.
     *
     * @param cmd   the full command string to get the parameter off (via ';')
     * @param param the name of the parameter to return
     * @return the value, "" if not found
     */
    public static String getParam(String cmd, String param) {
        int start;
        // The name only matches at the start or right after a ';', so "xport=1" never matches
        // "port". For "cmd=CHECK;port=5000", "port" gives "5000" and "cmd" gives "CHECK"; an
        // absent name gives "".
        param += "=";

        if (cmd.startsWith(param))
            start = param.length();
        else {
            start = cmd.indexOf(";" + param);
            if (start == -1)
                return "";
            start += param.length() + 1;
        }
        // The value runs to the next ';' or to the end of the string.
        int end = cmd.indexOf(';', start);
        if (end == -1)
            end = cmd.length();

        return cmd.substring(start, end);
    }


    /**
     * Listens on the direct socket for REPLY messages from other installs and counts them.
     */
    private class DirectListener implements Runnable {

        @Override
        public void run() {
            try {
                if (log.isDebugEnabled())
                    log.debug("starting deamon host NEW_GUID=" + SystemWrapper.getHostGUID() + ", IP=" + SystemWrapper.getHostAddress());
                // These strings are built before directReady is set, so start() launches the
                // multicast listener and CheckSender only once they exist; both read them.
                replyPrefix = "WR:" + Integer.toString(license.getId()) + ":" + Integer.toString(licenseKey.getNumReports()) + (licenseKey.isDev() ? ":1:" : ":0:");
                clientParams = "cert=" + license.getId() + ";" + "NEW_GUID=" + SystemWrapper.getHostGUID() + ";NO_USER_GUID=" + SystemWrapper.getHostGUIDNoUsername() + ";GUID=" + SystemWrapper.oldGetHostGUID() + ";engine=JAVA;numReports=" + Integer.toString(licenseKey.getNumReports())
                        + ";" + (licenseKey.isDev() ? "isDev=1" : "isDev=0");
                serverInfo = "XWR cmd=SERVER;version=" + ProcessReport.getVersion() + ";cert=" + license.getId() + ";product=" + licenseKey.getLicenseType() + ";ex-product=" + licenseKey.getProduct()
                        + ";ex-platform=" + licenseKey.getPlatform() + ";NEW_GUID=" + SystemWrapper.getHostGUID() + ";NO_USER_GUID=" + SystemWrapper.getHostGUIDNoUsername()
                        + ";GUID=" + SystemWrapper.oldGetHostGUID();
                certString = Integer.toString(license.getId());

                // The machine limit is set here, by the listener thread, not by start().
                licensedCount = licenseKey.getNumMachines();
                reportsDisabled = (licenseKey.getNumReports() == 0);

                // The system picks a free port; its number travels in each CHECK.
                directSocket = new DatagramSocket();
                directReady = true;

                while (true) {
                    DatagramPacket pkt = new DatagramPacket(new byte[1024], 1024);
                    directSocket.receive(pkt);
                    String chkMsg = new String(pkt.getData(), pkt.getOffset(), pkt.getLength());
                    if (log.isDebugEnabled())
                        log.debug("direct: " + pkt.getAddress() + ":" + pkt.getPort() + " " + chkMsg);
                    // A plain-text REPLY counts only if it matches our prefix exactly, and only
                    // once per sender address.
                    if (chkMsg.equals(replyPrefix + "REPLY")) {
                        // skip addresses already counted
                        boolean haveIt = false;
                        for (int ind = 0; ind < serverAddresses.size(); ind++)
                            if (serverAddresses.get(ind).equals(pkt.getAddress())) {
                                haveIt = true;
                                break;
                            }
                        if (haveIt)
                            continue;
                        serverAddresses.add(pkt.getAddress());
                        runningCount++;
                        // Returning closes the direct socket in the finally block, so no further
                        // replies are counted after the limit is passed.
                        if (runningCount > licensedCount)
                            return; // over the license, stop listening
                    }
                    if (chkMsg.startsWith("XWR ")) {
                        // we need to see if it is addressed to us and what general type.
                        chkMsg = chkMsg.substring(4).trim(); // use it as the parameters.
                        // Only REPLY messages with our license id count.
                        if (getParam(chkMsg, "cmd").equals("REPLY") && getParam(chkMsg, "cert").equals(certString)) {
                            boolean haveIt = false;
                            String guid = getParam(chkMsg, "NEW_GUID");
                            // Under a multi-user license the NO_USER_GUID value is used as the
                            // identity when present; otherwise NEW_GUID is used.
                            if (licenseKey.allowsMultipleUsers()) {
                                String newGuid = getParam(chkMsg, "NO_USER_GUID");
                                if (newGuid != null && newGuid.length() > 0)
                                    guid = newGuid;
                            }
                            if (guid == null || guid.length() == 0)
                                continue;
                            for (int ind = 0; ind < serverGuids.size(); ind++)
                                if (serverGuids.get(ind).equals(guid)) {
                                    haveIt = true;
                                    break;
                                }
                            if (haveIt)
                                continue;
                            // Each distinct GUID counts once, even when several come from the same
                            // address; the address is recorded once for the host list.
                            serverGuids.add(guid);
                            haveIt = false;
                            for (int ind = 0; ind < serverAddresses.size(); ind++)
                                if (serverAddresses.get(ind).equals(pkt.getAddress())) {
                                    haveIt = true;
                                    break;
                                }
                            if (!haveIt)
                                serverAddresses.add(pkt.getAddress()); // we only have the IP, group by that for counting purposes
                            runningCount++;
                            if (runningCount > licensedCount)
                                return; // over the license, stop listening
                        }
                    }
                }
            } catch (IOException e) {
                log.warn("direct", e);
            } finally {
                if (directSocket != null)
                    directSocket.close();
            }
        }
    }

    /**
     * Report our use of the software to the server (Web or free mode).
     */
    private void reportToServer() {
        String username = licenseKey.getAccountName();
        String apiKey = licenseKey.getEntryApiKey();
        // Atomically takes the pending count and resets it to 0; with 2 pending, r is sent as 3.
        int numReports = takeReportCount(true, 0) + 1; // will be +1 this report

        Random random = new Random();

        // The server must echo this value back as t; a reply with another value is rejected.
        String timeString = new Integer(random.nextInt(8)).toString(); // generate a random number between 0 and 7

        String deviceId = "";
        try {
            deviceId = InetAddress.getLocalHost().getCanonicalHostName();
            // Names over 30 characters are cut to 29.
            if (deviceId.length() > 30) // if too long, truncate.
                deviceId = deviceId.substring(0, 29);
        } catch (Exception e) {
            // ignore errors
        }

        // create the message we will be sending
        String message;
        byte[] dataToEncrypt;
        try {
            message = "<a n=\"" + username + "\" k=\"" + apiKey + "\" r=\"" + numReports + "\" t=\"" + timeString + "\" d=\"" + deviceId + "\"/>";
            // UTF-16LE uses two bytes per char here, so 122 chars give 244 bytes, which must fit
            // in the single RSA PKCS#1 block that doFinal encrypts.
            if (message.length() > 122)
                throw new LicenseException(15, "String length greater than maximum of 122: <a n=\"" + username + "\" k=\"" + apiKey.length()
                        + "\" r=\"" + numReports + "\" t=\"" + timeString + "\" d=\"" + deviceId + "\"/>");

            // encode the message into little endian
            dataToEncrypt = message.getBytes("UTF-16LE");
        } catch (Exception e) {
            // The length error above is also caught here and rethrown as code 15 with its text
            // appended.
            throw new LicenseException(15, "Failed to encode request. " + e.getMessage());
        }

        // create url
        URL url;
        try {
            // create the URL
            url = new URL(licenseUrl + "/LicenseService.svc/v1/report");
        } catch (Exception e) {
            throw new LicenseException("Failed to create URL", e, 15);
        }

        // process the response
        if (licenseKey.getWebMode() == 1) {

            try {
                XmlDocument doc = postEncrypted(url, dataToEncrypt);

                // process reply
                String enabled = doc.selectValue("/d/@e");
                String timeStamp = doc.selectValue("/d/@t");

                // validate that the call was successful and otherwise throw the specified exception
                if (enabled.compareToIgnoreCase("y") != 0 || timeString.compareToIgnoreCase(timeStamp) != 0) {
                    throw new LicenseException(24, "License key is not valid.");
                }
            } catch (LicenseException le) {
                // rethrow valid license exceptions
                throw le;
            } catch (Exception e) {
                throw new LicenseException("Error contacting license server", e, 24);
            }
        } else if (licenseKey.getWebMode() == 2) {
            // process updating usage on server but continue if it fails
            try {
                XmlDocument doc = postEncrypted(url, dataToEncrypt);

                // process reply
                String enabled = doc.selectValue("/d/@e");
                String timeStamp = doc.selectValue("/d/@t");

                // validate that the call was successful and otherwise throw the specified exception
                if (enabled.compareToIgnoreCase("y") != 0 || timeString.compareToIgnoreCase(timeStamp) != 0) {
                    throw new LicenseException(24, "License key is not valid.");
                }
            } catch (LicenseException le) {
                // rethrow valid license exceptions
                throw le;
            } catch (Exception e) {
                // the server cannot be contacted so keep a track of the reports offline
                if (licenseKey.getNumOfflineReports() > 0) {
                    // determine if a new day has begun
                    int nowToday = LocalDate.now().getDayOfYear();
                    if (lastReportDay == -1)
                        // first run
                        lastReportDay = nowToday;
                    else if (nowToday != lastReportDay) {
                        lastReportDay = nowToday;
                        offlineReportsToday = 0;
                    }

                    // if the limit has been reached then return an exception
                    if (offlineReportsToday >= licenseKey.getNumOfflineReports()) {
                        // limit has been reached so throw an exception
                        throw new LicenseException(4,
                                "You have reached the daily maximum number of offline reports this license is set to allow.");
                    }

                    // otherwise increase count of offline reports
                    offlineReportsToday++;

                    // increase the count of reports that must be sent to the web server
                    takeReportCount(false, numReports);
                }
            }
        } else
            throw new LicenseException(15,
                    "Web-based mode: '" + licenseKey.getWebMode() + "' not supported in this version.");
    }

    /**
     * Increase or decrease the count of reports waiting to be sent to the web server in a thread safe way.
     *
     * @param setToZero   whether to set the number of pending reports to 0
     * @param valueToAdd  the number to increase the count of pending reports by
     * @return the current number of pending reports before any increase or reset
     */
    private int takeReportCount(boolean setToZero, int valueToAdd) {
        // The lock and the counter are static, so all instances share one pending count.
        synchronized (lock) {
            int temp = pendingReportCount;
            if (setToZero)
                pendingReportCount = 0;
            // Reset happens before the add: pending 3 with (true, 0) returns 3 and leaves 0.
            pendingReportCount += valueToAdd;
            return temp;
        }
    }

    /**
     * Post encrypted data to a web server.
     *
     * @param url           the web server
     * @param dataToEncrypt the data to encrypt
     * @return xml document parsed from the http client body
     */
    private XmlDocument postEncrypted(URL url, byte[] dataToEncrypt) throws Exception {
        // the public key modulus and exponent used for encryption
        String mod = "nqmPlOkNDM09sPyDizBCm0KSAPAqOk2YnvJetpP83Gq36bU4SGeeTMLGOWISZlQKNHhexP0DcN0Ey0Bs6PFA8SyjAt0UaKaZuZzClchYK2Os/eInlboPxlsVm6kckGsdeBw8sPyOUQEcSZp0agPQgy3yxVfpRwscXxA9ZQewvdkueQdWlNGCqjkIYUmFS/UjcfEpeB+qU4Ag7vH5zx1I6oYfTjdfAgxtvGRNEyvdYKPJ1Hypd14VUBOm+bdvU4YkhB8aPI969QjtsZpVJoUG/ureww6lLSlAys8Gp8RyE5bzSuaYAwohxSawQvYpNkeXVKmX/sae50awdobubsQ7BQ==";
        byte[] modBytes = Base64.decodeBase64(mod.getBytes());
        byte[] expBytes = Base64.decodeBase64("AQAB".getBytes());

        // Signum 1 reads the bytes as an unsigned big-endian number, so a set top bit cannot make
        // the modulus negative.
        BigInteger modulus = new BigInteger(1, modBytes);
        BigInteger exponent = new BigInteger(1, expBytes);

        // generate public key
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = factory.generatePublic(keySpec);

        // encrypt the message
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        byte[] encryptedByteData = cipher.doFinal(dataToEncrypt);

        // open connection
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        // 0 asks for the default chunk size, so the body is sent without a Content-Length.
        urlConnection.setChunkedStreamingMode(0);
        urlConnection.setRequestProperty("Content-Type", "text/plain");
        urlConnection.setRequestMethod("POST");

        // write encoded message
        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        out.write(encryptedByteData);
        out.flush();

        // get response data
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());

        // The response is parsed fully before the connection is disconnected.
        XmlDocument doc = XmlDocument.parse(in);

        urlConnection.disconnect();

        // close streams
        out.close();
        in.close();

        return doc;
    }
}

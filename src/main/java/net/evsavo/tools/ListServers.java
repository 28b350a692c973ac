package net.evsavo.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.LicenseChecker;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * List report servers found on the LAN. Both the old "WR:SERVER:" replies and the
 * newer "XWR" replies are accepted.
 */
public class ListServers implements Runnable {

/**
 * Information for a single server
 */
public class ServerInfo {
    private String product;
    private String version;
    private String ipAddress;
    private String name;

    /**
     * Information for a single server
     *
     * @param product   product code
     * @param platform  platform code
     * @param version   version of the server
     * @param ipAddress IP address of the server
     * @param name      host name of the server
     */
    public ServerInfo(String product, String platform, String version, String ipAddress, String name) {
        this.version = version;
        this.ipAddress = ipAddress;
        this.name = name;
        if (product.equals("1")) {
            if (platform.equals("1"))
                this.product = "Fluent Java Engine";
            else if (platform.equals("2"))
                this.product = "Fluent .NET Engine";
            else
                this.product = "Fluent Engine";
        } else if (product.equals("2")) {
            this.product = "Fluent";
        } else if (product.equals("3")) {
            this.product = "Fluent Arrow";
        } else if (product.equals("4")) {
            this.product = "Fluent Javelin";
        } else
            this.product = "Fluent {other}";
    }

    /**
     * Get the product name.
     *
     * @return product
     */
    public String getProduct() {
        return product;
    }

    /**
     * Get the version of the product.
     *
     * @return version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Get the IP address of this server.
     *
     * @return ipaddress
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Get the name.
     *
     * @return name
     */
    public String getName() {
        return name;
    }
}

/**
 * Port used for Multicasting. We request and listen using the same port.
 */
private static int port = 1707;
/**
 * Group address the query is sent to, from the setting "multicast.address" (e.g. -Dmulticast.address=127.0.0.1).
 */
private static String multicastAddress = EvsavoWrapper.getProperty("multicast.address", "224.168.101.200"); // 224.0.0.0 to 239.255.255.255

private DatagramSocket socket = null;
/**
 * Filled by the listener thread and read by getServers after the wait; there is no lock, and the
 * socket close ends the listener.
 */
ArrayList servers = new ArrayList();

/**
 * List the current servers listening for multicasts.
 *
 * @param wait  time in ms to hang around waiting for replies - 5 seconds is probably about right
 * @return list of servers
 * @throws IOException          If there is a problem
 * @throws InterruptedException If there is a problem
 */
public static ServerInfo[] getServers(int wait) throws IOException, InterruptedException {
    ListServers lstSrvrs = new ListServers();
    lstSrvrs.sendQuery();
    Thread.sleep(wait);
    // Closing the socket makes the blocked receive in run throw SocketException, which is how the
    // listener thread ends.
    lstSrvrs.socket.close();
    ServerInfo[] rtn = new ServerInfo[lstSrvrs.servers.size()];
    for (int ind = 0; ind < rtn.length; ind++) {
        rtn[ind] = (ServerInfo) lstSrvrs.servers.get(ind);
    }
    return rtn;
}

/**
 * Send the query to find the servers.
 *
 * @throws InterruptedException If there is a problem
 * @throws IOException          If there is a problem
 */
private void sendQuery() throws InterruptedException, IOException {
    socket = new DatagramSocket();
    InetAddress groupAddress = InetAddress.getByName(multicastAddress);

    // The listener starts before the query and gets 100 ms to reach receive, so fast replies are
    // not missed.
    Thread thrdMulti = new Thread(this);
    thrdMulti.setName("ServerEnumerator");
    thrdMulti.start();
    Thread.sleep(100);

    // The query goes out from the same socket the listener reads, so replies addressed back to its
    // port are seen by run.
    String cmd = "XWR cmd=QUERY";
    byte[] msg = cmd.getBytes();
    DatagramPacket pkt = new DatagramPacket(msg, msg.length, groupAddress, port);
    socket.send(pkt);
}

/**
 * Main for the found servers thread. Watches for responses.
 */
@Override
public void run() {
    DatagramPacket pkt;
    String fullCmd;

    try {
        while (true) {
            // Replies longer than 1024 bytes are truncated to that size.
            pkt = new DatagramPacket(new byte[1024], 1024);
            socket.receive(pkt);
            // Decoded with the platform default charset.
            fullCmd = new String(pkt.getData(), pkt.getOffset(), pkt.getLength());
            // it's an old server (no EX-* stuff, no XWR)
            if (fullCmd.startsWith("WR:SERVER:")) {
                // old replies carry only the version, so product and platform are left empty.
                servers.add(new ServerInfo("", "", fullCmd.substring(10), pkt.getAddress().getHostAddress(),
                        pkt.getAddress().getHostName()));
                continue;
            }
            // new style command
            if (fullCmd.startsWith("XWR ")) {
                fullCmd = fullCmd.substring(4).trim();
                // Only SERVER replies are recorded; other XWR traffic, such as another client's
                // QUERY, is ignored.
                if (LicenseChecker.getParam(fullCmd, "cmd").equals("SERVER")) {
                    servers.add(new ServerInfo(LicenseChecker.getParam(fullCmd, "ex-product"),
                            LicenseChecker.getParam(fullCmd, "ex-platform"),
                            LicenseChecker.getParam(fullCmd, "version"),
                            pkt.getAddress().getHostAddress(),
                            pkt.getAddress().getHostName()));
                }
            }
        }
    } catch (SocketException ex) {
        // it's just letting us know that we are at the end...
    } catch (IOException ex) {
        System.out.println("Error: " + ex);
    }
}

/**
 * List the servers.
 *
 * @param args <pre>
 *             usage: ListServers [-p portnum]</pre>
 * @throws Exception If there is a problem
 */
public static void main(String[] args) throws Exception {
    ServerInfo[] srvr;
    int ind;

    // More than one argument, or "-?" / "/?", only prints usage.
    if ((args.length > 1) || ((args.length == 1) && ((args[0].equals("-?")) || (args[0].equals("/?")))) ) {
        System.out.println(EvsavoReports.getResource("listservers.cmd1"));
        return;
    }

    // The port follows "-p" with no space, e.g. "-p1800" gives port 1800.
    if ((args.length > 0) && (args[0].startsWith("-p"))) {
        try {
            port = Integer.parseInt(args[0].substring(2));
        } catch (NumberFormatException ex) {
            System.out.println(EvsavoReports.getResource("listservers.cmd1"));
            System.out.println(EvsavoReports.getResource("listservers.cmd2"));
            throw ex;
        }
    }

    System.out.println(EvsavoReports.getResource("listservers.cmd3", Integer.toString(port)));
    System.out.println(EvsavoReports.getResource("listservers.cmd4"));

    // Never returns; each pass waits 5 seconds and prints the servers found, until the process is
    // killed.
    while (true) {
        // we are going to keep firing this off in a loop
        System.out.println();
        System.out.println(EvsavoReports.getResource("listservers.cmd5"));
        srvr = getServers(5000);
        for (ind = 0; ind < srvr.length; ind++) {
            System.out.println(EvsavoReports.getResource("listservers.server",
                    new Object[]{
                    srvr[ind].getProduct(),
                    srvr[ind].getVersion(),
                    srvr[ind].getIpAddress(),
                    srvr[ind].getName()}));
        }
    }
}

} // class

/*
 * Prints the local host's address and name, then each address that name resolves to, with its host
 * name. A local name that cannot be resolved ends the program with UnknownHostException.
 */
package net.evsavo.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ListNetAddress {

public static void main(String[] args) throws UnknownHostException {
    InetAddress addr = InetAddress.getLocalHost();
    System.out.println("local address = " + addr.getHostAddress());
    System.out.println("local name = " + addr.getHostName());

    InetAddress[] all = InetAddress.getAllByName(addr.getHostName());
    System.out.println("All IP addresses:");
    for (int ind = 0; ind < all.length; ind++) {
        System.out.println("     " + all[ind].getHostAddress() + "  " + all[ind].getHostName());
    }

}

}

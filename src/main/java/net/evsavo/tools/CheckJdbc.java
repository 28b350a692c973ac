/*
 * Checks from the command line that a JDBC driver class can be loaded and that a connection can be
 * opened through DriverManager. The class is loaded on its own first, so a missing driver is
 * reported with the classpath printed one entry per line before any connection is tried. Any other
 * failure, including a refused connection, prints its message and stack trace.
 */
package net.evsavo.tools;

import java.sql.Connection;
import java.sql.DriverManager;

import net.evsavo.xmlreport.ProcessReport;

/**
 * Tests to see if you can find your JDBC driver.
 */
public class CheckJdbc  {

public static void main(String[] args)  {
    // Help is shown only when the single argument is -? or /?. Any other single argument falls
    // through to the count check below and prints usage.
    if ((args.length == 1) && ((args[0].equals("-?")) || (args[0].equals("/?")))) {
        System.out.println("usage: CheckJdbc jdbc_class database_name [username password]");
        System.out.println("Sql Server: com.microsoft.jdbc.sqlserver.SQLServerDriver jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=database_name username password");
        System.out.println("            jars: msbase.jar, mssqlserver.jar, msutil.jar");
        System.out.println("Oracle: oracle.jdbc.driver.OracleDriver jdbc:oracle:driver_type:[username/password]@database_name");
        System.out.println("            jars: classes12.zip [, orai18n.jar]");
        return;
    }
    // Only two or four arguments are accepted, so a user name is never given without a password.
    if ((args.length != 2) && (4 != args.length)) {
        System.err.println("usage: CheckJdbc jdbc_class database_name [username password]");
        System.err.println("       CheckJdbc -?");
        return;
    }

    System.out.println("Running " + "CheckJdbc" + ", Acme Reporting version " + ProcessReport.getVersion());
    System.out.println("JDBC classpath: " + args[0]);
    System.out.println("Database: " + args[1]);
    if (args.length == 4) {
        System.out.println("username: " + args[2]);
        // The password itself is never printed.
        System.out.println("password: ********");
    }

    try {
        try {
            Class.forName(args[0]);
        }
        catch (ClassNotFoundException e) {
            System.err.println("class " + args[0] + " not found");
            // Rethrown so that the outer handler prints the classpath listing.
            throw e;
        }
        System.out.println("class " + args[0] + " successfully found!");
        // and let's actually try to use it.
        (Class.forName(args[0])).newInstance();

        Connection conn;
        if (args.length == 2)
            conn = DriverManager.getConnection(args[1]);
        else
            conn = DriverManager.getConnection(args[1], args[2], args[3]);
        System.out.println("database " + args[1] + " successfully opened!");
        conn.close();
    }
    catch (java.lang.ClassNotFoundException e) {
        System.err.println("ClassNotFoundException on " + e.getMessage());
        System.err.println("System classpath (is your jdbc driver there?):");
        String path = System.getProperty("java.class.path");
        // Splits the classpath on the platform separator by hand. For example, with ':' the path
        // a.jar:b.jar prints a.jar and then b.jar. When no separator remains, end becomes the path
        // length so the last entry is still printed.
        for (int start = 0; start < path.length(); ) {
            int end = path.indexOf(java.io.File.pathSeparatorChar, start);
            if (end == -1)
                end = path.length();
            System.err.println("     " + path.substring(start, end));
            start = end + 1;
        }
        e.printStackTrace();
        return;
    }
    catch (Exception e) {
        System.err.println("Error accessing the database " + e.getMessage());
        e.printStackTrace();
        return;
    }

    System.out.println("All database test operations successful!");
} // main

} // class CheckJdbc

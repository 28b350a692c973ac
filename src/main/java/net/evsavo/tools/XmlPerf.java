package net.evsavo.tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Date;

import net.evsavo.datasource.dom4j.Dom4jDataSource;

import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Simple program to test performance of dom4j xpath.
 */
public class XmlPerf {

/**
 * Reads an XML file with dom4j and evaluates an xpath on it, printing times and memory use.
 * <p/>
 * <pre>
 * usage: XmlPerf xml_file xpath</pre>
 *
 * @param args the xml file and the xpath
 * @throws Exception if the file cannot be read or the xpath fails
 */
public static void main(String[] args) throws Exception {
    if (args.length != 2) {
        System.out.println("usage: XmlPerf xml_file xpath");
        return;
    }

    Runtime rt = Runtime.getRuntime();
    // Divided by 1000, not 1024, so the figures are decimal kilobytes.
    System.out.println("used memory = " + ((rt.totalMemory() - rt.freeMemory()) / 1000) + "k");
    System.out.println("total memory = " + (rt.totalMemory() / 1000) + "K");

    DateFormat fmt = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    System.out.println("Reading file " + args[0] + " in to dom4j");
    System.out.println("time: " + fmt.format(new Date()));
    // The reader comes from the datasource class so parsing here matches the report engine's
    // settings.
    SAXReader reader = Dom4jDataSource.createSAXReader();
    Node xmlDocument = reader.read(new BufferedInputStream(
            new FileInputStream(args[0])));

    System.out.println("calling valueOf( " + args[1] + " )");
    System.out.println("file read - time: " + fmt.format(new Date()));

    // The xpath result is converted to a string; a path that matches nothing gives an empty
    // string.
    String rtn = xmlDocument.valueOf(args[1]);

    System.out.println("value retrieved - time: " + fmt.format(new Date()));

    // Runtime is a singleton; fetching it again returns the same object and fresh memory figures.
    rt = Runtime.getRuntime();
    System.out.println("used memory = " + ((rt.totalMemory() - rt.freeMemory()) / 1000) + "k");
    System.out.println("total memory = " + (rt.totalMemory() / 1000) + "K");
    System.out.println("value = " + rtn);
    System.out.println("all done");
}

} // class
